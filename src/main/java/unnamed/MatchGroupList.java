package unnamed;

import java.util.AbstractList;
import java.util.regex.Matcher;

/** Die Gruppen eines Treffers; eine Gruppe ohne Wert ist leer. */
public final class MatchGroupList extends AbstractList<String> {
    private final Matcher treffer;

    public MatchGroupList(Matcher treffer) {
        this.treffer = treffer;
    }

    @Override
    public String get(int i) {
        String g = treffer.group(i);
        return g == null ? "" : g;
    }

    @Override
    public int size() {
        return treffer.groupCount() + 1;
    }
}
