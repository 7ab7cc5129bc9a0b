/*
 * Closes a Closeable and passes any IOException on to the caller.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

/** Schließt eine Abfrage. */
public final class Misc {
    private Misc() {
    }

    public static void close(Closeable c) throws IOException {
        c.close();
    }
}
