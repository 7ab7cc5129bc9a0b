package unnamed;

/** Rückruf mit einem Wert. */
public interface Callback {
    Object invoke(Object wert);
}
