/*
 * Reads a whole file as UTF-8 text, loading the bytes through FileBytes.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Liest eine ganze Textdatei. */
public final class Files {
    private Files() {
    }

    public static String readText(File f) throws IOException {
        return new String(FileBytes.read(f), StandardCharsets.UTF_8);
    }
}
