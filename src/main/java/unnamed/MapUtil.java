package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Baut eine Map aus Paaren, in ihrer Reihenfolge. */
public final class MapUtil {
    private MapUtil() {
    }

    public static Map<String, Object> of(ValuePair... paare) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (ValuePair p : paare) map.put((String) p.first, p.second);
        return map;
    }
}
