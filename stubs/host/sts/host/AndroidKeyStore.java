/*
 * Stand-in for the device's AndroidKeyStore, which the JVM lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore of RSA key pairs by alias and a KeyPairGenerator "RSA" that
 * takes a KeyGenParameterSpec's alias and key size and keeps the pair it makes. install() adds it
 * the way the platform does when a process starts. Keys live in memory for the life of the JVM.
 */
package sts.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStore extends Provider {
    private static final Map<String, KeyPair> ms_keyPairs = new ConcurrentHashMap<String, KeyPair>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Host stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStore());
        }
    }

    /** A certificate that only carries the entry's public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey m_publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            m_publicKey = publicKey;
        }

        @Override public PublicKey getPublicKey() { return m_publicKey; }
        @Override public byte[] getEncoded() { return m_publicKey.getEncoded(); }
        /**
         * Both verify methods accept any key without checking a signature, unlike a real
         * certificate, which throws when the signature does not verify.
         */
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate[" + m_publicKey.getAlgorithm() + "]"; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = ms_keyPairs.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyPair pair = ms_keyPairs.get(alias);
            return pair == null ? null : new Certificate[] { new KeyCertificate(pair.getPublic()) };
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = ms_keyPairs.get(alias);
            return pair == null ? null : new KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias));
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        /**
         * Gives the time of this call, not the time the pair was made, unlike the Android key
         * store, which reports when the entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return ms_keyPairs.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { ms_keyPairs.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ms_keyPairs.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ms_keyPairs.containsKey(alias); }
        @Override public int engineSize() { return ms_keyPairs.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ms_keyPairs.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Writes nothing and returns, where the Android key store throws
         * UnsupportedOperationException because it can't be saved to a stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String m_alias;
        private int m_keySize = 2048;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            m_keySize = keySize;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            m_alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) {
                m_keySize = spec.getKeySize();
            } else if (spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec) {
                m_keySize = ((RSAKeyGenParameterSpec) spec.getAlgorithmParameterSpec()).getKeysize();
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(m_keySize);
                // The pair comes from the JDK's RSA provider and lives only in this JVM's map, so
                // its private key can be exported, unlike one the Android key store holds.
                KeyPair pair = generator.generateKeyPair();
                ms_keyPairs.put(m_alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
