package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Der Zeichensatz für Text, der gespeichert oder gesendet wird. */
public final class Encodings {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private Encodings() {
    }
}
