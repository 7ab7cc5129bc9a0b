package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** Liest eine Spalte eines Dokuments. */
public final class Docs {
    private Docs() {
    }

    /** Der Text der Spalte, null wenn es das Dokument oder den Wert nicht gibt. */
    public static String column(Context context, Uri uri, String spalte) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{spalte}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Die Zahl der Spalte, 0 wenn es sie nicht gibt. */
    public static long lastModified(Context context, Uri uri, String spalte) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{spalte}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }
}
