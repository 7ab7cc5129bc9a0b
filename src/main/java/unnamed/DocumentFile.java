/*
 * Describes a content URI as an upload Source by querying the provider's display-name and size
 * columns through Docs.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

/** Ein Dokument eines Dokumenten-Anbieters. */
public final class DocumentFile implements Source {
    public final Context context;
    public final Uri uri;

    public DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public String name() {
        return Docs.column(context, uri, "_display_name");
    }

    @Override
    public long size() {
        // Reads _size as a long; Docs returns 0 when the column is missing or null, or the query
        // fails.
        return Docs.lastModified(context, uri, "_size");
    }
}
