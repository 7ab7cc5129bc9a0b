package unnamed;

import android.content.Context;

/** Hält den NotificationManager des Kontexts. */
public final class NotificationAccess extends NotificationManagerHolder {
    public NotificationAccess(Context context) {
        super(context);
    }
}
