/*
 * Uploads files from folders the user picked through the Storage Access Framework to a server, as
 * a WorkManager job. doWork lets only one run proceed at a time, then calls anmelden to load
 * stored credentials and fetch a bearer token. It walks each configured folder with
 * ordnerAbgleichen, which uses sammeln to collect changed files and hochladen to POST each one.
 * Every step writes progress or outcome into a shared status JSON through
 * SyncSpeicher.standSetzen, and the foreground notification shows the current file. After a
 * successful upload, the folder's preferences map the file's relative path to a
 * "size:lastModified" stamp, so unchanged files are skipped on later runs.
 */
package tech.cydetra.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Checks;
import unnamed.NoteBuilder;
import unnamed.Counter;
import unnamed.DocumentFile;
import unnamed.Text;
import unnamed.Done;
import unnamed.Streams;
import unnamed.Channels;
import unnamed.Source;
import unnamed.Strings;
import unnamed.Misc;
import unnamed.Docs;
import unnamed.Marker;
import unnamed.Pair;
import unnamed.Closing;
import unnamed.Files;
import unnamed.Encodings;
import unnamed.Lists;

public final class SyncWorker extends Worker {

    public static final Companion Companion = new Companion(null);
    /**
     * Process-wide guard shared by every worker instance; it is set in doWork and cleared in its
     * finally block.
     */
    private static final AtomicBoolean LAEUFT = new AtomicBoolean(false);

