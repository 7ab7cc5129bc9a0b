package unnamed;

/** Zähler, den ein Lambda weiterzählen kann. */
public final class Counter {
    public int value;
}
