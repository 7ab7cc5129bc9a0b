/*
 * One shared, immutable empty set of strings; adding to it throws.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

/** Die leere Menge. */
public final class EmptyValues {
    public static final Set<String> SET = Collections.emptySet();

    private EmptyValues() {
    }
}
