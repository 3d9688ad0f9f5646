package org.quarevik.spigot.x509;

/**
 * Represents the Subject field of an X.509 certificate
 */
public record CertificateSubject(
        String commonName,
        String organization,
        String organizationalUnit) {
}
