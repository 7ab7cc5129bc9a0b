/*
 * Encrypts and decrypts byte arrays with an AES-GCM key in the Android keystore, and that key can
 * be used only after a strong biometric prompt. verschluesseln makes a new key, while
 * entschluesseln loads the current key and reads the IV from the data. Both pass the initialised
 * Cipher to fragen, which shows the prompt and hands the unlocked Cipher to a finishing step.
 * Results and errors come back only through the onSuccess and onError callbacks, never as return
 * values. status tells whether strong biometrics are usable, and loeschen removes both keys.
 */
package tech.cydetra.download;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import unnamed.ArrayUtil;
import unnamed.Callback;
import unnamed.ExecutorUtil;
import unnamed.HostActivity;
import unnamed.KeySpecCompat;
import unnamed.RangeCheck;
import unnamed.ValuePair;
import unnamed.VoidResult;

/**
 * There is one AndroidKeyStore key, under ALIAS or ALIAS_2. Every finished encryption replaces it,
 * so only the latest ciphertext can be decrypted; a cancelled or failed one keeps it.
 */
public final class Biometrie {
    /**
     * Error strings for onError: ABGEBROCHEN on any cancel, GESPERRT plus ": " and the system text
     * after a lockout, and UNGUELTIG, sometimes plus ": " and an exception name, when the data or
     * key cannot be used.
     */
    public static final String ABGEBROCHEN = "ABGEBROCHEN";
    private static final String ALIAS = "cydetra-tresor-fingerabdruck";
    private static final String ALIAS_2 = "cydetra-tresor-fingerabdruck-2";
    public static final Biometrie INSTANCE = new Biometrie();
    public static final String GESPERRT = "GESPERRT";
    public static final String UNGUELTIG = "UNGUELTIG";
    /**
     * The key spec in neuerSchluessel allows only GCM with NoPadding, so this transformation must
     * stay in step with it.
     */
    private static final String VERFAHREN = "AES/GCM/NoPadding";

    private Biometrie() {
    }

    /**
     * The call returns at once, and the prompt is built and shown on the UI thread. The outcome
     * arrives later, either as the unlocked Cipher through onSuccess or as a string through
     * onError.
     */
    private final void fragen(HostActivity activity, Cipher cipher, String titel, String abbrechen, Callback onSuccess, Callback onError) {
        activity.runOnUiThread(() -> promptZeigen(activity, titel, abbrechen, cipher, onError, onSuccess));
    }

    /**
     * Runs after a successful prompt during encryption. With the 12-byte IV that entschluesseln
     * expects and a 128-bit tag, 100 bytes of daten give 12 + 100 + 16 = 128 bytes.
     */
    private static final VoidResult verschluesselnFertig(Callback onSuccess, byte[] daten, Callback onError, Cipher cipher, String alt, String neu) {
        try {
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(daten);
            // the new ciphertext exists, so the old key goes
            INSTANCE.loeschen(alt);
            // the IV is stored in front of the ciphertext
            byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            onSuccess.invoke(combined);
        } catch (Exception e) {
            INSTANCE.loeschen(neu);
            onError.invoke(e.getClass().getSimpleName());
        } finally {
            // The plaintext array is cleared whether doFinal succeeds or fails.
            ArrayUtil.clear(daten);
        }
        return VoidResult.INSTANCE;
    }

    /**
     * When the prompt fails or is cancelled, the new key is deleted and daten is cleared before the
     * error is reported.
     */
    private static final VoidResult verschluesselnFehler(byte[] daten, Callback onError, String fehler, String neu) {
        INSTANCE.loeschen(neu);
        ArrayUtil.clear(daten);
        onError.invoke(fehler);
        return VoidResult.INSTANCE;
    }

    /**
     * Decrypts from offset 12, just past the IV, to the end. GCM checks the tag, so altered data
     * or a wrong key fail in doFinal and are reported as, for example, "UNGUELTIG:
     * AEADBadTagException".
     */
    private static final VoidResult entschluesselnFertig(Callback onSuccess, byte[] daten, Callback onError, Cipher cipher) {
        try {
            byte[] plain = cipher.doFinal(daten, 12, daten.length - 12);
            onSuccess.invoke(plain);
        } catch (Exception e) {
            onError.invoke(UNGUELTIG + ": " + e.getClass().getSimpleName());
        }
        return VoidResult.INSTANCE;
    }

