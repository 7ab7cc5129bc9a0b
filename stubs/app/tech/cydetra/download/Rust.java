// Stand-in for the web framework's native core: it keeps the loaded plugins, runs the commands
// that arrive from the web view and writes each answer as one JSON line to ausgabe.
package tech.cydetra.download;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class Rust {
    private static final Map<String, Plugin> PLUGINS = new ConcurrentHashMap<>();

    /**
     * Gets every answer line: {"cmd":..,"ok":true,"data":..} or {"cmd":..,"ok":false,"error":..}.
     * It may be called from any thread, whenever a command answers.
     */
    public static volatile Consumer<String> ausgabe = zeile -> {
        System.out.println(zeile);
        System.out.flush();
    };

    private Rust() {
    }

    /** Registers a loaded plugin under the name used in "plugin:NAME|command". */
    public static void load(String name, Plugin plugin) {
        PLUGINS.put(name, plugin);
    }

    /**
     * Runs {"cmd":"plugin:NAME|command","payload":{..}} on the calling thread. Every failure
     * becomes an error answer.
     */
    public static void ipc(String webViewId, String url, String message) {
        String cmd = null;
        try {
            JSONObject nachricht = new JSONObject(message);
            cmd = nachricht.getString("cmd");
            int strich = cmd.indexOf('|');
            if (!cmd.startsWith("plugin:") || strich < 0) {
                throw new IllegalArgumentException("unbekannter Befehl: " + cmd);
            }
            String name = cmd.substring("plugin:".length(), strich);
            String command = cmd.substring(strich + 1);
            Plugin plugin = PLUGINS.get(name);
            if (plugin == null) {
                throw new IllegalArgumentException("unbekanntes Plugin: " + name);
            }
            Method m;
            try {
                m = plugin.getClass().getMethod(command, Invoke.class);
            } catch (NoSuchMethodException e) {
                m = null;
            }
            if (m == null || !m.isAnnotationPresent(Command.class)) {
                throw new IllegalArgumentException("unbekannter Befehl: " + cmd);
            }
            JSONObject payload = nachricht.optJSONObject("payload");
            String befehl = cmd;
            Invoke invoke = new Invoke(command,
                    payload != null ? new JSObject(payload.toString()) : new JSObject(),
                    (ok, wert) -> antworten(befehl, ok, wert));
            try {
                m.invoke(plugin, invoke);
            } catch (InvocationTargetException e) {
                invoke.reject(meldung(e.getCause()));
            }
        } catch (Exception e) {
            antworten(cmd, false, meldung(e));
        }
    }

    private static String meldung(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    private static void antworten(String cmd, boolean ok, Object wert) {
        JSONObject zeile = new JSONObject();
        try {
            zeile.put("cmd", cmd != null ? cmd : JSONObject.NULL);
            zeile.put("ok", ok);
            zeile.put(ok ? "data" : "error", wert != null ? wert : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ausgabe.accept(zeile.toString());
    }
}
