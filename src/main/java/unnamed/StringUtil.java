package unnamed;

/** Textwerkzeuge für Dateinamen. */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean contains(String s, String teil, boolean ohneGross) {
        return TextUtil.containsText(s, teil, ohneGross);
    }

    /** Die letzte Stelle des Zeichens, -1 wenn es fehlt. */
    public static int positionOf(String s, char c) {
        return s.lastIndexOf(c);
    }

    public static boolean isBlank(CharSequence s) {
        return TextUtil.isBlankText(s);
    }

    public static CharSequence trim(CharSequence s) {
        return TextUtil.trimText(s);
    }

    public static String trimChar(String s, char c) {
        return TextUtil.stripChar(s, c);
    }

    public static String truncate(int n, String s) {
        return TextUtil.takeChars(n, s);
    }
}
