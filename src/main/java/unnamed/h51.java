package unnamed;

/** Kürzt Text. */
public final class h51 {
    private h51() {
    }

    /** Die ersten n Zeichen. */
    public static String T(int n, String s) {
        return TextUtil.takeChars(n, s);
    }
}
