package tw.com.norvato;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.KeyGenerator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * CMS (PKCS#7) EnvelopedData: the content encrypted with a new key, which is wrapped to each
 * recipient's certificate (key transport, RSA PKCS#1 v1.5).
 */
public class TLEnvelopedData {
  /** The plain content. */
  byte[] data;
  private String algorithm;
  private int keySize;
  private CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
  private CMSEnvelopedData enveloped;

  /**
   * The transformation's algorithm, DESede or AES, is used in CBC mode with PKCS#5 padding. A
   * DESede key of 128 bits is a two-key triple-DES key.
   */
  public TLEnvelopedData(byte[] data, String transformation, int keySize) {
    this.data = data;
    this.algorithm = transformation == null ? null : transformation.split("/")[0];
    this.keySize = keySize;
  }

  public void addRecipient(X509Certificate cert) throws CertificateEncodingException {
    generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
  }

  public byte[] getEncoded() throws IOException, GeneralSecurityException, CMSException {
    ASN1ObjectIdentifier oid = CMSAlgorithm.DES_EDE3_CBC;
    KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
    if (algorithm.equals("DESede")) {
      // Asked for 112 bits, the JCE makes the 24 bytes K1 K2 K1.
      keyGenerator.init(keySize == 128 ? 112 : keySize);
    } else {
      keyGenerator.init(keySize);
      oid = keySize == 256 ? CMSAlgorithm.AES256_CBC : keySize == 192 ? CMSAlgorithm.AES192_CBC : CMSAlgorithm.AES128_CBC;
    }
    enveloped = generator.generate(new CMSProcessableByteArray(data),
        new JceCMSContentEncryptorBuilder(oid).build(keyGenerator.generateKey()));
    return enveloped.getEncoded();
  }

  public static TLEnvelopedData decode(byte[] encoded) throws CMSException {
    TLEnvelopedData ed = new TLEnvelopedData(null, null, 0);
    ed.enveloped = new CMSEnvelopedData(encoded);
    return ed;
  }

  /**
   * Has the token unwrap the content key with its ID_ENCRYPT key, and decrypts the content: false
   * when the token's certificate is not a recipient.
   */
  public boolean decryptKey(final GeneralToken tok) throws CertificateException, CMSException {
    RecipientInformation recipient = enveloped.getRecipientInfos()
        .get(new JceKeyTransRecipientId(tok.getCert(GeneralToken.ID_ENCRYPT)));
    if (recipient == null)
      return false;
    data = recipient.getContent(new JceKeyTransEnvelopedRecipient(null) {
      protected Key extractSecretKey(AlgorithmIdentifier keyAlgorithm, AlgorithmIdentifier contentAlgorithm,
          byte[] wrapped) throws CMSException {
        String name = contentAlgorithm.getAlgorithm().equals(CMSAlgorithm.DES_EDE3_CBC) ? "DESede" : "AES";
        Key key = tok.unwrap(GeneralToken.ID_ENCRYPT, wrapped, name);
        if (key == null)
          throw new CMSException("Decrypt operation fail");
        return key;
      }
    });
    return true;
  }

  public byte[] getData() {
    return data;
  }
}
