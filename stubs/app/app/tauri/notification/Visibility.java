// Stand-in for the notification plugin of the web framework: lock screen visibility of a
// channel. The front end sends -1, 0 or 1, which is also the platform value.
package app.tauri.notification;

import android.app.Notification;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum Visibility {
    Secret(Notification.VISIBILITY_SECRET),
    Private(Notification.VISIBILITY_PRIVATE),
    Public(Notification.VISIBILITY_PUBLIC);

    /** The Notification.VISIBILITY_* value. */
    public final int value;

    Visibility(int value) {
        this.value = value;
    }

    @JsonCreator
    static Visibility aus(int wert) {
        for (Visibility v : values()) {
            if (v.value == wert) {
                return v;
            }
        }
        throw new IllegalArgumentException("unbekannte Sichtbarkeit " + wert);
    }
}
