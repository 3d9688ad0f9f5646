package org.quarevik.spigot.x509;

import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Wrapper class for java.security's X509Certificate that provides convenient
 * certificate information access methods.
 */
public class X509Cert {
    private final X509Certificate cert;

    public X509Cert(X509Certificate cert) {
        this.cert = cert;
    }

    /**
     * Extracts all Subject Alternative Names from the certificate
     * 
     * @return List of SubjectAlternativeName records
     * @throws CertificateException if there's an error parsing SANs
     */
    public List<SubjectAlternativeName> getSubjectAlternativeNames() throws CertificateException {
        Collection<List<?>> sans;
        try {
            // Returns null when the certificate has no SAN extension, which is handled below.
            sans = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            throw new CertificateException("Failed to parse SANs", e);
        }

        if (sans == null) {
            return Collections.emptyList();
        }

        // Each entry is a [tag, value] list; a tag without a SANType constant throws
        // IllegalArgumentException out of the stream, not CertificateException.
        return sans.stream()
                .map(san -> new SubjectAlternativeName(
                        SubjectAlternativeName.SANType.fromAsn1Value((Integer) san.get(0)),
                        san.get(1).toString()))
                .collect(Collectors.toList());
    }

    /**
     * Checks if the certificate contains a specific IP address in its SANs
     * 
     * @param ip The IP address to check
     * @return true if the IP is found in the certificate
     * @throws CertificateException if there's an error parsing SANs
     */
    public boolean hasIpAddress(String ip) throws CertificateException {
        // Exact string match with no address normalisation, so the caller's spelling must equal
        // the JDK's rendering of the IP.
        return getSubjectAlternativeNames().stream()
                .anyMatch(san -> san.type() == SubjectAlternativeName.SANType.IP && san.value().equals(ip));
    }

    /**
     * Extracts the Subject fields from the certificate
     * 
     * @return CertificateSubject containing the subject information
     */
    public CertificateSubject getSubject() {
        String dn = cert.getSubjectX500Principal().getName();
        // getName() gives RFC 2253 form: attributes split at commas outside escape pairs such as \, or \\;
        // a repeated attribute keeps its first occurrence, and a missing CN, O or OU becomes an empty string.
        Map<String, String> dnMap = Pattern.compile("(?:\\\\.|[^,\\\\])+").matcher(dn).results().map(MatchResult::group)
                .map(String::trim)
                .map(attr -> attr.split("=", 2))
                .collect(Collectors.toMap(
                        arr -> arr[0],
                        arr -> arr[1].replaceAll("\\\\(.)", "$1"),
                        (a, b) -> a));

        return new CertificateSubject(
                dnMap.getOrDefault("CN", ""),
                dnMap.getOrDefault("O", ""),
                dnMap.getOrDefault("OU", ""));
    }

    /**
     * Gets the certificate's validity period start date
     * 
     * @return The Date when the certificate becomes valid
     */
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    /**
     * Gets the certificate's validity period end date
     * 
     * @return The Date when the certificate expires
     */
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    /**
     * Checks if the certificate is currently valid
     * 
     * @return true if the certificate is within its validity period
     */
    public boolean isValidNow() {
        Date now = new Date();
        // Strict comparisons: at exactly notBefore or notAfter the certificate counts as not
        // valid.
        return now.after(getNotBefore()) && now.before(getNotAfter());
    }

    /**
     * Gets the underlying X509Certificate object
     * 
     * @return The wrapped X509Certificate
     */
    public X509Certificate unwrap() {
        return cert;
    }
}
