/*
 * AndroidKeyStoreStandIn: a plain in-memory stand-in for the device's "AndroidKeyStore" JCA provider,
 * for JVM test hosts (e.g. Robolectric) that have none. It offers a KeyStore service (entries live in
 * a static map shared by every KeyStore instance, like the one keystore of a device; load is a no-op)
 * and an AES KeyGenerator that takes the alias and key size from a KeyGenParameterSpec read by
 * reflection (getKeystoreAlias(), getKeySize()), so this compiles without android.jar. Keys are plain
 * javax.crypto.spec.SecretKeySpec AES keys, usable with Cipher "AES/GCM/NoPadding" from the JDK.
 * Nothing is hardware-backed or persisted. Call install() once before the code under test runs.
 */
package wfdstub;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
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
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final long serialVersionUID = 1L;

    private static final class Entry {
        final Key key; final Date created = new Date();
        Entry(Key key) { this.key = key; }
    }

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the device keystore (tests only)");
        // Services create their engines directly, so no class lookup by name is needed.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /** Adds the provider once; does nothing if a provider named "AndroidKeyStore" is already there. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Forgets every key (e.g. between tests, or to simulate a keystore that lost its keys). */
    public static void clearKeys() { ENTRIES.clear(); }

    /** The in-memory KeyStoreSpi over the static map. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { Entry e = ENTRIES.get(alias); return e == null ? null : e.key; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { Entry e = ENTRIES.get(alias); return e == null ? null : new Date(e.created.getTime()); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (alias == null || key == null) throw new KeyStoreException("alias and key are required");
            ENTRIES.put(alias, new Entry(key));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported by the stand-in");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not supported by the stand-in");
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public java.util.Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException("the keystore cannot be exported"); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        /** Lets getEntry(alias, null) return a SecretKeyEntry, as the device keystore does. */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) e.key) : null;
        }
    }

    /** AES KeyGenerator: init with a KeyGenParameterSpec(-like) object, then generateKey stores the key under its alias. */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("the AndroidKeyStore stand-in needs a KeyGenParameterSpec with an alias");
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("the AndroidKeyStore stand-in needs a KeyGenParameterSpec with an alias");
        }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (spec == null) throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            Object name = call(spec, "getKeystoreAlias");
            if (!(name instanceof String) || ((String) name).isEmpty()) throw new InvalidAlgorithmParameterException("the spec has no keystore alias");
            Object size = call(spec, "getKeySize");
            int requested = size instanceof Integer && (Integer) size > 0 ? (Integer) size : 256;
            if (requested != 128 && requested != 192 && requested != 256) throw new InvalidAlgorithmParameterException("unsupported AES key size " + requested);
            alias = (String) name;
            bits = requested;
            if (random != null) this.random = random;
        }
        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("KeyGenerator not initialised with a KeyGenParameterSpec");
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            ENTRIES.put(alias, new Entry(key));
            return key;
        }

        private static Object call(Object target, String method) throws InvalidAlgorithmParameterException {
            try {
                Method m = target.getClass().getMethod(method);
                try { m.setAccessible(true); } catch (RuntimeException ignored) { } // non-public spec classes in tests
                return m.invoke(target);
            } catch (NoSuchMethodException e) {
                return null;
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new InvalidAlgorithmParameterException("cannot read " + method + " from " + target.getClass().getName(), e);
            }
        }
    }
}
