/*
 * Reads a Reader to its end and returns the text as one string, in chunks of 8192 characters.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

/** Liest einen Strom bis zum Ende. */
public final class Streams {
    private Streams() {
    }

    public static String readAll(Reader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] b = new char[8192];
        // The loop ends when read returns -1; the reader is not closed here.
        for (int n; (n = r.read(b)) >= 0; ) sb.append(b, 0, n);
        return sb.toString();
    }
}
