package org.quarevik.coppercook.sharing;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.quarevik.relatable.Relatable;
import org.quarevik.relatable.RelatableList;
import org.quarevik.relatable.selectors.SingleSelector;
import org.quarevik.relatable.selectors.SingleValueSelector;

/**
 * Local address book backed by a {@link RelatableList} of {@link Contact}s.
 *
 * <p>Persists the full contact list on every mutation
 * via the {@link ClientAvroPersistence} instance supplied at construction time.
 *
 * <p>Typical usage:
 * <pre>
 *   AddressBook ab = new AddressBook(persistence);
 *   ab.addOrUpdate(userId, "Alice");
 *   String name = ab.resolveDisplayName(userId);   // "Alice"
 *   Collection<Contact> all = ab.getAllContacts();
 * </pre>
 */
public class AddressBook {

    private static final Logger LOGGER = Logger.getLogger(AddressBook.class.getName());

    private final ClientAvroPersistence        persistence;
    private final Relatable<Contact>           contacts;
    private final SingleValueSelector<Contact, UUID>    byUserIdSelector;
    private final SingleValueSelector<Contact, Boolean> bySubscribedToMeSelector;

    /**
     * Construct an {@code AddressBook}.  Loads any previously saved contacts
     * via the supplied {@link ClientAvroPersistence}.
     *
     * @param persistence the client persistence instance used for loading and saving
     */
    public AddressBook(ClientAvroPersistence persistence) {
        this.persistence = persistence;
        // If no contacts were stored, the book starts with an empty list.
        this.contacts    = persistence.loadContacts()
                .orElseGet(RelatableList::new);

        this.byUserIdSelector         = new SingleValueSelector<>("userId",
                Contact::userId, null);

        this.bySubscribedToMeSelector = new SingleValueSelector<>("subscribedToMe",
                Contact::subscribedToMe, Boolean.TRUE, true);
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Insert or update a contact by userId.
     * If a contact with {@code userId} already exists its {@code displayName}
     * is updated; otherwise a new {@link Contact} is added.
     *
     * <p>Persists the updated list immediately, unless the existing contact
     * already has the same display name.
     *
     * @param userId      the contact's user UUID
     * @param displayName the human-readable name
     */
    public void addOrUpdate(UUID userId, String displayName) {
        // Only the first match is used, so if a userId appears twice, only one entry is ever
        // updated.
        Collection<Contact> existing = contacts.select(byUserIdSelector.withValue(userId));

        if (!existing.isEmpty()) {
            Contact old = existing.iterator().next();
            // If the name is unchanged, the method returns without saving. The existing display
            // name must not be null.
            if (old.displayName().equals(displayName)) return;
            // The contact is replaced with a new instance rather than changed in place.
            contacts.replace(old, old.withDisplayName(displayName));
        } else {
            contacts.add(new Contact(userId, displayName));
        }

        save();
    }

    /**
     * Resolve the display name for a userId.
     * Falls back to the string representation of {@code userId} when no contact
     * entry exists.
     *
     * @param userId the UUID to look up
     * @return the display name, or {@code userId.toString()} as fallback
     */
    public String resolveDisplayName(UUID userId) {
        Collection<Contact> results = contacts.select(byUserIdSelector.withValue(userId));
        // An unknown userId resolves to its UUID string, and a null userId throws.
        if (results.isEmpty()) return userId.toString();
        return results.iterator().next().displayName();
    }

    /**
     * Returns an immutable snapshot of all contacts.
     *
     * @return all contacts in list order
     */
    public Collection<Contact> getAllContacts() {
        // Stream.toList returns an unmodifiable copy, so later changes to the book do not show up
        // in it.
        return contacts.stream().toList();
    }

    /**
     * Look up a contact by userId.
     *
     * @param userId the UUID to search for
     * @return the matching {@link Contact}, or {@code null} if not found
     */
    public Contact findByUserId(UUID userId) {
        Collection<Contact> results = contacts.select(byUserIdSelector.withValue(userId));
        return results.isEmpty() ? null : results.iterator().next();
    }

    /**
     * Upsert a subscriber contact with their public key.
     *
     * @param userId       the subscriber's user UUID
     * @param displayName  the subscriber's display name
     * @param publicKeyPem PEM-encoded public key of the subscriber
     */
    public void addSubscriber(UUID userId, String displayName, String publicKeyPem) {
        Collection<Contact> existing = contacts.select(byUserIdSelector.withValue(userId));
        // The entry is rebuilt from scratch, so any existing name is overwritten and a save always
        // follows, even if nothing changed.
        Contact subscriber = Contact.subscribedContact(userId, displayName, publicKeyPem);
        if (!existing.isEmpty()) {
            contacts.replace(existing.iterator().next(), subscriber);
        } else {
            contacts.add(subscriber);
        }
        save();
    }

    /**
     * Remove the subscriber status from a contact (keeps the contact entry).
     * Nothing is saved if the contact is unknown or not subscribed.
     *
     * @param userId the subscriber's user UUID to remove
     */
    public void removeSubscriber(UUID userId) {
        Collection<Contact> existing = contacts.select(byUserIdSelector.withValue(userId));
        if (!existing.isEmpty()) {
            Contact old = existing.iterator().next();
            // Contacts that are not subscribed stay untouched and trigger no save.
            if (old.subscribedToMe()) {
                contacts.replace(old, old.withoutSubscription());
                save();
            }
        }
    }

    /**
     * Return a snapshot of all contacts currently subscribed to this user's collection.
     *
     * @return list of subscriber contacts (may be empty, never {@code null})
     */
    public List<Contact> getSubscribers() {
        return contacts.select(bySubscribedToMeSelector.withValue(Boolean.TRUE))
                       .stream().toList();
    }

    /**
     * Persist the current in-memory list via the
     * {@link ClientAvroPersistence} supplied at construction.
     */
    private void save() {
        // The whole list is written on every mutation, so each save costs time in proportion to
        // the number of contacts.
        persistence.saveContacts(contacts);
    }
}
