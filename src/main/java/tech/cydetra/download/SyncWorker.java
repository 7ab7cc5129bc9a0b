package tech.cydetra.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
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
import java.net.URLConnection;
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

/**
 * WorkManager job that uploads new or changed files from each stored document tree to the server
 * and reports progress and errors through SyncSpeicher.standSetzen. The static LAEUFT flag keeps
 * runs from overlapping within this process.
 */
public final class SyncWorker extends Worker {

    public static final Companion Companion = new Companion(null);
    private static final AtomicBoolean LAEUFT = new AtomicBoolean(false);

    private static final String KANAL = "cydetra-sync";
    private static final int NOTIZ_ID = 4711;

    private final Context ctx;
    private String token;
    private long tokenZeit;
    private String server;
    private String benutzer;
    private String kennwort;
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
            // A skipped start still reports success, so WorkManager does not schedule a retry of
            // this run.
            return ListenableWorker.Result.success();
        }
        try {
            SyncSpeicher speicher = SyncSpeicher.INSTANCE;
            speicher.standSetzen(this.ctx, stand -> doWork$lambda$0((JSONObject) stand));
            anmelden();
            Counter counter = new Counter();
            Counter counter2 = new Counter();
            JSONArray ordnerArray = speicher.ordner(this.ctx);
            int length = ordnerArray.length();
            int i = 0;
            while (true) {
                if (i < length) {
                    JSONObject jSONObject = ordnerArray.getJSONObject(i);
                    String string = jSONObject.getString("uri");
                    String string2 = jSONObject.getString("ziel");
                    Pair<Integer, Integer> ordnerAbgleichen = ordnerAbgleichen(string, string2);
                    int intValue = ordnerAbgleichen.first.intValue();
                    int intValue2 = ordnerAbgleichen.second.intValue();
                    counter.value += intValue;
                    counter2.value += intValue2;
                    if (isStopped()) {
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
            // Totals are written only when every folder finished or a stop was requested. An
            // Abbruch skips this, so uploads already done in that run are not added to
            // hochgeladen_gesamt.
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> doWork$lambda$1(counter, counter2, (JSONObject) stand));
        } catch (Abbruch e) {
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> doWork$lambda$2(e, (JSONObject) stand));
        } catch (Exception e2) {
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> doWork$lambda$3(e2, (JSONObject) stand));
        } finally {
            // Runs after success and after any failure, so the status never keeps "laeuft" or a
            // stale "aktuell". LAEUFT is released only after this write, so a new run cannot start
            // before the status shows the old one as ended.
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> doWork$lambda$4((JSONObject) stand));
            LAEUFT.set(false);
        }
        return ListenableWorker.Result.success();
    }

    /**
     * Clears the previous run's error, so a run that finishes without problems shows none.
     */
    private static final Done doWork$lambda$0(JSONObject jSONObject) {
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
     * hochgeladen_gesamt adds up across runs: 10 before and 3 now gives 13. A count of failed
     * files replaces any "fehler" written earlier in the run.
     */
    private static final Done doWork$lambda$1(Counter counter, Counter counter2, JSONObject jSONObject) {
        try {
            jSONObject.put("ende", System.currentTimeMillis());
            jSONObject.put("letzter_lauf_hochgeladen", counter.value);
            jSONObject.put("hochgeladen_gesamt", jSONObject.optInt("hochgeladen_gesamt", 0) + counter.value);
            if (counter2.value > 0) {
                jSONObject.put("fehler",
                        counter2.value + " Datei(en) nicht hochgeladen – nächster Versuch beim nächsten Lauf.");
            }
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static final Done doWork$lambda$2(Abbruch abbruch, JSONObject jSONObject) {
        try {
            jSONObject.put("ende", System.currentTimeMillis());
            jSONObject.put("fehler", abbruch.getText());
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static final Done doWork$lambda$3(Exception e, JSONObject jSONObject) {
        try {
            jSONObject.put("ende", System.currentTimeMillis());
            // Abbruch texts are shown as they are. Every other exception gets the "Fehler: "
            // prefix and its raw message.
            jSONObject.put("fehler", "Fehler: " + e.getMessage());
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static final Done doWork$lambda$4(JSONObject jSONObject) {
        try {
            jSONObject.put("laeuft", false);
            jSONObject.remove("aktuell");
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Reads the data directory, the server and the saved login. A missing item throws Abbruch,
     * whose text becomes the visible error.
     */
    private final void anmelden() {
        try {
            SharedPreferences prefs = SyncSpeicher.INSTANCE.prefs(this.ctx);
            String string = prefs.getString("daten", null);
            if (string == null) {
                throw new Abbruch("Bitte die App einmal öffnen.");
            }
            String string2 = prefs.getString("server", null);
            if (string2 == null) {
                throw new Abbruch("Bitte die App einmal öffnen.");
            }
            // Slashes are trimmed from the server value so it joins with paths that start with
            // "/api/...".
            this.server = Text.trimAll(string2, new char[]{'/'});
            File file = new File(string, "anmeldung.json");
            if (!file.exists()) {
                throw new Abbruch("Bitte in der App mit „Angemeldet bleiben“ anmelden – sonst kann die Synchronisation nicht laden.");
            }
            JSONObject jSONObject = new JSONObject(Files.readText(file));
            this.benutzer = jSONObject.getString("username");
            this.kennwort = jSONObject.getString("password");
            // Per-user device file: lower-case name, anything but ASCII letters and digits becomes '_'
            String klein = this.benutzer.toLowerCase(Locale.ROOT);
            ArrayList<Character> zeichen = new ArrayList<>(klein.length());
            for (int i = 0; i < klein.length(); i++) {
                char c = klein.charAt(i);
                if (!Character.isLetterOrDigit(c) || c >= '\u0080') {
                    c = '_';
                }
                zeichen.add(Character.valueOf(c));
            }
            // Example: user "Max.Müller" becomes "max.müller" and then "max_m_ller", giving the
            // file "geraet-max_m_ller.txt". 'ü' is a letter but is at or above 0x80, so it is
            // replaced too.
            File file2 = new File(string, "geraet-" + Lists.joinToString(zeichen, "", null, 62) + ".txt");
            if (!file2.exists()) {
                file2 = null;
            }
            String str3;
            // A missing or blank per-user file leaves str3 null.
            if (file2 == null || (str3 = Text.trim(Files.readText(file2)).toString()) == null || str3.length() <= 0) {
                str3 = null;
            }
            File file3 = new File(string, "geraet-id.txt");
            if (!file3.exists()) {
                file3 = null;
            }
            String charSequence2 = file3 != null ? Text.trim(Files.readText(file3)).toString() : null;
            // The header value is set only when both files exist and the id has at least 32
            // characters. Otherwise geraet stays null and hochladen sends no X-DD-Geraet header.
            // The form is the per-user value, a '.', then the SHA-256 of the prefixed id.
            this.geraet = str3 != null && charSequence2 != null && charSequence2.length() >= 32
                    ? str3 + '.' + SyncSpeicher.INSTANCE.sha256("cydetra-hwid-v1:android:" + charSequence2)
                    : null;
            neuesToken();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Exchanges the stored login for a bearer token using HTTP Basic auth. tokenZeit is set only
     * on 200, and it drives the ten-minute renewal in ordnerAbgleichen. 401 and 403 get their own
     * messages. Any other non-200 code aborts with the status in the message.
     */
    private final void neuesToken() {
        try {
            URLConnection openConnection = new URL(this.server + "/api/v2/user/token").openConnection();
            HttpURLConnection httpURLConnection2 = (HttpURLConnection) openConnection;
            httpURLConnection2.setConnectTimeout(15000);
            httpURLConnection2.setReadTimeout(30000);
            Base64.Encoder encoder = Base64.getEncoder();
            StringBuilder sb = new StringBuilder();
            sb.append(this.benutzer);
            sb.append(':');
            sb.append(this.kennwort);
            String sb2 = sb.toString();
            Charset charset = Encodings.CHARSET;
            String encodeToString = encoder.encodeToString(sb2.getBytes(charset));
            httpURLConnection2.setRequestProperty("Authorization", "Basic " + encodeToString);
            int responseCode = httpURLConnection2.getResponseCode();
            if (responseCode == 200) {
                InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection2.getInputStream(), charset);
                String readAll = Streams.readAll(new BufferedReader(inputStreamReader, 8192));
                this.token = new JSONObject(readAll).getString("access_token");
                this.tokenZeit = System.currentTimeMillis();
                httpURLConnection2.disconnect();
            } else if (responseCode == 401) {
                throw new Abbruch("Anmeldung abgelehnt – bitte in der App neu anmelden.");
            } else if (responseCode != 403) {
                String str4 = "Server nicht erreichbar (HTTP " + httpURLConnection2.getResponseCode() + ").";
                throw new Abbruch(str4);
            } else {
                throw new Abbruch("Zugang vorübergehend gesperrt (zu viele Versuche).");
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns (uploaded, failed) for one folder. Only Abbruch ends the whole run; other failed
     * uploads are counted and the loop goes on.
     */
    private final Pair<Integer, Integer> ordnerAbgleichen(String str, String str2) throws IOException, NoSuchAlgorithmException, Abbruch {
        Context context = this.ctx;
        Uri parse = Uri.parse(str);
        String documentId = DocumentsContract.getTreeDocumentId(parse);
        // A stored URI that points to a document inside the tree syncs from that document; a plain
        // tree URI syncs from the tree root.
        if (DocumentsContract.isDocumentUri(context, parse)) {
            documentId = DocumentsContract.getDocumentId(parse);
        }
        DocumentFile documentFile = new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(parse, documentId));
        // Mode 1 asks for read access and 0 means granted. A lost grant, or a document whose mime
        // type cannot be read, counts as one failure and skips the folder.
        if (context.checkCallingOrSelfUriPermission(documentFile.uri, 1) != 0 || TextUtils.isEmpty(Docs.column(context, documentFile.uri, "mime_type"))) {
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> ordnerAbgleichen$lambda$9(documentFile, (JSONObject) stand));
            return new Pair<>(0, 1);
        }
        SharedPreferences dateien2 = SyncSpeicher.INSTANCE.dateien(this.ctx, str);
        ArrayList<Pair<String, Source>> arrayList = new ArrayList<>();
        // All candidates are collected before uploading, so progress can show the total.
        sammeln(documentFile, "", arrayList, dateien2);
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        for (Pair<String, Source> pair : arrayList) {
            // index keeps the 0-based position for the lambda. i4 is already the 1-based number
            // shown, so both texts read "3 von 10" and "3/10" for the third file.
            int index = i4;
            i4++;
            if (isStopped()) {
                break;
            }
            String str3 = pair.first;
            Source source = pair.second;
            vordergrund(i4 + " von " + arrayList.size() + ": " + source.name());
            SyncSpeicher.INSTANCE.standSetzen(this.ctx, stand -> ordnerAbgleichen$lambda$10(index, arrayList, source, (JSONObject) stand));
            // Renew the access token after ten minutes
            if (System.currentTimeMillis() - this.tokenZeit > 600000) {
                neuesToken();
            }
            // Remote path is target plus relative path, e.g. "Backup" and "Fotos/a.jpg" give
            // "Backup/Fotos/a.jpg".
            int hochladen = hochladen(source, str2 + "/" + str3);
            if (200 <= hochladen && hochladen < 300) {
                SharedPreferences.Editor edit = dateien2.edit();
                // The "size:lastModified" key is stored only after a 2xx response. sammeln
                // compares against it, so unchanged files are skipped next time and failed ones
                // are tried again.
                edit.putString(str3, source.size() + ":" + Docs.lastModified(((DocumentFile) source).context, ((DocumentFile) source).uri, "last_modified")).apply();
                i3++;
            } else if (hochladen == 401) {
                // A mid-run 401 gets one fresh token and one retry. A second failure only counts.
                // If the login itself is now refused, neuesToken throws Abbruch.
                neuesToken();
                int hochladen2 = hochladen(source, str2 + "/" + str3);
                if (200 <= hochladen2 && hochladen2 < 300) {
                    SharedPreferences.Editor edit2 = dateien2.edit();
                    edit2.putString(str3, source.size() + ":" + Docs.lastModified(((DocumentFile) source).context, ((DocumentFile) source).uri, "last_modified")).apply();
                    i3++;
                } else {
                    i2++;
                }
            } else if (hochladen == 413) {
                throw new Abbruch("Speicher voll – bitte im persönlichen Bereich Platz schaffen oder mehr Speicher buchen.");
            } else {
                // -1 (no stream or any exception) falls through to the failure count.
                if (hochladen == -2) {
                    throw new Abbruch("2-Faktor-Anmeldung nötig – bitte die App öffnen und den Code eingeben.");
                }
                i2++;
            }
        }
        return new Pair<>(Integer.valueOf(i3), Integer.valueOf(i2));
    }

    private static final Done ordnerAbgleichen$lambda$9(Source source, JSONObject jSONObject) {
        try {
            jSONObject.put("fehler", "Kein Zugriff mehr auf „" + source.name() + "“ – bitte den Ordner neu hinzufügen.");
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static final Done ordnerAbgleichen$lambda$10(int i, List list, Source source, JSONObject jSONObject) {
        try {
            jSONObject.put("aktuell", (i + 1) + "/" + list.size() + " " + source.name());
            return Done.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Walks the tree recursively and collects (relative path, file) pairs that need uploading. A
     * failed child query is logged and the folder is treated as empty.
     */
    private final void sammeln(Source source, String str, List<Pair<String, Source>> list, SharedPreferences sharedPreferences) {
        DocumentFile documentFile = (DocumentFile) source;
        Context context = documentFile.context;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = documentFile.uri;
        Uri buildChildDocumentsUriUsingTree = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        ArrayList<Uri> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(buildChildDocumentsUriUsingTree, new String[]{"document_id"}, null, null, null);
            while (cursor.moveToNext()) {
                arrayList.add(DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            if (cursor != null) {
                try {
                    Misc.close(cursor);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                }
            }
        }
        Uri[] uriArr = arrayList.toArray(new Uri[arrayList.size()]);
        Source[] sourceArr = new Source[uriArr.length];
        for (int i2 = 0; i2 < uriArr.length; i2++) {
            sourceArr[i2] = new DocumentFile(context, uriArr[i2]);
        }
        int length2 = sourceArr.length;
        for (int i = 0; i < length2; i++) {
            Source source2 = sourceArr[i];
            String name2 = source2.name();
            // Hidden entries and names with path separators are skipped
            if (name2 != null && !name2.startsWith(".") && !Text.contains(name2, '/') && !Text.contains(name2, '\\')) {
                // Top-level names get no prefix, e.g. "a.jpg". Nested ones become "Fotos/a.jpg",
                // which is also the key in the per-folder preferences.
                if (str.length() != 0) {
                    name2 = str + '/' + name2;
                }
                DocumentFile documentFile2 = (DocumentFile) source2;
                if ("vnd.android.document/directory".equals(Docs.column(documentFile2.context, documentFile2.uri, "mime_type"))) {
                    sammeln(source2, name2, list, sharedPreferences);
                } else {
                    String column = Docs.column(documentFile2.context, documentFile2.uri, "mime_type");
                    // Empty files, entries without a mime type and files whose size and
                    // modification time match the stored key are never queued.
                    if (!"vnd.android.document/directory".equals(column) && !TextUtils.isEmpty(column) && source2.size() > 0L
                            && !Checks.areEqual(sharedPreferences.getString(name2, null),
                            source2.size() + ":" + Docs.lastModified(documentFile2.context, documentFile2.uri, "last_modified"))) {
                        list.add(new Pair<>(name2, source2));
                    }
                }
            }
        }
    }

    /**
     * Returns the HTTP status, -1 for an unreadable file or any exception, and -2 for a 403 that
     * carries the X-DD-2FA header.
     */
    private final int hochladen(Source source, String str) {
        try {
            // URLEncoder is form-style: '/' becomes %2F and a space becomes '+'. Turning '+' into
            // %20 leaves a literal '+' alone because it was already %2B. Example: "Mein Ordner/a
            // b" becomes "Mein%20Ordner%2Fa%20b".
            String encode = URLEncoder.encode(str, "UTF-8");
            String replace = Strings.replace(encode, "+", "%20");
            String query = "path=" + replace + "&mkdir_parents=true";
            URLConnection openConnection = new URL(this.server + "/api/v2/user/files/upload?" + query).openConnection();
            HttpURLConnection httpURLConnection = (HttpURLConnection) openConnection;
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(120000);
            // The declared length is the size at upload time. If the stream delivers a different
            // number of bytes, HttpURLConnection throws, and the file counts as -1.
            httpURLConnection.setFixedLengthStreamingMode(source.size());
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + this.token);
            httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
            String str5 = this.geraet;
            if (str5 != null) {
                httpURLConnection.setRequestProperty("X-DD-Geraet", str5);
            }
            InputStream openInputStream = this.ctx.getContentResolver().openInputStream(((DocumentFile) source).uri);
            if (openInputStream == null) {
                return -1;
            }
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
            // The status is read only after the body is fully sent and both streams are closed.
            int responseCode = httpURLConnection.getResponseCode();
            String zweiFaktor = httpURLConnection.getHeaderField("X-DD-2FA");
            boolean z = zweiFaktor != null && zweiFaktor.length() != 0;
            httpURLConnection.disconnect();
            // -2 marks a rejection that needs the second login factor
            return responseCode == 403 && z ? -2 : responseCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Notification update failures are ignored, so they never stop the sync.
     */
    private final void vordergrund(String str) {
        try {
            setForegroundAsync(foregroundInfo(str));
        } catch (Exception e) {
        }
    }

    @Override
    public ForegroundInfo getForegroundInfo() {
        return foregroundInfo("Synchronisation läuft");
    }

    private final ForegroundInfo foregroundInfo(String str) {
        Context context = this.ctx;
        Object systemService = context.getSystemService("notification");
        NotificationManager notificationManager = (NotificationManager) systemService;
        if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(KANAL) == null) {
            Channels.ensure();
            // Importance 2 is IMPORTANCE_LOW. The channel is created only once, on API 26 and
            // above.
            notificationManager.createNotificationChannel(new NotificationChannel(KANAL, "Synchronisation", 2));
        }
        Notification build = new NoteBuilder(context, KANAL).setContentTitle("CydeTra synchronisiert …").setContentText(str).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).setSilent(true).build();
        if (Build.VERSION.SDK_INT >= 29) {
            // Type 1 is FOREGROUND_SERVICE_TYPE_DATA_SYNC, which is required to pass from API 29
            // on.
            return new ForegroundInfo(NOTIZ_ID, build, 1);
        }
        return new ForegroundInfo(NOTIZ_ID, build);
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Ends the run with a user-facing message that is stored unchanged as the status error.
     */
    public static final class Abbruch extends Exception {
        private final String text;

        public Abbruch(String str) {
            super(str);
            this.text = str;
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
