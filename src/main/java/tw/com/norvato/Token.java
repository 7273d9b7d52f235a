/*
 * Wraps one PKCS#11 slot as a GeneralToken. The constructor reads the slot and token descriptions
 * once. login loads the provider's PKCS11 keystore with the PIN. After that, alias picks the key
 * entry for each ID by key usage, and the inherited sign and unwrap methods use it through this
 * slot's provider.
 */
package tw.com.norvato;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.security.auth.login.LoginException;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * A token in a PKCS#11 slot, reached through the SunPKCS11 provider. Each key pair serves the IDs
 * that its certificate's key usage allows: keyEncipherment for ID_ENCRYPT, digitalSignature or
 * nonRepudiation for ID_SIGN.
 */
public class Token extends GeneralToken {
  private PKCS11 p11;
  private long slot;
  private String readerName;
  private String manufacturer;
  private String label;
  private String serialNumber;

  Token(PKCS11 p11, long slot, Provider provider) throws PKCS11Exception {
    this.p11 = p11;
    this.slot = slot;
    this.provider = provider;
    CK_TOKEN_INFO info = p11.C_GetTokenInfo(slot);
    // PKCS#11 pads these fixed-width text fields with blanks, hence the trims.
    readerName = new String(p11.C_GetSlotInfo(slot).slotDescription).trim();
    manufacturer = new String(info.manufacturerID).trim();
    label = new String(info.label).trim();
    serialNumber = new String(info.serialNumber).trim();
  }

  protected String alias(int id) throws KeyStoreException {
    // The first matching alias in enumeration order wins. A certificate without key usage matches
    // both IDs, while one with only digitalSignature (usage[0]) serves ID_SIGN but not ID_ENCRYPT.
    for (String alias : Collections.list(keyStore.aliases())) {
      boolean[] usage = ((X509Certificate) keyStore.getCertificate(alias)).getKeyUsage();
      if (keyStore.isKeyEntry(alias) && (usage == null || (id == ID_ENCRYPT ? usage[2] : usage[0] || usage[1])))
        return alias;
    }
    return null;
  }

  /**
   * Logs in to the token with the PIN: false when the token refuses it.
   */
  public boolean login(String pin) throws TokenException {
    try {
      // There is no stream here: the PIN logs the provider in to the card.
      return open(KeyStore.getInstance("PKCS11", provider), null, pin);
    } catch (KeyStoreException e) {
      throw new TokenException(e);
    }
  }

  public boolean logout() {
    try {
      ((AuthProvider) provider).logout();
      keyStore = null;
      return true;
    } catch (LoginException e) {
      return false;
    }
  }

  public boolean isTokenPresent() {
    try {
      // The slot is asked afresh each time, so a card pulled after construction reads as absent; a
      // library error also gives false.
      return (p11.C_GetSlotInfo(slot).flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0;
    } catch (PKCS11Exception e) {
      return false;
    }
  }

  public String getReaderName() {
    return readerName;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public String getLabel() {
    return label;
  }

  public String getSerialNumber() {
    return serialNumber;
  }
}
