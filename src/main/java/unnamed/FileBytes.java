/*
 * Reads a whole file into a byte array, and writes a byte array as a file's full content.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Liest und schreibt ganze Dateien. */
public final class FileBytes {
    private FileBytes() {
    }

    public static byte[] read(File f) throws IOException {
        ByteArrayOutputStream aus = new ByteArrayOutputStream();
        // Try-with-resources closes the stream even if the copy fails; the 8192 only sets the
        // chunk size.
        try (InputStream ein = new FileInputStream(f)) {
            CoreUtil.copyStream(ein, aus, 8192);
        }
        return aus.toByteArray();
    }

    public static void write(File f, byte[] daten) throws IOException {
        // FileOutputStream truncates an existing file, so the file holds exactly daten afterwards.
        try (OutputStream aus = new FileOutputStream(f)) {
            aus.write(daten);
        }
    }
}
