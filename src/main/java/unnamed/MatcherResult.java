/*
 * Wraps a regex Matcher so its groups can be read as a list of strings, empty for unmatched
 * groups.
 */
package unnamed;

import java.util.List;
import java.util.regex.Matcher;

/** Ein Treffer mit seinen Gruppen. */
public final class MatcherResult {
    private final Matcher treffer;

    public MatcherResult(Matcher treffer, CharSequence eingabe) {
        this.treffer = treffer;
    }

    public List<String> groupValues() {
        return new MatchGroupList(treffer);
    }
}
