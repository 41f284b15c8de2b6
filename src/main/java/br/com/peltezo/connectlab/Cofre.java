/*
 * Stores string values in a private preferences file, each encrypted with AES-GCM under one key
 * that is created in the Android Keystore on first use. Stored values take the form
 * base64(iv):base64(ciphertext); grava writes them, le reads them back, and cifra and decifra
 * apply the same format without touching the file. Any failed read returns an empty string, so
 * callers cannot tell a missing value from an unreadable one.
 */
package br.com.peltezo.connectlab;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * COFRE — guarda segura. Cada valor é cifrado com AES-256/GCM, com a chave
 * guardada no Android Keystore (não exporta).
 */
final class Cofre {
  /**
   * Keystore alias of the one key shared by every Cofre instance.
   */
  private static final String ALIAS = "connectlab-cofre";
  private final SharedPreferences prefs;

  Cofre(Context c) {
    prefs = c.getSharedPreferences("cofre", Context.MODE_PRIVATE);
  }

  /**
   * Loads the existing key or generates it once; later calls find the alias and reuse it, so
   * stored values stay readable across launches.
   */
  private SecretKey chave() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(ALIAS))
      return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
      "AndroidKeyStore");
    kg.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256).build());
    return kg.generateKey();
  }

  void grava(String chave, String valor) {
    // Locks on the class rather than the instance because callers create several Cofre objects
    // over the same file and key.
    synchronized (Cofre.class) {
      try {
        // Storing null or an empty string removes the entry, and le then returns an empty string
        // either way.
        if (valor == null || valor.isEmpty()) {
          prefs.edit().remove(chave).apply();
          return;
        }
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(Cipher.ENCRYPT_MODE, chave());
        // In encrypt mode the Keystore cipher picks a random IV itself, and it is saved beside the
        // ciphertext because decryption needs it.
        byte[] iv = ci.getIV();
        byte[] ct = ci.doFinal(valor.getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString(chave, Base64.encodeToString(iv, Base64.NO_WRAP)
          + ":" + Base64.encodeToString(ct, Base64.NO_WRAP)).apply();
      } catch (Exception e) {
        // falha de cifra nunca grava texto puro: remove o valor.
        prefs.edit().remove(chave).apply();
      }
    }
  }

  String le(String chave) {
    synchronized (Cofre.class) {
      String stored = prefs.getString(chave, null);
      if (stored == null) return "";
      try {
        // Limit 2 splits only at the first colon; a value with no colon makes p[1] throw, and the
        // catch returns an empty string.
        String[] p = stored.split(":", 2);
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(Cipher.DECRYPT_MODE, chave(),
          new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
        return new String(ci.doFinal(Base64.decode(p[1], Base64.NO_WRAP)),
          StandardCharsets.UTF_8);
      } catch (Exception e) { return ""; }
    }
  }

  /** Cifra sem persistir. */
  String cifra(String valor) {
    try {
      Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
      ci.init(Cipher.ENCRYPT_MODE, chave());
      return Base64.encodeToString(ci.getIV(), Base64.NO_WRAP) + ":" +
        Base64.encodeToString(ci.doFinal(valor.getBytes(StandardCharsets.UTF_8)),
          Base64.NO_WRAP);
    } catch (Exception e) { return ""; }
  }
  String decifra(String v) {
    try {
      String[] p = v.split(":", 2);
      Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
      ci.init(Cipher.DECRYPT_MODE, chave(),
        new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
      return new String(ci.doFinal(Base64.decode(p[1], Base64.NO_WRAP)),
        StandardCharsets.UTF_8);
    } catch (Exception e) { return ""; }
  }

  /** Apaga tudo que o cofre guardou. */
  void apagaTudo() {
    synchronized (Cofre.class) {
      // Only the stored values go; the Keystore key stays and is reused by later writes.
      prefs.edit().clear().apply();
    }
  }
}
