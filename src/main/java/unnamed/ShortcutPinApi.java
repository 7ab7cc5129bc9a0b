package unnamed;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

/** Bittet den Startbildschirm, die Verknüpfung anzuheften (ab API 26). */
public final class ShortcutPinApi {
    private ShortcutPinApi() {
    }

    public static boolean requestPin(ShortcutManager manager, ShortcutInfo info) {
        return manager.requestPinShortcut(info, null);
    }
}
