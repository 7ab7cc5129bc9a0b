package unnamed;

import java.io.File;
import java.io.IOException;

/** Liest und schreibt ganze Dateien. */
public final class FileBytes {
    private FileBytes() {
    }

    public static byte[] read(File f) throws IOException {
        return java.nio.file.Files.readAllBytes(f.toPath());
    }

    public static void write(File f, byte[] daten) throws IOException {
        java.nio.file.Files.write(f.toPath(), daten);
    }
}
