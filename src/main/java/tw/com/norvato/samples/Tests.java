/*
 * Initializes the token module, lists its token ids, opens the first token and prints its reader,
 * manufacturer, label and serial number. It then runs a console menu that sends each numeric
 * command to a method acting on that token: login, logout, printing certificate fields, signing
 * and verifying a fixed buffer, wrapping and unwrapping a fixed key, reporting presence, or
 * checking revocation in a local CRL file or through OCSP. Command 9 reprints the number of ids
 * the module reports. Any exception escaping a command ends the program after its stack trace
 * prints.
 */
package tw.com.norvato.samples;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.IllegalBlockSizeException;

import tw.com.norvato.CertUtil;
import tw.com.norvato.CryptoUtil;
import tw.com.norvato.Module;
import tw.com.norvato.OCSP;
import tw.com.norvato.RevokedRecord;
import tw.com.norvato.TLCRL;
import tw.com.norvato.Token;
import tw.com.norvato.TokenException;

public class Tests {
  /**
   * Prints each id from getTokens on its own line; with an empty array it prints nothing.
   */
  public void testListToken() {
    Module module = Module.getInstance();
    int[] tokIds = module.getTokens();
    for (int i=0; i<tokIds.length; i++) {
      System.out.println(tokIds[i]);
    }
  }

  public void testLogin(Token tok) throws IOException, TokenException {
    // The password is read as a visible plain line; a TokenException from login propagates up to
    // main.
    String pass = readLine("Enter password:");
    boolean login = tok.login(pass);
    System.out.println("login="+login);
  }
  
  public void testLogout(Token tok) {
    boolean logout = tok.logout();
    System.out.println("logout="+logout);
  }

  public void testGetCert(Token tok) throws CertificateException {
    // Uses the encryption certificate, not the signing one; the serial number below prints in
    // hexadecimal.
    X509Certificate cert = tok.getCert(Token.ID_ENCRYPT);
    System.out.println("主體="+cert.getSubjectDN());
    System.out.println("發行者="+cert.getIssuerDN());
    System.out.println("效期始="+cert.getNotBefore());
    System.out.println("效期止="+cert.getNotAfter());
    System.out.println("SN="+cert.getSerialNumber().toString(16));

    System.out.println("CRL發佈點="+CertUtil.getCRLDistributionPoint(cert));
    System.out.println("發行者憑證發佈點="+CertUtil.getIssuerURL(cert));
    System.out.println("OCSP發佈點="+CertUtil.getOCSP(cert));
    System.out.println("正附卡註記="+CertUtil.getCardType(cert));
    System.out.println("憑證種類="+CertUtil.getCertType(cert));
    System.out.println("統一編號="+CertUtil.getEnterpriseId(cert));
    System.out.println("組織OID="+CertUtil.getOrgOID(cert));
    System.out.println("身份證末碼="+CertUtil.getPersonId(cert));
    System.out.println("主體形式="+CertUtil.getSubjectType(cert));
    System.out.println("主體OID="+CertUtil.getSubjectTypeOID(cert));
  }

  public void testSign(Token tok) throws CertificateException {
    // Signs 16 bytes of 0x1F with the signing key and verifies them against the same slot's
    // certificate; a null signature returns before verification.
    byte[] tbs = new byte[16];
    for (int i=0; i<tbs.length; i++) tbs[i]=0x1F;

    X509Certificate cert = tok.getCert(Token.ID_SIGN);
    byte[] sig = tok.signSHA1(Token.ID_SIGN, tbs);
    if (sig == null) {
      System.out.println("Sign operation fail");
      return;
    }
    System.out.println("Signature="+new BigInteger(sig).toString(16));
    System.out.println("Verify="+CryptoUtil.verifySHA1(cert, tbs, sig));
  }

