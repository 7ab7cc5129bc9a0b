package unnamed;

import java.io.Closeable;
import java.io.IOException;

/** Schließt nach einem Fehler, ohne den Fehler zu verdecken. */
public final class Closing {
    private Closing() {
    }

    public static void closeFinally(Closeable c, Throwable ursache) throws IOException {
        CloseUtil.closeFinally(c, ursache);
    }
}
