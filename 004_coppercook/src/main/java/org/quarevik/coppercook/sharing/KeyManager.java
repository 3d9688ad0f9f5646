package org.quarevik.coppercook.sharing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Manages the user's RSA keypair and persistent userId for recipe sharing.
 *
 * <p>On first initialization, this class generates a 2048-bit RSA keypair,
 * creates a random UUID v4 userId, and stores everything in a {@code .keys}
 * subdirectory of the recipe directory. On every subsequent initialization,
 * the existing keypair and userId are loaded.</p>
 */
class KeyManager {

    private static final Logger LOGGER = Logger.getLogger(KeyManager.class.getName());

    private static final String KEYS_DIR = ".keys";
    private static final String PRIVATE_KEY_FILE = "private.pem";
    private static final String PUBLIC_KEY_FILE = "public.pem";
    private static final String USER_ID_FILE = "userId";
    private static final int RSA_KEY_SIZE = 2048;

    /**
     * These three fields stay null until initialize() succeeds. Before then the getters return
     * null and getPublicKeyPem throws.
     */
    private final Path keysDirectory;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private UUID userId;

    /**
     * Creates a KeyManager rooted at the recipe storage directory.
     * Does not generate or load keys — initialize() must be called first.
     *
     * @param recipeDirectory the recipe storage directory
     */
    public KeyManager(File recipeDirectory) {
        this.keysDirectory = recipeDirectory.toPath().resolve(KEYS_DIR);
    }

    /**
     * Returns true if a keypair and userId already exist on disk.
     */
    public boolean identityExists() {
        // All three files must exist. If only some do, initialize() takes the generate path and
        // overwrites whatever is there with a new identity.
        return Files.exists(keysDirectory.resolve(PRIVATE_KEY_FILE))
                && Files.exists(keysDirectory.resolve(PUBLIC_KEY_FILE))
                && Files.exists(keysDirectory.resolve(USER_ID_FILE));
    }

    /**
     * Initializes the key manager.
     *
     * <p>If a keypair already exists on disk, it is loaded.
     * Otherwise, a new RSA-2048 keypair is generated, a random UUID is assigned,
     * and everything is stored on disk.</p>
     *
     * @throws KeyManagerException if key generation or I/O fails
     */
    public void initialize() throws KeyManagerException {
        if (identityExists()) {
            loadKeys();
        } else {
            generateAndStore();
        }
    }

    /**
     * Generates a new RSA-2048 keypair and a random UUID v4, then writes them to disk.
     */
    private void generateAndStore() throws KeyManagerException {
        // Files are written in order: private key, public key, then userId, and writeString
        // truncates any existing file. A run that stops partway leaves an incomplete set, which
        // identityExists rejects, so the next initialize generates a fresh identity.
        try {
            // Ensure the keys directory exists
            Files.createDirectories(keysDirectory);

            // Generate RSA keypair
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(RSA_KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();

            // The fields are set before the writes, so after an IOException this instance holds
            // keys that were not fully stored.
            this.privateKey = keyPair.getPrivate();
            this.publicKey = keyPair.getPublic();
            this.userId = UUID.randomUUID();

            // Write private key to PEM
            String privatePem = toPem(privateKey.getEncoded(), "PRIVATE KEY");
            // JDK RSA keys encode the private key as PKCS#8 and the public key as X.509, matching
            // the key specs used in loadKeys.
            Files.writeString(keysDirectory.resolve(PRIVATE_KEY_FILE), privatePem, StandardCharsets.UTF_8);

            // Write public key to PEM
            String publicPem = toPem(publicKey.getEncoded(), "PUBLIC KEY");
            Files.writeString(keysDirectory.resolve(PUBLIC_KEY_FILE), publicPem, StandardCharsets.UTF_8);

            // Store userId as UUID string
            Files.writeString(keysDirectory.resolve(USER_ID_FILE), userId.toString(), StandardCharsets.UTF_8);

            LOGGER.info("Generated new RSA-2048 keypair and userId: " + userId);

        } catch (NoSuchAlgorithmException | IOException e) {
            throw new KeyManagerException("Failed to generate and store RSA keypair", e);
        }
    }

    /**
     * Loads the existing RSA keypair and userId from disk.
     */
    private void loadKeys() throws KeyManagerException {
        // Malformed Base64 or userId text throws IllegalArgumentException, which is unchecked and
        // not wrapped in KeyManagerException.
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // Load private key from PKCS#8 PEM
            String privatePem = Files.readString(keysDirectory.resolve(PRIVATE_KEY_FILE), StandardCharsets.UTF_8);
            byte[] privateBytes = fromPem(privatePem);
            this.privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateBytes));

            // Load public key from X.509 PEM
            String publicPem = Files.readString(keysDirectory.resolve(PUBLIC_KEY_FILE), StandardCharsets.UTF_8);
            byte[] publicBytes = fromPem(publicPem);
            this.publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicBytes));

            // Load userId
            String userIdStr = Files.readString(keysDirectory.resolve(USER_ID_FILE), StandardCharsets.UTF_8).trim();
            // The trim() on the line above drops surrounding whitespace such as a trailing
            // newline. generateAndStore writes none.
            this.userId = UUID.fromString(userIdStr);

            LOGGER.info("Loaded existing RSA keypair for userId: " + userId);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
            throw new KeyManagerException("Failed to load RSA keypair from disk", e);
        }
    }

    /**
     * Converts DER-encoded key bytes to PEM format.
     */
    private static String toPem(byte[] derBytes, String label) {
        // Lines are 64 Base64 characters long, separated by \n, the usual PEM layout. For example,
        // 32 DER bytes become 44 characters on one line.
        String base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.UTF_8))
                .encodeToString(derBytes);
        return "-----BEGIN " + label + "-----\n"
                + base64 + "\n"
                + "-----END " + label + "-----\n";
    }

    /**
     * Parses a PEM-encoded (or raw Base64) key into DER-encoded bytes.
     */
    private static byte[] fromPem(String pem) {
        // Accepts any all-caps label, so the same method reads both PRIVATE KEY and PUBLIC KEY
        // files. Raw Base64 with no header passes through with only its whitespace removed.
        String base64 = pem
                .replaceAll("-----BEGIN [A-Z ]+-----", "")
                .replaceAll("-----END [A-Z ]+-----", "")
                .replaceAll("\\s", "");
        return Base64.getDecoder().decode(base64);
    }

    /**
     * @return this user's RSA private key
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * @return this user's RSA public key
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return this user's persistent UUID identity
     */
    public UUID getUserId() {
        return userId;
    }

    /**
     * Returns the PEM-encoded public key string.
     */
    public String getPublicKeyPem() {
        return toPem(publicKey.getEncoded(), "PUBLIC KEY");
    }

    /**
     * Thrown when key generation, loading or storage fails.
     */
    public static class KeyManagerException extends Exception {
        public KeyManagerException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
