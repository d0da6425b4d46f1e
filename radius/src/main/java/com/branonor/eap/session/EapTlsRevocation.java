package com.branonor.eap.session;

import com.branonor.radius.core.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Revocation checking for EAP-TLS client certificates, separate from the
 * handshake. Supported modes: off, CRL, OCSP, and CRL with OCSP fallback.
 */
public final class EapTlsRevocation {

    private static final Logger LOGGER = LoggerFactory.getLogger(EapTlsRevocation.class);

    static final String MODE_KEY = "radius.eap.tls.revocation.mode";
    static final String CRL_PATH_KEY = "radius.eap.tls.revocation.crlPath";
    static final String SOFT_FAIL_KEY = "radius.eap.tls.revocation.softFail";
    static final String OCSP_TIMEOUT_KEY = "radius.eap.tls.revocation.ocspTimeoutSeconds";
    static final String CLIENT_CA_BUNDLE_KEY = "radius.eap.tls.clientCaBundlePath";

    private static final int DEFAULT_OCSP_TIMEOUT_SECONDS = 3;

    /** How long a definite OCSP answer stays cached. */
    private static final long ANSWER_TTL_MS = 5 * 60 * 1000L;
    private static final int ANSWER_CACHE_MAX = 4096;
    private static final Map<String, Answer> ANSWERS = new ConcurrentHashMap<>();

    private static final Map<String, CachedCrls> CRL_CACHE = new ConcurrentHashMap<>();

    private static final class Answer {
        final Status status;
        final long expiresAt;

        Answer(Status status, long expiresAt) {
            this.status = status;
            this.expiresAt = expiresAt;
        }
    }

    private static final class CachedCrls {
        final long lastModified;
        final List<X509CRL> crls;

        CachedCrls(long lastModified, List<X509CRL> crls) {
            this.lastModified = lastModified;
            this.crls = crls;
        }
    }

    enum Status {
        GOOD, REVOKED, UNDETERMINED
    }

    enum Mode {
        OFF, CRL, OCSP, CRL_THEN_OCSP;

        /**
         * Maps the configured mode name onto the enum.
         *
         * <p>
         * Lenient enough that a trailing space in the configuration does not
         * silently disable revocation. Anything unrecognised is treated as
         * {@link #OFF} <em>and</em> reported at ERROR, so that a revocation mode
         * that quietly reverts to off does not go unnoticed.
         */
        static Mode parse(String value) {
            // Null or blank means OFF without an error log, unlike an unrecognised value below.
            if (value == null || value.trim().isEmpty()) {
                return OFF;
            }
            // Trimming and lower-casing accept, for example, " CRL " as crl.
            switch (value.trim().toLowerCase()) {
                case "off":
                    return OFF;
                case "crl":
                    return CRL;
                case "ocsp":
                    return OCSP;
                case "crl-then-ocsp":
                    return CRL_THEN_OCSP;
                default:
                    LOGGER.error("EAP-TLS: unrecognised " + MODE_KEY + " '" + value
                            + "'; revocation checking is OFF. Valid values: off, crl, ocsp, crl-then-ocsp.");
                    return OFF;
            }
        }
    }

    private EapTlsRevocation() {
    }

    /**
     * Whether a chain that is otherwise trusted should be allowed to log in.
     *
     * @return {@code true} to accept; {@code false} to deny and fail the Access-Request
     */
    public static boolean permits(X509Certificate cert) {
        ServerConfig config = ServerConfig.getInstance();

        return permits(cert,
                Mode.parse(config.getServerConfig(MODE_KEY)),
                config.getServerConfig(CRL_PATH_KEY),
                config.getServerConfig(CLIENT_CA_BUNDLE_KEY),
                Boolean.parseBoolean(config.getServerConfig(SOFT_FAIL_KEY, "false")));
    }

