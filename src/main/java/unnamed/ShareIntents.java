package unnamed;

import android.content.Intent;
import android.net.Uri;

/** Liest die geteilte Datei aus einem SEND-Intent. */
public final class ShareIntents {
    private ShareIntents() {
    }

    public static Uri getStream(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
