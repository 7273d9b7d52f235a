/*
 * Checks the GPKI attribute getters, CRL lookup, the soft token's sign and verify round trip, and
 * the CMS classes' refusal paths. It uses keystore, certificate and CRL files.
 */
package tw.com.norvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.Test;

public class RulesTest {
  /**
   * Each soft token's alias is its file's base name, and every file is opened with the same PIN.
   */
  private static SoftToken login(String name) throws Exception {
    SoftToken tok = new SoftToken("keystore/" + name + ".pfx", name);
    assertTrue(tok.login("12345678"));
    return tok;
  }

  @Test
  public void organizationAttributes() throws Exception {
    X509Certificate company = login("Person2").getCert(Token.ID_SIGN);
    assertEquals("organization", CertUtil.getSubjectType(company));
    assertEquals("primary", CertUtil.getCardType(company));
    assertEquals("12345675", CertUtil.getEnterpriseId(company));
    assertNull(CertUtil.getPersonId(company));
    X509Certificate agency = login("Person3").getCert(Token.ID_SIGN);
    // The dotted OID starts with the organization prefix, which is the case getSubjectType maps to
    // organization.
    assertEquals("2.16.886.1.100.3.2.1.1", CertUtil.getSubjectTypeOID(agency));
    assertEquals("2.16.886.101.20003", CertUtil.getOrgOID(agency));
  }

  @Test
  public void certificateWithoutExtensions() throws Exception {
    X509Certificate ca;
    try (FileInputStream in = new FileInputStream("stubs/pki/ca.cer")) {
      ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    // A certificate with none of these extensions gives null from each getter tried here, not an
    // exception.
    assertNull(CertUtil.getSubjectTypeOID(ca));
    assertNull(CertUtil.getSubjectType(ca));
    assertNull(CertUtil.getCertType(ca));
    assertNull(CertUtil.getOCSP(ca));
    assertNull(CertUtil.getCRLDistributionPoint(ca));
  }

  @Test
  public void revocationLookup() throws Exception {
    TLCRL crl = new TLCRL(new FileInputStream("moica.crl"));
    // RevokedRecord names the reason by its CRLReason ordinal; superseded is code 4.
    assertEquals("superseded", crl.getRevokedRecord(BigInteger.valueOf(3)).getReason());
    assertNull(crl.getRevokedRecord(BigInteger.valueOf(2)));
    assertEquals(BigInteger.ONE, crl.getCRLNumber());
  }

  @Test
  public void changedDataFailsVerification() throws Exception {
    SoftToken tok = login("Person1");
    byte[] data = "data".getBytes();
    byte[] sig = tok.signSHA1(Token.ID_SIGN, data);
    assertTrue(CryptoUtil.verifySHA1(tok.getCert(Token.ID_SIGN), data, sig));
    // One changed byte of the data must break the signature.
    data[0]++;
    assertFalse(CryptoUtil.verifySHA1(tok.getCert(Token.ID_SIGN), data, sig));
  }

  @Test
  public void loggedOutTokenDoesNotSign() throws Exception {
    SoftToken tok = login("Person1");
    tok.logout();
    // logout drops the keystore, so getKey fails inside signSHA1, whose catch turns the failure
    // into null.
    assertNull(tok.signSHA1(Token.ID_SIGN, new byte[1]));
  }

  @Test
  public void tokenThatIsNotARecipient() throws Exception {
    TLEnvelopedData ed = new TLEnvelopedData("text".getBytes(), "AES/CBC/PKCS5Padding", 128);
    ed.addRecipient(login("Person1").getCert(Token.ID_ENCRYPT));
    // Person2's encryption certificate matches no recipient info, so decryptKey answers false
    // without asking the token to unwrap.
    assertFalse(TLEnvelopedData.decode(ed.getEncoded()).decryptKey(login("Person2")));
  }

  @Test
  public void changedSignatureFailsVerification() throws Exception {
    TLSignedData sd = new TLSignedData("text".getBytes());
    sd.addSigner(login("Person1"));
    byte[] encoded = sd.getEncoded();
    byte[] sig = new CMSSignedData(encoded).getSignerInfos().iterator().next().getSignature();
    // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the signature's
    // first occurrence in the encoding, and bumping that byte corrupts the signature itself.
    encoded[new String(encoded, ISO_8859_1).indexOf(new String(sig, ISO_8859_1))]++;
    assertFalse(TLSignedData.decode(encoded).verify(0));
  }
}
