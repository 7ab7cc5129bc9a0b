// Stand-in for AndroidX BiometricManager: answers from the platform's BiometricManager.
package androidx.biometric;

import android.content.Context;

public class BiometricManager {
    public static final int BIOMETRIC_SUCCESS = 0;
    public static final int BIOMETRIC_ERROR_HW_UNAVAILABLE = 1;
    public static final int BIOMETRIC_ERROR_NONE_ENROLLED = 11;
    public static final int BIOMETRIC_ERROR_NO_HARDWARE = 12;
    public static final int BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED = 15;

    private final Context context;

    private BiometricManager(Context context) {
        this.context = context;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context);
    }

    public interface Authenticators {
        int BIOMETRIC_STRONG = 15;
    }

    public int canAuthenticate(int authenticators) {
        android.hardware.biometrics.BiometricManager platform =
                context.getSystemService(android.hardware.biometrics.BiometricManager.class);
        // Only the platform service is asked; AndroidX also answers on older Android versions
        // through its own checks, which this stub lacks.
        return platform == null ? BIOMETRIC_ERROR_NO_HARDWARE : platform.canAuthenticate(authenticators);
    }
}
