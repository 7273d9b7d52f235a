package tw.com.norvato;

import java.io.IOException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * The PKCS#11 library of the card readers, named by the system property pkcs11.library. Token IDs
 * are the slot IDs, read as unsigned 32-bit numbers.
 */
public class Module {
  private static Module instance;
  private String library;
  private PKCS11 p11;

  private Module(String library) throws IOException, PKCS11Exception {
    this.library = library;
    CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
    args.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
    p11 = PKCS11.getInstance(library, "C_GetFunctionList", args, false);
  }

  /**
   * Loads the library; a library that cannot be loaded throws ProviderException.
   */
  public static void initialize() {
    try {
      instance = new Module(System.getProperty("pkcs11.library"));
    } catch (IOException | PKCS11Exception e) {
      throw new ProviderException(e);
    }
  }

  public static Module getInstance() {
    return instance;
  }

  /**
   * The IDs of the slots that hold a token.
   */
  public int[] getTokens() {
    try {
      long[] slots = p11.C_GetSlotList(true);
      int[] ids = new int[slots.length];
      for (int i = 0; i < slots.length; i++) {
        ids[i] = (int) slots[i];
      }
      return ids;
    } catch (PKCS11Exception e) {
      throw new ProviderException(e);
    }
  }

  /**
   * The token in the slot with this ID; null when there is none.
   */
  public Token getToken(int id) {
    try {
      long[] slots = p11.C_GetSlotList(false);
      for (int i = 0; i < slots.length; i++) {
        if (slots[i] == (id & 0xFFFFFFFFL)) {
          Provider provider = Security.getProvider("SunPKCS11")
              .configure("--name=Token" + i + "\nlibrary=" + library + "\nslotListIndex=" + i);
          return new Token(p11, slots[i], provider);
        }
      }
    } catch (PKCS11Exception e) {
      // no token
    }
    return null;
  }
}
