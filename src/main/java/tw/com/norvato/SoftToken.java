package tw.com.norvato;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A token in a PKCS#12 (.pfx) file, opened at login with the PIN. Its one key pair, the entry
 * named by the token's name, serves both ID_SIGN and ID_ENCRYPT.
 */
public class SoftToken extends GeneralToken {
  private String path;
  private String name;

  public SoftToken(String path, String name) {
    this.path = path;
    this.name = name;
    provider = new BouncyCastleProvider();
  }

  protected String alias(int id) {
    return name;
  }

  /**
   * Opens the file with the PIN: false when the PIN is wrong.
   */
  public boolean login(String pin) throws TokenException {
    try (FileInputStream in = new FileInputStream(path)) {
      return open(KeyStore.getInstance("PKCS12"), in, pin);
    } catch (IOException | KeyStoreException e) {
      throw new TokenException(e);
    }
  }

  public boolean logout() {
    keyStore = null;
    pin = null;
    return true;
  }

  public boolean isTokenPresent() {
    return new File(path).isFile();
  }
}
