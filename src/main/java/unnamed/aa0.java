package unnamed;

/** Ein Feld wurde gelesen, bevor es gesetzt war. */
public final class aa0 {
    private aa0() {
    }

    public static void y(String name) {
        Checks.throwUninitialized(name);
    }
}
