/*
 * Every call goes through a fixed sequence. The message is posted to the WebView's ipc interface,
 * the plugin answers through Rust.ausgabe, and each output line lands in a queue that antwort
 * drains while idling the main looper. Only one answer is taken per call, so commands must be
 * awaited in the order they were sent.
 */
package tech.cydetra.download;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.tauri.notification.NotificationPlugin;
import app.tauri.plugin.JSObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Die Seite der Tests: startet MainActivity, lädt die Plugins wie der native Teil und schickt
 * Befehle über die "ipc"-Schnittstelle, die TauriActivity angemeldet hat.
 */
final class Seite {
    final MainActivity app;
    private final Ipc ipc;
    private final BlockingQueue<JSONObject> antworten = new LinkedBlockingQueue<>();

    Seite() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    Seite(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Registered after setup because both plugins take the already-created activity.
        Rust.load("cydetra", new CydeTraPlugin(app));
        Rust.load("notification", new NotificationPlugin(app));
        // Each line the plugins emit is parsed as JSON and queued for antwort; a line that is not
        // JSON throws in the emitting thread.
        Rust.ausgabe = zeile -> antworten.add(new JSObject(zeile));
        ipc = (Ipc) shadowOf(app.getWebView()).getJavascriptInterface("ipc");
    }

    /** Schickt den Befehl und wartet auf seine Antwortzeile {"cmd","ok","data"|"error"}. */
    JSONObject rufen(String cmd, String payload) throws Exception {
        senden(cmd, payload);
        return antwort();
    }

    /** Die Daten einer gelungenen Antwort. */
    JSONObject daten(String cmd, String payload) throws Exception {
        JSONObject a = rufen(cmd, payload);
        if (!a.getBoolean("ok")) throw new AssertionError(a.toString());
        return a.getJSONObject("data");
    }

    /** Die Meldung einer abgelehnten Antwort. */
    String fehler(String cmd, String payload) throws Exception {
        JSONObject a = rufen(cmd, payload);
        if (a.getBoolean("ok")) throw new AssertionError(a.toString());
        return a.getString("error");
    }

    void senden(String cmd, String payload) {
        // Only createChannel is routed to the notification plugin; every other command name goes
        // to cydetra.
        String plugin = cmd.equals("createChannel") ? "notification" : "cydetra";
        // The payload is spliced in unescaped, so callers must pass valid JSON text, such as "{}".
        ipc.postMessage("{\"cmd\":\"plugin:" + plugin + "|" + cmd + "\",\"payload\":" + payload + "}");
    }

    JSONObject antwort() throws Exception {
        // Idling before each poll lets main-thread work run, and that work produces the answer.
        // With 1000 polls of 20 ms, the call gives up after about 20 s and fails with "keine
        // Antwort".
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject a = antworten.poll(20, TimeUnit.MILLISECONDS);
            if (a != null) return a;
        }
        assertNotNull("keine Antwort", null);
        return null;
    }
}
