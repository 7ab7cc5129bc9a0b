/*
 * Covers the emergency-sheet helper Notfall: the encrypted sheet and document files, the
 * completeness rule, the launcher alias and the notification, and the pinned shortcut. It also
 * covers the document-id check, the growing lockout after wrong PINs, PIN checking and the photo
 * data-URI parser. Most cases go through Seite's command channel. Some call Notfall.INSTANCE
 * directly with the application context. Both paths share the same files and preferences within a
 * test.
 */
package tech.cydetra.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotfallTest {
    /**
     * Ben's phone is empty and only Cara has a number. Completeness still holds because one
     * contact with a phone is enough.
     */
    static final String BLATT = "{\"stand\":\"2026-12-01\",\"person\":{\"vorname\":\"Anna\",\"nachname\":\"Muster\"},"
            + "\"kontakte\":[{\"name\":\"Ben\",\"telefon\":\"\"},{\"name\":\"Cara\",\"telefon\":\"0301234\"}]}";
    static final String ID = "0123456789abcdef";
    final Notfall nf = Notfall.INSTANCE;
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The command takes the sheet as a JSON string value under json, not as a nested object. quote
     * escapes the inner quotes so the sheet reaches the app as text.
     */
    static String setzen(String blatt) {
        return "{\"json\":" + JSONObject.quote(blatt) + "}";
    }

    int symbol() {
        return ctx.getPackageManager().getComponentEnabledSetting(
                new ComponentName(ctx, "tech.cydetra.download.NotfallSymbol"));
    }

    Notification meldung() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20560);
    }

    @Test
    public void notfallblattSetzenUndLoeschen() throws Exception {
        Seite s = new Seite();
        JSONObject st = s.daten("notfallSetzen", setzen(BLATT));
        assertTrue(st.getBoolean("vorhanden"));
        assertTrue(st.getBoolean("vollstaendig"));
        assertEquals("2026-12-01", st.getString("stand"));
        File f = new File(ctx.getFilesDir(), "notfall/blatt.enc");
        // Reading as ISO-8859-1 maps each byte to one char, so any raw byte sequence can be
        // searched. The plain surname must not appear in the stored file.
        assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("Muster"));
        assertTrue(s.fehler("notfallSetzen", setzen("kein json"))
                .startsWith("Notfallblatt konnte auf dem Handy nicht abgelegt werden: "));
        st = s.daten("notfallStatus", "{}");
        assertTrue(st.getBoolean("vollstaendig"));
        assertEquals("2026-12-01", st.getString("stand"));
        nf.dokSetzen(ctx, ID, "AQID");
        // Deleting the sheet also removes every stored document, the file and the keystore alias
        // checked below.
        st = s.daten("notfallLoeschen", "{}");
        assertFalse(st.getBoolean("vorhanden"));
        assertEquals(0, st.getJSONArray("dokumente").length());
        assertFalse(f.exists());
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertFalse(ks.containsAlias("cydetra_notfallblatt"));
    }

    @Test
    public void notfallDokumenteAblegenUndBehalten() throws Exception {
        Seite s = new Seite();
        s.daten("notfallDokument", "{\"id\":\"" + ID + "\",\"daten\":\"QWxsZXJnaWU=\"}");
        s.daten("notfallDokument", "{\"id\":\"fedcba9876543210\",\"daten\":\"AQID\"}");
        // The four-character id is rejected, and the error surfaces with the command's message
        // prefix.
        assertEquals("Dokument konnte auf dem Handy nicht abgelegt werden: ungültige Kennung",
                s.fehler("notfallDokument", "{\"id\":\"0123\",\"daten\":\"AQID\"}"));
        assertTrue(s.daten("notfallStatus", "{}").getJSONArray("dokumente").toString().contains(ID));
        assertArrayEquals("Allergie".getBytes(), nf.dokLesen(ctx, ID));
        File f = new File(ctx.getFilesDir(), "notfall/dok-" + ID + ".enc");
        assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("Allergie"));
        // Keeps only the listed ids. The second document stored above, fedcba9876543210, must
        // disappear, leaving exactly ID.
        s.daten("notfallDokumenteBehalten", "{\"ids\":[\"" + ID + "\"]}");
        assertEquals(List.of(ID), nf.dokIds(ctx));
    }

    @Test
    public void notfallWegeVerknuepfungUndStart() throws Exception {
        Seite s = new Seite();
        s.daten("notfallSetzen", setzen(BLATT));
        s.daten("notfallWege", "{\"symbol\":true,\"benachrichtigung\":true}");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, symbol());
        Notification n = meldung();
        assertEquals("notfallblatt", n.getChannelId());
        assertEquals(NotfallActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // hinter ihrem Rücken abgeschaltet; BOOT_COMPLETED stellt die Wahl wieder her
        ctx.getPackageManager().setComponentEnabledSetting(new ComponentName(ctx,
                "tech.cydetra.download.NotfallSymbol"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Simulates a reboot after the alias and notification were removed elsewhere. The receiver
        // re-applies the last choice from notfallWege. Idling the main looper is what delivers the
        // broadcast in Robolectric.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, symbol());
        assertNotNull(meldung());

        s.daten("notfallWege", "{\"symbol\":false,\"benachrichtigung\":false}");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, symbol());
        assertNull(meldung());

        // The shortcut label is "NOTFALL · " followed by the given name, and it opens
        // NotfallActivity directly.
        assertTrue(s.daten("notfallVerknuepfung", "{\"name\":\"Anna\"}").getBoolean("angefragt"));
        List<ShortcutInfo> pins = ctx.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("NOTFALL · Anna", pins.get(0).getShortLabel().toString());
        assertEquals(NotfallActivity.class.getName(), pins.get(0).getIntent().getComponent().getClassName());

        assertTrue(s.daten("notfallAnrufenErlauben", "{}").has("anrufenErlaubt"));
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(s.app).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void vollstaendigBrauchtNameUndTelefon() throws Exception {
        Seite s = new Seite();
        String tel = ",\"kontakte\":[{\"telefon\":\"112\"}]}";
        // Only case 0 is complete: a last name plus one contact whose phone is non-blank, even
        // with no contact name. Blank-only names (case 1), no person (case 2), contacts with a
        // blank phone or no phone (case 3) and no contacts (case 4) all report false.
        String[] blaetter = {
            "{\"person\":{\"nachname\":\"Muster\"}" + tel,
            "{\"person\":{\"vorname\":\" \",\"nachname\":\"\"}" + tel,
            "{\"kontakte\":[{\"telefon\":\"112\"}]}",
            "{\"person\":{\"vorname\":\"Anna\"},\"kontakte\":[{\"telefon\":\" \"},{\"name\":\"Ben\"}]}",
            "{\"person\":{\"vorname\":\"Anna\"}}",
        };
        for (int i = 0; i < blaetter.length; i++) {
            assertEquals(blaetter[i], i == 0, s.daten("notfallSetzen", setzen(blaetter[i])).getBoolean("vollstaendig"));
        }
    }

    @Test
    public void dokumentKennungNurSechzehnKleineHex() throws Exception {
        // In order these are: upper case, 15 characters, a path segment, and 17 characters. Only
        // exactly 16 lowercase hex digits pass. Both writing and reading reject the others, and
        // nothing is stored.
        for (String id : new String[]{"0123456789ABCDEF", "0123456789abcde", "../3456789abcdef", "0123456789abcdef0"}) {
            try {
                nf.dokSetzen(ctx, id, "AQID");
                fail(id);
            } catch (IllegalStateException e) {
                assertEquals("ungültige Kennung", e.getMessage());
            }
            assertNull(nf.dokLesen(ctx, id));
        }
        assertTrue(nf.dokIds(ctx).isEmpty());
    }

    @Test
    public void sperreNachFehlversuchen() {
        // Expected wait after each successive failure. Failures 1 and 2 are free. The third locks
        // for 30 s, and each further one doubles the wait (60, 120 … 960) until it is capped at
        // 1800 s from the ninth on. The 2000 ms delta absorbs time passing between the call and
        // the check.
        long[] sekunden = {0, 0, 30, 60, 120, 240, 480, 960, 1800, 1800};
        for (long sek : sekunden) {
            nf.fehlversuch(ctx);
            assertEquals(sek * 1000, nf.wartezeit(ctx), 2000);
        }
        // A correct PIN resets the count. One failure afterwards is again free, like the first
        // failure of a new series.
        nf.pinRichtig(ctx);
        assertEquals(0, nf.wartezeit(ctx));
        nf.fehlversuch(ctx);
        assertEquals(0, nf.wartezeit(ctx));
    }

    @Test
    public void pinPasstNurMitRichtigerPin() throws Exception {
        byte[] salz = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] wert = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("4711".toCharArray(), salz, 1000, 256)).getEncoded();
        HexFormat hex = HexFormat.of();
        JSONObject blatt = new JSONObject().put("pin", new JSONObject().put("salz", hex.formatHex(salz))
                .put("runden", 1000).put("wert", hex.formatHex(wert)));
        assertTrue(nf.pinPasst(blatt, "4711"));
        assertFalse(nf.pinPasst(blatt, "4712"));
        // A sheet without a pin record accepts any entry.
        assertTrue(nf.pinPasst(new JSONObject(), "0000"));
    }

    @Test
    public void fotoNurAusBildDatenUri() throws Exception {
        // Only a data URI with an image/ type and ";base64," before the payload yields bytes. A
        // text type, or a missing comma after base64, gives null.
        String[] uris = {"data:image/png;base64,AQID", "data:text/plain;base64,AQID", "data:image/png;base64AQID"};
        byte[][] erwartet = {{1, 2, 3}, null, null};
        for (int i = 0; i < uris.length; i++) {
            JSONObject blatt = new JSONObject().put("person", new JSONObject().put("foto", uris[i]));
            assertArrayEquals(uris[i], erwartet[i], nf.foto(blatt));
        }
    }
}
