package org.quarevik.coppercook.sharing;

import java.io.Serializable;
import java.util.UUID;

/**
 * A contact in this user's address book.
 *
 * <p>Contacts come in two flavors:
 * <ul>
 *   <li><b>Known only:</b> {@code subscribedToMe} is {@code false}.</li>
 *   <li><b>Subscribed:</b> {@code subscribedToMe} is {@code true} and
 *       {@code publicKeyPem} is normally present.</li>
 * </ul>
 *
 * <p>Immutable record for use with {@link org.quarevik.relatable.Relatable}
 * and Avro persistence.</p>
 */
public record Contact(UUID userId, String displayName, String publicKeyPem, boolean subscribedToMe) implements Serializable {

    /**
     * Creates a contact without a subscription or public key.
     */
    public Contact(UUID userId, String displayName) {
        this(userId, displayName, null, false);
    }

    /**
     * Throws IllegalArgumentException if userIdStr is not a valid UUID string.
     */
    public static Contact of(String userIdStr, String displayName) {
        return new Contact(UUID.fromString(userIdStr), displayName);
    }

    /**
     * Creates a subscribed contact with their public key.
     */
    public static Contact subscribedContact(UUID userId, String displayName, String publicKeyPem) {
        return new Contact(userId, displayName, publicKeyPem, true);
    }

    /**
     * Returns a new subscribed Contact with the given public key.
     */
    public Contact withSubscription(String publicKeyPem) {
        return new Contact(userId, displayName, publicKeyPem, true);
    }

    /**
     * Returns a new Contact with the subscription removed.
     */
    public Contact withoutSubscription() {
        // The public key is kept, so an unsubscribed contact can still carry a key. Only the flag
        // changes.
        return new Contact(userId, displayName, publicKeyPem, false);
    }

    /**
     * Returns a new Contact with an updated display name.
     */
    public Contact withDisplayName(String newDisplayName) {
        return new Contact(userId, newDisplayName, publicKeyPem, subscribedToMe);
    }
}
