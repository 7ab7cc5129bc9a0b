// Stand-in for AndroidX BiometricPrompt: a plain AlertDialog takes the place of the fingerprint sensor.
package androidx.biometric;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

public class BiometricPrompt {
    public static final int ERROR_CANCELED = 5;
    public static final int ERROR_LOCKOUT = 7;
    public static final int ERROR_LOCKOUT_PERMANENT = 9;
    public static final int ERROR_USER_CANCELED = 10;
    public static final int ERROR_NEGATIVE_BUTTON = 13;
    /** Text of the dialog's positive button, which stands for a recognised fingerprint. */
    public static final String CONFIRM_TEXT = "Bestätigen";

    private final Activity activity;
    private final Executor executor;
    private final AuthenticationCallback callback;

    /**
     * Any Activity is accepted here, where AndroidX requires a FragmentActivity or a Fragment.
     */
    public BiometricPrompt(Activity activity, Executor executor, AuthenticationCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    /** Shows the dialog from the calling (UI) thread; its buttons report through the executor. */
    public void authenticate(PromptInfo info, CryptoObject crypto) {
        final CharSequence negative = info.getNegativeButtonText();
        // AndroidX shows the system biometric sheet and throws for a null CryptoObject; this stub
        // accepts null and shows an AlertDialog that back or an outside tap cannot close, so only
        // its two buttons end it and no user cancel, failed attempt or lockout is ever reported.
        new AlertDialog.Builder(activity)
                .setTitle(info.getTitle())
                .setPositiveButton(CONFIRM_TEXT, (dialog, which) -> executor.execute(
                        () -> callback.onAuthenticationSucceeded(new AuthenticationResult(crypto))))
                .setNegativeButton(negative, (dialog, which) -> executor.execute(
                        () -> callback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, negative)))
                .setCancelable(false)
                .show();
    }

    /**
     * AndroidX also offers onAuthenticationFailed for an unrecognised finger; this stub has no
     * such callback and never reports one.
     */
    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }

    public static class AuthenticationResult {
        private final CryptoObject cryptoObject;

        AuthenticationResult(CryptoObject cryptoObject) {
            this.cryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return cryptoObject;
        }
    }

    public static class CryptoObject {
        private final Cipher cipher;

        public CryptoObject(Cipher cipher) {
            this.cipher = cipher;
        }

        public Cipher getCipher() {
            return cipher;
        }
    }

    public static class PromptInfo {
        private final CharSequence title;
        private final CharSequence negativeButtonText;
        private final int allowedAuthenticators;
        private final boolean confirmationRequired;

        PromptInfo(CharSequence title, CharSequence negativeButtonText, int allowedAuthenticators, boolean confirmationRequired) {
            this.title = title;
            this.negativeButtonText = negativeButtonText;
            this.allowedAuthenticators = allowedAuthenticators;
            this.confirmationRequired = confirmationRequired;
        }

        public CharSequence getTitle() {
            return title;
        }

        public CharSequence getNegativeButtonText() {
            return negativeButtonText;
        }

        public int getAllowedAuthenticators() {
            return allowedAuthenticators;
        }

        public boolean isConfirmationRequired() {
            return confirmationRequired;
        }

        public static class Builder {
            private CharSequence title;
            private CharSequence negativeButtonText;
            private int allowedAuthenticators;
            private boolean confirmationRequired = true;

            public Builder setTitle(CharSequence title) {
                this.title = title;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence text) {
                this.negativeButtonText = text;
                return this;
            }

            public Builder setAllowedAuthenticators(int authenticators) {
                this.allowedAuthenticators = authenticators;
                return this;
            }

            public Builder setConfirmationRequired(boolean required) {
                this.confirmationRequired = required;
                return this;
            }

            /**
             * AndroidX throws here when the title is empty or when negative text is missing
             * without device credential allowed; this stub builds without any check.
             */
            public PromptInfo build() {
                return new PromptInfo(title, negativeButtonText, allowedAuthenticators, confirmationRequired);
            }
        }
    }
}
