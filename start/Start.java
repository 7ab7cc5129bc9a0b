import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkManager;

import app.tauri.notification.NotificationPlugin;

import geraet.Speicher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import tech.cydetra.download.CydeTraPlugin;
import tech.cydetra.download.Eingang;
import tech.cydetra.download.Ipc;
import tech.cydetra.download.MainActivity;
import tech.cydetra.download.NotfallActivity;
import tech.cydetra.download.Rust;

/**
 * Der Start: das Handy ist Robolectric. Startet MainActivity (mit einer Datei als Argument über
 * VIEW), lädt die Plugins, schickt jede Zeile der Eingabe über die "ipc"-Schnittstelle der Seite
 * und schreibt jede Antwort als eine JSON-Zeile. Was das Handy zeigt, beantwortet die nächste
 * Zeile: ein Dateiwähler (Pfade mit Leerzeichen getrennt, ein Pfad in "" als einer; der
 * Ordnerwähler nimmt die ganze Zeile; leer = abgebrochen), der
 * Fingerabdruck-Dialog ("ja" bestätigt, leer = Abbrechen), die PIN des Notfallblatts (leer =
 * schließen). Fällige Wecker werden zugestellt, neue Benachrichtigungen und gestartete Screens
 * gezeigt.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.datei", args[0]);
        Result r = new JUnitCore().run(Lauf.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Lauf {
        private static final String ENDE = "\u0000ende";
        private final BlockingQueue<String> eingabe = new LinkedBlockingQueue<>();
        private final AtomicInteger antworten = new AtomicInteger();
        private final Set<Notification> gezeigt = Collections.newSetFromMap(new IdentityHashMap<>());
        private MainActivity app;
        private ShadowActivity.IntentForResult waehler;
        private ActivityController<NotfallActivity> notfall;

        @Test
        public void laufen() throws Exception {
            Thread leser = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String z; (z = r.readLine()) != null; ) eingabe.put(z);
                } catch (Exception ignored) {
                }
                eingabe.add(ENDE);
            });
            leser.setDaemon(true);
            leser.start();
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
            String datei = System.getProperty("start.datei");
            Intent intent = datei == null ? new Intent(Intent.ACTION_MAIN)
                    : new Intent(Intent.ACTION_VIEW, Speicher.dokument(new File(datei).getAbsoluteFile()));
            app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            for (int i = 0; datei != null && Eingang.INSTANCE.getWartend() == null && i < 500; i++) Thread.sleep(20);
            Rust.load("cydetra", new CydeTraPlugin(app));
            Rust.load("notification", new NotificationPlugin(app));
            Rust.ausgabe = zeile -> {
                zeigen(zeile);
                antworten.incrementAndGet();
            };
            Ipc ipc = (Ipc) shadowOf(app.getWebView()).getJavascriptInterface("ipc");
            int gesendet = 0;
            boolean ende = false;
            long frist = Long.MAX_VALUE;
            while ((!ende || antworten.get() < gesendet) && System.currentTimeMillis() < frist) {
                pumpen();
                boolean frage = waehler != null || dialog() != null || pinFeld() != null;
                if (!frage && antworten.get() < gesendet) {
                    Thread.sleep(20);
                    continue;
                }
                String zeile = ende ? "" : eingabe.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (zeile == null) continue;
                if (ENDE.equals(zeile)) {
                    ende = true;
                    frist = System.currentTimeMillis() + 60_000;
                } else if (frage) {
                    beantworten(zeile.trim());
                } else if (!zeile.isBlank()) {
                    ipc.postMessage(zeile);
                    gesendet++;
                    syncAbwarten();
                }
            }
            pumpen();
        }

        /**
         * Wie auf dem Handy läuft ein angestoßener Sync im Hintergrund; der Start wartet ihn ab
         * (den sofort startenden periodischen Lauf kurz), damit die nächste Zeile seinen Stand sieht.
         */
        private void syncAbwarten() throws Exception {
            pumpen();
            WorkManager.getInstance(app).abwarten("cydetra-sync", 5_000);
            WorkManager.getInstance(app).abwarten("cydetra-sync-jetzt", 120_000);
        }

        private synchronized void zeigen(String zeile) {
            System.out.println(zeile);
            System.out.flush();
        }

        /** Was das Handy von selbst tut: Hauptschleife, fällige Wecker, Benachrichtigungen, Screens. */
        private void pumpen() throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlarmManager wecker = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(wecker.getScheduledAlarms())) {
                if (a.getTriggerAtMs() <= System.currentTimeMillis()) wecker.fireAlarm(a);
            }
            shadowOf(Looper.getMainLooper()).idle();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                Notification n = s.getNotification();
                if (!gezeigt.add(n)) continue;
                zeigen(new JSONObject().put("benachrichtigung", new JSONObject().put("id", s.getId())
                        .put("kanal", n.getChannelId())
                        .put("titel", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        .put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).toString());
            }
            ShadowActivity.IntentForResult f = waehler == null ? shadowOf(app).getNextStartedActivityForResult() : null;
            if (f != null && f.intent.getAction() != null && f.intent.getAction().startsWith("android.intent.action.OPEN_DOCUMENT")) {
                waehler = f;
            }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                Intent innen = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                zeigen(new JSONObject().put("gestartet", i.toUri(0))
                        .put("darin", innen == null ? JSONObject.NULL : innen.toUri(0)).toString());
                if (i.getComponent() != null && NotfallActivity.class.getName().equals(i.getComponent().getClassName())) {
                    notfall = Robolectric.buildActivity(NotfallActivity.class, i).setup();
                    bildschirm();
                }
            }
        }

        private void beantworten(String zeile) throws Exception {
            AlertDialog d = dialog();
            EditText pin = pinFeld();
            if (waehler != null) {
                Intent w = waehler.intent;
                waehler = null;
                if (zeile.isEmpty()) {
                    shadowOf(app).receiveResult(w, android.app.Activity.RESULT_CANCELED, null);
                    return;
                }
                Intent daten = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(w.getAction())) {
                    daten.setData(Speicher.baum(new File(zeile).getAbsoluteFile()));
                } else {
                    ClipData clip = null;
                    for (Matcher m = Pattern.compile("\"([^\"]*)\"|\\S+").matcher(zeile); m.find(); ) {
                        ClipData.Item item = new ClipData.Item(Speicher.dokument(new File(m.group(1) != null ? m.group(1) : m.group()).getAbsoluteFile()));
                        if (clip == null) clip = new ClipData("dateien", new String[]{"*/*"}, item);
                        else clip.addItem(item);
                    }
                    if (clip.getItemCount() == 1) daten.setData(clip.getItemAt(0).getUri());
                    else daten.setClipData(clip);
                }
                shadowOf(app).receiveResult(w, android.app.Activity.RESULT_OK, daten);
                syncAbwarten();
            } else if (d != null) {
                d.getButton(zeile.equalsIgnoreCase("ja") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            } else if (pin != null) {
                if (zeile.isEmpty()) {
                    notfall.pause().stop().destroy();
                    notfall = null;
                    return;
                }
                pin.setText(zeile);
                knopf((ViewGroup) notfall.get().getWindow().getDecorView()).performClick();
                bildschirm();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        private AlertDialog dialog() {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        }

        private EditText pinFeld() {
            if (notfall == null) return null;
            List<View> views = new ArrayList<>();
            alle(notfall.get().getWindow().getDecorView(), views);
            for (View v : views) if (v instanceof EditText) return (EditText) v;
            return null;
        }

        private static Button knopf(ViewGroup wurzel) {
            List<View> views = new ArrayList<>();
            alle(wurzel, views);
            for (View v : views) if (v instanceof Button) return (Button) v;
            return null;
        }

        /** Zeigt die Texte des Notfall-Screens. */
        private void bildschirm() throws Exception {
            List<View> views = new ArrayList<>();
            alle(notfall.get().getWindow().getDecorView(), views);
            JSONArray texte = new JSONArray();
            for (View v : views) {
                if (v instanceof TextView && !(v instanceof EditText)) texte.put(((TextView) v).getText().toString());
            }
            zeigen(new JSONObject().put("notfall", texte).toString());
        }

        private static void alle(View v, List<View> views) {
            views.add(v);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) alle(g.getChildAt(i), views);
            }
        }
    }
}
