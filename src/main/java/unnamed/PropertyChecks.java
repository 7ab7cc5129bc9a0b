package unnamed;

/** Ein Feld wurde gelesen, bevor es gesetzt war. */
public final class PropertyChecks {
    private PropertyChecks() {
    }

    public static void uninitialized(String name) {
        Checks.throwUninitialized(name);
    }
}
