/*
 * Closes a resource after a try block without letting a close failure replace the error that ended
 * the block.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

/** Schließt nach einem Fehler, ohne den Fehler zu verdecken. */
public final class CloseUtil {
    private CloseUtil() {
    }

    /**
     * Without an earlier error a close exception propagates; with one, it is attached to ursache
     * as suppressed and dropped. A null resource is ignored.
     */
    public static void closeFinally(Closeable c, Throwable ursache) throws IOException {
        if (c == null) return;
        if (ursache == null) {
            c.close();
            return;
        }
        try {
            c.close();
        } catch (Throwable t) {
            ursache.addSuppressed(t);
        }
    }
}
