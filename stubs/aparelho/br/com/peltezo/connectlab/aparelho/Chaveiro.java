// Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a java.security.Provider named
// "AndroidKeyStore" with a KeyStore and an AES KeyGenerator. The keys are kept in memory only.
package br.com.peltezo.connectlab.aparelho;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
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
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class Chaveiro extends Provider {
  private static final Map<String, SecretKey> CHAVES = new ConcurrentHashMap<>();

  public Chaveiro() {
    super("AndroidKeyStore", "1.0", "AndroidKeyStore em memória");
    put("KeyStore.AndroidKeyStore", Loja.class.getName());
    put("KeyGenerator.AES", Gerador.class.getName());
  }

  /** Põe este provedor no lugar de outro de mesmo nome (de outra sandbox do Robolectric). */
  public static void instala() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new Chaveiro());
  }

  /** Gera a chave AES com o alias e o tamanho do KeyGenParameterSpec e a guarda na loja. */
  public static final class Gerador extends KeyGeneratorSpi {
    private String alias;
    private int bits = 256;

    @Override protected void engineInit(SecureRandom aleatorio) { }
    @Override protected void engineInit(int bits, SecureRandom aleatorio) { this.bits = bits; }
    @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom aleatorio) {
      // Only the alias and key size are read from the spec here; AndroidKeyStore also records and
      // enforces the spec's purposes, block modes and paddings.
      KeyGenParameterSpec spec = (KeyGenParameterSpec) p;
      alias = spec.getKeystoreAlias();
      if (spec.getKeySize() > 0) bits = spec.getKeySize();
    }
    @Override protected SecretKey engineGenerateKey() {
      byte[] b = new byte[bits / 8];
      new SecureRandom().nextBytes(b);
      // This key's bytes are readable through getEncoded(), unlike an AndroidKeyStore key, whose
      // getEncoded() returns null.
      SecretKey k = new SecretKeySpec(b, "AES");
      if (alias != null) CHAVES.put(alias, k);
      return k;
    }
  }

  /** A loja: só chaves secretas, por alias. */
  public static final class Loja extends KeyStoreSpi {
    @Override public void engineLoad(InputStream in, char[] senha) { }
    @Override public Key engineGetKey(String alias, char[] senha) { return CHAVES.get(alias); }
    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
      SecretKey k = CHAVES.get(alias);
      return k == null ? null : new KeyStore.SecretKeyEntry(k);
    }
    @Override public boolean engineContainsAlias(String alias) { return CHAVES.containsKey(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return CHAVES.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Enumeration<String> engineAliases() {
      return Collections.enumeration(CHAVES.keySet());
    }
    @Override public int engineSize() { return CHAVES.size(); }
    @Override public void engineDeleteEntry(String alias) { CHAVES.remove(alias); }
    @Override public void engineSetKeyEntry(String alias, Key k, char[] senha, Certificate[] c)
        throws KeyStoreException {
      if (!(k instanceof SecretKey)) throw new KeyStoreException("só chaves secretas");
      CHAVES.put(alias, (SecretKey) k);
    }
    @Override public void engineSetKeyEntry(String alias, byte[] k, Certificate[] c)
        throws KeyStoreException { throw new KeyStoreException("só chaves secretas"); }
    @Override public void engineSetCertificateEntry(String alias, Certificate c)
        throws KeyStoreException { throw new KeyStoreException("só chaves secretas"); }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineStore(OutputStream out, char[] senha) { }
  }
}
