package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Der Zeichensatz für Text, der gespeichert oder gesendet wird. */
public final class TextCharsets {
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private TextCharsets() {
    }
}
