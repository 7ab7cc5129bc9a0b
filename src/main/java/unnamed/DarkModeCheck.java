package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

/** Sagt, ob das Handy gerade im dunklen Modus läuft. */
public final class DarkModeCheck {
    public static final DarkModeCheck INSTANCE = new DarkModeCheck();

    private DarkModeCheck() {
    }

    public Boolean invoke(Resources resources) {
        return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
