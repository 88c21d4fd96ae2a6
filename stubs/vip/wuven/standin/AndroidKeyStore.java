/*
 * Stand-in for the phone's built-in "AndroidKeyStore" JCA provider: a KeyStore of that type and
 * an AES KeyGenerator (initialised with android.security.keystore.KeyGenParameterSpec) whose
 * generated key is kept in memory under the spec's alias, which is what NativeSession's
 * KeyStore.getInstance / containsAlias / getKey and KeyGenerator.getInstance("AES",
 * "AndroidKeyStore") calls need. install() registers it (the start and the tests call it, as a
 * phone has it built in); keys last for the JVM.
 */
package vip.wuven.standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {
  /**
   * Alias -> raw AES key bytes, shared by every class loader's copy of this class through System
   * properties, so a key made in one Robolectric sandbox still opens what it sealed.
   */
  @SuppressWarnings("unchecked")
  private static final Map<String, byte[]> KEYS = (Map<String, byte[]>) System.getProperties()
      .computeIfAbsent("standin.androidkeystore", name -> new ConcurrentHashMap<String, byte[]>());

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "Stand-in for the phone's Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Registers the provider, replacing one registered by another class loader. */
  public static synchronized void install() {
    Provider present = Security.getProvider("AndroidKeyStore");
    if (present != null && present.getClass() == AndroidKeyStore.class) return;
    if (present != null) Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStore());
  }

  /** The KeyStore: secret keys by alias, no certificates, nothing to load or save. */
  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) {
      byte[] raw = KEYS.get(alias);
      return raw == null ? null : new SecretKeySpec(raw, "AES");
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

    @Override public Certificate engineGetCertificate(String alias) { return null; }

    @Override public Date engineGetCreationDate(String alias) {
      return KEYS.containsKey(alias) ? new Date() : null;
    }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
                                            Certificate[] chain) {
      KEYS.put(alias, key.getEncoded());
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      KEYS.put(alias, key.clone());
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("no certificates in the stand-in keystore");
    }

    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

    @Override public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

    @Override public int engineSize() { return KEYS.size(); }

    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

    @Override public void engineStore(OutputStream stream, char[] password) {}

    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override public void engineLoad(java.security.KeyStore.LoadStoreParameter param) {}
  }

  /** AES key generation into the store under the KeyGenParameterSpec's alias. */
  public static final class Generator extends KeyGeneratorSpi {
    private final SecureRandom random = new SecureRandom();
    /** Alias and size from init. */
    private String alias;
    private int bits = 256;

    @Override protected void engineInit(SecureRandom ignored) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom ignored)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      }
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      alias = spec.getKeystoreAlias();
      bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
    }

    @Override protected void engineInit(int keySize, SecureRandom ignored) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override protected SecretKey engineGenerateKey() {
      if (alias == null) throw new IllegalStateException("not initialised");
      byte[] raw = new byte[bits / 8];
      random.nextBytes(raw);
      KEYS.put(alias, raw);
      return new SecretKeySpec(raw, "AES");
    }
  }
}
