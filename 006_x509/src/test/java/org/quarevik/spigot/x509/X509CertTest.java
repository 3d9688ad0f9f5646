/*
 * Builds real certificates with the JDK's keytool and checks how X509Cert reads them. It covers
 * subject fields with escaped characters, subject alternative names, IP matching and validity, and
 * empty values when parts are absent.
 */
package org.quarevik.spigot.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X509CertTest {

    /**
     * Runs keytool -genkeypair to write a self-signed EC certificate into a new PKCS12 store in
     * dir, with its output sent to a file; a non-zero exit fails the test. The store is then
     * loaded and the certificate under alias t is wrapped.
     */
    private static X509Cert makeCert(Path dir, String dname, String... extra) throws Exception {
        Path store = dir.resolve("ks.p12");
        var cmd = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "t", "-keyalg", "EC", "-dname", dname, "-keystore", store.toString(),
                "-storepass", "secret", "-storetype", "PKCS12"));
        // Extra keytool arguments, such as an -ext SAN list, go after the fixed ones.
        cmd.addAll(List.of(extra));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "out")).start();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = java.nio.file.Files.newInputStream(store)) {
            ks.load(in, "secret".toCharArray());
        }
        return new X509Cert((X509Certificate) ks.getCertificate("t"));
    }

    @Test
    void inspectsSubjectSansAndValidity(@TempDir Path dir) throws Exception {
        X509Cert cert = makeCert(dir, "CN=host.example, OU=Kitchen, O=Example\\, Inc.",
                "-ext", "SAN=dns:host.example,ip:127.0.0.1");
        // The escaped comma stays inside the organisation's name.
        assertEquals(new CertificateSubject("host.example", "Example, Inc.", "Kitchen"), cert.getSubject());
        assertEquals(List.of(new SubjectAlternativeName(SubjectAlternativeName.SANType.DNS, "host.example"),
                new SubjectAlternativeName(SubjectAlternativeName.SANType.IP, "127.0.0.1")),
                cert.getSubjectAlternativeNames());
        assertTrue(cert.hasIpAddress("127.0.0.1"));
        assertFalse(cert.hasIpAddress("10.0.0.1"));
        assertTrue(cert.isValidNow());
    }

    @Test
    void certificateWithoutSansOrOrganisation(@TempDir Path dir) throws Exception {
        X509Cert cert = makeCert(dir, "CN=plain");
        // A missing organisation and unit come back as empty strings, not null.
        assertEquals(new CertificateSubject("plain", "", ""), cert.getSubject());
        assertEquals(List.of(), cert.getSubjectAlternativeNames());
    }

    @Test
    void subjectValueEndingInBackslashKeepsTheNextAttribute(@TempDir Path dir) throws Exception {
        // keytool receives CN=back followed by two backslashes and then , O=Kitchen. The pair is
        // one escaped backslash ending the CN, so the comma after it still splits the fields and O
        // becomes Kitchen.
        X509Cert cert = makeCert(dir, "CN=back\\\\, O=Kitchen");
        assertEquals(new CertificateSubject("back\\", "Kitchen", ""), cert.getSubject());
    }
}
