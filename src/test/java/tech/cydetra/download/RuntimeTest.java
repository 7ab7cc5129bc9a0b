/*
 * Checks two behaviours through Seite's IPC channel. A null message posted to the ipc interface
 * must not stop the next command from being answered. createChannel must turn its JSON fields into
 * an Android notification channel, with defaults when fields are missing or a colour cannot be
 * parsed.
 */
package tech.cydetra.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {
    @Test
    public void seiteFragtNotfallStatus() throws Exception {
        Seite seite = new Seite();
        Ipc ipc = (Ipc) shadowOf(seite.app.getWebView()).getJavascriptInterface("ipc");
        // Only the reply to the following command is awaited, so a null message must produce no
        // answer line, or rufen would read that one instead.
        ipc.postMessage(null);
        JSONObject a = seite.rufen("notfallStatus", "{}");
        assertEquals("plugin:cydetra|notfallStatus", a.getString("cmd"));
        assertFalse(a.getJSONObject("data").getBoolean("vorhanden"));
    }

    @Test
    public void kanalMitLichtUndTon() throws Exception {
        Seite seite = new Seite();
        seite.daten("createChannel", "{\"id\":\"k1\",\"name\":\"Termine\",\"description\":\"Zum Termin\",\"importance\":4,"
                + "\"visibility\":1,\"vibration\":true,\"lights\":true,\"lightsColor\":\"#00FF00\",\"sound\":\"ton.wav\"}");
        NotificationManager nm = seite.app.getSystemService(NotificationManager.class);
        NotificationChannel k = nm.getNotificationChannel("k1");
        assertEquals("Termine", k.getName());
        assertEquals("Zum Termin", k.getDescription());
        assertEquals(4, k.getImportance());
        assertEquals(1, k.getLockscreenVisibility());
        assertTrue(k.shouldVibrate() && k.shouldShowLights());
        // "#00FF00" gains an opaque alpha, giving 0xFF00FF00.
        assertEquals(0xFF00FF00, k.getLightColor());
        // The sound file name loses its extension and points at the app's raw resource of that
        // name.
        assertEquals(Uri.parse("android.resource://tech.cydetra.download/raw/ton"), k.getSound());

        // lightsColor cannot be parsed here, so the colour stays 0. The fields left out fall back
        // to importance 3, lock-screen visibility 0 and no vibration.
        seite.daten("createChannel", "{\"id\":\"k2\",\"name\":\"Rot\",\"lights\":true,\"lightsColor\":\"rotlich\"}");
        k = nm.getNotificationChannel("k2");
        assertEquals(0, k.getLightColor());
        assertEquals(3, k.getImportance());
        assertEquals(0, k.getLockscreenVisibility());
        assertFalse(k.shouldVibrate());
    }
}
