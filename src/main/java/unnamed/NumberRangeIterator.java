/*
 * Walks the ints from first up to last inclusive.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Läuft die Zahlen eines Bereichs aufwärts ab. */
public final class NumberRangeIterator implements Iterator<Integer> {
    private final int last;
    private int next;
    public boolean hasMore;

    public NumberRangeIterator(int first, int last) {
        this.next = first;
        this.last = last;
        // first greater than last gives an empty range.
        this.hasMore = first <= last;
    }

    public int nextInt() {
        if (!hasMore) throw new NoSuchElementException();
        int wert = next;
        // Stopping on equality with last instead of incrementing past it avoids overflow when last
        // is Integer.MAX_VALUE; a range of 3..3 yields 3 once.
        if (wert == last) hasMore = false;
        else next++;
        return wert;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
