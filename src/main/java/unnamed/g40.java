package unnamed;

/** Ändert ein Objekt an Ort und Stelle. */
public interface g40 {
    Object invoke(Object wert);
}
