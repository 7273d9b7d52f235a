/*
 * Nests signing inside encryption. On the way out, the inner TLSignedData is encoded and becomes
 * the content of the outer TLEnvelopedData. On the way in, decode parses only the envelope, and
 * decryptKey must run before the data and signer methods, which read the inner signed data.
 */
package tw.com.norvato;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Signed and enveloped data in one structure: a TLEnvelopedData whose content is a TLSignedData.
 */
public class TLSignedEnvelopedData {
  private TLSignedData signed;
  private TLEnvelopedData enveloped;

  public TLSignedEnvelopedData(byte[] data, String transformation, int keySize) {
    signed = new TLSignedData(data);
    // No content yet: getEncoded supplies the signed encoding as the content.
    enveloped = new TLEnvelopedData(null, transformation, keySize);
  }

  public void addRecipient(X509Certificate cert) throws CertificateEncodingException {
    enveloped.addRecipient(cert);
  }

  public void addSigner(GeneralToken tok) throws TokenException {
    signed.addSigner(tok);
  }

  public byte[] getEncoded() throws IOException, GeneralSecurityException, CMSException {
    // Signing comes first, so every token signs before the result is encrypted once for all
    // recipients.
    enveloped.data = signed.getEncoded();
    return enveloped.getEncoded();
  }

  public static TLSignedEnvelopedData decode(byte[] encoded) throws CMSException {
    // The inner object built here holds no content until decryptKey replaces it.
    TLSignedEnvelopedData sed = new TLSignedEnvelopedData(null, null, 0);
    sed.enveloped = TLEnvelopedData.decode(encoded);
    return sed;
  }

  /**
   * Decrypts with the token as TLEnvelopedData does, then reads the signed data inside.
   */
  public boolean decryptKey(GeneralToken tok) throws CertificateException, CMSException {
    if (!enveloped.decryptKey(tok))
      return false;
    // The decrypted content is itself a DER SignedData.
    signed = TLSignedData.decode(enveloped.getData());
    return true;
  }

  public byte[] getData() {
    return signed.data;
  }

  public int getSignerCount() {
    return signed.getSignerCount();
  }

  public X509Certificate getSignerCertificate(int i) throws CertificateException {
    return signed.getSignerCertificate(i);
  }

  public boolean verify(int i) throws CertificateException, CMSException, OperatorCreationException {
    return signed.verify(i);
  }
}
