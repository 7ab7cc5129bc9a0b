package unnamed;

import java.util.Iterator;

/** Die ganzen Zahlen von first bis last, beide eingeschlossen. */
public final class NumberRange implements Iterable<Integer> {
    public final int first;
    public final int last;

    public NumberRange(int first, int last) {
        this.first = first;
        this.last = last;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new NumberRangeIterator(first, last);
    }
}
