package unnamed;

/** Rückgabe einer Statusänderung, die nichts liefert. */
public final class Done {
    public static final Done INSTANCE = new Done();

    private Done() {
    }
}
