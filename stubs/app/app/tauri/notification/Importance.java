// Stand-in for the notification plugin of the web framework: channel importance. The front end
// sends the number 0..4, which is also the platform value.
package app.tauri.notification;

import android.app.NotificationManager;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum Importance {
    None(NotificationManager.IMPORTANCE_NONE),
    Min(NotificationManager.IMPORTANCE_MIN),
    Low(NotificationManager.IMPORTANCE_LOW),
    Default(NotificationManager.IMPORTANCE_DEFAULT),
    High(NotificationManager.IMPORTANCE_HIGH);

    /** The NotificationManager.IMPORTANCE_* value. */
    public final int value;

    Importance(int value) {
        this.value = value;
    }

    @JsonCreator
    static Importance aus(int wert) {
        for (Importance i : values()) {
            if (i.value == wert) {
                return i;
            }
        }
        throw new IllegalArgumentException("unbekannte Wichtigkeit " + wert);
    }
}
