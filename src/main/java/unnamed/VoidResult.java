package unnamed;

/** Rückgabe eines Rückrufs, der nichts liefert. */
public final class VoidResult {
    public static final VoidResult INSTANCE = new VoidResult();

    private VoidResult() {
    }
}
