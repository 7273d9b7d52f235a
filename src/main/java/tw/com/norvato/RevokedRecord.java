package tw.com.norvato;

import java.security.cert.CRLReason;
import java.security.cert.X509CRLEntry;
import java.util.Date;

/**
 * A certificate's entry in a CRL.
 */
public class RevokedRecord {
  /** The reason codes' names in RFC 5280, by code. */
  private static final String[] REASONS = { "unspecified", "keyCompromise", "cACompromise",
      "affiliationChanged", "superseded", "cessationOfOperation", "certificateHold", "unused",
      "removeFromCRL", "privilegeWithdrawn", "aACompromise" };
  private X509CRLEntry entry;

  RevokedRecord(X509CRLEntry entry) {
    this.entry = entry;
  }

  public Date getRevokedDate() {
    return entry.getRevocationDate();
  }

  /** The reason's name, null when the entry gives none. */
  public String getReason() {
    CRLReason reason = entry.getRevocationReason();
    return reason == null ? null : REASONS[reason.ordinal()];
  }
}
