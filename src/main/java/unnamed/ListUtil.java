/*
 * Copies any iterable into a list and returns it without its first element.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Listen kürzen. */
public final class ListUtil {
    private ListUtil() {
    }

    /** Alles ohne das erste Element. */
    public static <T> List<T> tail(Iterable<T> werte) {
        List<T> rest = new ArrayList<>();
        for (T w : werte) rest.add(w);
        // Empty input returns the empty copy; otherwise the result is a subList view of the copy.
        return rest.isEmpty() ? rest : rest.subList(1, rest.size());
    }
}
