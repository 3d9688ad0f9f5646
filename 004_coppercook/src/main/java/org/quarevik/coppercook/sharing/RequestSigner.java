package org.quarevik.coppercook.sharing;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

/**
 * Signs requests to the sharing server with the user's RSA key (SHA256withRSA). The signed text
 * is "METHOD\nrawPath[?rawQuery]\ntimestamp\nBase64(SHA-256(body))"; the user id, the timestamp
 * (Instant text) and the Base64 signature go out as X-User-Id, X-Timestamp and X-Signature.
 */
public class RequestSigner {

    private final UUID userId;
    private final PrivateKey privateKey;

    public RequestSigner(UUID userId, PrivateKey privateKey) {
        this.userId = userId;
        this.privateKey = privateKey;
    }

    /**
     * A null body is signed as an empty one.
     */
    public void applyHeaders(HttpRequest.Builder builder, String method, URI uri, byte[] body) throws SigningException {
        String timestamp = Instant.now().toString();
        String target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        try {
            String bodyHash = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(body == null ? new byte[0] : body));
            String canonical = method + "\n" + target + "\n" + timestamp + "\n" + bodyHash;
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(canonical.getBytes(StandardCharsets.UTF_8));
            builder.header("X-User-Id", userId.toString())
                    .header("X-Timestamp", timestamp)
                    .header("X-Signature", Base64.getEncoder().encodeToString(signature.sign()));
        } catch (GeneralSecurityException e) {
            throw new SigningException("Could not sign " + method + " " + target, e);
        }
    }

    /**
     * Thrown when a request cannot be signed, e.g. without a usable private key.
     */
    public static class SigningException extends Exception {
        public SigningException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
