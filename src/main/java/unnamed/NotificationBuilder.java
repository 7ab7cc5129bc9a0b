/*
 * Collects notification settings in public fields and in a template Notification, then builds the
 * real notification with the platform Notification.Builder. Flags set on the template are ORed
 * into the built notification afterwards.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/** Baut eine Benachrichtigung aus den gesetzten Feldern. */
public final class NotificationBuilder {
    /**
     * 5 * 1024 = 5120 characters; longer titles and texts keep only their first 5120.
     */
    private static final int MAX_LAENGE = 5 * 1024;

    private final Context context;
    private final String kanal;
    public final Notification notification = new Notification();
    public CharSequence title;
    public CharSequence text;
    public int priority;
    public String category;
    public int color;
    public int visibility;
    public boolean silent;
    public boolean showWhen = true;
    public PendingIntent contentIntent;

    public NotificationBuilder(Context context, String kanal) {
        this.context = context;
        this.kanal = kanal;
    }

    /** Kürzt zu lange Texte, wie sie eine Benachrichtigung höchstens trägt. */
    public static CharSequence limitLength(CharSequence s) {
        // Null passes through unchanged.
        return s != null && s.length() > MAX_LAENGE ? s.subSequence(0, MAX_LAENGE) : s;
    }

    public void setFlag(int flag, boolean an) {
        // Sets or clears one bit: for example flags 0b0011 with flag 0b0010 and an false gives
        // 0b0001.
        notification.flags = an ? notification.flags | flag : notification.flags & ~flag;
    }

    public Notification build() {
        // The channel id is used only from API 26, where this constructor takes it.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, kanal) : new Notification.Builder(context);
        b.setContentTitle(title).setContentText(text).setSmallIcon(notification.icon)
                .setPriority(priority).setCategory(category).setColor(color).setVisibility(visibility)
                .setShowWhen(showWhen).setContentIntent(contentIntent);
        // silent has an effect only from API 31.
        if (silent && Build.VERSION.SDK_INT >= 31) b.setSilent(true);
        Notification n = b.build();
        // Merges the template's flags, such as FLAG_ONGOING_EVENT, on top of the flags the builder
        // set.
        n.flags |= notification.flags;
        return n;
    }
}
