package unnamed;

/** Bricht mit einer Meldung ab, die bis zum Aufrufer durchgeht. */
public final class Failures {
    private Failures() {
    }

    public static void fail(String meldung) {
        throw new IllegalStateException(meldung);
    }
}
