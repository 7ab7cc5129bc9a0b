package unnamed;

import java.util.Locale;

/** Textwerkzeuge für das Notfallblatt. */
public final class StringFunctions {
    private StringFunctions() {
    }

    public static boolean isBlank(CharSequence s) {
        return TextUtil.isBlankText(s);
    }

    public static String take(int n, String s) {
        return TextUtil.takeChars(n, s);
    }

    public static CharSequence trim(CharSequence s) {
        return TextUtil.trimText(s);
    }

    /** Erste Stelle von teil ab start; standard sagt nur, welche Werte vorbelegt waren. */
    public static int indexOf(int start, int standard, String s, String teil, boolean ohneGross) {
        return ohneGross ? s.toLowerCase(Locale.ROOT).indexOf(teil.toLowerCase(Locale.ROOT), start) : s.indexOf(teil, start);
    }
}
