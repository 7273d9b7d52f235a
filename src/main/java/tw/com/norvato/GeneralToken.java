package tw.com.norvato;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * What any token offers: the certificate of each key pair and the private-key operations behind
 * it. The keys and certificates stand in a keystore that login opens.
 */
public abstract class GeneralToken {
  /** The key pair that signs. */
  public static final int ID_SIGN = 1;
  /** The key pair that unwraps the keys wrapped to its certificate. */
  public static final int ID_ENCRYPT = 2;

  /** The token's keys and certificates; null until login. */
  protected KeyStore keyStore;
  /** The password of the keystore's keys, where it has one. */
  protected char[] pin;
  /** The provider that does the private-key operations. */
  protected Provider provider;

  /**
   * The keystore alias of the key pair that serves the ID.
   */
  protected abstract String alias(int id) throws KeyStoreException;

  /**
   * Loads the keystore with the PIN, from the stream where it has one: false when the PIN is wrong.
   */
  protected boolean open(KeyStore store, InputStream in, String pin) throws TokenException {
    try {
      store.load(in, pin.toCharArray());
    } catch (IOException | GeneralSecurityException e) {
      if (e.getCause() instanceof UnrecoverableKeyException)
        return false;
      throw new TokenException(e);
    }
    keyStore = store;
    this.pin = pin.toCharArray();
    return true;
  }

  public X509Certificate getCert(int id) throws CertificateException {
    try {
      return (X509Certificate) keyStore.getCertificate(alias(id));
    } catch (KeyStoreException e) {
      throw new CertificateException(e);
    }
  }

  private PrivateKey getKey(int id) throws GeneralSecurityException {
    return (PrivateKey) keyStore.getKey(alias(id), pin);
  }

  /**
   * Signs the data with SHA1withRSA; null on failure.
   */
  public byte[] signSHA1(int id, byte[] data) {
    try {
      Signature signature = Signature.getInstance("SHA1withRSA", provider);
      signature.initSign(getKey(id));
      signature.update(data);
      return signature.sign();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Decrypts a key wrapped with RSA PKCS#1 v1.5 to the ID's certificate; null on failure.
   */
  public Key unwrap(int id, byte[] wrapped, String algorithm) {
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
      cipher.init(Cipher.DECRYPT_MODE, getKey(id));
      return new SecretKeySpec(cipher.doFinal(wrapped), algorithm);
    } catch (Exception e) {
      return null;
    }
  }
}
