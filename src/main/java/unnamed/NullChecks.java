package unnamed;

/** Ein Feld wurde gelesen, bevor es gesetzt war. */
public final class NullChecks {
    private NullChecks() {
    }

    public static void throwMissing(String name) {
        Checks.throwUninitialized(name);
    }
}
