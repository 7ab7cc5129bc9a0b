package unnamed;

/** Hält eine Zahl in ihren Grenzen. */
public final class IntRanges {
    private IntRanges() {
    }

    public static int coerceIn(int wert, int min, int max) {
        return Math.max(min, Math.min(max, wert));
    }
}
