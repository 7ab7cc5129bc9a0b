package unnamed;

import android.security.keystore.KeyGenParameterSpec;

/** Verlangt den Schlüssel im StrongBox-Chip (ab API 28). */
public final class StrongBoxApi {
    private StrongBoxApi() {
    }

    public static void enable(KeyGenParameterSpec.Builder b) {
        b.setIsStrongBoxBacked(true);
    }
}
