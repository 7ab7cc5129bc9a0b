package tech.cydetra.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class BiometrieTest {
    private static final String P = "{\"titel\":\"Tresor\",\"abbrechen\":\"Abbrechen\",\"daten\":";

    /** Schickt den Befehl, drückt im Fingerabdruck-Dialog ja/nein und gibt die Antwort. */
    private static JSONObject mitDialog(Seite seite, String cmd, String daten, boolean ja) throws Exception {
        seite.senden(cmd, P + JSONObject.quote(daten) + "}");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tresor", shadowOf(d).getTitle().toString());
        d.getButton(ja ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        return seite.antwort();
    }

    @Test
    public void verschluesselnUndEntschluesseln() throws Exception {
        Seite seite = new Seite();
        String b64 = mitDialog(seite, "biometrieVerschluesseln", "geheim", true).getJSONObject("data").getString("daten");
        assertEquals(12 + 6 + 16, Base64.getDecoder().decode(b64).length);
        assertEquals("geheim", mitDialog(seite, "biometrieEntschluesseln", b64, true).getJSONObject("data").getString("daten"));
    }

    @Test
    public void statusGruende() throws Exception {
        Seite seite = new Seite();
        assertEquals("{\"verfuegbar\":true,\"grund\":\"\"}", seite.daten("biometrieStatus", "{}").toString());
        ShadowBiometricManager bm = Shadow.extract(seite.app.getSystemService(android.hardware.biometrics.BiometricManager.class));
        int[] codes = {11, 1, 12, 15, 255};
        String[] gruende = {"kein Fingerabdruck eingerichtet", "keinen Fingerabdruck-Sensor", "keinen Fingerabdruck-Sensor",
                "Sicherheits-Update", "nicht verf\u00fcgbar"};
        // not connected: Robolectric answers the authenticator type, or 12 when that is 0
        bm.setCanAuthenticate(false);
        for (int i = 0; i < codes.length; i++) {
            bm.setAuthenticatorType(codes[i] == 12 ? 0 : codes[i]);
            JSONObject s = seite.daten("biometrieStatus", "{}");
            assertEquals(false, s.getBoolean("verfuegbar"));
            assertEquals(gruende[i], true, s.getString("grund").contains(gruende[i]));
        }
    }

    @Test
    public void abbrechenUndUngueltig() throws Exception {
        Seite seite = new Seite();
        assertEquals("ABGEBROCHEN", mitDialog(seite, "biometrieVerschluesseln", "geheim", false).getString("error"));
        String alt = mitDialog(seite, "biometrieVerschluesseln", "geheim", true).getJSONObject("data").getString("daten");
        String neu = mitDialog(seite, "biometrieVerschluesseln", "geheim", true).getJSONObject("data").getString("daten");
        // a cancelled encryption keeps the key, the second finished one replaced it
        assertEquals("ABGEBROCHEN", mitDialog(seite, "biometrieVerschluesseln", "anders", false).getString("error"));
        assertEquals("geheim", mitDialog(seite, "biometrieEntschluesseln", neu, true).getJSONObject("data").getString("daten"));
        assertEquals(true, mitDialog(seite, "biometrieEntschluesseln", alt, true).getString("error").startsWith("UNGUELTIG"));
        assertEquals("ABGEBROCHEN", mitDialog(seite, "biometrieEntschluesseln", neu, false).getString("error"));
        assertEquals("UNGUELTIG: IllegalArgumentException", seite.fehler("biometrieEntschluesseln", P + "\"abcde\"}"));
        String kurz = Base64.getEncoder().encodeToString(new byte[28]);
        assertEquals("UNGUELTIG", seite.fehler("biometrieEntschluesseln", P + "\"" + kurz + "\"}"));
        seite.daten("biometrieLoeschen", "{}");
        assertEquals("UNGUELTIG", seite.fehler("biometrieEntschluesseln", P + "\"" + neu + "\"}"));
    }
}
