/*
 * Bridges a Tauri web front end to Android features. These include settings screens, power and
 * data-saver status, biometric encryption of text, an emergency sheet with documents and a
 * shortcut, copying picked files into a per-batch upload cache, folder sync configuration and
 * reminders. Each @Command reads its arguments from the Invoke and must end it with exactly one
 * resolve or reject. File copying and emergency document storage run on new threads and answer
 * from there. Most sync and emergency commands answer with a fresh status object built from the
 * shared singletons (SyncSpeicher, Notfall), so the front end always sees the stored state after
 * each change.
 */
package tech.cydetra.download;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityOutcome;
import unnamed.CloseUtil;
import unnamed.CompatUtil;
import unnamed.CoreUtil;
import unnamed.DocumentQuery;
import unnamed.FileUtil;
import unnamed.HostActivity;
import unnamed.ListUtil;
import unnamed.NotificationAccess;
import unnamed.NotificationCheck;
import unnamed.NumberRange;
import unnamed.NumberRangeIterator;
import unnamed.ShortcutSupport;
import unnamed.TextCharsets;
import unnamed.TextPrefix;
import unnamed.TextUtil;
import unnamed.UnitResult;
import unnamed.ValuePair;

@TauriPlugin
public final class CydeTraPlugin extends Plugin {
    /**
     * Host activity; every system service, content resolver, cache directory and startActivity
     * call in this plugin goes through it.
     */
    private final Activity activity;

