/*
 * Builds and reads CMS SignedData whose signatures come from tokens. Building runs addSigner once
 * for each token and then getEncoded, where the generator makes one signer info per token. Reading
 * starts from decode, which fills the parsed structure, its signer list and the content; the
 * count, certificate and verify methods then work on these by index.
 */
package tw.com.norvato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * CMS (PKCS#7) SignedData with the content attached and the signers' certificates included.
 * Each signer's token signs the signed attributes with its ID_SIGN key (SHA1withRSA).
 */
public class TLSignedData {
  /** The content. */
  byte[] data;
  /**
   * Collects a signer info generator and a certificate on each addSigner call, and all of them
   * take part in each getEncoded.
   */
  private CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
  private CMSSignedData signed;
  /**
   * Set only by decode, as an indexed copy of the parsed signers.
   */
  private List<SignerInformation> signers;

  public TLSignedData(byte[] data) {
    this.data = data;
  }

  public void addSigner(final GeneralToken tok) throws TokenException {
    // Adapts the token to BouncyCastle: the generator writes the DER of the signed attributes into
    // the stream, then asks for the signature over them.
    ContentSigner signer = new ContentSigner() {
      private ByteArrayOutputStream tbs = new ByteArrayOutputStream();

      public AlgorithmIdentifier getAlgorithmIdentifier() {
        return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
      }

      public OutputStream getOutputStream() {
        return tbs;
      }

      public byte[] getSignature() {
        // signSHA1 digests the data itself, so the buffered attributes go to the token unhashed.
        byte[] sig = tok.signSHA1(GeneralToken.ID_SIGN, tbs.toByteArray());
        // Emptied before the null check, so a later getEncoded with the same generator starts from
        // an empty buffer even after a failure.
        tbs.reset();
        if (sig == null)
          throw new RuntimeOperatorException("Sign operation fail");
        return sig;
      }
    };
    try {
      X509Certificate cert = tok.getCert(GeneralToken.ID_SIGN);
      generator.addSignerInfoGenerator(
          new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
      generator.addCertificate(new JcaX509CertificateHolder(cert));
    } catch (CertificateException | OperatorCreationException | CMSException e) {
      throw new TokenException(e);
    }
  }

  /**
   * Signs: each signer's token signs here.
   */
  public byte[] getEncoded() throws IOException {
    try {
      // true puts the content inside the structure rather than leaving it detached.
      return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
    } catch (CMSException e) {
      throw new IOException(e);
    }
  }

  public static TLSignedData decode(byte[] encoded) throws CMSException {
    TLSignedData sd = new TLSignedData(null);
    sd.signed = new CMSSignedData(encoded);
    sd.signers = new ArrayList<>(sd.signed.getSignerInfos().getSigners());
    sd.data = (byte[]) sd.signed.getSignedContent().getContent();
    return sd;
  }

  public int getSignerCount() {
    return signers.size();
  }

  public X509Certificate getSignerCertificate(int i) throws CertificateException {
    // The certificate store is searched by the signer's issuer and serial number, and the first
    // match is taken.
    Object holder = signed.getCertificates().getMatches(signers.get(i).getSID()).iterator().next();
    return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) holder);
  }

  /**
   * Checks signer i's signature and content digest against its certificate.
   */
  public boolean verify(int i) throws CertificateException, CMSException, OperatorCreationException {
    return signers.get(i).verify(new JcaSimpleSignerInfoVerifierBuilder().build(getSignerCertificate(i)));
  }
}
