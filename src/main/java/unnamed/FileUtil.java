/*
 * Deletes a directory tree depth first, or only the contents of a directory.
 */
package unnamed;

import java.io.File;

/** Ordner löschen und leeren. */
public final class FileUtil {
    private FileUtil() {
    }

    public static boolean deleteRecursively(File f) {
        File[] kinder = f.listFiles();
        if (kinder != null) {
            for (File k : kinder) deleteRecursively(k);
        }
        // Children are deleted first because a directory must be empty to delete; a file that is
        // already gone counts as success.
        return f.delete() || !f.exists();
    }

    /** Leert den Ordner; er selbst bleibt. */
    public static void clean(File ordner) {
        File[] kinder = ordner.listFiles();
        if (kinder != null) {
            for (File k : kinder) deleteRecursively(k);
        }
    }
}
