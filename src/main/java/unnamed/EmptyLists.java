/*
 * One shared, immutable empty list of strings; adding to it throws.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/** Die leere Liste. */
public final class EmptyLists {
    public static final List<String> INSTANCE = Collections.emptyList();

    private EmptyLists() {
    }
}
