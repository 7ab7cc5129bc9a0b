package tech.cydetra.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import geraet.Speicher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateienTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Name, Größe, Fehler aus der URI-Abfrage; liefert die Datei des Pfads. */
    public static class Anbieter extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"});
            String g = u.getQueryParameter("groesse");
            c.addRow(new Object[]{u.getQueryParameter("name"), g == null ? null : Long.valueOf(g)});
            return c;
        }
        public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
            String f = u.getQueryParameter("fehler");
            if (f == null) return ParcelFileDescriptor.open(new File(u.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            if (f.startsWith("F")) throw new FileNotFoundException(f.substring(1));
            if (f.startsWith("S")) throw new SecurityException(f.substring(1));
            throw new IllegalStateException(f.substring(1));
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Uri uri(File f, String... kv) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority("dateien.test").appendPath(f.getPath());
        for (int i = 0; i < kv.length; i += 2) b.appendQueryParameter(kv[i], kv[i + 1]);
        return b.build();
    }

    private File datei(String name, String inhalt) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), inhalt);
        return f;
    }

    private JSONObject eingang(Seite seite, Intent intent) throws Exception {
        seite.app.onNewIntent(intent);
        for (int i = 0; i < 2000 && Eingang.INSTANCE.getWartend() == null; i++) Thread.sleep(20);
        return seite.daten("eingangHolen", "{}");
    }

    private static long dateien(File ordner) throws Exception {
        return !ordner.exists() ? 0 : Files.walk(ordner.toPath()).filter(Files::isRegularFile).count();
    }

    @Test
    public void eingangPerSendenEinmalHolen() throws Exception {
        Eingang.INSTANCE.holen();
        File f = datei("x/brief.pdf", "abc");
        Seite seite = new Seite();
        JSONObject e = eingang(seite, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Speicher.dokument(f)));
        File kopie = new File(e.getString("pfad"));
        assertEquals(new File(seite.app.getCacheDir(), "eingang/" + kopie.getParentFile().getName() + "/brief.pdf"), kopie);
        assertEquals("brief.pdf", e.getString("name"));
        assertEquals(3, e.getLong("groesse"));
        assertEquals("abc", Files.readString(kopie.toPath()));
        assertEquals(0, seite.daten("eingangHolen", "{}").length());
    }

    @Test
    public void eingangNamenUndGrenze() throws Exception {
        Eingang.INSTANCE.holen();
        Robolectric.setupContentProvider(Anbieter.class, "dateien.test");
        Seite seite = new Seite();
        File ordner = new File(seite.app.getCacheDir(), "eingang"), f = datei("...", "abc");
        String zuGross = "Die Datei ist zu gross (höchstens 100 MB).";
        assertEquals(zuGross, eingang(seite, new Intent(Intent.ACTION_VIEW, uri(f, "groesse", "104857601"))).getString("fehler"));
        assertEquals(0, dateien(ordner));
        assertEquals(3, eingang(seite, new Intent(Intent.ACTION_VIEW, uri(f, "groesse", "104857600"))).getLong("groesse"));
        String[][] namen = {{"a/b\\c\0d.txt", "a_b_c_d.txt"}, {" ..geheim.txt.. ", "geheim.txt"},
            {"x".repeat(200), "x".repeat(150)}, {" ", "dokument"}};
        for (String[] n : namen) {
            JSONObject e = eingang(seite, new Intent(Intent.ACTION_EDIT, uri(f, "name", n[0])));
            assertEquals(n[1], e.getString("name"));
            assertEquals(n[1], new File(e.getString("pfad")).getName());
        }
        // ohne gemeldete Größe greift die Grenze beim Kopieren, der Rest wird gelöscht
        File gross = new File(tmp.getRoot(), "gross.bin");
        try (RandomAccessFile r = new RandomAccessFile(gross, "rw")) { r.setLength(104857601); }
        assertEquals(zuGross, eingang(seite, new Intent(Intent.ACTION_VIEW, uri(gross))).getString("fehler"));
        assertEquals(0, dateien(ordner));
    }

    @Test
    public void dateienWaehlenKopierenUndLeeren() throws Exception {
        File a = datei("a/bild.jpg", "A"), b = datei("b/bild.jpg", "BB");
        Seite seite = new Seite();
        File upload = new File(seite.app.getCacheDir(), "upload"), alt = new File(upload, "1"), neu = new File(upload, "2");
        alt.mkdirs();
        neu.mkdirs();
        alt.setLastModified(System.currentTimeMillis() - 90000000L);
        seite.senden("dateienWaehlen", "{}");
        Intent w = shadowOf(seite.app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, w.getAction());
        assertTrue(w.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", w.getType());
        assertTrue(w.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertFalse(alt.exists());
        assertTrue(neu.exists());
        ClipData clip = ClipData.newRawUri("", Speicher.dokument(a));
        clip.addItem(new ClipData.Item(Speicher.dokument(new File(tmp.getRoot(), "fehlt.txt"))));
        clip.addItem(new ClipData.Item(Speicher.dokument(b)));
        Intent d = new Intent();
        d.setClipData(clip);
        shadowOf(seite.app).receiveResult(w, Activity.RESULT_OK, d);
        JSONObject r = seite.antwort().getJSONObject("data");
        File x = new File(r.getJSONArray("pfade").getString(0)), y = new File(r.getJSONArray("pfade").getString(1));
        assertEquals(upload, x.getParentFile().getParentFile());
        assertEquals(x.getParentFile(), y.getParentFile());
        assertEquals("bild.jpg", x.getName());
        assertEquals("bild (1).jpg", y.getName());
        assertEquals("A", Files.readString(x.toPath()));
        assertEquals("BB", Files.readString(y.toPath()));
        assertEquals(1, r.getJSONArray("fehler").length());
        assertTrue(r.toString(), r.getJSONArray("fehler").getString(0).startsWith("datei: nicht gefunden – "));
        assertTrue(seite.rufen("uploadCacheLeeren", "{}").getBoolean("ok"));
        assertFalse(upload.exists());
    }

    @Test
    public void auswahlNamenPlatzUndGruende() throws Exception {
        Robolectric.setupContentProvider(Anbieter.class, "dateien.test");
        File f = datei("p", "p");
        Uri[] uris = {uri(f, "name", ".profile"), uri(f, "name", ".profile"), uri(f, "name", " x:y?\u0001 "),
            uri(f, "name", "riesig.bin", "groesse", "" + (1L << 50)), uri(f, "name", "a", "fehler", "FENOSPC"),
            uri(f, "name", "b", "fehler", "SENOENT"), uri(f, "name", "c", "fehler", "IPermission denied"),
            uri(f, "name", "d", "fehler", "Ikaputt")};
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Seite seite = new Seite();
        seite.senden("dateienWaehlen", "{}");
        Intent w = shadowOf(seite.app).getNextStartedActivityForResult().intent;
        Intent d = new Intent();
        d.setClipData(clip);
        shadowOf(seite.app).receiveResult(w, Activity.RESULT_OK, d);
        JSONObject r = seite.antwort().getJSONObject("data");
        String[] namen = {".profile", ".profile (1)", "x_y__"};
        for (int i = 0; i < 3; i++) assertEquals(namen[i], new File(r.getJSONArray("pfade").getString(i)).getName());
        String[] gruende = {"riesig.bin: Speicher auf dem Handy voll \\(\\d+ MB frei, Datei 1073741824 MB\\)",
            "a: Speicher auf dem Handy voll", "b: nicht gefunden – .*\\(ENOENT\\)", "c: kein Zugriff \\(Permission denied\\)",
            "d: IllegalStateException: kaputt"};
        assertEquals(5, r.getJSONArray("fehler").length());
        for (int i = 0; i < 5; i++) assertTrue(r.toString(), r.getJSONArray("fehler").getString(i).matches(gruende[i]));
        seite.senden("dateienWaehlen", "{}");
        shadowOf(seite.app).receiveResult(shadowOf(seite.app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, d);
        assertEquals("{\"pfade\":[],\"fehler\":[]}", seite.antwort().getJSONObject("data").toString());
    }

    @Test
    public void dateiOeffnenMitAuswahl() throws Exception {
        Seite seite = new Seite();
        String[][] faelle = {{"Brief.PDF", "application/pdf"}, {"notiz.qqq", "*/*"}};
        for (String[] fall : faelle) {
            File f = new File(seite.app.getCacheDir(), "upload/1/" + fall[0]);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), "inhalt");
            seite.daten("dateiOeffnen", new JSONObject().put("pfad", f.getPath()).toString());
            Intent c = shadowOf(seite.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, c.getAction());
            Intent v = c.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_VIEW, v.getAction());
            assertEquals("content://tech.cydetra.download.fileprovider/cache/upload/1/" + fall[0], v.getDataString());
            assertEquals(fall[1], v.getType());
            assertTrue((v.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream i = seite.app.getContentResolver().openInputStream(v.getData())) {
                assertArrayEquals("inhalt".getBytes(), i.readAllBytes());
            }
        }
        String pfad = new JSONObject().put("pfad", datei("aussen.txt", "x").getPath()).toString();
        assertTrue(seite.fehler("dateiOeffnen", pfad).startsWith("Keine App zum Öffnen gefunden: "));
    }
}
