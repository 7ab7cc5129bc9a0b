package unnamed;

import android.view.View;
import android.view.Window;

/** Legt die App unter die Systemleisten und färbt diese. */
public interface SystemBarSetup {
    void setUp(BarStyle oben, BarStyle unten, Window window, View decorView, boolean statusDunkel, boolean navigationDunkel);

    void adjustWindow(Window window);
}