    private static final String KANAL = "cydetra-sync";
    /**
     * Every ForegroundInfo uses this same id, so each per-file update replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIZ_ID = 4711;

    private final Context ctx;
    /**
     * Empty until neuesToken succeeds; tokenZeit records when it was fetched so ordnerAbgleichen
     * can renew it after ten minutes.
     */
    private String token;
    private long tokenZeit;
    private String server;
    private String benutzer;
    private String kennwort;
    /**
     * Optional device header value; it stays null unless both device files exist and are usable
     * (see anmelden).
     */
    private String geraet;

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.ctx = context;
        this.token = "";
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Only one synchronisation may run at a time
        if (!LAEUFT.compareAndSet(false, true)) {
            // A concurrent start reports success without doing anything, so WorkManager neither
            // retries it nor marks it failed.
            return ListenableWorker.Result.success();
        }
        try {
            SyncSpeicher speicher = SyncSpeicher.INSTANCE;
            // The start is recorded before logging in, so a failed login still leaves a status
            // with start and end times.
            speicher.standSetzen(this.ctx, stand -> laufBeginnt((JSONObject) stand));
            anmelden();
            // Counter objects are used because the lambda at the end captures them while the loop
            // keeps changing their values, and captured locals must be effectively final.
            Counter hochgeladen = new Counter();
            Counter fehlgeschlagen = new Counter();
            JSONArray ordnerArray = speicher.ordner(this.ctx);
            int length = ordnerArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject eintrag = ordnerArray.getJSONObject(i);
                Pair<Integer, Integer> ergebnis = ordnerAbgleichen(eintrag.getString("uri"), eintrag.getString("ziel"));
                hochgeladen.value += ergebnis.first.intValue();
                fehlgeschlagen.value += ergebnis.second.intValue();
                // Checked after each folder, so a stop request still reaches laufFertig with the
                // totals of the folders already done.
                if (isStopped()) {
                    break;
                }
            }
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> laufFertig(hochgeladen, fehlgeschlagen, (JSONObject) stand));
        } catch (Abbruch e) {
            // The message of an Abbruch is shown to the user as written; other exceptions get a
            // "Fehler: " prefix in laufFehler.
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> laufAbgebrochen(e, (JSONObject) stand));
        } catch (Exception e2) {
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> laufFehler(e2, (JSONObject) stand));
        } finally {
            // Runs on every path, so laeuft and aktuell are cleared even after an error, and only
            // then is LAEUFT released for the next run.
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> laufEnde((JSONObject) stand));
            LAEUFT.set(false);
        }
        // Every outcome returns success, so failures appear only in the status JSON and
        // WorkManager does not reschedule the job itself.
        return ListenableWorker.Result.success();
    }

    /**
     * Each status callback returns Done for standSetzen and rethrows a JSONException unchecked.
     * This one also clears the previous run's error text.
     */
    private static final Done laufBeginnt(JSONObject jSONObject) {
        try {
            jSONObject.put("laeuft", true);
            jSONObject.put("start", System.currentTimeMillis());
            jSONObject.remove("fehler");
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The running total accumulates across runs: a stored 40 plus 5 uploaded now gives 45. With no
     * failures, fehler stays absent because laufBeginnt removed it.
     */
    private static final Done laufFertig(Counter hochgeladen, Counter fehlgeschlagen, JSONObject jSONObject) {
        try {
            jSONObject.put("ende", System.currentTimeMillis());
            jSONObject.put("letzter_lauf_hochgeladen", hochgeladen.value);
            jSONObject.put("hochgeladen_gesamt", jSONObject.optInt("hochgeladen_gesamt", 0) + hochgeladen.value);
            if (fehlgeschlagen.value > 0) {
                jSONObject.put("fehler",
                        fehlgeschlagen.value + " Datei(en) nicht hochgeladen – nächster Versuch beim nächsten Lauf.");
            }
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static final Done laufAbgebrochen(Abbruch abbruch, JSONObject jSONObject) {
        try {
            jSONObject.put("ende", System.currentTimeMillis());
            jSONObject.put("fehler", abbruch.getText());
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * A null exception message ends up as "Fehler: null" through string concatenation.
     */
    private static final Done laufFehler(Exception e, JSONObject jSONObject) {
        try {
            jSONObject.put("ende", System.currentTimeMillis());
            jSONObject.put("fehler", "Fehler: " + e.getMessage());
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static final Done laufEnde(JSONObject jSONObject) {
        try {
            jSONObject.put("laeuft", false);
            jSONObject.remove("aktuell");
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Reads the data directory and server from preferences and the account from anmeldung.json.
     * Any missing piece ends the run with an Abbruch asking the user to open the app.
     */
    private final void anmelden() {
        try {
            SharedPreferences prefs = SyncSpeicher.INSTANCE.prefs(this.ctx);
            String daten = prefs.getString("daten", null);
            if (daten == null) {
                throw new Abbruch("Bitte die App einmal öffnen.");
            }
            String server = prefs.getString("server", null);
            if (server == null) {
                throw new Abbruch("Bitte die App einmal öffnen.");
            }
            // Endpoint paths appended later start with '/', so the server string is passed through
            // Text.trimAll with '/' first.
            this.server = Text.trimAll(server, new char[]{'/'});
            File anmeldung = new File(daten, "anmeldung.json");
            if (!anmeldung.exists()) {
                throw new Abbruch("Bitte in der App mit „Angemeldet bleiben“ anmelden – sonst kann die Synchronisation nicht laden.");
            }
            JSONObject konto = new JSONObject(Files.readText(anmeldung));
            this.benutzer = konto.getString("username");
            this.kennwort = konto.getString("password");
            // Per-user device file: lower-case name, anything but ASCII letters and digits becomes '_'
            String klein = this.benutzer.toLowerCase(Locale.ROOT);
            ArrayList<Character> zeichen = new ArrayList<>(klein.length());
            // Letters and digits of 0x80 or above are replaced too, so "Jörg" becomes "j_rg" and
            // the file read is geraet-j_rg.txt.
            for (int i = 0; i < klein.length(); i++) {
                char c = klein.charAt(i);
                if (!Character.isLetterOrDigit(c) || c >= '\u0080') {
                    c = '_';
                }
                zeichen.add(Character.valueOf(c));
            }
            File geraetDatei = new File(daten, "geraet-" + Lists.joinToString(zeichen, "", null, 62) + ".txt");
            if (!geraetDatei.exists()) {
                geraetDatei = null;
            }
            String geraetWert;
            // A missing or blank per-user file leaves geraetWert null.
            if (geraetDatei == null || (geraetWert = Text.trim(Files.readText(geraetDatei)).toString()) == null || geraetWert.length() <= 0) {
                geraetWert = null;
            }
            // A device id shared by all users; values shorter than 32 characters are ignored
            // below.
            File idDatei = new File(daten, "geraet-id.txt");
            if (!idDatei.exists()) {
                idDatei = null;
            }
            String geraetId = idDatei != null ? Text.trim(Files.readText(idDatei)).toString() : null;
            // The header value joins the per-user device name, a '.', and the SyncSpeicher.sha256
            // result of the fixed prefix plus the id.
            this.geraet = geraetWert != null && geraetId != null && geraetId.length() >= 32
                    ? geraetWert + '.' + SyncSpeicher.INSTANCE.sha256("cydetra-hwid-v1:android:" + geraetId)
                    : null;
            // The token is requested last, because it needs server, benutzer and kennwort set
            // above.
            neuesToken();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Exchanges the stored credentials, sent as HTTP Basic, for a bearer token. Network exceptions
     * propagate unchecked and reach doWork's generic catch.
     */
    private final void neuesToken() {
        try {
            HttpURLConnection verbindung = (HttpURLConnection) new URL(this.server + "/api/v2/user/token").openConnection();
            verbindung.setConnectTimeout(15000);
            verbindung.setReadTimeout(30000);
            Charset charset = Encodings.CHARSET;
            String zugang = Base64.getEncoder().encodeToString((this.benutzer + ':' + this.kennwort).getBytes(charset));
            verbindung.setRequestProperty("Authorization", "Basic " + zugang);
            // Each non-200 code becomes an Abbruch: 401 means bad credentials, 403 means a
            // temporary lock, and any other code is reported with its number.
            int responseCode = verbindung.getResponseCode();
            if (responseCode == 200) {
                String antwort = Streams.readAll(new BufferedReader(new InputStreamReader(verbindung.getInputStream(), charset), 8192));
                this.token = new JSONObject(antwort).getString("access_token");
                this.tokenZeit = System.currentTimeMillis();
                verbindung.disconnect();
            } else if (responseCode == 401) {
                throw new Abbruch("Anmeldung abgelehnt – bitte in der App neu anmelden.");
            } else if (responseCode != 403) {
                throw new Abbruch("Server nicht erreichbar (HTTP " + verbindung.getResponseCode() + ").");
            } else {
                throw new Abbruch("Zugang vorübergehend gesperrt (zu viele Versuche).");
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns (uploaded, failed) for one folder. A 413, or a -2 from hochladen, aborts the whole
     * run, including folders not yet visited.
     */
    private final Pair<Integer, Integer> ordnerAbgleichen(String uri, String ziel) throws IOException, NoSuchAlgorithmException, Abbruch {
        Context context = this.ctx;
        Uri baum = Uri.parse(uri);
        // The tree's root id is the default; if the stored URI already names a document inside the
        // tree, that document's own id is used instead.
        String documentId = DocumentsContract.getTreeDocumentId(baum);
        if (DocumentsContract.isDocumentUri(context, baum)) {
            documentId = DocumentsContract.getDocumentId(baum);
        }
        DocumentFile documentFile = new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(baum, documentId));
        // A lost read grant, or a document whose mime type cannot be read, counts as one failure
        // and skips the folder.
        if (context.checkCallingOrSelfUriPermission(documentFile.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED || TextUtils.isEmpty(Docs.column(context, documentFile.uri, "mime_type"))) {
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> keinZugriff(documentFile, (JSONObject) stand));
            return new Pair<>(0, 1);
        }
        // Per-folder stamps keyed by relative path, which sammeln compares and the success
        // branches below update.
        SharedPreferences dateien = SyncSpeicher.INSTANCE.dateien(this.ctx, uri);
        ArrayList<Pair<String, Source>> kandidaten = new ArrayList<>();
        sammeln(documentFile, "", kandidaten, dateien);
        int fehlgeschlagen = 0;
        int hochgeladen = 0;
        int nummer = 0;
        for (Pair<String, Source> pair : kandidaten) {
            // index keeps the 0-based position for the lambda. nummer is already the 1-based
            // number shown, so both texts read "3 von 10" and "3/10" for the third file.
            int index = nummer;
            nummer++;
            if (isStopped()) {
                break;
            }
            String pfad = pair.first;
            Source source = pair.second;
            vordergrund(nummer + " von " + kandidaten.size() + ": " + source.name());
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> fortschritt(index, kandidaten, source, (JSONObject) stand));
            // Renew the access token after ten minutes
            if (System.currentTimeMillis() - this.tokenZeit > 600000) {
                neuesToken();
            }
            // Remote path is the target plus the relative path: ziel "Fotos" and pfad
            // "Urlaub/a.jpg" give "Fotos/Urlaub/a.jpg".
            int status = hochladen(source, ziel + "/" + pfad);
            if (200 <= status && status < 300) {
                // The stamp is stored only after a 2xx response and uses the same
                // "size:lastModified" format that sammeln compares.
                dateien.edit().putString(pfad, source.size() + ":" + Docs.lastModified(((DocumentFile) source).context, ((DocumentFile) source).uri, "last_modified")).apply();
                hochgeladen++;
            } else if (status == 401) {
                neuesToken();
                int wiederholt = hochladen(source, ziel + "/" + pfad);
                if (200 <= wiederholt && wiederholt < 300) {
                    dateien.edit().putString(pfad, source.size() + ":" + Docs.lastModified(((DocumentFile) source).context, ((DocumentFile) source).uri, "last_modified")).apply();
                    hochgeladen++;
                } else {
                    fehlgeschlagen++;
                }
            } else if (status == 413) {
                throw new Abbruch("Speicher voll – bitte im persönlichen Bereich Platz schaffen oder mehr Speicher buchen.");
            } else {
                if (status == -2) {
                    throw new Abbruch("2-Faktor-Anmeldung nötig – bitte die App öffnen und den Code eingeben.");
                }
                // Failures, including -1 from hochladen, store no stamp, so the file is offered
                // again on the next run.
                fehlgeschlagen++;
            }
        }
        return new Pair<>(Integer.valueOf(hochgeladen), Integer.valueOf(fehlgeschlagen));
    }

    private static final Done keinZugriff(Source source, JSONObject jSONObject) {
        try {
            jSONObject.put("fehler", "Kein Zugriff mehr auf „" + source.name() + "“ – bitte den Ordner neu hinzufügen.");
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Sets the short progress text shown in the status; index 2 of 10 files gives "3/10 name".
     */
    private static final Done fortschritt(int index, List kandidaten, Source source, JSONObject jSONObject) {
        try {
            jSONObject.put("aktuell", (index + 1) + "/" + kandidaten.size() + " " + source.name());
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Recursively appends (relative path, file) pairs for files that are new or changed since
     * their last upload. Directories add their name to the prefix.
     */
    private final void sammeln(Source source, String praefix, List<Pair<String, Source>> list, SharedPreferences sharedPreferences) {
        DocumentFile documentFile = (DocumentFile) source;
        Context context = documentFile.context;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = documentFile.uri;
        Uri kinder = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        ArrayList<Uri> kindUris = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A failed or null query is caught and logged, so that folder simply contributes no
            // children.
            cursor = contentResolver.query(kinder, new String[]{"document_id"}, null, null, null);
            while (cursor.moveToNext()) {
                kindUris.add(DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            if (cursor != null) {
                try {
                    // Runtime exceptions from closing are rethrown; checked ones are ignored.
                    Misc.close(cursor);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                }
            }
        }
        Uri[] uris = kindUris.toArray(new Uri[kindUris.size()]);
        Source[] eintraege = new Source[uris.length];
        for (int i = 0; i < uris.length; i++) {
            eintraege[i] = new DocumentFile(context, uris[i]);
        }
        for (Source kind : eintraege) {
            String name = kind.name();
            // Hidden entries and names with path separators are skipped
            if (name != null && !name.startsWith(".") && !Text.contains(name, '/') && !Text.contains(name, '\\')) {
                if (praefix.length() != 0) {
                    // At the root the prefix is empty, so "a.jpg" stays as is; inside "Urlaub" it
                    // becomes "Urlaub/a.jpg".
                    name = praefix + '/' + name;
                }
                DocumentFile kindDatei = (DocumentFile) kind;
                if ("vnd.android.document/directory".equals(Docs.column(kindDatei.context, kindDatei.uri, "mime_type"))) {
                    sammeln(kind, name, list, sharedPreferences);
                } else {
                    String mimeType = Docs.column(kindDatei.context, kindDatei.uri, "mime_type");
                    // A file qualifies only with a non-empty mime type, a size above zero, and a
                    // stored stamp that is absent or different. Zero-byte files are never
                    // uploaded.
                    if (!"vnd.android.document/directory".equals(mimeType) && !TextUtils.isEmpty(mimeType) && kind.size() > 0L
                            && !Checks.areEqual(sharedPreferences.getString(name, null),
                            kind.size() + ":" + Docs.lastModified(kindDatei.context, kindDatei.uri, "last_modified"))) {
                        list.add(new Pair<>(name, kind));
                    }
                }
            }
        }
    }

    /**
     * Returns the HTTP status, -1 for an unreadable source or any exception, and -2 for a 403 that
     * carries the second-factor header.
     */
    private final int hochladen(Source source, String pfad) {
        try {
            // URLEncoder turns spaces into '+' and '/' into %2F, so "Fotos/a b.jpg" is sent as
            // "Fotos%2Fa%20b.jpg" and the server creates missing parent folders.
            String query = "path=" + Strings.replace(URLEncoder.encode(pfad, "UTF-8"), "+", "%20") + "&mkdir_parents=true";
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(this.server + "/api/v2/user/files/upload?" + query).openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(120000);
            // The body length is fixed to the reported size. If the stream yields a different byte
            // count, the connection raises an error, which is returned as -1.
            httpURLConnection.setFixedLengthStreamingMode(source.size());
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + this.token);
            httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
            String geraet = this.geraet;
            if (geraet != null) {
                httpURLConnection.setRequestProperty("X-DD-Geraet", geraet);
            }
            InputStream openInputStream = this.ctx.getContentResolver().openInputStream(((DocumentFile) source).uri);
            if (openInputStream == null) {
                return -1;
            }
            // Both streams are closed on success. On failure, Closing.closeFinally receives the
            // original throwable before it is rethrown into the outer catch.
            try {
                OutputStream outputStream = httpURLConnection.getOutputStream();
                try {
                    Checks.copy(openInputStream, outputStream, 1048576);
                } catch (Throwable th) {
                    Closing.closeFinally(outputStream, th);
                    throw th;
                }
                outputStream.close();
            } catch (Throwable th) {
                Closing.closeFinally(openInputStream, th);
                throw th;
            }
            openInputStream.close();
            // The status is read only after the whole body has been written and both streams
            // closed.
            int responseCode = httpURLConnection.getResponseCode();
            String zweiFaktor = httpURLConnection.getHeaderField("X-DD-2FA");
            boolean mitZweiFaktor = zweiFaktor != null && zweiFaktor.length() != 0;
            httpURLConnection.disconnect();
            // -2 marks a rejection that needs the second login factor
            return responseCode == 403 && mitZweiFaktor ? -2 : responseCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Notification errors are ignored so that a failed update never stops the upload.
     */
    private final void vordergrund(String text) {
        try {
            setForegroundAsync(foregroundInfo(text));
        } catch (Exception e) {
        }
    }

    @Override
    public ForegroundInfo getForegroundInfo() {
        return foregroundInfo("Synchronisation läuft");
    }

    private final ForegroundInfo foregroundInfo(String text) {
        Context context = this.ctx;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(KANAL) == null) {
            Channels.ensure();
            // The channel is created only once, on API 26 and above.
            notificationManager.createNotificationChannel(new NotificationChannel(KANAL, "Synchronisation", NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing and silent, so the frequent per-file updates neither alert the user nor can be
        // swiped away.
        Notification notiz = new NoteBuilder(context, KANAL).setContentTitle("CydeTra synchronisiert …").setContentText(text).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).setSilent(true).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The data-sync type is required to pass from API 29 on.
            return new ForegroundInfo(NOTIZ_ID, notiz, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(NOTIZ_ID, notiz);
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because the unchecked cast to T is erased, any throwable leaves here unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(th)".
        throw (T) thrown;
    }

    /**
     * Checked exception whose text is the user-facing message that doWork stores as the run's
     * error.
     */
    public static final class Abbruch extends Exception {
        private final String text;

        public Abbruch(String text) {
            super(text);
            this.text = text;
        }

        public final String getText() {
            return this.text;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Marker holder) {
            this();
        }
    }
}