    /**
     * Parameter-driven entry point so that the decision can be exercised
     * without touching {@link ServerConfig}.
     */
    static boolean permits(X509Certificate cert, Mode mode, String crlPath, String caBundlePath, boolean softFail) {
        if (mode == Mode.OFF) {
            LOGGER.debug("Revocation checking is off; certificate accepted without a revocation check.");

            return true;
        }

        Status status = check(cert, mode, crlPath, caBundlePath);
        // cert can be null here because check maps null to UNDETERMINED rather than throwing, so
        // the log needs a placeholder.
        String subject = (cert == null) ? "none" : cert.getSubjectX500Principal().getName();

        LOGGER.info("Revocation check (mode=" + mode + ", softFail=" + softFail + ") for '" + subject + "' serial "
                + ((cert == null) ? "none" : cert.getSerialNumber().toString(16).toUpperCase()) + ": " + status + ".");

        switch (status) {
            case GOOD:
                return true;
            case REVOKED:
                // Never overridable: an authenticated-and-revoked client is exactly the
                // case that must not be let through.
                LOGGER.warn("EAP-TLS: client certificate is REVOKED (" + subject + "); denying.");

                return false;
            // Covers UNDETERMINED, the only remaining status.
            default:
                if (softFail) {
                    LOGGER.warn("EAP-TLS: revocation status of " + subject + " could not be determined; "
                            + "accepting because " + SOFT_FAIL_KEY + " is true.");

                    return true;
                }

                LOGGER.warn("EAP-TLS: revocation status of " + subject + " could not be determined; denying. "
                        + "Set " + SOFT_FAIL_KEY + "=true to accept in this case.");

                return false;
        }
    }

    /**
     * A {@code null} certificate is not certain either way, because there is
     * nothing to check.
     */
    static Status check(X509Certificate cert, Mode mode, String crlPath, String caBundlePath) {
        if (cert == null) {
            return Status.UNDETERMINED;
        }

        return determine(cert, mode, crlPath, caBundlePath);
    }

    /**
     * Drops all cached OCSP answers and parsed CRLs.
     */
    static void clearCaches() {
        ANSWERS.clear();
        CRL_CACHE.clear();
    }

    private static Status determine(X509Certificate cert, Mode mode, String crlPath, String caBundlePath) {
        if (mode == Mode.CRL || mode == Mode.CRL_THEN_OCSP) {
            Status crlStatus = checkCrl(cert, crlPath, caBundlePath);

            // A definite CRL verdict, GOOD or REVOKED, is final even in crl-then-ocsp; only
            // UNDETERMINED goes on to OCSP.
            if (crlStatus != Status.UNDETERMINED || mode == Mode.CRL) {
                return crlStatus;
            }

            // No CRL answer; in the crl-then-ocsp mode, ask OCSP rather than give up.
            LOGGER.info("EAP-TLS: no CRL answer for " + cert.getSubjectX500Principal().getName()
                    + "; falling back to OCSP.");
        }

        // Reached for mode OCSP, and for CRL_THEN_OCSP when the CRL gave no answer.
        return checkOcsp(cert, caBundlePath);
    }

    private static Status checkCrl(X509Certificate cert, String crlPath, String caBundlePath) {
        if (crlPath == null || crlPath.trim().isEmpty()) {
            LOGGER.error("EAP-TLS: revocation mode requires a CRL but " + CRL_PATH_KEY + " is not set.");

            return Status.UNDETERMINED;
        }

        File crlFile = new File(crlPath.trim());

        if (!crlFile.isFile()) {
            LOGGER.error("EAP-TLS: CRL file not found: " + crlFile.getAbsolutePath());

            return Status.UNDETERMINED;
        }

        List<X509CRL> crls = cachedCrls(crlFile);

        // An empty list also results from an unreadable file, because loadCrls logs and returns
        // what it parsed.
        if (crls.isEmpty()) {
            return Status.UNDETERMINED;
        }

        // The issuer is looked up once, before the loop, and shared across all CRLs from the same
        // issuer.
        X509Certificate issuer = findIssuer(cert, caBundlePath);
        boolean sawIssuerCrl = false;

        for (X509CRL crl : crls) {
            // Issuers are matched by X.500 principal equality, not by key identifier.
            if (!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())) {
                // A CRL bundle may cover several issuers; only the client's own
                // issuer's CRL is relevant to this verdict.
                continue;
            }

            sawIssuerCrl = true;

            if (issuer == null) {
                // Without the issuer's public key the CRL signature cannot be checked, and
                // an unverifiable CRL is not a statement we can act on either way.
                LOGGER.error("EAP-TLS: cannot verify the CRL: no certificate for issuer '"
                        + cert.getIssuerX500Principal().getName() + "' in the trust bundle. Add the ISSUING CA "
                        + "(not only the root) to " + CLIENT_CA_BUNDLE_KEY + ".");

                continue;
            }

            try {
                // Verification happens on every request, including for cached CRLs, since the
                // cache holds the parsed CRLs rather than a verdict.
                crl.verify(issuer.getPublicKey());
            } catch (Exception e) {
                LOGGER.error("EAP-TLS: CRL signature does not verify against its issuer: " + e.getMessage());

                continue;
            }

            Date nextUpdate = crl.getNextUpdate();

            // A CRL without nextUpdate is never treated as expired.
            if (nextUpdate != null && nextUpdate.before(new Date())) {
                // An expired CRL may be missing later revocations, so it is not used.
                LOGGER.error("EAP-TLS: CRL expired at " + nextUpdate + "; it cannot be trusted to be current.");

                continue;
            }

            if (crl.isRevoked(cert)) {
                return Status.REVOKED;
            }

            // The first usable CRL from the issuer decides; later CRLs from the same issuer are
            // not consulted.
            return Status.GOOD;
        }

