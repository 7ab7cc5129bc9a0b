package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/** Verknüpfungen anheften und veröffentlichen. */
public final class ShortcutSupport {
    private ShortcutSupport() {
    }

    /** Ob der Startbildschirm angeheftete Verknüpfungen annimmt. */
    public static boolean pinSupported(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            return context.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
        }
        return !context.getPackageManager().queryBroadcastReceivers(new Intent("com.android.launcher.action.INSTALL_SHORTCUT"), 0).isEmpty();
    }

    /** Dynamische Verknüpfungen hält das System selbst; einen eigenen Speicher gibt es nicht. */
    public static Object saver(Context context) {
        return context;
    }

    /** Niemand hört auf Änderungen an Verknüpfungen. */
    public static List<Object> listeners(Context context) {
        return new ArrayList<>();
    }

    public static void publish(Context context, List<PinnedShortcut> verknuepfungen) {
        if (Build.VERSION.SDK_INT < 25) return;
        List<ShortcutInfo> infos = new ArrayList<>();
        for (PinnedShortcut v : verknuepfungen) infos.add(v.toShortcutInfo());
        context.getSystemService(ShortcutManager.class).addDynamicShortcuts(infos);
    }
}
