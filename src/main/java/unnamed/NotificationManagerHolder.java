/*
 * Looks up the context's NotificationManager once, when constructed, and keeps it in a public
 * field for subclasses and callers.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

/** Hält den NotificationManager des Kontexts. */
public class NotificationManagerHolder {
    public final NotificationManager manager;

    public NotificationManagerHolder(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
