package unnamed;

import java.util.Arrays;
import java.util.List;

/** Listen bauen und verbinden. */
public final class Lists {
    private Lists() {
    }

    @SafeVarargs
    public static <T> List<T> of(T... werte) {
        return Arrays.asList(werte);
    }

    /** Verbindet die Teile mit dem Trenner; standard sagt nur, welche Werte vorbelegt waren. */
    public static String joinToString(Iterable<?> teile, CharSequence trenner, CharSequence vorne, int standard) {
        StringBuilder sb = new StringBuilder(vorne == null ? "" : vorne);
        String zwischen = "";
        for (Object t : teile) {
            sb.append(zwischen).append(t);
            zwischen = trenner.toString();
        }
        return sb.toString();
    }
}
