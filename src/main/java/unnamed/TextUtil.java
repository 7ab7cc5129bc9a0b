package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Textwerkzeuge für Namen und Pfade. */
public final class TextUtil {
    private TextUtil() {
    }

    /** Schneidet Leerraum an beiden Enden ab. */
    public static CharSequence trimText(CharSequence s) {
        int a = 0;
        int b = s.length();
        while (a < b && Character.isWhitespace(s.charAt(a))) a++;
        while (b > a && Character.isWhitespace(s.charAt(b - 1))) b--;
        return s.subSequence(a, b);
    }

    /** Nimmt das Zeichen an beiden Enden weg. */
    public static String stripChar(String s, char c) {
        int a = 0;
        int b = s.length();
        while (a < b && s.charAt(a) == c) a++;
        while (b > a && s.charAt(b - 1) == c) b--;
        return s.substring(a, b);
    }

    /** Nimmt die Zeichen nur am Ende weg. */
    public static String stripChars(String s, char[] zeichen) {
        int b = s.length();
        while (b > 0 && new String(zeichen).indexOf(s.charAt(b - 1)) >= 0) b--;
        return s.substring(0, b);
    }

    /** Die ersten n Zeichen. */
    public static String takeChars(int n, String s) {
        return s.length() <= n ? s : s.substring(0, n);
    }

    public static boolean isBlankText(CharSequence s) {
        return trimText(s).length() == 0;
    }

    public static boolean containsText(CharSequence s, CharSequence teil, boolean ohneGross) {
        String t = s.toString();
        String u = teil.toString();
        return ohneGross ? t.toLowerCase(Locale.ROOT).contains(u.toLowerCase(Locale.ROOT)) : t.contains(u);
    }

    public static int lastIndexOfChar(String s, char c) {
        return s.lastIndexOf(c);
    }

    /** Teilt an jedem der Zeichen; leere Teile bleiben. */
    public static List<String> splitOn(CharSequence s, char[] trenner) {
        List<String> teile = new ArrayList<>();
        String t = s.toString();
        int start = 0;
        for (int i = 0; i < t.length(); i++) {
            if (new String(trenner).indexOf(t.charAt(i)) >= 0) {
                teile.add(t.substring(start, i));
                start = i + 1;
            }
        }
        teile.add(t.substring(start));
        return teile;
    }
}
