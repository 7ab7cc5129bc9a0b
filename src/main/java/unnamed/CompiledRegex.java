package unnamed;

import java.util.regex.Pattern;

/** Ein einmal übersetzter regulärer Ausdruck. */
public final class CompiledRegex {
    public final Pattern pattern;

    public CompiledRegex(String ausdruck) {
        this.pattern = Pattern.compile(ausdruck);
    }
}
