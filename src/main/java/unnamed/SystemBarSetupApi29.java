package unnamed;

import android.view.View;
import android.view.Window;

/** Ab API 29 ohne erzwungenen Kontrast, der Schleier kommt aus dem Stil. */
public class SystemBarSetupApi29 extends SystemBarSetupApi28 {
    @Override
    public void setUp(BarStyle oben, BarStyle unten, Window window, View decorView, boolean statusDunkel, boolean navigationDunkel) {
        super.setUp(oben, unten, window, decorView, statusDunkel, navigationDunkel);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
