package tw.com.norvato;

import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;

/**
 * Reads a certificate's URLs and its GPKI values (subjectDirectoryAttributes). Each getter gives
 * null where the certificate has no such value.
 */
public class CertUtil {
  private static final String PERSON = "2.16.886.1.100.3.1.";
  private static final String ORGANIZATION = "2.16.886.1.100.3.2.";

  /**
   * The value of an extension, out of its OCTET STRING.
   */
  static byte[] extension(X509Extension x, ASN1ObjectIdentifier oid) {
    byte[] value = x.getExtensionValue(oid.getId());
    return value == null ? null : ASN1OctetString.getInstance(value).getOctets();
  }

  /**
   * The first URI of a CRLDistributionPoints (or FreshestCRL) value.
   */
  static String uri(byte[] points) {
    if (points == null)
      return null;
    for (DistributionPoint point : CRLDistPoint.getInstance(points).getDistributionPoints()) {
      DistributionPointName name = point.getDistributionPoint();
      if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
        for (GeneralName uri : GeneralNames.getInstance(name.getName()).getNames()) {
          if (uri.getTagNo() == GeneralName.uniformResourceIdentifier)
            return uri.getName().toString();
        }
      }
    }
    return null;
  }

  /**
   * The URI of the authorityInfoAccess entry with this access method.
   */
  private static String access(X509Certificate cert, ASN1ObjectIdentifier method) {
    byte[] value = extension(cert, Extension.authorityInfoAccess);
    if (value == null)
      return null;
    for (AccessDescription description : AuthorityInformationAccess.getInstance(value).getAccessDescriptions()) {
      GeneralName location = description.getAccessLocation();
      if (description.getAccessMethod().equals(method) && location.getTagNo() == GeneralName.uniformResourceIdentifier)
        return location.getName().toString();
    }
    return null;
  }

  /**
   * The first value of a subjectDirectoryAttributes attribute: a string, or an OID in dotted form.
   */
  private static String attribute(X509Certificate cert, String oid) {
    byte[] value = extension(cert, Extension.subjectDirectoryAttributes);
    if (value == null)
      return null;
    for (Object a : SubjectDirectoryAttributes.getInstance(value).getAttributes()) {
      Attribute attribute = (Attribute) a;
      if (attribute.getAttrType().getId().equals(oid)) {
        ASN1Encodable first = attribute.getAttrValues().getObjectAt(0);
        return first instanceof ASN1String ? ((ASN1String) first).getString() : first.toString();
      }
    }
    return null;
  }

  public static String getCRLDistributionPoint(X509Certificate cert) {
    return uri(extension(cert, Extension.cRLDistributionPoints));
  }

  /** The AIA caIssuers URL, where the issuer's certificate is. */
  public static String getIssuerURL(X509Certificate cert) {
    return access(cert, AccessDescription.id_ad_caIssuers);
  }

  public static String getOCSP(X509Certificate cert) {
    return access(cert, AccessDescription.id_ad_ocsp);
  }

  /** The card holder rank: primary or secondary. */
  public static String getCardType(X509Certificate cert) {
    return attribute(cert, "2.16.886.1.100.2.2");
  }

  /**
   * encryption when the key usage has keyEncipherment, else signing when it has
   * digitalSignature or nonRepudiation.
   */
  public static String getCertType(X509Certificate cert) {
    boolean[] usage = cert.getKeyUsage();
    if (usage == null)
      return null;
    if (usage[2])
      return "encryption";
    return usage[0] || usage[1] ? "signing" : null;
  }

  /** The unified business number. */
  public static String getEnterpriseId(X509Certificate cert) {
    return attribute(cert, "2.16.886.1.100.2.101");
  }

  public static String getOrgOID(X509Certificate cert) {
    return attribute(cert, "2.16.886.1.100.2.102");
  }

  /** The tail of the personal ID number. */
  public static String getPersonId(X509Certificate cert) {
    return attribute(cert, "2.16.886.1.100.2.51");
  }

  /** person or organization, from the subject type OID. */
  public static String getSubjectType(X509Certificate cert) {
    String oid = getSubjectTypeOID(cert);
    if (oid == null)
      return null;
    if (oid.startsWith(PERSON))
      return "person";
    return oid.startsWith(ORGANIZATION) ? "organization" : null;
  }

  public static String getSubjectTypeOID(X509Certificate cert) {
    return attribute(cert, "2.16.886.1.100.2.1");
  }
}
