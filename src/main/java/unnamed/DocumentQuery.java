/*
 * Passes a single-column string lookup on to Docs.column, which yields null when the document or
 * value is absent.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

/** Liest eine Spalte eines Dokuments. */
public final class DocumentQuery {
    private DocumentQuery() {
    }

    public static String queryString(Context context, Uri uri, String spalte) {
        return Docs.column(context, uri, spalte);
    }
}
