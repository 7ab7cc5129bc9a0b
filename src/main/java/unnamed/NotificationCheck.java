package unnamed;

import android.app.NotificationManager;

/** Sagt, ob die App Benachrichtigungen zeigen darf. */
public final class NotificationCheck {
    private NotificationCheck() {
    }

    public static boolean enabled(NotificationManager manager) {
        return NotificationPermission.enabled(manager);
    }
}
