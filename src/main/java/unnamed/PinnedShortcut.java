/*
 * Holds the settings of one launcher shortcut and turns them into a ShortcutInfo; the id defaults
 * to Notfall.VERKNUEPFUNG_ID.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

import androidx.core.graphics.drawable.IconCompat;

import tech.cydetra.download.Notfall;

/** Eine Verknüpfung auf dem Startbildschirm. */
public final class PinnedShortcut {
    public String id = Notfall.VERKNUEPFUNG_ID;
    public Context context;
    public CharSequence label;
    public String longLabel;
    public IconCompat icon;
    public Intent[] intents;

    public ShortcutInfo toShortcutInfo() {
        // The icon is optional and added only when set; the other fields are passed on as they
        // are.
        ShortcutInfo.Builder b = new ShortcutInfo.Builder(context, id).setShortLabel(label).setLongLabel(longLabel).setIntents(intents);
        if (icon != null) b.setIcon(icon.toIcon(context));
        return b.build();
    }
}
