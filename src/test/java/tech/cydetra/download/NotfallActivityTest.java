/*
 * Drives NotfallActivity through the same command channel the web page uses and reads back what
 * the screen shows. The screen text comes from a depth-first walk of the view tree. The tests
 * check that contacts are dialled or called depending on the CALL_PHONE grant, and that a deleted
 * sheet shows its placeholder. They also check that a PIN-protected sheet stays hidden behind a
 * lockout after three wrong entries until the lock time has passed.
 */
package tech.cydetra.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotfallActivityTest {
    /**
     * Deliberately left without its closing brace, so each test can append either "}" or a
     * ",\"pin\":…}" member before storing it.
     */
    private static final String BLATT = "{\"person\":{\"vorname\":\"Anna\",\"nachname\":\"Muster\"},\"allergien\":[\"Penizillin\"],"
            + "\"kontakte\":[{\"name\":\"Ben\",\"telefon\":\"0301234\"}]";

    /** Alle Views des Screens, in Reihenfolge. */
    private static List<View> views(View v, List<View> alle) {
        alle.add(v);
        // Pre-order recursion: a parent is added before its children, so finden returns the
        // outermost match first.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), alle);
        return alle;
    }

    /**
     * Joins the text of every TextView except input fields, with a '|' before and after each one.
     * A contains check such as "|Anna Muster|" then only matches a whole view text, never a
     * fragment of a longer one.
     */
    private static String texte(Activity a) {
        StringBuilder s = new StringBuilder("|");
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView && !(v instanceof EditText)) s.append(((TextView) v).getText()).append('|');
        }
        return s.toString();
    }

    /**
     * Returns the first view of the wanted type in tree order. Otherwise it fails and the message
     * shows the visible texts, which helps when the layout changes.
     */
    private static <T extends View> T finden(Activity a, Class<T> art) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>())) if (art.isInstance(v)) return art.cast(v);
        throw new AssertionError(art + " fehlt: " + texte(a));
    }

    @Test
    public void notfallTestZeigtBlattUndRuftAn() throws Exception {
        Seite seite = new Seite();
        seite.daten("notfallSetzen", new JSONObject().put("json", BLATT + "}").toString());
        seite.daten("notfallTest", "{}");
        // The notfallTest command answers through the IPC channel and also starts NotfallActivity.
        // That captured intent is reused below to build the activity twice.
        Intent intent = shadowOf(seite.app).getNextStartedActivity();
        assertEquals(NotfallActivity.class.getName(), intent.getComponent().getClassName());

        Activity a = Robolectric.buildActivity(NotfallActivity.class, intent).setup().get();
        assertTrue(texte(a), texte(a).contains("|Anna Muster|allergien: Penizillin|Ben anrufen: 0301234|"));
        Button anrufen = finden(a, Button.class);
        // Without CALL_PHONE granted, the button only opens the dialer with the number prefilled
        // (ACTION_DIAL). After the grant further down, the same click must place the call directly
        // (ACTION_CALL).
        anrufen.performClick();
        Intent wahl = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, wahl.getAction());
        assertEquals("tel:0301234", wahl.getDataString());
        shadowOf(seite.app.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        anrufen.performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(a).getNextStartedActivity().getAction());

        // Rebuilding from the same intent after deletion proves the activity reads the stored
        // sheet on each start and does not keep it in the intent.
        seite.daten("notfallLoeschen", "{}");
        a = Robolectric.buildActivity(NotfallActivity.class, intent).setup().get();
        assertTrue(texte(a), texte(a).contains("kein Notfallblatt gespeichert"));
    }

    @Test
    public void pinMitSperre() throws Exception {
        Seite seite = new Seite();
        byte[] salz = {1, 2, 3, 4, 5, 6, 7, 8};
        // Builds the PIN record the app expects: PBKDF2-HMAC-SHA256 over "4711" with 1000 rounds,
        // a 256-bit output, and salt and value hex-encoded under salz, runden and wert.
        byte[] wert = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("4711".toCharArray(), salz, 1000, 256)).getEncoded();
        JSONObject pin = new JSONObject().put("salz", HexFormat.of().formatHex(salz)).put("runden", 1000)
                .put("wert", HexFormat.of().formatHex(wert));
        seite.daten("notfallSetzen", new JSONObject().put("json", BLATT + ",\"pin\":" + pin + "}").toString());

        Activity a = Robolectric.buildActivity(NotfallActivity.class, Notfall.INSTANCE.oeffnenIntent(seite.app)).setup().get();
        EditText feld = finden(a, EditText.class);
        Button oeffnen = finden(a, Button.class);
        // The first two failures cause no wait. The third wrong PIN starts a lockout, so wartezeit
        // is only positive after the loop.
        for (String falsch : new String[]{"1234", "0000", "4712"}) {
            assertEquals(0, Notfall.INSTANCE.wartezeit(a));
            feld.setText(falsch);
            oeffnen.performClick();
            assertTrue(texte(a), texte(a).contains("Falsche PIN."));
        }
        assertTrue(Notfall.INSTANCE.wartezeit(a) > 0);
        feld.setText("4711");
        oeffnen.performClick();
        assertTrue(texte(a), texte(a).contains("Sekunden warten"));
        assertTrue(texte(a), !texte(a).contains("Anna"));

        // die Sperre läuft ab
        SharedPreferences prefs = Notfall.INSTANCE.prefs(a);
        // Backdates sperreBis by 1 ms to end the lock without waiting. The failure count stays at
        // 3 until a correct PIN is entered.
        prefs.edit().putLong("sperreBis", System.currentTimeMillis() - 1).commit();
        assertEquals(3, prefs.getInt("fehler", 0));
        feld.setText("4711");
        oeffnen.performClick();
        assertTrue(texte(a), texte(a).contains("|Anna Muster|allergien: Penizillin|"));
        // The rendered sheet must not show the PIN record, and a successful entry must remove the
        // stored failure count.
        assertTrue(texte(a), !texte(a).contains("salz"));
        assertTrue(!prefs.contains("fehler"));
    }
}
