package com.branonor.eap.session;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate handling for EAP-TLS: DER parsing, client-auth EKU
 * checks, subject / SAN identity extraction and human-readable
 * verification-result names.
 */
public final class EapTlsCertUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(EapTlsCertUtil.class);

    /**
     * OID for the Microsoft "UserPrincipalName" otherName entry inside
     * X.509 SubjectAltName.
     */
    private static final String UPN_OID = "1.3.6.1.4.1.311.20.2.3";

    /** OID for "id-kp-clientAuth" Extended Key Usage. See RFC 5280 §4.2.1.12. */
    private static final String CLIENT_AUTH_EKU = "1.3.6.1.5.5.7.3.2";

    /**
     * OID for "anyExtendedKeyUsage". Treated the same as
     * id-kp-clientAuth for the check below.
     */
    private static final String ANY_EKU = "2.5.29.37.0";

    // GeneralName CHOICE tags (RFC 5280 §4.2.1.6).
    private static final int SAN_OTHER_NAME = 0;
    private static final int SAN_RFC822 = 1;   // email
    private static final int SAN_DNS = 2;

    private EapTlsCertUtil() {
        // utility class
    }

    /**
     * Parses a DER-encoded X.509 certificate.
     *
     * @param der certificate bytes; may be {@code null} (returns null)
     * @return the X.509 certificate, or {@code null} if bytes were
     *         absent or unparseable
     */
    public static X509Certificate parse(byte[] der) {
        // An empty array is treated like null so that a missing certificate never reaches the
        // factory and never logs a parse error.
        if (der == null || der.length == 0) {
            return null;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            // Only the message is logged, not the stack trace; callers see null for both absent
            // and malformed input and cannot tell them apart.
            LOGGER.error("Failed to parse client certificate DER: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decides whether a certificate passes the EKU constraint.
     *
     * <ul>
     * <li>No EKU extension: accepted unless {@code requireClientAuth}.</li>
     * <li>EKU contains {@code id-kp-clientAuth} or
     *     {@code anyExtendedKeyUsage}: accepted.</li>
     * <li>EKU lists other purposes only
     *     (e.g. {@code serverAuth} alone): rejected.</li>
     * </ul>
     *
     * @param cert client certificate
     * @param requireClientAuth when {@code true}, an absent EKU also fails
     * @return {@code true} if EKU permits use as an EAP-TLS client
     */
    public static boolean hasClientAuthEku(X509Certificate cert, boolean requireClientAuth) {
        try {
            // Returns null when the certificate has no EKU extension, which is the case that
            // requireClientAuth decides.
            List<String> ekus = cert.getExtendedKeyUsage();
            if (ekus == null) {
                return !requireClientAuth;
            }
            // Any other purpose list, such as serverAuth alone, falls through to false.
            return ekus.contains(CLIENT_AUTH_EKU) || ekus.contains(ANY_EKU);
        } catch (Exception e) {
            LOGGER.error("Failed to read Extended Key Usage: " + e.getMessage());
            // An unreadable EKU extension fails closed whatever requireClientAuth says.
            return false;
        }
    }

    /**
     * A resolved user identity plus the name of the source it came
     * from.
     */
    public static final class Identity {
        /** The identity value to use as the lookup key. */
        public final String value;
        /** Human-readable name of the source, for diagnostics (e.g. "SAN-UPN"). */
        public final String source;

        Identity(String value, String source) {
            this.value = value;
            this.source = source;
        }
    }

    /**
     * Returns only the value of {@link #resolveIdentity}.
     */
    public static String extractIdentity(X509Certificate cert) {
        return resolveIdentity(cert).value;
    }

    /**
     * Picks the user-identity string to use for downstream lookups.
     *
     * <p>Order of preference (most specific first):
     * <ol>
     * <li>{@code SAN-otherName-UPN} — Microsoft UPN otherName</li>
     * <li>{@code SAN-email} — rfc822Name</li>
     * <li>{@code SAN-dnsName} — dNSName</li>
     * <li>Subject CN — last resort</li>
     * </ol>
     *
     * @param cert client certificate
     * @return the resolved identity; {@code value} is non-null unless
     *         the certificate has neither SAN nor CN
     */
    public static Identity resolveIdentity(X509Certificate cert) {
        String upn = null;
        String email = null;
        String dns = null;
        try {
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    // Each SAN entry is a two-element list whose first element is the GeneralName
                    // tag; the value's Java type depends on that tag, hence the instanceof checks.
                    Integer type = (Integer) san.get(0);
                    Object value = san.get(1);
                    // The null checks keep the first entry of each kind, so a later duplicate SAN
                    // never overrides an earlier one.
                    if (type == SAN_OTHER_NAME && upn == null && value instanceof byte[]) {
                        // extractUpn returns null for an otherName with a different OID, which
                        // leaves upn null so a later otherName entry can still match.
                        upn = extractUpn((byte[]) value);
                    } else if (type == SAN_RFC822 && email == null && value instanceof String) {
                        email = (String) value;
                    } else if (type == SAN_DNS && dns == null && value instanceof String) {
                        dns = (String) value;
                    }
                }
            }
        } catch (Exception e) {
            // A SAN read failure is only logged; resolution continues with whatever was collected
            // and can still fall back to the Subject CN.
            LOGGER.error("Failed to read SubjectAltName: " + e.getMessage());
        }
        // The order of these checks sets the preference, UPN then email then DNS then CN;
        // reordering them changes which identity is used for lookups.
        if (upn != null) {
            return new Identity(upn, "SAN-UPN");
        }
        if (email != null) {
            return new Identity(email, "SAN-email");
        }
        if (dns != null) {
            return new Identity(dns, "SAN-dNSName");
        }
        // extractCn may return null, so value can be null here while source still reads "Subject
        // CN".
        return new Identity(extractCn(cert), "Subject CN");
    }

    /**
     * Renders the identifier-bearing fields of a certificate in a
     * single line for log output.
     */
    public static String describe(X509Certificate cert) {
        // The serial is shown in upper-case hex, matching the format used in revocation log lines,
        // so the two can be compared directly.
        return "subject='" + cert.getSubjectX500Principal()
                + "' issuer='" + cert.getIssuerX500Principal()
                + "' serial=" + cert.getSerialNumber().toString(16).toUpperCase()
                + " notBefore=" + cert.getNotBefore()
                + " notAfter=" + cert.getNotAfter();
    }

    /**
     * Translates an OpenSSL X509_V_ERR_* code into a human-readable
     * name. Codes not listed fall back to the numeric value.
     */
    public static String verifyResultName(long verifyResult) {
        // The cast narrows to int; only values in int range map onto these cases.
        switch ((int) verifyResult) {
            case 0:
                return "X509_V_OK";
            case 2:
                return "unable to get issuer certificate";
            case 3:
                return "unable to get CRL";
            case 7:
                return "certificate signature failure";
            case 9:
                return "certificate is not yet valid";
            case 10:
                return "certificate has expired";
            case 18:
                return "self-signed certificate";
            case 19:
                return "self-signed certificate in chain";
            case 20:
                return "unable to get local issuer certificate";
            case 21:
                return "unable to verify the first certificate";
            case 23:
                return "certificate revoked";
            case 24:
                return "invalid CA certificate";
            case 26:
                return "unsupported certificate purpose";
            case 27:
                return "certificate not trusted";
            case 28:
                return "certificate rejected";
            default:
                // The default branch prints the original long, not the truncated int.
                return "see X509_V_ERR_* for code " + verifyResult;
        }
    }

    // --- Internal parsers ---

    /**
     * Decodes the otherName payload for the UPN OID
     * (1.3.6.1.4.1.311.20.2.3). Walks the otherName SEQUENCE to check
     * the OID and returns the inner string value.
     */
    private static String extractUpn(byte[] otherNameDer) {
        try (ASN1InputStream in = new ASN1InputStream(otherNameDer)) {
            ASN1Primitive p = in.readObject();
            // otherName ::= SEQUENCE { type-id OID, value [0] ANY DEFINED BY type-id }
            if (!(p instanceof ASN1Sequence)) {
                return null;
            }
            ASN1Sequence seq = (ASN1Sequence) p;
            if (seq.size() < 2) {
                return null;
            }
            // getInstance throws if the first element is not an OID; the catch below turns that
            // into null.
            ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
            if (!UPN_OID.equals(oid.getId())) {
                return null;
            }
            ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq.getObjectAt(1));
            // The [0] tag is explicit; the JDK hands the value back wrapped in it twice, so every
            // [0] layer is unwrapped down to the inner string type, for example a UTF8String.
            ASN1Primitive value = tagged.getBaseObject().toASN1Primitive();
            while (value instanceof ASN1TaggedObject) {
                value = ((ASN1TaggedObject) value).getBaseObject().toASN1Primitive();
            }
            if (value instanceof ASN1String) {
                return ((ASN1String) value).getString();
            }
            // A non-string value under the UPN OID yields no identity rather than a rendered byte
            // dump.
            return null;
        } catch (Exception e) {
            LOGGER.error("Failed to parse UPN otherName: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the first CN attribute in {@code Subject} as a plain
     * string, or {@code null} when none is present.
     */
    private static String extractCn(X509Certificate cert) {
        try {
            X500Name x500 = new JcaX509CertificateHolder(cert).getSubject();
            RDN[] cns = x500.getRDNs(BCStyle.CN);
            // Only the first CN is used when the subject holds several.
            if (cns == null || cns.length <= 0) {
                return null;
            }
            return ((ASN1String) cns[0].getFirst().getValue()).getString();
        } catch (Exception e) {
            LOGGER.error("Failed to extract Subject CN: " + e.getMessage());
            return null;
        }
    }
}
