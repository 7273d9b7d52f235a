/*
 * Asks an OCSP responder over HTTP whether a certificate is revoked. The one method fetches the
 * issuer's certificate from the caIssuers URL and builds a request from it and the serial number.
 * It posts the request to the AIA OCSP URL and maps the first response's status to a word.
 * Network, parse and builder failures all come out as CertificateException.
 */
package tw.com.norvato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Online certificate status, from the responder that the certificate's AIA names.
 */
public class OCSP {
  /**
   * Asks the responder for the certificate's status: good, revoked or unknown. The issuer's
   * certificate comes from the AIA caIssuers URL.
   */
  public static String checkStatus(X509Certificate cert) throws CertificateException {
    try {
      X509Certificate issuer;
      // The issuer is needed first, because the request names the certificate by hashes of the
      // issuer's name and public key.
      try (InputStream in = new URL(CertUtil.getIssuerURL(cert)).openStream()) {
        issuer = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      }
      CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
          new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
      HttpURLConnection http = (HttpURLConnection) new URL(CertUtil.getOCSP(cert)).openConnection();
      // Writing a body turns the default GET into a POST of the DER request.
      http.setDoOutput(true);
      http.setRequestProperty("Content-Type", "application/ocsp-request");
      try (OutputStream out = http.getOutputStream()) {
        out.write(new OCSPReqBuilder().addRequest(id).build().getEncoded());
      }
      OCSPResp response;
      try (InputStream in = http.getInputStream()) {
        response = new OCSPResp(in);
      }
      // Only one certificate was asked about, so the first single response is the one for it.
      CertificateStatus status = ((BasicOCSPResp) response.getResponseObject()).getResponses()[0].getCertStatus();
      // In BouncyCastle GOOD is null, so identity is the test; any status other than revoked falls
      // to unknown.
      if (status == CertificateStatus.GOOD)
        return "good";
      return status instanceof RevokedStatus ? "revoked" : "unknown";
    } catch (IOException | OCSPException | OperatorCreationException e) {
      throw new CertificateException(e);
    }
  }
}
