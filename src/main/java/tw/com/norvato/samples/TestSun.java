/*
 * Generates a fresh 128-bit AES key, encrypts a fixed string with it, then decrypts and prints the
 * recovered text; main runs the three steps in that order and prints the stack trace of any
 * exception.
 */
package tw.com.norvato.samples;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class TestSun {
  public SecretKey testGenerateKey() throws NoSuchAlgorithmException {
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    kg.init(128);
    return kg.generateKey();
  }
  
  public byte[] testEncrypt(SecretKey sk) throws NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
    Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, sk);
    // "This is plain" is 13 bytes in ASCII-compatible charsets, so PKCS5 padding fills one 16-byte
    // block and the ciphertext is 16 bytes.
    return c.doFinal("This is plain".getBytes());
  }
  
  public void testDecrypted(SecretKey sk, byte[] encrypted) throws NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
    // Same transformation as testEncrypt, so the padding added there is removed here.
    Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
    c.init(Cipher.DECRYPT_MODE, sk);
    byte[] decrypted = c.doFinal(encrypted);
    System.out.println("Decrypted:"+new String(decrypted));
  }
  
  public static void main(String[] args) {
    TestSun testsun = new TestSun();
    try {
      SecretKey sk = testsun.testGenerateKey();
      byte[] encrypted = testsun.testEncrypt(sk);
      testsun.testDecrypted(sk, encrypted);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
