package unnamed;

/** Textwerkzeuge für die Synchronisierung. */
public final class Text {
    private Text() {
    }

    /** Nimmt die Zeichen an beiden Enden weg. */
    public static String trimAll(String s, char[] zeichen) {
        String t = TextUtil.stripChars(s, zeichen);
        int a = 0;
        while (a < t.length() && new String(zeichen).indexOf(t.charAt(a)) >= 0) a++;
        return t.substring(a);
    }

    public static CharSequence trim(CharSequence s) {
        return TextUtil.trimText(s);
    }

    public static boolean contains(CharSequence s, char c) {
        return s.toString().indexOf(c) >= 0;
    }
}
