// Stand-in for the web framework's Android runtime: base class of plugins. It starts activities
// for a result and routes each result to the plugin's @ActivityCallback method.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import app.tauri.annotation.ActivityCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ActivityOutcome;

public class Plugin {
    /** Started activities waiting for their result, by request code. */
    private static final Map<Integer, Wartend> WARTEND = new ConcurrentHashMap<>();
    private static final AtomicInteger NAECHSTER_CODE = new AtomicInteger();

    private final Activity activity;

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    protected final void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        int code = NAECHSTER_CODE.incrementAndGet() & 0xFFFF;
        WARTEND.put(code, new Wartend(this, invoke, callbackName));
        try {
            activity.startActivityForResult(intent, code);
        } catch (RuntimeException e) {
            WARTEND.remove(code);
            throw e;
        }
    }

    /**
     * Called by the host activity from onActivityResult. Returns false if no plugin waits for
     * requestCode. A callback that is missing or throws rejects the call.
     */
    public static boolean ergebnis(int requestCode, int resultCode, Intent data) {
        Wartend w = WARTEND.remove(requestCode);
        if (w == null) {
            return false;
        }
        Method m;
        try {
            m = w.plugin.getClass().getMethod(w.callbackName, Invoke.class, ActivityOutcome.class);
        } catch (NoSuchMethodException e) {
            m = null;
        }
        if (m == null || !m.isAnnotationPresent(ActivityCallback.class)) {
            w.invoke.reject("unbekannter Rückruf: " + w.callbackName);
            return true;
        }
        try {
            m.invoke(w.plugin, w.invoke, new ActivityOutcome(resultCode, data));
        } catch (InvocationTargetException e) {
            w.invoke.reject(meldung(e.getCause()));
        } catch (IllegalAccessException e) {
            w.invoke.reject(meldung(e));
        }
        return true;
    }

    private static String meldung(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    private static final class Wartend {
        final Plugin plugin;
        final Invoke invoke;
        final String callbackName;

        Wartend(Plugin plugin, Invoke invoke, String callbackName) {
            this.plugin = plugin;
            this.invoke = invoke;
            this.callbackName = callbackName;
        }
    }
}
