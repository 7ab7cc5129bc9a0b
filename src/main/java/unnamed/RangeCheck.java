package unnamed;

/** Prüft das Ende eines Bereichs gegen die Länge. */
public final class RangeCheck {
    private RangeCheck() {
    }

    public static void checkEnd(int ende, int laenge) {
        if (ende > laenge) {
            throw new IndexOutOfBoundsException("Ende " + ende + " hinter der Länge " + laenge);
        }
    }
}
