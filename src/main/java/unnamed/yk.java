package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Der Zeichensatz für Text, der gespeichert oder gesendet wird. */
public final class yk {
    public static final Charset a = StandardCharsets.UTF_8;

    private yk() {
    }
}
