/*
 * Removes the dynamic shortcuts with the listed ids through the given ShortcutManager.
 */
package unnamed;

import android.content.pm.ShortcutManager;

import java.util.List;

/** Nimmt dynamische Verknüpfungen weg (ab API 25). */
public final class DynamicShortcutApi {
    private DynamicShortcutApi() {
    }

    public static void remove(ShortcutManager manager, List<String> ids) {
        manager.removeDynamicShortcuts(ids);
    }
}
