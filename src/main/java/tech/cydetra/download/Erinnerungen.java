/*
 * Schedules timed reminders as system alarms and shows them as notifications. planen cancels the
 * alarms whose keys were saved on the previous call, parses the JSON list, sets a wake-up alarm
 * for each future entry and saves the scheduled keys in shared preferences, so each call replaces
 * the whole previous schedule. Each alarm fires a broadcast to ErinnerungReceiver carrying key,
 * title and text. zeigen posts a notification for a key, using the key's hash code as the
 * notification id.
 */
package tech.cydetra.download;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChannelApi;
import unnamed.EmptyValues;
import unnamed.NotificationBuilder;

/** Liest die Erinnerungen aus und zündet sie pünktlich – auch bei gesperrtem Handy. */
public final class Erinnerungen {

    private static final String PREFS = "erinnerungen";
    private static final String SCHLUESSEL = "geplant";
    public static final String KANAL = "kalender";
    public static final Erinnerungen INSTANCE = new Erinnerungen();

    private Erinnerungen() {}

    private final PendingIntent pending(Context context, String key, String titel, String text) {
        Intent intent = new Intent(context, ErinnerungReceiver.class);
        intent.setAction("tech.cydetra.download.ERINNERUNG");
        // The data URI makes each key a distinct PendingIntent even when two keys share a hash
        // code, because extras take no part in intent matching.
        intent.setData(Uri.parse("cydetra://erinnerung/" + Uri.encode(key)));
        intent.putExtra("key", key);
        if (titel != null) intent.putExtra("titel", titel);
        if (text != null) intent.putExtra("text", text);
        // FLAG_UPDATE_CURRENT swaps the extras of an existing matching PendingIntent, so a
        // rescheduled key carries its new title and text.
        return PendingIntent.getBroadcast(context, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Räumt die alten Wecker auf und stellt die neue Liste. Aufgebaut wird alles neu. */
    public final void planen(Context context, String liste) throws JSONException {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> leer = EmptyValues.SET;
        Set<String> alt = prefs.getStringSet(SCHLUESSEL, leer);
        // Cancelling only needs a matching PendingIntent, so the extras can stay null here.
        for (String key : alt != null ? alt : leer) alarm.cancel(pending(context, key, null, null));

        Set<String> neu = new LinkedHashSet<>();
        long jetzt = System.currentTimeMillis();
        // Before Android 12 (S) exact alarms need no permission; from S on, canScheduleExactAlarms
        // decides.
        boolean exakt = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarm.canScheduleExactAlarms();
        // A JSONException here or from getString/getLong leaves the old alarms cancelled while the
        // stored key set still holds the old keys, which the next call cancels again.
        JSONArray feld = new JSONArray(liste);
        for (int i = 0; i < feld.length(); i++) {
            JSONObject einzug = feld.getJSONObject(i);
            String key = einzug.getString("key");
            long zeit = einzug.getLong("zeitpunktMs");
            // An entry due exactly now is also skipped, and its key is not stored.
            if (zeit <= jetzt) continue; // Vergangenes weckt niemanden mehr.
            // A missing titel arrives as null, so the receiver's default title applies; a missing
            // text arrives as an empty string.
            PendingIntent intent = pending(context, key, einzug.optString("titel", null), einzug.optString("text"));
            // A SecurityException from the exact call falls back to an inexact alarm, so the
            // reminder is still set and its key recorded.
            try {
                if (exakt) {
                    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, zeit, intent);
                } else {
                    // Ohne Erlaubnis eben nicht auf die Sekunde genau, niemals ganz ausfallen.
                    alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, zeit, intent);
                }
                neu.add(key);
            } catch (SecurityException keine) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, zeit, intent);
                neu.add(key);
            }
        }
        // The new set replaces the old one. A key that appears twice is stored once, and its
        // second alarm replaces the first because both use the same PendingIntent.
        prefs.edit().putStringSet(SCHLUESSEL, neu).apply();
    }

    /** Zeigt die Erinnerung auf dem Handy. Ein Tippen öffnet das Programm. */
    public final void zeigen(Context context, String key, String titel, String text) {
        NotificationManager abteilung = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is created once and found
        // on later calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && abteilung.getNotificationChannel(KANAL) == null) {
            ChannelApi.prepare();
            abteilung.createNotificationChannel(new NotificationChannel(KANAL, "Termin-Erinnerungen", NotificationManager.IMPORTANCE_HIGH));
        }
        // Every reminder shares this request code and intent, so all notifications reuse one
        // PendingIntent. NEW_TASK is required when the context is not an activity.
        PendingIntent aufs = PendingIntent.getActivity(
                context,
                0,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder builder = new NotificationBuilder(context, KANAL);
        builder.title = NotificationBuilder.limitLength(titel);
        builder.text = NotificationBuilder.limitLength(text);
        builder.notification.icon = R.mipmap.ic_launcher;
        // Priority takes effect on devices before Android O; from O on, the channel's importance
        // applies.
        builder.priority = Notification.PRIORITY_HIGH;
        builder.category = Notification.CATEGORY_EVENT;
        // A tap removes the notification.
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.contentIntent = aufs;
        Notification notiz = builder.build();
        try {
            // The same key replaces its earlier notification, and so does another key with the
            // same hash code.
            abteilung.notify(key.hashCode(), notiz);
        } catch (SecurityException ohne_erlaubnis) {
            // Ohne Benachrichtigungs-Erlaubnis wird nichts angezeigt.
        }
    }
}
