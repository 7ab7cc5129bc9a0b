/*
 * Offers null-safe equality through Objects.equals and a buffered copy from one stream to another.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/** Vergleichen und Kopieren. */
public final class CoreUtil {
    private CoreUtil() {
    }

    public static boolean valuesEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Kopiert alles und gibt die Zahl der Bytes zurück. */
    public static long copyStream(InputStream eingabe, OutputStream ausgabe, int puffer) throws IOException {
        byte[] b = new byte[puffer];
        long summe = 0;
        // Loops until read returns -1, writing each chunk, so summe is the total bytes written;
        // neither stream is closed here.
        for (int n; (n = eingabe.read(b)) >= 0; ) {
            ausgabe.write(b, 0, n);
            summe += n;
        }
        return summe;
    }
}
