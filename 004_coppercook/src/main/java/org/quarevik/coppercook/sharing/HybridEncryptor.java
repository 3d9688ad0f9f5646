package org.quarevik.coppercook.sharing;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-256-GCM + RSA-OAEP hybrid encryption for recipe sharing.
 *
 * <p><b>Encryption flow:</b></p>
 * <ol>
 *   <li>Generate a random AES-256 session key</li>
 *   <li>Encrypt the plaintext with AES-256-GCM (12-byte IV)</li>
 *   <li>Wrap (RSA-OAEP-encrypt) the session key with the subscriber's public key</li>
 *   <li>Return an {@link EncryptedEnvelope} containing all three pieces</li>
 * </ol>
 *
 * <p><b>Decryption flow:</b></p>
 * <ol>
 *   <li>Unwrap (RSA-OAEP-decrypt) the session key with this user's private key</li>
 *   <li>Decrypt the ciphertext with AES-256-GCM using the IV</li>
 * </ol>
 *
 * <p>All cryptographic operations use standard JDK providers.</p>
 */
class HybridEncryptor {

    private static final Logger LOGGER = Logger.getLogger(HybridEncryptor.class.getName());

    private static final int AES_KEY_SIZE = 256;
    private static final int GCM_IV_SIZE = 12;    // 96 bits, recommended for AES-GCM
    private static final int GCM_TAG_SIZE = 128;  // 128-bit authentication tag

    private static final String AES_GCM_TRANSFORM = "AES/GCM/NoPadding";
    private static final String RSA_OAEP_TRANSFORM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    /**
     * SecureRandom is thread-safe, so one shared instance serves concurrent calls.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Encrypts a recipe payload for a specific subscriber.
     *
     * @param plaintext     the payload bytes
     * @param senderId      the UUID of the sharing user (stored unencrypted in the envelope)
     * @param subscriberPublicKey the subscriber's public key
     * @return an EncryptedEnvelope for this subscriber
     * @throws EncryptionException if any cryptographic operation fails
     */
    public static EncryptedEnvelope encrypt(
            byte[] plaintext,
            UUID senderId,
            PublicKey subscriberPublicKey
    ) throws EncryptionException {

        // A fresh key and IV are drawn on every call, so an IV is never reused with the same key,
        // which GCM depends on.
        try {
            // 1. Generate AES-256 session key
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(AES_KEY_SIZE, SECURE_RANDOM);
            SecretKey aesKey = keyGen.generateKey();

            // 2. Generate random IV and encrypt with AES-GCM
            byte[] iv = new byte[GCM_IV_SIZE];
            SECURE_RANDOM.nextBytes(iv);

            Cipher aesCipher = Cipher.getInstance(AES_GCM_TRANSFORM);
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(GCM_TAG_SIZE, iv));
            // The JDK GCM cipher appends the 16-byte tag to its output, so 1000 bytes of plaintext
            // give 1016 bytes of ciphertext.
            byte[] ciphertext = aesCipher.doFinal(plaintext);

            // 3. RSA-OAEP encrypt (wrap) the AES key with the subscriber's public key
            Cipher rsaCipher = Cipher.getInstance(RSA_OAEP_TRANSFORM);
            rsaCipher.init(Cipher.WRAP_MODE, subscriberPublicKey);
            // A 2048-bit RSA key wraps the 32-byte AES key into 256 bytes.
            byte[] encryptedKey = rsaCipher.wrap(aesKey);

            return new EncryptedEnvelope(senderId, encryptedKey, iv, ciphertext);

        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Failed to encrypt recipe", e);
        }
    }

    /**
     * Decrypts an encrypted envelope using this user's private key.
     *
     * @param envelope    the EncryptedEnvelope to decrypt
     * @param privateKey  this user's RSA private key
     * @return the decrypted plaintext bytes
     * @throws DecryptionException if any cryptographic operation fails
     */
    public static byte[] decrypt(
            EncryptedEnvelope envelope,
            PrivateKey privateKey
    ) throws DecryptionException {

        try {
            // 1. Unwrap the AES key using RSA-OAEP
            Cipher rsaCipher = Cipher.getInstance(RSA_OAEP_TRANSFORM);
            // Transform strings and tag size must match those in encrypt. Both sides read the same
            // constants.
            rsaCipher.init(Cipher.UNWRAP_MODE, privateKey);
            SecretKey aesKey = (SecretKey) rsaCipher.unwrap(
                    envelope.encryptedKey(), "AES", Cipher.SECRET_KEY);

            // 2. Decrypt with AES-GCM
            Cipher aesCipher = Cipher.getInstance(AES_GCM_TRANSFORM);
            aesCipher.init(Cipher.DECRYPT_MODE, aesKey,
                    new GCMParameterSpec(GCM_TAG_SIZE, envelope.iv()));
            // A wrong key, or an altered ciphertext or IV, fails tag verification here with
            // AEADBadTagException. That is a GeneralSecurityException, so it surfaces as
            // DecryptionException and no plaintext is returned.
            return aesCipher.doFinal(envelope.ciphertext());

        } catch (GeneralSecurityException e) {
            throw new DecryptionException("Failed to decrypt recipe", e);
        }
    }

    /**
     * Parses a PEM-encoded X.509 public key into a {@link PublicKey} object.
     *
     * <p>The expected format is:
     * <pre>
     * -----BEGIN PUBLIC KEY-----
     * (Base64-encoded DER)
     * -----END PUBLIC KEY-----
     * </pre>
     * Also accepts raw Base64 without PEM headers.</p>
     *
     * @param pem the PEM-encoded public key string
     * @return the parsed public key
     * @throws EncryptionException if parsing fails
     */
    public static PublicKey parsePublicKeyPem(String pem) throws EncryptionException {
        // Catching Exception also turns null input and bad Base64, both unchecked, into
        // EncryptionException.
        try {
            // Only the PUBLIC KEY labels are stripped. Any other label, such as an RSA PUBLIC KEY
            // header, stays in the text and fails Base64 decoding.
            String base64 = pem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");

            byte[] derBytes = Base64.getDecoder().decode(base64);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(derBytes));
        } catch (Exception e) {
            throw new EncryptionException("Failed to parse public key PEM", e);
        }
    }

    /**
     * Thrown when a cryptographic encryption operation fails.
     */
    public static class EncryptionException extends Exception {
        public EncryptionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when a cryptographic decryption operation fails.
     */
    public static class DecryptionException extends Exception {
        public DecryptionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
