/*
 * Fluent front end over NotificationBuilder: each setter stores one value on the wrapped builder
 * and returns this, and build turns the collected values into a Notification.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

/** Baut eine Benachrichtigung Schritt für Schritt. */
public final class NoteBuilder {
    private final NotificationBuilder b;

    public NoteBuilder(Context context, String kanal) {
        this.b = new NotificationBuilder(context, kanal);
    }

    public NoteBuilder setContentTitle(CharSequence titel) {
        // Title and text are cut to the builder's length limit before they are stored.
        b.title = NotificationBuilder.limitLength(titel);
        return this;
    }

    public NoteBuilder setContentText(CharSequence text) {
        b.text = NotificationBuilder.limitLength(text);
        return this;
    }

    public NoteBuilder setSmallIcon(int symbol) {
        // The icon is kept on the builder's template Notification and read back from there in
        // build.
        b.notification.icon = symbol;
        return this;
    }

    public NoteBuilder setOngoing(boolean an) {
        // Ongoing is stored as a flag bit on the template and merged into the result by build.
        b.setFlag(Notification.FLAG_ONGOING_EVENT, an);
        return this;
    }

    public NoteBuilder setSilent(boolean an) {
        b.silent = an;
        return this;
    }

    public Notification build() {
        return b.build();
    }
}
