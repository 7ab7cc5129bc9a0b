package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Prüfungen und Kopien, die mehrere Klassen brauchen. */
public final class Checks {
    private Checks() {
    }

    /** Ein Feld wurde gelesen, bevor es gesetzt war. */
    public static void throwUninitialized(String name) {
        throw new IllegalStateException("Feld " + name + " wurde nicht gesetzt");
    }

    public static void uninitializedProperty(String name) {
        throwUninitialized(name);
    }

    public static boolean areEqual(Object a, Object b) {
        return CoreUtil.valuesEqual(a, b);
    }

    public static long copy(InputStream eingabe, OutputStream ausgabe, int puffer) throws IOException {
        return CoreUtil.copyStream(eingabe, ausgabe, puffer);
    }
}