    /**
     * Both callbacks run on the main executor. Lockouts give GESPERRT with the system text, and
     * other errors pass the system text on unchanged.
     */
    private static final void promptZeigen(HostActivity activity, String titel, String abbrechen, Cipher cipher, Callback onError, Callback onSuccess) {

        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, ExecutorUtil.mainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // All cancel variants map to ABGEBROCHEN.
                if (errorCode == BiometricPrompt.ERROR_CANCELED) {
                    onError.invoke(Biometrie.ABGEBROCHEN);
                    return;
                }
                if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                    onError.invoke(Biometrie.GESPERRT + ": " + errString);
                    return;
                }
                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                    onError.invoke(Biometrie.ABGEBROCHEN);
                } else if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    onError.invoke(errString.toString());
                } else {
                    onError.invoke(Biometrie.ABGEBROCHEN);
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
                Cipher unlocked = cryptoObject != null ? cryptoObject.getCipher() : null;
                // A success without a cipher goes to onError as well. During encryption that means
                // verschluesselnFehler, which deletes the new key.
                if (unlocked == null) {
                    onError.invoke("Fingerabdruck ohne Freigabe des Schl\u00fcssels");
                } else {
                    onSuccess.invoke(unlocked);
                }
            }
        });
        // BIOMETRIC_STRONG is the class a CryptoObject needs. Since the device credential is not
        // allowed, a negative button text is required.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(titel).setNegativeButtonText(abbrechen).setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).setConfirmationRequired(false).build();
        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
    }

    /**
     * An AndroidKeyStore must be loaded before use, and load(null) needs no stream or password. A
     * fresh instance is made on each call.
     */
    private final KeyStore keystore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    private final SecretKey neuerSchluessel(String alias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // A key left under this alias by an unfinished encryption goes first.
        loeschen(alias);
        // The key is 256-bit AES for GCM without padding. It needs user authentication for each
        // use, which is why the prompt carries a CryptoObject.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding");
        builder.setKeySize(256);
        builder.setUserAuthenticationRequired(true);
        // Enrolling a new biometric invalidates the key, and entschluesseln then catches
        // KeyPermanentlyInvalidatedException at cipher init.
        builder.setInvalidatedByBiometricEnrollment(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            KeySpecCompat.apply(builder);
        }
        KeyGenParameterSpec spec = builder.build();
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }

    public final void entschluesseln(HostActivity activity, byte[] daten, String titel, String abbrechen, Callback onSuccess, Callback onError) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The data must be longer than the 12-byte IV plus the 16-byte tag, which is 28 bytes.
        // Input of 28 bytes or fewer is rejected at once with UNGUELTIG.
        if (daten.length <= 28) {
            onError.invoke(UNGUELTIG);
            return;
        }
        SecretKey secretKey = null;
        // Any keystore failure is treated like a missing key.
        try {
            secretKey = (SecretKey) keystore().getKey(alias(), null);
        } catch (Exception ignored) {
        }
        if (secretKey == null) {
            onError.invoke(UNGUELTIG);
            return;
        }
        Cipher cipher = Cipher.getInstance(VERFAHREN);
        try {
            // the first 12 bytes are the IV
            RangeCheck.checkEnd(12, daten.length);
            byte[] iv = Arrays.copyOfRange(daten, 0, 12);
            // a 128-bit tag, to match encryption
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
        } catch (KeyPermanentlyInvalidatedException ignored) {
            // The invalidated key is removed, so no alias holds a key until verschluesseln creates
            // a new one.
            loeschen();
            onError.invoke(UNGUELTIG);
            return;
        }
        // Prompt errors reach onError unchanged here, and no key is deleted.
        fragen(activity, cipher, titel, abbrechen, result -> entschluesselnFertig(onSuccess, daten, onError, (Cipher) result), onError);
    }

    /**
     * Removes the keys under both aliases, so no earlier ciphertext can be decrypted afterwards.
     * Any failure is ignored.
     */
    public final void loeschen() {
        loeschen(ALIAS);
        loeschen(ALIAS_2);
    }

    /**
     * Any exception during deletion is swallowed.
     */
    private final void loeschen(String alias) {
        try {
            keystore().deleteEntry(alias);
        } catch (Exception ignored) {
        }
    }

    /**
     * The alias of the key for the latest ciphertext: ALIAS_2 while it holds a key, else ALIAS.
     */
    private final String alias() {
        // If the keystore cannot be read, ALIAS is assumed.
        try {
            return keystore().containsAlias(ALIAS_2) ? ALIAS_2 : ALIAS;
        } catch (Exception ignored) {
            return ALIAS;
        }
    }

    /**
     * Checks BIOMETRIC_STRONG, the class the prompt uses. Returns a pair of availability and a
     * user message: true with an empty message when ready, else false with a German text for
     * missing hardware, no enrolled fingerprint, a needed security update, or any other reason.
     */
    public final ValuePair status(Context context) {
        int canAuthenticate = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            return new ValuePair(Boolean.TRUE, "");
        }
        if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE || canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
            return new ValuePair(Boolean.FALSE, "Dieses Handy hat keinen Fingerabdruck-Sensor, der sicher genug ist.");
        }
        if (canAuthenticate != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            return canAuthenticate != BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED ? new ValuePair(Boolean.FALSE, "Fingerabdruck ist auf diesem Handy nicht verf\u00fcgbar.") : new ValuePair(Boolean.FALSE, "Das Handy braucht zuerst ein Sicherheits-Update.");
        }
        return new ValuePair(Boolean.FALSE, "Im Handy ist noch kein Fingerabdruck eingerichtet (Einstellungen \u2192 Sicherheit).");
    }

    public final void verschluesseln(HostActivity activity, byte[] daten, String titel, String abbrechen, Callback onSuccess, Callback onError) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(VERFAHREN);
        // No IV is given, so the cipher picks one, and verschluesselnFertig prepends it. The new
        // key goes under the other alias, so the old one stays until the new ciphertext exists.
        String alt = alias();
        // Example: on first use no key exists, so alt is ALIAS and neu is ALIAS_2. After success
        // only ALIAS_2 holds a key, so the next call uses alt ALIAS_2 and neu ALIAS. Once that
        // call finishes, only ALIAS remains and alias() returns ALIAS.
        String neu = ALIAS.equals(alt) ? ALIAS_2 : ALIAS;
        cipher.init(Cipher.ENCRYPT_MODE, neuerSchluessel(neu));
        fragen(activity, cipher, titel, abbrechen,
                result -> verschluesselnFertig(onSuccess, daten, onError, (Cipher) result, alt, neu),
                fehler -> verschluesselnFehler(daten, onError, (String) fehler, neu));
    }
}
