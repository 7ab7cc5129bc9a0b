// Stand-in for the web framework's Android runtime: one call from the front end to a plugin
// command. It carries the arguments and takes exactly one answer; later answers are ignored.
package app.tauri.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

public final class Invoke {
    private static final ObjectMapper LESER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String command;
    private final JSObject args;
    /** Gets (true, data) on resolve or (false, message) on reject. */
    private final BiConsumer<Boolean, Object> antwort;
    private final AtomicBoolean beantwortet = new AtomicBoolean();

    public Invoke(String command, JSObject args, BiConsumer<Boolean, Object> antwort) {
        this.command = command;
        this.args = args != null ? args : new JSObject();
        this.antwort = antwort;
    }

    public String getCommand() {
        return command;
    }

    /** Fills cls from the argument JSON; a failure is thrown as IllegalArgumentException. */
    public <T> T parseArgs(Class<T> cls) {
        try {
            return LESER.readValue(args.toString(), cls);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Argumente ungültig: " + e.getOriginalMessage(), e);
        }
    }

    public void resolve(JSObject data) {
        antworten(true, data);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        antworten(false, message);
    }

    private void antworten(boolean ok, Object wert) {
        if (beantwortet.compareAndSet(false, true)) {
            antwort.accept(ok, wert);
        }
    }
}
