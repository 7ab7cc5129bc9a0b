package unnamed;

import android.view.View;
import android.view.Window;

/** Systemleisten bis API 25: durchsichtig, Inhalt darunter, helle Statusleiste im hellen Modus. */
public class SystemBarSetupBase implements SystemBarSetup {
    @Override
    @SuppressWarnings("deprecation")
    public void setUp(BarStyle oben, BarStyle unten, Window window, View decorView, boolean statusDunkel, boolean navigationDunkel) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (!statusDunkel) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(flags);
        window.setStatusBarColor(oben.scrim(statusDunkel));
        window.setNavigationBarColor(unten.scrim(navigationDunkel));
    }

    @Override
    public void adjustWindow(Window window) {
    }
}
