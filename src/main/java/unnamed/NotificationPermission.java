package unnamed;

import android.app.NotificationManager;

/** Sagt, ob die App Benachrichtigungen zeigen darf. */
public final class NotificationPermission {
    private NotificationPermission() {
    }

    public static boolean enabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
