package unnamed;

import android.view.Window;
import android.view.WindowManager;

/** Ab API 28 reicht der Inhalt auch in die Kamera-Aussparung. */
public class SystemBarSetupApi28 extends SystemBarSetupApi26 {
    @Override
    public void adjustWindow(Window window) {
        window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
