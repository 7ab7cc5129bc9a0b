// Steht für den Schlüsselspeicher des Geräts ("AndroidKeyStore"): KeyStore und AES-KeyGenerator
// mit KeyGenParameterSpec, Schlüssel in Software, gehalten im Prozess. Kein StrongBox.
package geraet;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provider "AndroidKeyStore" mit KeyStore-Typ "AndroidKeyStore" und KeyGenerator "AES".
 * Die Schlüssel liegen in einer statischen Tabelle, gelten also für den ganzen Prozess;
 * {@link #leeren()} entspricht einer frischen Installation.
 */
public final class AndroidKeyStore extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /** Alias → Eintrag; Zugriff nur unter dem Monitor von SCHLUESSEL. */
    private static final Map<String, Eintrag> SCHLUESSEL = new LinkedHashMap<>();

    private static final class Eintrag {
        final SecretKey schluessel;
        final Date erstellt;

        Eintrag(SecretKey schluessel) {
            this.schluessel = schluessel;
            this.erstellt = new Date();
        }
    }

    public AndroidKeyStore() {
        super(NAME, "1.0", "Schlüsselspeicher des Geräts (Software, ohne StrongBox)");
        // Only these two services are offered; the device provider also has RSA and EC key pair
        // generators and HMAC key generators.
        putService(new Dienst(this, "KeyStore", NAME, Schluesselbund.class, Schluesselbund::new));
        putService(new Dienst(this, "KeyGenerator", "AES", Erzeuger.class, Erzeuger::new));
    }

    /**
     * Meldet den Provider an, wenn noch keiner namens "AndroidKeyStore" da ist. Ein gleichnamiger
     * Provider dieser Klasse aus einem anderen Class-Loader (andere Robolectric-Sandbox) wird
     * ersetzt, sonst passten KeyGenParameterSpec und Schlüsseltabelle nicht zusammen.
     */
    public static synchronized void installieren() {
        Provider da = Security.getProvider(NAME);
        if (da == null) {
            Security.addProvider(new AndroidKeyStore());
        } else if (da.getClass() != AndroidKeyStore.class
                && da.getClass().getName().equals(AndroidKeyStore.class.getName())) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStore());
        }
    }

    /** Vergisst alle Schlüssel (frische Installation). */
    public static void leeren() {
        synchronized (SCHLUESSEL) {
            SCHLUESSEL.clear();
        }
    }

    /** Service, der seine Implementierung ohne Reflexion baut. */
    private static final class Dienst extends Provider.Service {
        private final Supplier<Object> fabrik;

        Dienst(Provider p, String typ, String algorithmus, Class<?> klasse, Supplier<Object> fabrik) {
            super(p, typ, algorithmus, klasse.getName(), null, null);
            this.fabrik = fabrik;
        }

        @Override
        public Object newInstance(Object parameter) {
            return fabrik.get();
        }
    }

    /** KeyStore "AndroidKeyStore": nur geheime Schlüssel, ohne Passwort, ohne Datei. */
    public static final class Schluesselbund extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] passwort) {
            synchronized (SCHLUESSEL) {
                Eintrag e = SCHLUESSEL.get(alias);
                // The key comes back with its bytes readable, whereas keys from the device
                // keystore give null from getEncoded.
                return e == null ? null : e.schluessel;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            synchronized (SCHLUESSEL) {
                Eintrag e = SCHLUESSEL.get(alias);
                return e == null ? null : new Date(e.erstellt.getTime());
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] passwort, Certificate[] kette)
                throws KeyStoreException {
            if (alias == null) throw new KeyStoreException("alias == null");
            // Only secret keys are accepted, unlike the device keystore, which also keeps private
            // keys with their certificate chain.
            if (!(key instanceof SecretKey)) {
                throw new KeyStoreException("Nur geheime Schlüssel werden gespeichert");
            }
            synchronized (SCHLUESSEL) {
                SCHLUESSEL.put(alias, new Eintrag((SecretKey) key));
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] kette) throws KeyStoreException {
            throw new KeyStoreException("Verpackte Schlüssel werden nicht unterstützt");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Zertifikate werden nicht unterstützt");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (SCHLUESSEL) {
                SCHLUESSEL.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (SCHLUESSEL) {
                return Collections.enumeration(new ArrayList<>(SCHLUESSEL.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            synchronized (SCHLUESSEL) {
                return SCHLUESSEL.containsKey(alias);
            }
        }

        @Override
        public int engineSize() {
            synchronized (SCHLUESSEL) {
                return SCHLUESSEL.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream aus, char[] passwort) {
            throw new UnsupportedOperationException("Der Schlüsselspeicher des Geräts wird nicht exportiert");
        }

        @Override
        public void engineLoad(InputStream ein, char[] passwort) {
            if (ein != null) throw new IllegalArgumentException("load() nimmt nur null");
        }
    }

    /** KeyGenerator "AES" mit KeyGenParameterSpec; legt den Schlüssel unter dessen Alias ab. */
    public static final class Erzeuger extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom zufall;

        @Override
        protected void engineInit(SecureRandom zufall) {
            throw new IllegalStateException("Ohne KeyGenParameterSpec geht es nicht");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec parameter, SecureRandom zufall)
                throws InvalidAlgorithmParameterException {
            if (!(parameter instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec erwartet");
            }
            KeyGenParameterSpec s = (KeyGenParameterSpec) parameter;
            if (s.getKeystoreAlias() == null || s.getKeystoreAlias().isEmpty()) {
                throw new InvalidAlgorithmParameterException("Alias fehlt");
            }
            // The device keystore lets init pass and throws StrongBoxUnavailableException from
            // generateKey instead.
            if (s.isStrongBoxBacked()) {
                // Dieses Gerät hat keinen StrongBox-Baustein.
                throw new InvalidAlgorithmParameterException("StrongBox nicht vorhanden");
            }
            int bits = groesse(s);
            if (bits != 128 && bits != 192 && bits != 256) {
                throw new InvalidAlgorithmParameterException("AES-Schlüssel mit " + bits + " Bit gibt es nicht");
            }
            this.spec = s;
            this.zufall = zufall;
        }

        @Override
        protected void engineInit(int bits, SecureRandom zufall) {
            throw new InvalidParameterException("Nur mit KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Nicht initialisiert");
            byte[] roh = new byte[groesse(spec) / 8];
            (zufall != null ? zufall : new SecureRandom()).nextBytes(roh);
            // Of the spec only alias, size and StrongBox are read; purposes, block modes, paddings
            // and user authentication are not enforced on later use, as they are by the device
            // keystore.
            SecretKey key = new SecretKeySpec(roh, "AES");
            java.util.Arrays.fill(roh, (byte) 0);
            synchronized (SCHLUESSEL) {
                SCHLUESSEL.put(spec.getKeystoreAlias(), new Eintrag(key));
            }
            return key;
        }

        private static int groesse(KeyGenParameterSpec s) {
            // An unset size gives 256 bits here, while the device keystore's AES generator
            // defaults to 128.
            return s.getKeySize() == -1 ? 256 : s.getKeySize();
        }
    }
}
