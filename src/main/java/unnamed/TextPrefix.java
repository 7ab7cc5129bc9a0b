package unnamed;

/** Prüft den Anfang eines Textes. */
public final class TextPrefix {
    private TextPrefix() {
    }

    public static boolean startsWithText(String s, String anfang) {
        return s.startsWith(anfang);
    }
}
