package unnamed;

import android.os.Build;

/** Benachrichtigungskanäle gibt es erst ab Android 8 (API 26). */
public final class Channels {
    private Channels() {
    }

    public static void ensure() {
        if (Build.VERSION.SDK_INT < 26) {
            throw new UnsupportedOperationException("Benachrichtigungskanäle erst ab Android 8");
        }
    }
}
