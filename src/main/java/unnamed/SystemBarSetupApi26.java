package unnamed;

import android.view.View;
import android.view.Window;

/** Ab API 26 auch eine helle Navigationsleiste. */
public class SystemBarSetupApi26 extends SystemBarSetupBase {
    @Override
    @SuppressWarnings("deprecation")
    public void setUp(BarStyle oben, BarStyle unten, Window window, View decorView, boolean statusDunkel, boolean navigationDunkel) {
        super.setUp(oben, unten, window, decorView, statusDunkel, navigationDunkel);
        if (!navigationDunkel) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}
