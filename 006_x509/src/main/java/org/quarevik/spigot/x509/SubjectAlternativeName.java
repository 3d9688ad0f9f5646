/*
 * Pairs a Subject Alternative Name's kind with its text value, and maps numeric ASN.1 tags to
 * those kinds.
 */
package org.quarevik.spigot.x509;

/**
 * Represents a Subject Alternative Name entry in a certificate
 */
public record SubjectAlternativeName(
        SANType type,
        String value) {

    public enum SANType {
        DNS(2),
        IP(7),
        EMAIL(1),
        URI(6),
        DIRECTORY_NAME(4),
        REGISTERED_ID(8);

        private final int asn1Value;

        SANType(int asn1Value) {
            this.asn1Value = asn1Value;
        }

        /**
         * Scans all six constants linearly; an unlisted tag such as 0 or 3 throws rather than
         * returning null.
         */
        static SANType fromAsn1Value(int value) {
            for (SANType type : values()) {
                if (type.asn1Value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown SAN type: " + value);
        }
    }
}