  public void testEncrypt(Token tok) throws CertificateException,
      InvalidKeyException, IllegalBlockSizeException, NoSuchAlgorithmException {
    // 16 bytes of 0x21 are wrapped with the encryption certificate and unwrapped as an AES key. On
    // success, Decrypted prints 2121…21, 32 hex digits; the signum-1 constructor keeps it
    // non-negative.
    byte[] key = new byte[16];
    for (int i=0; i<key.length; i++) {
      key[i] = 0x21;
    }
    
    X509Certificate cert = tok.getCert(Token.ID_ENCRYPT);
    byte[] wrap = CryptoUtil.wrap(cert, key);
    
    Key k = tok.unwrap(Token.ID_ENCRYPT, wrap, "AES");
    if (k == null) {
      System.out.println("Decrypt operation fail");
      return;
    }
    System.out.println("Encrypted="+new BigInteger(wrap).toString(16));
    System.out.println("Decrypted="+new BigInteger(1, k.getEncoded()).toString(16));
  }

  public void testTokenPresent(Token tok) {
    // Prints a sentence instead of the raw boolean.
    if (tok.isTokenPresent() == false)
      System.out.println("No token present");
    else
      System.out.println("Token present");
  }

  public void testCRL(Token tok) throws FileNotFoundException, IOException,
      CertificateEncodingException, CertificateException {
    // Resolved against the working directory; a missing file throws FileNotFoundException to main.
    FileInputStream fis = new FileInputStream("moica.crl");
    TLCRL crl = new TLCRL(fis);
    fis.close();
    System.out.println("CRL數目="+crl.getCRLNumber().toString(16));
    System.out.println("此次更新="+crl.getThisUpdate());
    System.out.println("下次更新="+crl.getNextUpdate());

    System.out.println("Delta CRL散佈點="+crl.getFreshCRLDistributionPoint());

    // Null means the CRL has no revocation record for the encryption certificate's serial number.
    RevokedRecord rr = crl.getRevokedRecord(tok.getCert(Token.ID_ENCRYPT).getSerialNumber());
    if (rr == null) {
      System.out.println("查無廢止記錄");
    } else {
      System.out.println("廢止時間="+rr.getRevokedDate());
      System.out.println("廢止原因="+rr.getReason());
    }
  }

  public void testOCSP(Token tok) throws CertificateException {
    X509Certificate cert = tok.getCert(Token.ID_ENCRYPT);
    System.out.println("線上憑證查詢結果="+OCSP.checkStatus(cert));
  }


  public static void main(String[] args) {
    try {
      Tests tests = new Tests();
      // Called before any getInstance call in this class.
      Module.initialize();

      tests.testListToken();

      Module module = Module.getInstance();
      // Takes the first id; an empty array throws ArrayIndexOutOfBoundsException, which the outer
      // catch prints before main ends.
      Token tok = module.getToken(module.getTokens()[0]);
      System.out.println("Reader name="+tok.getReaderName());
      System.out.println("Manufacturer name="+tok.getManufacturer());
      System.out.println("Token label name="+tok.getLabel());
      System.out.println("Token serial number="+tok.getSerialNumber());

      String str;
      // Stops on "q", while "0" returns. An unmatched number re-shows the menu, and non-numeric
      // text throws NumberFormatException, which ends main.
      while ((str=readLine("\n1:Login\t\t2:Logout\n3:Certificate\t4:Sign\n5:Encrypt\t6:Token Present?\n7:CRL\t\t8:OCSP\n0:Quit\nCommand:")).compareTo("q") != 0) { 
        switch (Integer.valueOf(str)) {
        case 1:
          tests.testLogin(tok);
          break;
        case 2:
          tests.testLogout(tok);
          break;
        case 3:
          tests.testGetCert(tok);
          break;
        case 4:
          tests.testSign(tok);
          break;
        case 5:
          tests.testEncrypt(tok);
          break;
        case 6:
          tests.testTokenPresent(tok);
          break;
        case 7:
          tests.testCRL(tok);
          break;
        case 8:
          tests.testOCSP(tok);
          break;
        case 9:
          // Queries the module again each time, so the count reflects getTokens at that moment.
          System.out.println("Tokens="+module.getTokens().length);
          break;
        case 0:
          return;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * One static reader over System.in, created at class load and decoding with the platform default
   * charset.
   */
  private static BufferedReader in = new BufferedReader (new InputStreamReader (System.in));

  public static String readLine (String prompt) throws IOException {
    System.out.print(prompt);
    // Every call reads from the same reader, so no line it buffered is lost. At end of input it
    // returns null, so the caller's compareTo throws.
    return in.readLine ();
  }
}
