package tw.com.norvato;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The public-key halves of the token operations, done with a certificate.
 */
public class CryptoUtil {
  /**
   * Checks an SHA1withRSA signature of the data with the certificate's key.
   */
  public static boolean verifySHA1(X509Certificate cert, byte[] data, byte[] sig) {
    try {
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initVerify(cert);
      signature.update(data);
      return signature.verify(sig);
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  /**
   * Wraps the key bytes to the certificate's key with RSA PKCS#1 v1.5.
   */
  public static byte[] wrap(X509Certificate cert, byte[] key)
      throws InvalidKeyException, IllegalBlockSizeException, NoSuchAlgorithmException {
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.WRAP_MODE, cert);
      return cipher.wrap(new SecretKeySpec(key, "RAW"));
    } catch (NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e);
    }
  }
}
