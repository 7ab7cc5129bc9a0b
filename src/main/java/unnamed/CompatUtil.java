package unnamed;

import android.app.Activity;

/** Bereiche und Berechtigungen. */
public final class CompatUtil {
    private CompatUtil() {
    }

    /** Von a bis vor b. */
    public static NumberRange rangeUntil(int a, int b) {
        return new NumberRange(a, b - 1);
    }

    public static void requestPermissions(Activity activity, String[] rechte, int code) {
        activity.requestPermissions(rechte, code);
    }
}
