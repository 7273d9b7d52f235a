package tw.com.norvato;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.Extension;

/**
 * A certificate revocation list, DER or PEM.
 */
public class TLCRL {
  private X509CRL crl;

  public TLCRL(InputStream in) throws CertificateException {
    try {
      crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
    } catch (CRLException e) {
      throw new CertificateException(e);
    }
  }

  public BigInteger getCRLNumber() {
    byte[] number = CertUtil.extension(crl, Extension.cRLNumber);
    return number == null ? null : ASN1Integer.getInstance(number).getValue();
  }

  public Date getThisUpdate() {
    return crl.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl.getNextUpdate();
  }

  /** The URL of the delta CRL (freshestCRL). */
  public String getFreshCRLDistributionPoint() {
    return CertUtil.uri(CertUtil.extension(crl, Extension.freshestCRL));
  }

  /** The entry of the certificate with this serial number; null when the CRL does not list it. */
  public RevokedRecord getRevokedRecord(BigInteger serial) {
    X509CRLEntry entry = crl.getRevokedCertificate(serial);
    return entry == null ? null : new RevokedRecord(entry);
  }
}