    public CydeTraPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Builds the system app-details screen for this package; it serves as the fallback for the
     * more specific settings screens.
     */
    private final Intent appDetails() {
        return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + activity.getPackageName()));
    }

    /**
     * Tries to start the targeted screen and uses the fallback only if starting it throws. The
     * call resolves with an empty object when either one starts. If both fail, it rejects with the
     * fallback's error message, and the early return keeps the call from also being resolved.
     */
    private final void oeffnen(Invoke invoke, Intent gezielt, Intent fallback) {
        try {
            activity.startActivity(gezielt);
        } catch (Exception e) {
            try {
                activity.startActivity(fallback);
            } catch (Exception e2) {
                invoke.reject("Einstellungen konnten nicht geöffnet werden: " + e2.getMessage());
                return;
            }
        }
        invoke.resolve(new JSObject());
    }

    /**
     * Makes a folder name usable as the last segment of a sync target path. Path separators,
     * reserved characters and control characters become "_", the text is trimmed, and then it goes
     * through stripChar with '.' and a cap of 80 via takeChars. For example, "Fotos: Urlaub"
     * becomes "Fotos_ Urlaub". If nothing is left, "Ordner" is used.
     */
    private final String zielName(String name) {
        String sauber = TextUtil.trimText(name.replaceAll("[/\\\\:*?\"<>|\\x00-\\x1F]", "_")).toString();
        sauber = TextUtil.stripChar(sauber, '.');
        if (sauber.isEmpty()) sauber = "Ordner";
        return TextUtil.takeChars(80, sauber);
    }

    @Command
    public final void appEinstellungen(Invoke invoke) {
        // Both arguments are the same app-details intent, so a failed start is simply tried once
        // more before rejecting.
        oeffnen(invoke, appDetails(), appDetails());
    }

    @Command
    public final void akkuAusnahme(Invoke invoke) {
        // Asks directly for the battery-optimization exemption for this package. If that screen
        // cannot be started, it opens the general list of exempted apps.
        oeffnen(invoke,
                new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                        Uri.parse("package:" + activity.getPackageName())),
                new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
    }

    @Command
    public final void datensparAusnahme(Invoke invoke) {
        oeffnen(invoke,
                new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS",
                        Uri.parse("package:" + activity.getPackageName())),
                appDetails());
    }

    @Command
    public final void benachrichtigungenOeffnen(Invoke invoke) {
        Intent gezielt =
                new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE",
                                activity.getPackageName());
        oeffnen(invoke, gezielt, appDetails());
    }

    /**
     * Reports a snapshot of settings that affect background work. It covers the
     * battery-optimization exemption, whether data saver restricts background data (only the
     * ENABLED status counts as true), whether notifications are enabled and the device
     * manufacturer. A null manufacturer is sent as "".
     */
    @Command
    public final void energieStatus(Invoke invoke) {
        JSObject antwort = new JSObject();
        PowerManager pm = (PowerManager) activity.getSystemService(
                Context.POWER_SERVICE);
        antwort.put("akkuAusgenommen",
                pm.isIgnoringBatteryOptimizations(activity.getPackageName()));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        antwort.put("datensparenAktiv",
                cm.getRestrictBackgroundStatus() ==
                        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        antwort.put("benachrichtigungen",
                NotificationCheck.enabled(new NotificationAccess(activity).manager));
        String hersteller = Build.MANUFACTURER;
        antwort.put("hersteller", hersteller != null ? hersteller : "");
        invoke.resolve(antwort);
    }

    @Command
    public final void eingangHolen(Invoke invoke) {
        // Passes on whatever Eingang currently holds; a null map yields an empty object, not a
        // rejection.
        Map<String, Object> daten = Eingang.INSTANCE.holen();
        JSObject antwort = new JSObject();
        if (daten != null) {
            for (Map.Entry<String, Object> eintrag : daten.entrySet()) {
                antwort.put(eintrag.getKey(), eintrag.getValue());
            }
        }
        invoke.resolve(antwort);
    }

    @Command
    public final void biometrieStatus(Invoke invoke) {
        // status.first is expected to be a Boolean for availability and status.second a String
        // reason; the casts throw if Biometrie returns other types.
        ValuePair status = Biometrie.INSTANCE.status(activity);
        invoke.resolve(new JSObject()
                .put("verfuegbar",
                        ((Boolean) status.first).booleanValue())
                .put("grund", (String) status.second));
    }

    @Command
    public final void biometrieLoeschen(Invoke invoke) {
        Biometrie.INSTANCE.loeschen();
        invoke.resolve(new JSObject());
    }

    @ActivityCallback
    public final void gewaehlt(Invoke invoke, ActivityOutcome ergebnis) {
        List<Uri> uris = new ArrayList<>();
        Intent data;
        if (ergebnis.resultCode == Activity.RESULT_OK && (data = ergebnis.data) != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    uris.add(uri);
                }
            } else {
                Uri uri = data.getData();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }

        // Copying can take long for large files, so it runs on a new thread; the Invoke is
        // resolved from that thread when all URIs are processed.
        new Thread(() -> runGewaehlt(this, uris, invoke)).start();
    }

    /**
     * Builds the status object shared by all emergency commands. "stand" and "vollstaendig" are
     * added only when a stored sheet exists. "vollstaendig" is true only if the person has a
     * non-blank first or last name and at least one contact has a non-blank "telefon". For
     * example, a name "Anna" plus contacts [{telefon:""}, {telefon:"112"}] gives true at the
     * second contact.
     */
    private final JSObject notfallStatusObjekt() {
        JSObject antwort = new JSObject();
        Notfall quelle = Notfall.INSTANCE;
        boolean vorhanden = quelle.vorhanden(activity);
        antwort.put("vorhanden", vorhanden);
        antwort.put("symbol", quelle.symbolAn(activity));
        antwort.put("benachrichtigung", quelle.benachrichtigungAn(activity));
        antwort.put("benachrichtigungenErlaubt",
                quelle.benachrichtigungenErlaubt(activity));
        antwort.put("anrufenErlaubt",
                activity.checkSelfPermission(android.Manifest.permission.CALL_PHONE) ==
                        PackageManager.PERMISSION_GRANTED);
        antwort.put("verknuepfungMoeglich", ShortcutSupport.pinSupported(activity));
        JSONArray ids = new JSArray();
        for (String id : quelle.dokIds(activity)) {
            ids.put(id);
        }
        antwort.put("dokumente", ids);
        JSONObject blatt = Notfall.INSTANCE.lesen(activity);
        if (blatt != null) {
            JSONObject person = blatt.optJSONObject("person");
            boolean mitName = (person != null) &&
                    (((person.optString("vorname") != null) &&
                            !TextUtil.isBlankText(person.optString("vorname"))) ||
                            ((person.optString("nachname") != null) &&
                                    !TextUtil.isBlankText(person.optString("nachname"))));
            JSONArray kontakte = blatt.optJSONArray("kontakte");
            boolean mitRettung = false;
            // With no "kontakte" array the upper bound is 0, so the loop body never runs and
            // mitRettung stays false; this also keeps kontakte from being dereferenced while null.
            NumberRange abfrage = CompatUtil.rangeUntil(0, kontakte != null ? kontakte.length() : 0);
            if (!((Object) abfrage instanceof Collection) || !((Collection) (Object) abfrage).isEmpty()) {
                NumberRangeIterator iter = (NumberRangeIterator) abfrage.iterator();
                while (iter.hasMore) {
                    int i = iter.nextInt();
                    JSONObject k = kontakte.optJSONObject(i);
                    String tel = k != null ? k.optString("telefon") : null;
                    if (tel != null && !TextUtil.isBlankText(tel)) {
                        mitRettung = true;
                        break;
                    }
                }
            }
            antwort.put("stand", blatt.optString("stand"));
            antwort.put("vollstaendig", mitName && mitRettung);
        }
        return antwort;
    }

    @Command
    public final void notfallStatus(Invoke invoke) {
        invoke.resolve(notfallStatusObjekt());
    }

    @Command
    public final void notfallSetzen(Invoke invoke) {
        // Stores the sheet JSON. The reply is the recomputed status, so "vollstaendig" and "stand"
        // already reflect the new sheet.
        NotfallArgs args = invoke.parseArgs(NotfallArgs.class);
        try {
            Notfall.INSTANCE.setzen(activity, args.getJson());
            invoke.resolve(notfallStatusObjekt());
        } catch (Exception e) {
            invoke.reject("Notfallblatt konnte auf dem Handy nicht abgelegt werden: " + e.getMessage());
        }
    }

    /**
     * Runs on the thread started by notfallDokument; any failure from dokSetzen is turned into a
     * rejection carrying its message.
     */
    private static void runNotfallDokument(CydeTraPlugin cydeTraPlugin, NotfallDokArgs args, Invoke invoke) {
        try {
            Notfall.INSTANCE.dokSetzen(cydeTraPlugin.activity, args.getId(), args.getDaten());
            invoke.resolve(new JSObject());
        } catch (Exception e) {
            invoke.reject("Dokument konnte auf dem Handy nicht abgelegt werden: " + e.getMessage());
        }
    }

    @Command
    public final void notfallDokument(Invoke invoke) {
        NotfallDokArgs args = invoke.parseArgs(NotfallDokArgs.class);
        new Thread(() -> runNotfallDokument(this, args, invoke)).start();
    }

    @Command
    public final void notfallDokumenteBehalten(Invoke invoke) {
        NotfallIdsArgs args = invoke.parseArgs(NotfallIdsArgs.class);
        // Hands the list of document ids to keep to Notfall; the response carries no data.
        Notfall.INSTANCE.dokBehalten(activity, args.getIds());
        invoke.resolve(new JSObject());
    }

    @Command
    public final void notfallVerknuepfung(Invoke invoke) {
        // The status is computed before the shortcut request, and "angefragt" is added to it
        // afterwards. Any exception while requesting the pin counts as not requested, not as a
        // rejection.
        NotfallNameArgs args = invoke.parseArgs(NotfallNameArgs.class);
        JSObject antwort = notfallStatusObjekt();
        boolean angefragt;
        try {
            angefragt = Notfall.INSTANCE.verknuepfung(activity, args.getName());
        } catch (Exception e) {
            angefragt = false;
        }
        antwort.put("angefragt", angefragt);
        invoke.resolve(antwort);
    }

    @Command
    public final void notfallTest(Invoke invoke) {
        // Any exception from startActivity is not caught here, so this command only resolves if
        // the emergency screen could be started.
        activity.startActivity(Notfall.INSTANCE.oeffnenIntent(activity));
        invoke.resolve(new JSObject());
    }

    @Command
    public final void notfallAnrufenErlauben(Invoke invoke) {
        // Resolves right away with the current status and has no callback for the permission
        // answer, so "anrufenErlaubt" reflects the state at the time of the call.
        CompatUtil.requestPermissions(activity,
                new String[]{android.Manifest.permission.CALL_PHONE}, 20563);
        invoke.resolve(notfallStatusObjekt());
    }

    @Command
    public final void notfallWege(Invoke invoke) {
        NotfallWegeArgs args = invoke.parseArgs(NotfallWegeArgs.class);
        Notfall quelle = Notfall.INSTANCE;
        // The choice is stored first. The notification permission is requested only when
        // notifications were chosen, are not yet allowed and the runtime permission exists on this
        // SDK level (33 and above).
        quelle.wegeSetzen(activity, args.getSymbol(), args.getBenachrichtigung());
        if (args.getBenachrichtigung() && !quelle.benachrichtigungenErlaubt(activity) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CompatUtil.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 20562);
        }
        invoke.resolve(notfallStatusObjekt());
    }

    @Command
    public final void notfallLoeschen(Invoke invoke) {
        Notfall.INSTANCE.loeschen(activity);
        invoke.resolve(notfallStatusObjekt());
    }

    /**
     * Deletes batch folders under cache/upload whose modification time is more than 24 hours old
     * (86400000 ms = 24 × 60 × 60 × 1000). It runs before a new pick, so the batch folder that
     * runGewaehlt creates afterwards is never affected.
     */
    private final void aufraeumen() {
        long grenze = System.currentTimeMillis() - 86400000L;
        File[] alte = new File(activity.getCacheDir(), "upload").listFiles();
        if (alte != null) {
            for (File alt : alte) {
                if (alt.lastModified() < grenze) FileUtil.deleteRecursively(alt);
            }
        }
    }

    /**
     * Turns a copy failure into a user-facing reason, checking in this order: out of space, not
     * found, no access, then a generic class-name message. Messages thrown by runGewaehlt that
     * already start with "Speicher" are passed through unchanged. A plain "ENOSPC" message is
     * replaced by the short text.
     */
    private final String grund(Exception t) {
        String msg = t.getMessage();
        if (msg == null) msg = "";
        if (TextUtil.containsText(msg, "ENOSPC", false) ||
                msg.startsWith("Speicher auf dem Handy voll")) {
            return msg.startsWith("Speicher") ? msg : "Speicher auf dem Handy voll";
        }
        if ((t instanceof FileNotFoundException) ||
                TextUtil.containsText(msg, "ENOENT", false)) {
            return "nicht gefunden – liegt sie nur in der Cloud oder wurde sie verschoben? (" + msg + ")";
        }
        if ((t instanceof SecurityException) ||
                TextUtil.containsText(msg, "EACCES", false) ||
                TextUtil.containsText(msg, "Permission", false)) {
            return "kein Zugriff (" + msg + ")";
        }
        return t.getClass().getSimpleName() + ": " + msg;
    }

    /**
     * Converts bytes to whole megabytes by integer division; 1,500,000 bytes gives 1, so messages
     * always round down.
     */
    private final long mb(long bytes) {
        return bytes / 1048576L;
    }

    @Command
    public final void dateienWaehlen(Invoke invoke) {
        // Old batches are cleared before the picker opens; the result arrives in the gewaehlt
        // callback named in startActivityForResult.
        aufraeumen();
        Intent intent =
                new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        startActivityForResult(invoke, intent, "gewaehlt");
    }

    @Command
    public final void dateiOeffnen(Invoke invoke) {
        // The path must lie in a location covered by the "<package>.fileprovider" configuration.
        // Otherwise getUriForFile throws, and that is reported with the same "no app found"
        // rejection as a missing viewer.
        OeffnenArgs args = invoke.parseArgs(OeffnenArgs.class);
        try {
            File datei = new File(args.getPfad());
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", datei);
            String endung = "";
            String name = datei.getName();
            int pos = TextUtil.lastIndexOfChar(name, '.');
            if (pos != -1) {
                endung = name.substring(pos + 1, name.length()).toLowerCase(Locale.ROOT);
            }
            String typ = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(endung);
            Intent intent =
                    new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri,
                    typ != null ? typ : "*/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(
                    Intent.createChooser(intent, "Öffnen mit")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            invoke.resolve(new JSObject());
        } catch (Exception e) {
            invoke.reject("Keine App zum Öffnen gefunden: " + e.getMessage());
        }
    }

    /**
     * Queries display name (column 0) and size (column 1) of a picked document. A missing or NULL
     * size stays 0, which later disables the free-space check. The name loses separators and
     * reserved characters, is trimmed, falls back to "datei" when empty and is limited to 200
     * characters via takeChars.
     */
    private final ValuePair nameUndGroesse(Uri uri) throws IOException {
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE},
                null, null, null);
        String name = null;
        long groesse = 0L;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    if (!cursor.isNull(1)) groesse = cursor.getLong(1);
                }
            } catch (Throwable th) {
                // On any failure while reading, the cursor is closed through closeFinally before
                // the original throwable is rethrown; the normal path closes it below.
                CloseUtil.closeFinally(cursor, th);
                throw th;
            }
            cursor.close();
        }
        if (name == null) name = "datei";
        String ersetzt = Pattern
                .compile("[/\\\\:*?\"<>|\\x00-\\x1F]")
                .matcher(name).replaceAll("_");
        String sauber = TextUtil.trimText(ersetzt).toString();
        if (sauber.length() == 0) sauber = "datei";
        return new ValuePair(TextUtil.takeChars(200, sauber), groesse);
    }

    /**
     * Copies every picked URI into a fresh cache/upload/<timestamp> folder, so batches never
     * overwrite each other. It collects absolute paths of successful copies and one "name: reason"
     * text per failure. A failure only skips that file; the call always resolves with both arrays.
     */
    private static void runGewaehlt(CydeTraPlugin cydeTraPlugin, List<Uri> uris, Invoke invoke) {
        File uploadOrdner = new File(cydeTraPlugin.activity.getCacheDir(), "upload/" + System.currentTimeMillis());
        uploadOrdner.mkdirs();
        JSONArray pfade = new JSArray();
        JSONArray fehler = new JSArray();
        Set<String> vergeben = new LinkedHashSet<>();
        for (Uri uri : uris) {
            // Starts as "datei" so a failure in nameUndGroesse still produces a labelled error
            // entry.
            String name = "datei";
            File ziel = null;
            try {
                ValuePair info = cydeTraPlugin.nameUndGroesse(uri);
                String basis = (String) info.first;
                long groesse = ((Number) info.second).longValue();
                // vergeben holds names already used in this batch. For three files named
                // "bild.jpg" the results are "bild.jpg", "bild (1).jpg" and "bild (2).jpg". A name
                // whose only dot is at position 0, such as ".profile", gets the suffix at the end:
                // ".profile (1)".
                int nummer = 1;
                // Append " (n)" before the extension until the name is unique
                for (name = basis; !vergeben.add(name); nummer++) {
                    int punkt = TextUtil.lastIndexOfChar(basis, '.');
                    name = punkt > 0 ? basis.substring(0, punkt) + " (" + nummer + ')' + basis.substring(punkt) : basis + " (" + nummer + ')';
                }
                // With 150 MB usable, a 100 MB file fails because 100 + 64 = 164 > 150. The
                // message then reads "150 MB frei, Datei 100 MB". Files of unknown size (0) are
                // copied without this check.
                long usableSpace = uploadOrdner.getUsableSpace();
                // Keep 64 MB free on top of the file size
                if (groesse > 0 && groesse + 67108864 > usableSpace) {
                    throw new IOException("Speicher auf dem Handy voll (" + cydeTraPlugin.mb(usableSpace) + " MB frei, Datei " + cydeTraPlugin.mb(groesse) + " MB)");
                }
                // ziel is set only here, so the catch deletes a partial copy only when the target
                // file was actually started.
                ziel = new File(uploadOrdner, name);
                InputStream strom = cydeTraPlugin.activity.getContentResolver().openInputStream(uri);
                if (strom == null) {
                    throw new FileNotFoundException("Datei kann nicht geöffnet werden");
                }
                try (InputStream eingabe = strom;
                     FileOutputStream ausgabe = new FileOutputStream(ziel)) {
                    // Copies through a 1 MB buffer; both streams are closed by try-with-resources
                    // even when copying throws.
                    CoreUtil.copyStream(eingabe, ausgabe, 1048576);
                }
                pfade.put(ziel.getAbsolutePath());
            } catch (Exception e) {
                if (ziel != null) {
                    ziel.delete();
                }
                fehler.put(name + ": " + cydeTraPlugin.grund(e));
            }
        }
        invoke.resolve(new JSObject().put("pfade", pfade).put("fehler", fehler));
    }

    /**
     * Passes the decryption error text to the front end unchanged; the UnitResult return only
     * serves as the callback's value.
     */
    private static UnitResult replyDecryptError(Invoke invoke, String meldung) {
        invoke.reject(meldung);
        return UnitResult.INSTANCE;
    }

    /**
     * Sends the encrypted bytes to the front end as Base64 text in "daten".
     */
    private static UnitResult replyEncryptedBytes(Invoke invoke, byte[] daten) {
        invoke.resolve(new JSObject().put("daten", Base64.encodeToString(daten, Base64.NO_WRAP)));
        return UnitResult.INSTANCE;
    }

    @Command
    public final void biometrieVerschluesseln(Invoke invoke) {
        // The text is encrypted as UTF-8 bytes, and the result or error comes back through the
        // callbacks later. A synchronous exception during setup reports only the exception class
        // name. Without a HostActivity the command rejects as not available.
        BioArgs args = invoke.parseArgs(BioArgs.class);
        HostActivity host = activity instanceof HostActivity ? (HostActivity) activity : null;
        if (host != null) {
            try {
                Biometrie.INSTANCE.verschluesseln(host, args.getDaten().getBytes(TextCharsets.UTF8), args.getTitel(), args.getAbbrechen(),
                        daten -> replyEncryptedBytes(invoke, (byte[]) daten),
                        meldung -> replyEncryptError(invoke, (String) meldung));
                return;
            } catch (Exception e) {
                invoke.reject("Fingerabdruck einrichten fehlgeschlagen: " + e.getClass().getSimpleName());
                return;
            }
        }
        invoke.reject("Fingerabdruck nicht verfügbar");
    }

    /**
     * Converts the decrypted bytes to text and then overwrites the byte array with zeros before
     * answering, so the plaintext does not stay in that array.
     */
    private static UnitResult replyDecryptedBytes(Invoke invoke, byte[] daten) {
        String text = new String(daten, TextCharsets.UTF8);
        Arrays.fill(daten, 0, daten.length, (byte) 0);
        invoke.resolve(new JSObject().put("daten", text));
        return UnitResult.INSTANCE;
    }

    @Command
    public final void biometrieEntschluesseln(Invoke invoke) {
        // Expects "daten" as Base64 produced by biometrieVerschluesseln. Invalid input makes the
        // decode throw before any prompt, which rejects with "UNGUELTIG: " and the exception class
        // name.
        BioArgs args = invoke.parseArgs(BioArgs.class);
        HostActivity host = activity instanceof HostActivity ? (HostActivity) activity : null;
        if (host != null) {
            try {
                Biometrie.INSTANCE.entschluesseln(host, Base64.decode(args.getDaten(), Base64.NO_WRAP), args.getTitel(), args.getAbbrechen(),
                        daten -> replyDecryptedBytes(invoke, (byte[]) daten),
                        meldung -> replyDecryptError(invoke, (String) meldung));
            } catch (Exception e) {
                invoke.reject("UNGUELTIG: " + e.getClass().getSimpleName());
            }
        } else {
            invoke.reject("Fingerabdruck nicht verfügbar");
        }
    }

    /**
     * Passes the encryption error text to the front end unchanged.
     */
    private static UnitResult replyEncryptError(Invoke invoke, String meldung) {
        invoke.reject(meldung);
        return UnitResult.INSTANCE;
    }

    @Command
    public final void syncListe(Invoke invoke) throws IOException, NoSuchAlgorithmException, JSONException {
        invoke.resolve(syncListeObjekt());
    }

    /**
     * Lists every stored sync folder with its uri, name, target path and the number of entries in
     * that folder's dateien preferences. It also adds the nurWlan and nurLaden flags (both default
     * to false) and the current "stand", copied into a new JSObject through its JSON text.
     */
    private final JSObject syncListeObjekt() throws IOException, NoSuchAlgorithmException, JSONException {
        JSObject antwort = new JSObject();
        SyncSpeicher syncSpeicher = SyncSpeicher.INSTANCE;
        SharedPreferences prefs = syncSpeicher.prefs(this.activity);
        JSONArray ordner = syncSpeicher.ordner(this.activity);
        JSONArray liste = new JSArray();
        int length = ordner.length();
        for (int i = 0; i < length; i++) {
            JSONObject gespeichert = ordner.getJSONObject(i);
            JSObject eintrag = new JSObject();
            eintrag.put("uri", gespeichert.getString("uri"));
            eintrag.put("name", gespeichert.getString("name"));
            eintrag.put("ziel", gespeichert.getString("ziel"));
            eintrag.put("dateien", SyncSpeicher.INSTANCE.dateien(this.activity, gespeichert.getString("uri")).getAll().size());
            liste.put(eintrag);
        }
        antwort.put("ordner", liste);
        antwort.put("nurWlan", prefs.getBoolean("nur_wlan", false));
        antwort.put("nurLaden", prefs.getBoolean("nur_laden", false));
        antwort.put("stand", new JSObject(SyncSpeicher.INSTANCE.stand(this.activity).toString()));
        return antwort;
    }

    @Command
    public final void syncOrdnerHinzufuegen(Invoke invoke) {
        // Opens the system folder picker; the chosen tree arrives in syncOrdnerGewaehlt.
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(invoke, intent, "syncOrdnerGewaehlt");
    }

    @ActivityCallback
    public final void syncOrdnerGewaehlt(Invoke invoke, ActivityOutcome ergebnis) throws IOException, NoSuchAlgorithmException, JSONException {
        Intent data = ergebnis.data;
        Uri baum = data != null ? data.getData() : null;
        if (ergebnis.resultCode != Activity.RESULT_OK || baum == null) {
            invoke.resolve(syncListeObjekt());
            return;
        }
        try {
            this.activity.getContentResolver().takePersistableUriPermission(
                    baum, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String treeDocumentId = DocumentsContract.getTreeDocumentId(baum);
            String name = DocumentQuery.queryString(activity,
                    DocumentsContract.buildDocumentUriUsingTree(baum,
                            DocumentsContract.isDocumentUri(activity, baum)
                                    ? DocumentsContract.getDocumentId(baum)
                                    : treeDocumentId),
                    "_display_name");
            if (name == null) {
                name = "Ordner";
            }
            // Folders are matched by their URI string. Picking an already stored folder adds no
            // duplicate, but scheduling and an immediate sync still run.
            JSONArray ordner = SyncSpeicher.INSTANCE.ordner(this.activity);
            boolean schonDa = false;
            NumberRange indizes = CompatUtil.rangeUntil(0, ordner.length());
            if (!((Object) indizes instanceof Collection) || !((Collection) (Object) indizes).isEmpty()) {
                NumberRangeIterator iter = (NumberRangeIterator) indizes.iterator();
                while (iter.hasMore) {
                    if (CoreUtil.valuesEqual(ordner.getJSONObject(iter.nextInt()).getString("uri"),
                            baum.toString())) {
                        schonDa = true;
                        break;
                    }
                }
            }
            if (!schonDa) {
                JSONObject eintrag = new JSONObject();
                eintrag.put("uri", baum.toString());
                eintrag.put("name", name);
                // The default target is under /Persoenlich/Handy/; for a folder "DCIM" this gives
                // "/Persoenlich/Handy/DCIM".
                eintrag.put("ziel", "/Persoenlich/Handy/" + zielName(name));
                ordner.put(eintrag);
                SyncSpeicher.INSTANCE.ordnerSpeichern(this.activity, ordner);
            }
            SyncPlaner.INSTANCE.planen(this.activity);
            SyncPlaner.INSTANCE.jetzt(this.activity);
            invoke.resolve(syncListeObjekt());
        } catch (Exception e) {
            invoke.reject("Ordner konnte nicht hinzugefügt werden: " + e.getMessage());
        }
    }

    @Command
    public final void syncEinstellungen(Invoke invoke) throws IOException, NoSuchAlgorithmException, JSONException {
        // Saves the Wi-Fi-only and charging-only flags, then reschedules so the planner can pick
        // up the new conditions.
        SyncEinstellungenArgs args = invoke.parseArgs(
                SyncEinstellungenArgs.class);
        SyncSpeicher.INSTANCE.prefs(this.activity).edit()
                .putBoolean("nur_wlan", args.getNurWlan())
                .putBoolean("nur_laden", args.getNurLaden()).apply();
        SyncPlaner.INSTANCE.planen(this.activity);
        invoke.resolve(syncListeObjekt());
    }

    @Command
    public final void syncEntfernen(Invoke invoke) throws IOException, NoSuchAlgorithmException, JSONException {
        SyncOrdnerArgs args = invoke.parseArgs(
                SyncOrdnerArgs.class);
        // Rebuilds the folder list without the given URI. It then clears that folder's dateien
        // preferences, so adding it again starts with no entries. Releasing the URI permission may
        // fail, for example if it was not held, and that failure is ignored.
        JSONArray ordner = SyncSpeicher.INSTANCE.ordner(this.activity);
        JSONArray rest = new JSONArray();
        int length = ordner.length();
        for (int i = 0; i < length; i++) {
            if (!CoreUtil.valuesEqual(ordner.getJSONObject(i).getString("uri"), args.getUri())) {
                rest.put(ordner.getJSONObject(i));
            }
        }
        SyncSpeicher.INSTANCE.ordnerSpeichern(this.activity, rest);
        SyncSpeicher.INSTANCE.dateien(this.activity, args.getUri()).edit().clear().apply();
        try {
            this.activity.getContentResolver().releasePersistableUriPermission(
                    Uri.parse(args.getUri()),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
        }
        SyncPlaner.INSTANCE.planen(this.activity);
        invoke.resolve(syncListeObjekt());
    }

    @Command
    public final void syncJetzt(Invoke invoke) throws IOException, NoSuchAlgorithmException, JSONException {
        SyncPlaner.INSTANCE.jetzt(this.activity);
        invoke.resolve(syncListeObjekt());
    }

    @Command
    public final void syncZielSetzen(Invoke invoke) throws IOException, NoSuchAlgorithmException, JSONException {
        // Accepts only targets starting with "/Persoenlich/" whose segments are all plain names.
        // Every segment after the leading empty one must be non-empty and must not be ".", ".." or
        // start with ".". For example, "/Persoenlich/Handy/Kamera" passes, while
        // "/Persoenlich/../x" and "/Persoenlich//x" are rejected.
        SyncOrdnerArgs args = invoke.parseArgs(SyncOrdnerArgs.class);
        String ziel = args.getZiel();
        String roh = ziel != null ? ziel : "";
        String bereinigt = TextUtil.trimText(roh).toString();
        String zielPfad = TextUtil.stripChars(bereinigt, new char[]{'/'});
        if (!TextPrefix.startsWithText(zielPfad, "/Persoenlich/")) {
            invoke.reject("Das Ziel muss im persönlichen Bereich liegen, z. B. /Persoenlich/Handy/Kamera.");
            return;
        }
        // Every path segment must be a plain, non-hidden name
        Iterable teile = ListUtil.tail(TextUtil.splitOn(zielPfad, new char[]{'/'}));
        if (!(teile instanceof Collection) || !((Collection) teile).isEmpty()) {
            Iterator it = teile.iterator();
            while (it.hasNext()) {
                String teil = (String) it.next();
                if (teil.length() > 0 && !teil.equals(".") && !teil.equals("..") && !teil.startsWith(".")) {
                    continue;
                }
                invoke.reject("Das Ziel muss im persönlichen Bereich liegen, z. B. /Persoenlich/Handy/Kamera.");
                return;
            }
        }
        JSONArray ordner = SyncSpeicher.INSTANCE.ordner(this.activity);
        int length = ordner.length();
        for (int i = 0; i < length; i++) {
            JSONObject eintrag = ordner.getJSONObject(i);
            // The file records are cleared only when the target really changes; an unchanged
            // target keeps them. The list is saved and a sync triggered in both cases.
            if (CoreUtil.valuesEqual(eintrag.getString("uri"), args.getUri()) && !CoreUtil.valuesEqual(eintrag.getString("ziel"), zielPfad)) {
                eintrag.put("ziel", zielPfad);
                SyncSpeicher.INSTANCE.dateien(this.activity, args.getUri()).edit().clear().apply();
            }
        }
        SyncSpeicher.INSTANCE.ordnerSpeichern(this.activity, ordner);
        SyncPlaner.INSTANCE.jetzt(this.activity);
        invoke.resolve(syncListeObjekt());
    }

    @Command
    public final void erinnerungenPlanen(Invoke invoke) {
        // Hands the reminder list to Erinnerungen; any scheduling failure becomes a rejection
        // carrying its message.
        ErinnerungenArgs args = invoke.parseArgs(
                ErinnerungenArgs.class);
        try {
            Erinnerungen.INSTANCE.planen(activity, args.getListe());
            invoke.resolve(new JSObject());
        } catch (Exception e) {
            invoke.reject("Erinnerungen konnten nicht geplant werden: " + e.getMessage());
        }
    }

    @Command
    public final void konfiguration(Invoke invoke) throws JSONException {
        KonfigArgs args = invoke.parseArgs(
                KonfigArgs.class);
        // Stores the "daten" and "server" values and reschedules. An immediate sync starts only if
        // at least one folder is configured.
        SyncSpeicher.INSTANCE.prefs(activity).edit()
                .putString("daten", args.getDaten())
                .putString("server", args.getServer()).apply();
        SyncPlaner.INSTANCE.planen(activity);
        if (SyncSpeicher.INSTANCE.ordner(activity).length() > 0) {
            SyncPlaner.INSTANCE.jetzt(activity);
        }
        invoke.resolve(new JSObject());
    }

    @Command
    public final void uploadCacheLeeren(Invoke invoke) {
        try {
            // Removes the whole upload cache, including the current batch. Failures are ignored,
            // so the call always resolves.
            FileUtil.deleteRecursively(new File(activity.getCacheDir(), "upload"));
        } catch (Exception e) {
        }
        invoke.resolve();
    }
}
