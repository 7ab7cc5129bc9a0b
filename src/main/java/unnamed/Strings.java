package unnamed;

/** Ersetzt Text. */
public final class Strings {
    private Strings() {
    }

    public static String replace(String s, String alt, String neu) {
        return s.replace(alt, neu);
    }
}
