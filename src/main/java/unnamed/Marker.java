package unnamed;

/** Kennzeichnet den Konstruktor, der nur intern gerufen wird. */
public final class Marker {
    private Marker() {
    }
}
