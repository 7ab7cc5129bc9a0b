/*
 * Keeps sync data in private SharedPreferences. One shared store holds the subscribed folders as a
 * JSON array string and a progress record as a JSON object string. Each folder URI gets its own
 * store, named from a hash of the URI. Every read parses the stored text anew, and standSetzen
 * reads the record, lets a callback change it and writes it back whole.
 */
package tech.cydetra.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Callback;
import unnamed.TextCharset;
import unnamed.TextUtil;

/** Lokaler Speicher für abonnierte Ordner und Synchronisierungsstand. */
public final class SyncSpeicher {
    public static final SyncSpeicher INSTANCE = new SyncSpeicher();

    private static final String PREFS = "cydetra_sync";

    private SyncSpeicher() {
    }

    public final SharedPreferences prefs(final Context nase) {
        nase.getClass();
        return nase.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public final SharedPreferences dateien(
            final Context nase, final String uri
    ) throws IOException, NoSuchAlgorithmException {
        nase.getClass();
        uri.getClass();

        // The name uses the first 16 hex characters of the URI's SHA-256, so the same URI always
        // maps to the same store.
        return nase.getSharedPreferences(
                "cydetra_sync_" + TextUtil.takeChars(16, sha256(uri)), Context.MODE_PRIVATE
        );
    }

    public final JSONArray ordner(final Context nase) throws JSONException {
        nase.getClass();
        // A missing key yields an empty array, while malformed stored text throws JSONException to
        // the caller.
        return new JSONArray(
                prefs(nase).getString("ordner", "[]")
        );
    }

    public final void ordnerSpeichern(final Context nase, final JSONArray ordner) {
        nase.getClass();
        ordner.getClass();

        prefs(nase).edit()
                .putString("ordner", ordner.toString())
                .apply();
    }

    public final JSONObject stand(final Context nase) {
        nase.getClass();
        try {
            final String wert = prefs(nase).getString("stand", "{}");
            // Unlike ordner, a parse failure here is rethrown unchecked, so callers need no throws
            // clause.
            return new JSONObject(wert != null ? wert : "{}");
        } catch (final JSONException ausnahme) {
            throw weiterwerfen(ausnahme);
        }
    }

    public final void standSetzen(final Context nase, final Callback aenderung) {
        nase.getClass();
        aenderung.getClass();

        // The callback edits the parsed object in place, and only afterwards is the whole object
        // serialized, replacing the previous string.
        final JSONObject stand = stand(nase);
        aenderung.invoke(stand);
        prefs(nase).edit()
                .putString("stand", stand.toString())
                .apply();
    }

    public final String sha256(final String uri) throws IOException, NoSuchAlgorithmException {
        uri.getClass();

        final byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(uri.getBytes(TextCharset.CHARSET));

        final StringBuilder hex = new StringBuilder();
        for (final byte b : hash) {
            // Each byte becomes two lowercase hex digits. %02x on a negative byte prints its
            // unsigned value, for example -1 gives ff, so the 32 digest bytes produce 64
            // characters.
            hex.append(String.format("%02x", Arrays.copyOf(new Object[] {b}, 1)));
        }
        return hex.toString();
    }

    /** Wirft eine geprüfte Ausnahme ungeprüft weiter. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException weiterwerfen(final Throwable ausnahme) throws T {
        // The cast to T is unchecked and does nothing at runtime, so the checked exception
        // propagates unchanged. The RuntimeException return type only lets callers write throw.
        throw (T) ausnahme;
    }
}
