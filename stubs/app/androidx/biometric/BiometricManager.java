// Stand-in for AndroidX BiometricManager: answers from the platform's BiometricManager.
package androidx.biometric;

import android.content.Context;

public class BiometricManager {
    public static final int BIOMETRIC_ERROR_NO_HARDWARE = 12;

    private final Context context;

    private BiometricManager(Context context) {
        this.context = context;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context);
    }

    public int canAuthenticate(int authenticators) {
        android.hardware.biometrics.BiometricManager platform =
                context.getSystemService(android.hardware.biometrics.BiometricManager.class);
        return platform == null ? BIOMETRIC_ERROR_NO_HARDWARE : platform.canAuthenticate(authenticators);
    }
}