        if (!sawIssuerCrl) {
            LOGGER.error("EAP-TLS: no CRL in " + crlFile.getName() + " was issued by '"
                    + cert.getIssuerX500Principal().getName() + "'.");
        }

        return Status.UNDETERMINED;
    }

    /**
     * Re-parsed only when the file's modification time changes, so a replaced
     * CRL takes effect on the next request without a restart.
     */
    private static List<X509CRL> cachedCrls(File crlFile) {
        String key = crlFile.getAbsolutePath();
        // lastModified is 0 for a missing file; a change of the timestamp in either direction
        // triggers a reload.
        long lastModified = crlFile.lastModified();
        CachedCrls cached = CRL_CACHE.get(key);

        if (cached != null && cached.lastModified == lastModified) {
            return cached.crls;
        }

        List<X509CRL> crls = loadCrls(crlFile);
        // Failed or empty loads are cached too, so a bad file is not re-read until its timestamp
        // changes.
        CRL_CACHE.put(key, new CachedCrls(lastModified, crls));

        return crls;
    }

    private static List<X509CRL> loadCrls(File crlFile) {
        List<X509CRL> crls = new ArrayList<>();

        try (InputStream in = new FileInputStream(crlFile)) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");

            // Non-X509CRL entries are skipped. A read error partway through keeps the CRLs already
            // parsed.
            for (Object crl : factory.generateCRLs(in)) {
                if (crl instanceof X509CRL) {
                    crls.add((X509CRL) crl);
                }
            }
        } catch (Exception e) {
            LOGGER.error("EAP-TLS: failed to read CRL file " + crlFile.getAbsolutePath() + ": " + e.getMessage());
        }

        return crls;
    }

    /**
     * Looks up, in the client CA bundle, the certificate whose subject is the
     * client certificate's issuer.
     *
     * <p>A bundle holding only the <em>root</em> for an issuing CA leaves the
     * issuer unresolved, and the caller then reports {@code UNDETERMINED}
     * rather than checking against the wrong key.
     */
    private static X509Certificate findIssuer(X509Certificate cert, String caBundlePath) {
        if (caBundlePath == null || caBundlePath.trim().isEmpty()) {
            return null;
        }

        // The bundle is re-read from disk on every call; nothing here caches it.
        try (InputStream in = new FileInputStream(caBundlePath.trim())) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");

            // The first certificate whose subject matches wins, even if several in the bundle
            // share that subject.
            for (Certificate anchor : factory.generateCertificates(in)) {
                if (anchor instanceof X509Certificate
                        && ((X509Certificate) anchor).getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    return (X509Certificate) anchor;
                }
            }
        } catch (Exception e) {
            LOGGER.error("EAP-TLS: failed to read the client CA bundle for issuer lookup: " + e.getMessage());
        }

        return null;
    }

    /**
     * Sets {@code com.sun.security.ocsp.timeout} from the server config if it is
     * not already set as a JVM system property, so the OCSP check
     * cannot hang a login worker indefinitely.
     */
    private static void applyOcspTimeout() {
        // An explicit JVM property always takes precedence over server config.
        if (System.getProperty("com.sun.security.ocsp.timeout") != null) {
            return;
        }

        int seconds = DEFAULT_OCSP_TIMEOUT_SECONDS;

        try {
            String configured = ServerConfig.getInstance().getServerConfig(OCSP_TIMEOUT_KEY);

            if (configured != null && !configured.trim().isEmpty()) {
                // A non-numeric value throws, and the default of 3 seconds stays in effect.
                seconds = Integer.parseInt(configured.trim());
            }
        } catch (Exception e) {
            LOGGER.error("EAP-TLS: bad " + OCSP_TIMEOUT_KEY + "; using " + DEFAULT_OCSP_TIMEOUT_SECONDS + "s.");
        }

        // This sets a process-wide property, and the first call fixes the value; later config
        // changes have no effect unless the property is cleared.
        System.setProperty("com.sun.security.ocsp.timeout", Integer.toString(seconds));
    }

    private static Status checkOcsp(X509Certificate cert, String caBundlePath) {
        // The key combines issuer name and serial, because a serial number is only unique within
        // one issuer.
        String cacheKey = cert.getIssuerX500Principal().getName() + "|" + cert.getSerialNumber();
        Answer cached = ANSWERS.get(cacheKey);
        long now = System.currentTimeMillis();

        // An expired entry is not removed but is overwritten by the next definite answer.
        if (cached != null && cached.expiresAt > now) {
            return cached.status;
        }

        Status status = queryOcsp(cert, caBundlePath);

        // Only a definite verdict is worth caching; an undetermined result must be
        // retried on the next login rather than pinned for the TTL.
        if (status != Status.UNDETERMINED) {
            // Once the map holds more than 4096 entries it is cleared completely, which bounds
            // memory at the cost of forcing every certificate to be re-queried.
            if (ANSWERS.size() > ANSWER_CACHE_MAX) {
                ANSWERS.clear();
            }

            // With a 5 * 60 * 1000 = 300000 ms TTL, a revocation published after a GOOD answer can
            // go unseen for up to five minutes.
            ANSWERS.put(cacheKey, new Answer(status, now + ANSWER_TTL_MS));
        }

        return status;
    }

    /**
     * Validates the single-certificate path against its issuer as trust anchor
     * with revocation enabled. {@code PKIXRevocationChecker.Option.NO_FALLBACK}
     * keeps this an OCSP-only check, without falling back to CRLs.
     */
    private static Status queryOcsp(X509Certificate cert, String caBundlePath) {
        X509Certificate issuer = findIssuer(cert, caBundlePath);

        if (issuer == null) {
            // OCSP requests are addressed by a CertID, which is derived from the issuer,
            // so the issuer must be on hand to identify the certificate at all.
            LOGGER.error("EAP-TLS: cannot check OCSP: no certificate for issuer '"
                    + cert.getIssuerX500Principal().getName() + "' in the trust bundle. Add the ISSUING CA "
                    + "(not only the root) to " + CLIENT_CA_BUNDLE_KEY + ".");

            return Status.UNDETERMINED;
        }

        try {
            applyOcspTimeout();

            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // The path holds only the leaf; with the issuer as the trust anchor, validation covers
            // just that one link.
            CertPath path = factory.generateCertPath(Collections.singletonList(cert));
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");

            PKIXRevocationChecker checker = (PKIXRevocationChecker) validator.getRevocationChecker();
            // Without NO_FALLBACK the checker could answer from CRLs instead of OCSP.
            checker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK));

            // Null name constraints; the issuer acts as anchor only for this query, whatever its
            // own trust status is.
            Set<TrustAnchor> anchors = Collections.singleton(new TrustAnchor(issuer, null));
            PKIXParameters params = new PKIXParameters(anchors);
            params.addCertPathChecker(checker);
            // Revocation must be enabled, or the revocation checker added above is never run.
            params.setRevocationEnabled(true);

            validator.validate(path, params);

            // A normal return also means the signature and validity dates checked out against the
            // issuer.
            return Status.GOOD;
        } catch (CertPathValidatorException e) {
            // Revocation is reported as a validation exception rather than by
            // returning normally, so it has to be read out of the exception's reason.
            if (e.getReason() == CertPathValidatorException.BasicReason.REVOKED) {
                return Status.REVOKED;
            }

            LOGGER.error("EAP-TLS: OCSP check produced no answer: " + e.getMessage() + " (reason: " + e.getReason()
                    + ")");

            // Other reasons, such as an unreachable responder or an expired certificate, are
            // reported as undetermined, not revoked.
            return Status.UNDETERMINED;
        } catch (Exception e) {
            LOGGER.error("EAP-TLS: OCSP check failed: " + e.getMessage());

            return Status.UNDETERMINED;
        }
    }
}
