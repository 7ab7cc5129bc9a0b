package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/** Gibt den Schlüssel nur nach starker Biometrie frei, bei jeder Nutzung (ab API 30). */
public final class KeySpecCompat {
    private KeySpecCompat() {
    }

    public static void apply(KeyGenParameterSpec.Builder b) {
        b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
}
