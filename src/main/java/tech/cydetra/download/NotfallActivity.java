/*
 * Shows the stored emergency sheet as a scrolling column of text lines, images and call buttons
 * that can be read above the lock screen. onCreate reads the sheet through Notfall and takes one
 * of three paths: a notice when nothing is stored, a PIN prompt when the sheet has a "pin" object,
 * or the sheet itself. The PIN button asks Notfall for the lockout wait, the PIN check and the
 * success or failure count. On success it replaces the prompt with the sheet. All views go into
 * the one container inhalt, which zeigen clears first.
 */
package tech.cydetra.download;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Das Notfallblatt für Helfer, auch über dem Sperrbildschirm. Mit PIN im Blatt wird erst die PIN
 * gefragt; nach Fehlversuchen sperrt Notfall.wartezeit die Eingabe.
 */
public final class NotfallActivity extends Activity {
    /**
     * Vertical column inside the ScrollView; every helper appends to it, so the on-screen order is
     * the order of the calls.
     */
    private LinearLayout inhalt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ab API 27 sagt es das Manifest (showWhenLocked, turnScreenOn).
        if (Build.VERSION.SDK_INT < 27) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        inhalt = new LinearLayout(this);
        inhalt.setOrientation(LinearLayout.VERTICAL);
        inhalt.setPadding(32, 32, 32, 32);
        ScrollView rahmen = new ScrollView(this);
        rahmen.addView(inhalt);
        setContentView(rahmen);
        JSONObject blatt = Notfall.INSTANCE.lesen(this);
        if (blatt == null) {
            zeile("Auf diesem Handy ist kein Notfallblatt gespeichert.");
        } else if (blatt.optJSONObject("pin") != null) {
            pinFragen(blatt);
        } else {
            zeigen(blatt);
        }
    }

    private void pinFragen(JSONObject blatt) {
        TextView hinweis = zeile("Bitte die PIN eingeben.");
        EditText feld = new EditText(this);
        feld.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        inhalt.addView(feld);
        Button oeffnen = new Button(this);
        oeffnen.setText("Öffnen");
        inhalt.addView(oeffnen);
        oeffnen.setOnClickListener(v -> {
            long warten = Notfall.INSTANCE.wartezeit(this);
            if (warten > 0) {
                // The wait is divided by 1000 and rounded up, so 1500 shows 2 seconds and 1 shows
                // 1; the PIN is not checked while a wait is running.
                hinweis.setText("Zu viele Fehlversuche – bitte noch " + (warten + 999) / 1000 + " Sekunden warten.");
            } else if (Notfall.INSTANCE.pinPasst(blatt, feld.getText().toString())) {
                // Success is reported before the sheet is drawn; a wrong entry instead counts a
                // failed attempt and empties the field for the next try.
                Notfall.INSTANCE.pinRichtig(this);
                zeigen(blatt);
            } else {
                Notfall.INSTANCE.fehlversuch(this);
                feld.setText("");
                hinweis.setText("Falsche PIN.");
            }
        });
    }

    private void zeigen(JSONObject blatt) {
        // Removes the PIN prompt when called from pinFragen; on the direct path from onCreate the
        // column is still empty.
        inhalt.removeAllViews();
        bild(Notfall.INSTANCE.foto(blatt));
        JSONObject person = blatt.optJSONObject("person");
        if (person != null) {
            // The name gets its own larger line, so vorname, nachname and foto are left out of the
            // generic person listing that follows.
            TextView name = zeile((person.optString("vorname") + " " + person.optString("nachname")).trim());
            name.setTextSize(24);
            eintraege(person, "vorname", "nachname", "foto");
        }
        // Top-level keys shown elsewhere are skipped: pin, the person block and the contacts,
        // which become buttons.
        eintraege(blatt, "pin", "person", "kontakte");
        JSONArray kontakte = blatt.optJSONArray("kontakte");
        for (int i = 0; kontakte != null && i < kontakte.length(); i++) {
            JSONObject k = kontakte.optJSONObject(i);
            // An entry that is not an object, or whose phone is blank after trimming, gets no
            // button; the trimmed number is what is dialled.
            String telefon = k == null ? "" : k.optString("telefon").trim();
            if (telefon.isEmpty()) continue;
            Button anrufen = new Button(this);
            anrufen.setText(k.optString("name") + " anrufen: " + telefon);
            anrufen.setOnClickListener(v -> anrufen(telefon));
            inhalt.addView(anrufen);
        }
        // Each stored document is drawn as an image; bild skips entries whose bytes do not decode.
        for (String id : Notfall.INSTANCE.dokIds(this)) {
            bild(Notfall.INSTANCE.dokLesen(this, id));
        }
    }

    /** Jeder Eintrag außer den ausgelassenen als Klartext, eine Zeile je Eintrag. */
    private void eintraege(JSONObject objekt, String... ohne) {
        List<String> weg = Arrays.asList(ohne);
        Iterator<String> schluessel = objekt.keys();
        while (schluessel.hasNext()) {
            String s = schluessel.next();
            // klartext runs before the key filter; keys in ohne and values that flatten to empty
            // give no line, and lines follow the order keys() returns.
            String wert = klartext(objekt.opt(s));
            if (!weg.contains(s) && !wert.isEmpty()) zeile(s + ": " + wert);
        }
    }

    /**
     * Flattens a JSON value recursively: arrays join their elements, objects join "key value"
     * parts, both with ", " after dropping empty parts, and null or JSON NULL give "". Example:
     * {"dosis":"5 mg","zeit":["früh","abends"]} becomes "dosis 5 mg, zeit früh, abends".
     */
    private static String klartext(Object wert) {
        List<String> teile = new ArrayList<>();
        if (wert instanceof JSONArray) {
            JSONArray feld = (JSONArray) wert;
            for (int i = 0; i < feld.length(); i++) teile.add(klartext(feld.opt(i)));
        } else if (wert instanceof JSONObject) {
            JSONObject objekt = (JSONObject) wert;
            Iterator<String> schluessel = objekt.keys();
            while (schluessel.hasNext()) {
                String s = schluessel.next();
                teile.add(s + " " + klartext(objekt.opt(s)));
            }
        } else {
            return wert == null || wert == JSONObject.NULL ? "" : String.valueOf(wert).trim();
        }
        teile.removeIf(String::isEmpty);
        return TextUtils.join(", ", teile);
    }

    private void anrufen(String telefon) {
        // With CALL_PHONE granted the number is called at once; otherwise ACTION_DIAL opens the
        // dialler with the number filled in.
        boolean darf = checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        startActivity(new Intent(darf ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + telefon)));
    }

    /**
     * Returns the view so callers can change it later, as with the PIN hint text and the larger
     * name.
     */
    private TextView zeile(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(18);
        inhalt.addView(t);
        return t;
    }

    private void bild(byte[] daten) {
        // Null bytes and bytes BitmapFactory cannot decode both leave the column unchanged.
        Bitmap bitmap = daten == null ? null : BitmapFactory.decodeByteArray(daten, 0, daten.length);
        if (bitmap == null) return;
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(bitmap);
        iv.setAdjustViewBounds(true);
        inhalt.addView(iv);
    }
}
