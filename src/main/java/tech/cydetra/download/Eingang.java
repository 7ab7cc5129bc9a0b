/*
 * Takes a document that is opened or shared into the app and copies it into the cache on a
 * background thread. The result waits in a shared field until it is fetched. annehmen picks the
 * URI from an EDIT, VIEW or SEND intent and starts the copy, and kopieren names, size-checks and
 * writes the file. The outcome goes into wartend as a map with pfad, name and groesse, or with
 * fehler. holen returns that result once and clears it, while getWartend only reads it.
 */
package tech.cydetra.download;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.FileUtil;
import unnamed.MapUtil;
import unnamed.ShareIntents;
import unnamed.StringUtil;
import unnamed.ValuePair;

public final class Eingang {
    /**
     * The size limit is 100 × 1024 × 1024 = 104857600 bytes. It is checked against the reported
     * size and again while copying.
     */
    private static final long MAX = 104857600;
    /**
     * Holds only the latest result, so a new copy overwrites one not yet fetched. volatile lets
     * getWartend read it without the lock.
     */
    private static volatile Map<String, ? extends Object> wartend;
    public static final Eingang INSTANCE = new Eingang();

    private Eingang() {
    }

    public final void annehmen(Activity activity, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        Uri data = null;
        Uri uri = null;
        if (action != null) {
            // Each case confirms the action with equals. Any other action leaves uri null and the
            // intent unchanged.
            switch (action.hashCode()) {
                case -1173683121:
                    if (!action.equals("android.intent.action.EDIT")) break;
                    data = intent.getData();
                    uri = data;
                    break;
                case -1173264947:
                    if (action.equals("android.intent.action.SEND")) {
                        // From API 33 the stream extra is read through ShareIntents.getStream, and
                        // below that through the older getParcelableExtra.
                        if (Build.VERSION.SDK_INT >= 33) {
                            data = ShareIntents.getStream(intent);
                        } else {
                            data = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                        }
                        uri = data;
                        break;
                    }
                    break;
                case -1173171990:
                    if (!action.equals("android.intent.action.VIEW")) break;
                    data = intent.getData();
                    uri = data;
                    break;
            }
        }
        if (uri == null) {
            return;
        }
        // the intent must not be handled a second time
        intent.setAction("android.intent.action.MAIN");
        final Uri found = uri;
        // The caller learns of the outcome only by polling holen or getWartend.
        new Thread(() -> kopierenUndAblegen(activity, found)).start();
    }

    private static final void kopierenUndAblegen(Activity activity, Uri uri) {
        Map<String, Object> result;
        try {
            result = INSTANCE.kopieren(activity, uri);
        } catch (Exception e) {
            // A failure becomes a one-entry map whose fehler value is the exception message, or
            // the class name when there is no message.
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getSimpleName();
            }
            result = Collections.<String, Object>singletonMap("fehler", message);
        }
        // Locks INSTANCE, the same monitor that the synchronized holen uses, so a fetch cannot
        // interleave with this write.
        synchronized (INSTANCE) {
            wartend = result;
        }
    }

    private final Map<String, Object> kopieren(Activity activity, Uri uri) throws IOException {
        // The first name comes from the URI's last path segment, cut after a slash, or is
        // "dokument" when there is none. A non-blank display name from the provider replaces it.
        String name = uri.getLastPathSegment();
        if (name != null) {
            int slash = StringUtil.positionOf(name, '/');
            if (slash != -1) {
                name = name.substring(slash + 1, name.length());
            }
        } else {
            name = "dokument";
        }
        long size = -1L;
        try (Cursor cursor = activity.getContentResolver()
                .query(uri, new String[]{"_display_name", "_size"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(0);
                if (displayName != null && !StringUtil.isBlank(displayName)) {
                    name = displayName;
                }
                if (!cursor.isNull(1)) {
                    size = cursor.getLong(1);
                }
            }
        } catch (Exception e) {
            // display name and size are optional
        }
        // Example: "a/b\c" becomes "a_b_c". Then StringUtil.trim and trimChar with '.' are
        // applied, and a blank result falls back to "dokument".
        Pattern pattern = Pattern.compile("[/\\\\\0]");
        String cleaned = pattern.matcher(name).replaceAll("_");
        String trimmed = StringUtil.trimChar(StringUtil.trim(cleaned).toString(), '.');
        String fileName = StringUtil.truncate(150, !StringUtil.isBlank(trimmed) ? trimmed : "dokument");
        // An unknown size of -1 passes here, so the copy loop enforces the limit instead.
        if (size > MAX) {
            throw new IOException("Die Datei ist zu gross (h\u00f6chstens 100 MB).");
        }
        // Each copy goes into its own folder under cache/eingang, named by the current time in
        // milliseconds.
        File eingang = new File(activity.getCacheDir(), "eingang");
        FileUtil.clean(eingang);
        File folder = new File(eingang, String.valueOf(System.currentTimeMillis()));
        folder.mkdirs();
        File target = new File(folder, fileName);
        InputStream input = activity.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new FileNotFoundException("Datei kann nicht ge\u00f6ffnet werden");
        }
        long copied = 0L;
        try (InputStream stream = input; FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                // The count is checked before writing, so the file never holds more than MAX
                // bytes. On overflow the partial file is deleted and the exception reaches
                // kopierenUndAblegen.
                copied += read;
                if (copied > MAX) {
                    target.delete();
                    throw new IOException("Die Datei ist zu gross (h\u00f6chstens 100 MB).");
                }
                output.write(buffer, 0, read);
            }
        }
        ValuePair[] pairs = new ValuePair[3];
        pairs[0] = new ValuePair("pfad", target.getAbsolutePath());
        pairs[1] = new ValuePair("name", fileName);
        // groesse is the number of bytes actually copied, not the size the provider reported.
        pairs[2] = new ValuePair("groesse", copied);
        return MapUtil.of(pairs);
    }

    /**
     * Returns null when nothing is waiting.
     */
    public final synchronized Map<String, Object> holen() {
        Map<String, ? extends Object> map = wartend;
        wartend = null;
        return (Map<String, Object>) map;
    }

    /**
     * Reads without clearing and without the lock.
     */
    public final Map<String, Object> getWartend() {
        return (Map<String, Object>) wartend;
    }
}
