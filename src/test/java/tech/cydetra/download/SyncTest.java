/*
 * Covers folder sync end to end. A folder chosen through the document-tree picker becomes an entry
 * with a target path under /Persoenlich. Changing settings reschedules periodic WorkManager work.
 * SyncWorker runs upload files either to SyncServer or to a small in-process HttpServer, whose
 * status codes are scripted. That server's token and upload handlers share the fields below with
 * the test thread. State in SyncSpeicher (entries, per-folder file records, run status) carries
 * over between commands and runs within one test.
 */
package tech.cydetra.download;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.sun.net.httpserver.HttpServer;

import geraet.Speicher;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer http;
    /**
     * Status returned by the token endpoint. It is volatile because the server's handler thread
     * reads it while the test changes it.
     */
    private volatile int tokenCode = 200;
    /**
     * Counts token requests so a test can check how often a run re-authenticates.
     */
    private final AtomicInteger tokens = new AtomicInteger();
    /** Codes der nächsten Uploads (sonst 200); -403: 403 mit X-DD-2FA. */
    private final Queue<Integer> antworten = new ConcurrentLinkedQueue<>();
    /**
     * One entry per upload request, in arrival order: the X-DD-Geraet header, or "" when it was
     * absent.
     */
    private final List<String> geraete = new CopyOnWriteArrayList<>();

    @After
    public void aufraeumen() {
        // Only tests that called eigenerServer started a server, hence the null check.
        if (http != null) http.stop(0);
    }

    @Test
    public void syncOrdnerEinrichtenUmlenkenUndEntfernen() throws Exception {
        File dcim = tmp.newFolder("DCIM");
        Seite seite = new Seite();
        String uri = Speicher.baum(dcim).toString();

        JSONObject liste = waehlen(seite, dcim);
        String ordner = new JSONArray().put(new JSONObject().put("uri", uri).put("name", "DCIM")
                .put("ziel", "/Persoenlich/Handy/DCIM").put("dateien", 0)).toString();
        assertEquals(ordner, liste.getJSONArray("ordner").toString());
        assertFalse(liste.getBoolean("nurWlan") || liste.getBoolean("nurLaden"));
        assertTrue(liste.has("stand"));
        // The app must take a persistable read grant for the exact tree URI, or later worker runs
        // could not read the folder.
        UriPermission recht = seite.app.getContentResolver().getPersistedUriPermissions().get(0);
        assertTrue(recht.isReadPermission() && recht.getUri().toString().equals(uri));
        // Choosing the same folder again must not add a duplicate entry. Cancelling the picker
        // (null) must leave the list unchanged.
        assertEquals(ordner, waehlen(seite, dcim).getJSONArray("ordner").toString());
        assertEquals(ordner, waehlen(seite, null).getJSONArray("ordner").toString());
        warten(seite);

        File daten = tmp.newFolder("daten");
        // Port 9 is a placeholder address, and no login file exists in daten. The triggered run
        // must therefore stop with the request to sign in, without uploading.
        seite.daten("konfiguration", "{\"daten\":\"" + daten + "\",\"server\":\"http://127.0.0.1:9/\"}");
        warten(seite);
        assertTrue(stand(seite).getString("fehler").startsWith("Bitte in der App mit „Angemeldet bleiben“ anmelden"));

        // A trailing slash on the new target is dropped before storing.
        liste = seite.daten("syncZielSetzen", "{\"uri\":\"" + uri + "\",\"ziel\":\"/Persoenlich/Handy/Kamera/\"}");
        assertEquals("/Persoenlich/Handy/Kamera", liste.getJSONArray("ordner").getJSONObject(0).getString("ziel"));
        warten(seite);

        liste = seite.daten("syncEinstellungen", "{\"nurWlan\":true,\"nurLaden\":true}");
        assertTrue(liste.getBoolean("nurWlan") && liste.getBoolean("nurLaden"));
        // nurWlan maps to an unmetered-network constraint and nurLaden to requiring charging, both
        // on the periodic "cydetra-sync" work.
        Constraints c = WorkManager.getInstance(seite.app).getWorkRequest("cydetra-sync").getConstraints();
        assertEquals(NetworkType.UNMETERED, c.getRequiredNetworkType());
        assertTrue(c.requiresCharging());

        SyncSpeicher.INSTANCE.dateien(seite.app, uri).edit().putString("a.jpg", "4:1").commit();
        assertEquals(1, seite.daten("syncListe", "{}").getJSONArray("ordner").getJSONObject(0).getInt("dateien"));
        // Removing the last folder also clears its per-file records and cancels the periodic work.
        assertEquals(0, seite.daten("syncEntfernen", "{\"uri\":\"" + uri + "\"}").getJSONArray("ordner").length());
        assertTrue(SyncSpeicher.INSTANCE.dateien(seite.app, uri).getAll().isEmpty());
        assertFalse(WorkManager.getInstance(seite.app).isScheduled("cydetra-sync"));
    }

    @Test
    public void syncLaufLaedtVerschachteltenOrdnerHochUndDannNurGeaenderte() throws Exception {
        File ablage = tmp.newFolder("ablage");
        SyncServer server = new SyncServer(0, ablage, "anna", "geheim").start();
        try {
            File dcim = tmp.newFolder("DCIM");
            schreiben(new File(dcim, "a.jpg"), "eins");
            schreiben(new File(dcim, "Urlaub/b.jpg"), "zwei");
            // The hidden file and the empty file must be skipped, so only a.jpg and Urlaub/b.jpg
            // arrive, with the subfolder path kept.
            schreiben(new File(dcim, ".versteckt"), "x");
            schreiben(new File(dcim, "leer.txt"), "");
            Seite seite = eingerichtet(dcim, "anna", server.url() + "/");

            seite.daten("syncJetzt", "{}");
            warten(seite);
            File ziel = new File(ablage, "Persoenlich/Handy/DCIM");
            assertEquals(2, ziel.list().length);
            assertEquals("eins", Files.readString(new File(ziel, "a.jpg").toPath()));
            assertEquals("zwei", Files.readString(new File(ziel, "Urlaub/b.jpg").toPath()));
            JSONObject liste = seite.daten("syncListe", "{}");
            JSONObject stand = liste.getJSONObject("stand");
            assertFalse(stand.getBoolean("laeuft"));
            assertFalse(stand.has("fehler"));
            assertEquals(2, stand.getInt("letzter_lauf_hochgeladen"));
            assertEquals(2, stand.getInt("hochgeladen_gesamt"));
            assertEquals(2, liste.getJSONArray("ordner").getJSONObject(0).getInt("dateien"));

            // Unchanged files are recognised from the stored records, so a second run uploads
            // nothing.
            seite.daten("syncJetzt", "{}");
            warten(seite);
            assertEquals(0, stand(seite).getInt("letzter_lauf_hochgeladen"));

            // Changing the content marks only this file for upload. The total then grows from 2 to
            // 3.
            schreiben(new File(dcim, "a.jpg"), "eins, neu");
            seite.daten("syncJetzt", "{}");
            warten(seite);
            assertEquals(1, stand(seite).getInt("letzter_lauf_hochgeladen"));
            assertEquals(3, stand(seite).getInt("hochgeladen_gesamt"));
            assertEquals("eins, neu", Files.readString(new File(ziel, "a.jpg").toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void zielNameUndZielRegel() throws Exception {
        Seite seite = new Seite();
        // Each pair is a folder name and its expected target name. ':' becomes '_'. A name made
        // only of dots falls back to "Ordner". Leading and trailing dots are stripped. Names are
        // cut to 80 characters.
        String[][] faelle = {{"Fotos: Urlaub", "Fotos_ Urlaub"}, {"...", "Ordner"}, {".Fotos.", "Fotos"},
            {"x".repeat(100), "x".repeat(80)}};
        for (String[] fall : faelle) {
            File ordner = new File(tmp.getRoot(), fall[0]);
            assertTrue(ordner.mkdir());
            JSONArray liste = waehlen(seite, ordner).getJSONArray("ordner");
            // Entries accumulate across the loop, so the newest folder is the last one in the
            // list.
            assertEquals("/Persoenlich/Handy/" + fall[1], liste.getJSONObject(liste.length() - 1).getString("ziel"));
            warten(seite);
        }
        // Rejected in order: a ".." segment, an empty segment, a path outside /Persoenlich, a
        // segment starting with a dot, and the bare area root. The target rule is checked before
        // the uri, so "u" is never looked up.
        for (String ziel : new String[] {"/Persoenlich/../x", "/Persoenlich//x", "/Sonstwo/x", "/Persoenlich/.x", "/Persoenlich/"}) {
            String fehler = seite.fehler("syncZielSetzen", "{\"uri\":\"u\",\"ziel\":\"" + ziel + "\"}");
            assertTrue(ziel, fehler.startsWith("Das Ziel muss im persönlichen Bereich liegen, "));
        }
    }

    @Test
    public void syncLaufAntwortenDesServers() throws Exception {
        File dcim = tmp.newFolder("DCIM");
        schreiben(new File(dcim, "a.jpg"), "eins");
        Seite seite = eingerichtet(dcim, "anna", eigenerServer());

        // Each lauf consumes one scripted code for its single upload. In turn, 413 reports full
        // storage, 403 with X-DD-2FA asks for the second factor, and 500 counts the file as not
        // uploaded.
        antworten.add(413);
        assertEquals("Speicher voll – bitte im persönlichen Bereich Platz schaffen oder mehr Speicher buchen.", lauf(seite));
        antworten.add(-403);
        assertEquals("2-Faktor-Anmeldung nötig – bitte die App öffnen und den Code eingeben.", lauf(seite));
        antworten.add(500);
        assertEquals("1 Datei(en) nicht hochgeladen – nächster Versuch beim nächsten Lauf.", lauf(seite));
        antworten.add(401);
        int vorher = tokens.get();
        // On a 401 upload, the run requests a second token (hence two more token calls) and the
        // next upload gets the default 200. The run ends with no error and one file uploaded.
        assertEquals("", lauf(seite));
        assertEquals(vorher + 2, tokens.get());
        assertEquals(1, stand(seite).getInt("letzter_lauf_hochgeladen"));

        // From here the token request itself fails, so no upload is attempted. 401 means the login
        // was refused and 403 a temporary lock.
        tokenCode = 401;
        assertEquals("Anmeldung abgelehnt – bitte in der App neu anmelden.", lauf(seite));
        tokenCode = 403;
        assertEquals("Zugang vorübergehend gesperrt (zu viele Versuche).", lauf(seite));
        // Without the saved login file in daten, the run cannot authenticate at all.
        new File(SyncSpeicher.INSTANCE.prefs(seite.app).getString("daten", null), "anmeldung.json").delete();
        assertEquals("Bitte in der App mit „Angemeldet bleiben“ anmelden – sonst kann die Synchronisation nicht laden.",
                lauf(seite));
    }

    @Test
    public void geraeteKennungNurMitBeidenDateien() throws Exception {
        File dcim = tmp.newFolder("DCIM");
        schreiben(new File(dcim, "a.jpg"), "eins");
        Seite seite = eingerichtet(dcim, "Max.Müller", eigenerServer());
        File daten = new File(SyncSpeicher.INSTANCE.prefs(seite.app).getString("daten", null));
        String id = "0123456789abcdef0123456789abcdef";

        // An id file alone is not enough, so the upload is sent without the header ("" below).
        schreiben(new File(daten, "geraet-id.txt"), id);
        antworten.add(500);
        lauf(seite);
        // The second file's name is derived from the user: "Max.Müller" becomes max_m_ller, with
        // lower case and '.' and 'ü' each turned into '_'. Its value is trimmed of surrounding
        // whitespace. An id one character short still yields no header.
        schreiben(new File(daten, "geraet-max_m_ller.txt"), " wert\n");
        schreiben(new File(daten, "geraet-id.txt"), id.substring(1));
        antworten.add(500);
        lauf(seite);
        // With a valid id and the user file both present, the header is the trimmed value, a dot
        // and a hex string. No code is queued, so this upload gets 200.
        schreiben(new File(daten, "geraet-id.txt"), id);
        lauf(seite);
        assertEquals(Arrays.asList("", "",
                "wert.7efbe022c88a5eedefb758722aa0ed9f51c00ef490fab21362ab98787384c9bc"), geraete);
    }

    /** Wählt den Ordner (null: abgebrochen); die Antwort von syncOrdnerGewaehlt. */
    private static JSONObject waehlen(Seite seite, File ordner) throws Exception {
        // Only sent, not awaited: the answer comes after the picker result. Idling the looper lets
        // the activity launch the picker first.
        seite.senden("syncOrdnerHinzufuegen", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult frage = shadowOf(seite.app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, frage.intent.getAction());
        // A cancel is modelled as RESULT_CANCELED with no data. A pick grants read access that can
        // be persisted, and the app must keep it.
        Intent antwort = ordner == null ? null : new Intent().setData(Speicher.baum(ordner))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(seite.app).receiveResult(frage.intent, ordner == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, antwort);
        return seite.antwort().getJSONObject("data");
    }

    private static void warten(Seite seite) {
        // Both the one-off and the periodic work started by the command must report done within 30
        // 000 ms each, or the test fails.
        assertTrue(WorkManager.getInstance(seite.app).abwarten("cydetra-sync-jetzt", 30000));
        assertTrue(WorkManager.getInstance(seite.app).abwarten("cydetra-sync", 30000));
    }

    /** Seite mit dem Ordner, daten und server; die Läufe beim Hinzufügen sind vorbei. */
    private Seite eingerichtet(File ordner, String benutzer, String server) throws Exception {
        File daten = tmp.newFolder("daten");
        schreiben(new File(daten, "anmeldung.json"),
                new JSONObject().put("username", benutzer).put("password", "geheim").toString());
        Seite seite = new Seite();
        waehlen(seite, ordner);
        // Picking the folder starts runs while daten and server are unset. Waiting here keeps
        // those runs from overlapping the configured ones.
        warten(seite);
        SyncSpeicher.INSTANCE.prefs(seite.app).edit().putString("daten", daten.getPath()).putString("server", server).commit();
        return seite;
    }

    private static String lauf(Seite seite) {
        // Runs the worker synchronously on the test thread, without WorkManager, so its
        // constraints and scheduling play no part.
        new SyncWorker(seite.app, new WorkerParameters(UUID.randomUUID())).doWork();
        // optString gives "" when the last run recorded no error.
        return stand(seite).optString("fehler");
    }

    private static JSONObject stand(Seite seite) {
        return SyncSpeicher.INSTANCE.stand(seite.app);
    }

    private static void schreiben(File datei, String text) throws Exception {
        // Creates missing parent folders, such as Urlaub for nested files.
        datei.getParentFile().mkdirs();
        Files.writeString(datei.toPath(), text, UTF_8);
    }

    /** Beantwortet Uploads mit den Codes aus antworten, schreibt X-DD-Geraet mit. */
    private String eigenerServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/v2/user/token", x -> {
            tokens.incrementAndGet();
            byte[] b = "{\"access_token\":\"t\"}".getBytes(UTF_8);
            // The body is sent whatever the status, so a refused token request still returns the
            // JSON.
            x.sendResponseHeaders(tokenCode, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.createContext("/api/v2/user/files/upload", x -> {
            x.getRequestBody().readAllBytes();
            String geraet = x.getRequestHeaders().getFirst("X-DD-Geraet");
            geraete.add(geraet == null ? "" : geraet);
            Integer code = antworten.poll();
            // -403 is a test-only marker: it sends 403 together with X-DD-2FA. An empty queue
            // means 200.
            if (code != null && code == -403) x.getResponseHeaders().set("X-DD-2FA", "1");
            x.sendResponseHeaders(code == null ? 200 : Math.abs(code), -1);
            x.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }
}
