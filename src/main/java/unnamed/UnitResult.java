package unnamed;

/** Rückgabe eines Rückrufs, der nichts liefert. */
public final class UnitResult {
    public static final UnitResult INSTANCE = new UnitResult();

    private UnitResult() {
    }
}
