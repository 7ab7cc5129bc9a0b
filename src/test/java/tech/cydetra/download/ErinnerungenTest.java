/*
 * Robolectric tests for reminder planning. erinnerungenPlanen takes a list of entries with key,
 * time and optional title and text, and sets one exact alarm per future entry. Each plan replaces
 * the alarms of the previous one. Firing an alarm lets the receiver post a notification on the
 * "kalender" channel that opens MainActivity.
 */
package tech.cydetra.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ErinnerungenTest {
    /**
     * The list is passed as a quoted string inside "liste", not as a JSON array. On success the
     * data is returned as text, otherwise the error message.
     */
    private static String planen(Seite seite, String liste) throws Exception {
        JSONObject a = seite.rufen("erinnerungenPlanen", "{\"liste\":" + JSONObject.quote(liste) + "}");
        return a.getBoolean("ok") ? a.get("data").toString() : a.getString("error");
    }

    /**
     * Idles the main looper first, so that work the receiver posted has run before the
     * notifications are read.
     */
    private static List<Notification> gezeigt(Seite seite) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(seite.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void erinnerungKommtZurZeit() throws Exception {
        // This is static shadow state, so each test sets it before it builds Seite.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Seite seite = new Seite();
        long t = System.currentTimeMillis() + 5000;
        // Entry b lies at t - 3,605,000 = now - 3,600,000 ms, an hour in the past, and gets no
        // alarm, which is why only one alarm is expected.
        assertEquals("{}", planen(seite, "[{\"key\":\"a\",\"zeitpunktMs\":" + t + ",\"titel\":\"Zahnarzt\",\"text\":\"10 Uhr\"},"
                + "{\"key\":\"b\",\"zeitpunktMs\":" + (t - 3_605_000) + "}]"));
        ShadowAlarmManager wecker = shadowOf(seite.app.getSystemService(AlarmManager.class));
        assertEquals(1, wecker.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = wecker.getScheduledAlarms().get(0);
        assertEquals(t, alarm.getTriggerAtMs());
        // A window length of 0 marks an exact alarm, not an inexact one.
        assertEquals(0, alarm.getWindowLengthMs());
        wecker.fireAlarm(alarm);
        Notification n = gezeigt(seite).get(0);
        assertEquals("kalender", n.getChannelId());
        assertEquals("Zahnarzt", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("10 Uhr", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void umplanenUndVorgaben() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Seite seite = new Seite();
        long t = System.currentTimeMillis() + 60_000;
        ShadowAlarmManager wecker = shadowOf(seite.app.getSystemService(AlarmManager.class));
        planen(seite, "[{\"key\":\"a\",\"zeitpunktMs\":" + t + "},{\"key\":\"c\",\"zeitpunktMs\":" + t + "}]");
        planen(seite, "[{\"key\":\"c\",\"zeitpunktMs\":" + t + "}]");
        // Planning only "c" removed the alarm of "a", so a new plan replaces the old set instead
        // of adding to it.
        assertEquals(1, wecker.getScheduledAlarms().size());
        assertEquals("c", shadowOf(wecker.getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("key"));
        planen(seite, "[{\"key\":\"c\",\"zeitpunktMs\":" + t + "}]");
        wecker.fireAlarm(wecker.getScheduledAlarms().get(0));
        // Entry c had no titel, so the default title appears.
        assertEquals("📅 Termin", gezeigt(seite).get(0).extras.getString(Notification.EXTRA_TITLE));
        planen(seite, "[{\"key\":\"c\",\"zeitpunktMs\":" + t + "}]");
        planen(seite, "[]");
        // An empty list cancels every alarm that is left.
        assertEquals(0, wecker.getScheduledAlarms().size());
        assertTrue(planen(seite, "kein JSON").startsWith("Erinnerungen konnten nicht geplant werden: "));

        // An intent without extras must not throw, and the notification count stays at one.
        new ErinnerungReceiver().onReceive(seite.app, new Intent());
        assertEquals(1, gezeigt(seite).size());
    }
}
