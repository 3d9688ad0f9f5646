package org.quarevik.coppercook.sharing;

import java.io.File;
import java.security.PublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;

import org.quarevik.coppercook.Recipe;

/**
 * Orchestrates the recipe sharing push/poll cycle.
 *
 * <p>The push cycle encrypts shareable recipes for subscribers that still
 * need them and uploads them to each subscriber's server inbox.  The engine
 * is used:</p>
 * <ul>
 *   <li>On app startup, after registration</li>
 *   <li>When a recipe is newly flagged shareable</li>
 *   <li>To bring a newly-added subscriber up to date</li>
 * </ul>
 *
 * <p>All methods that perform network I/O are designed to be called from a
 * background thread (off the JavaFX Application Thread).</p>
 */
class SharingEngine {

    private static final Logger LOGGER = Logger.getLogger(SharingEngine.class.getName());

    /**
     * All other collaborators (state store, address book, client, keys) are fetched from this
     * manager on each call. Its address book getter throws until the manager is initialized, hence
     * the isInitialized checks below.
     */
    private final SharingManager sharingManager;

    /** The local recipe directory, passed to the serializer. */
    private final File recipeDirectory;

    /**
     * Recipes used for lookup by id.  Set by
     * {@link #setRecipesCache(ObservableList)}; without it no recipe can be
     * found for pushing.
     */
    private ObservableList<Recipe> recipesCache;

    /**
     * The recipe cache starts out null. Until setRecipesCache is called, every pushed record is
     * skipped as not found and stays pending.
     */
    public SharingEngine(SharingManager sharingManager, File recipeDirectory) {
        this.sharingManager = sharingManager;
        this.recipeDirectory = recipeDirectory;
    }

    /**
     * Sets the recipe cache so the engine can look up recipes for pushing
     * without reloading from disk each time.
     */
    public void setRecipesCache(ObservableList<Recipe> recipes) {
        // Only the reference is kept, so recipes added to the list later are visible to lookups
        // without calling this again.
        this.recipesCache = recipes;
    }

    // =========================================================================
    // PUSH  — encrypt and upload shareable recipes to the relay
    // =========================================================================

    /**
     * Pushes all pending shareable recipes to all matching subscribers.
     *
     * <p>A recipe is "pending" for a subscriber if it is flagged shareable
     * and its {@link RecipeSharingRecord} reports that it still needs to be
     * pushed to that subscriber.</p>
     *
     * @return summary of what was pushed
     */
    public PushResult pushAllPending() {
        // Checked first because getAddressBook throws IllegalStateException before initialization.
        if (!sharingManager.isInitialized()) {
            LOGGER.warning("SharingEngine: not initialized, skipping push");
            return PushResult.empty();
        }

        AddressBook addressBook = sharingManager.getAddressBook();
        List<Contact> subscribers = addressBook.getSubscribers();

        if (subscribers.isEmpty()) {
            LOGGER.info("No subscribers — nothing to push");
            return PushResult.empty();
        }

        SharingStateStore stateStore = sharingManager.getSharingStateStore();

        int sent = 0;
        int failed = 0;
        List<String> errors = new ArrayList<>();

        for (Contact subscriber : subscribers) {
            // Find recipes that need to go to this subscriber
            List<RecipeSharingRecord> needsPush =
                    stateStore.findNeedingPushTo(subscriber.userId());

            // Subscribers with nothing pending are skipped before their key is parsed, so a bad
            // key only produces an error when there is something to send.
            if (needsPush.isEmpty()) {
                continue;
            }

            // Resolve subscriber's public key
            PublicKey subscriberKey;
            // Parsed once per subscriber and reused for all of that subscriber's records.
            try {
                subscriberKey = HybridEncryptor.parsePublicKeyPem(
                        subscriber.publicKeyPem());
            } catch (HybridEncryptor.EncryptionException e) {
                String msg = "Cannot parse public key for subscriber "
                        + subscriber.displayName() + ": " + e.getMessage();
                LOGGER.log(Level.WARNING, msg, e);
                errors.add(msg);
                // Every pending record counts as failed. For example, 3 pending recipes add 3 to
                // failed but only one message to errors. Their status is untouched, so they are
                // offered again next cycle.
                failed += needsPush.size();
                continue;
            }

            for (RecipeSharingRecord record : needsPush) {
                // Catching Exception here keeps one bad recipe from stopping the remaining recipes
                // and subscribers.
                try {
                    pushSingleRecipe(record, subscriber, subscriberKey, stateStore);
                    sent++;
                } catch (Exception e) {
                    String msg = "Failed to push recipe " + record.recipeId()
                            + " to " + subscriber.displayName() + ": " + e.getMessage();
                    LOGGER.log(Level.WARNING, msg, e);
                    errors.add(msg);
                    failed++;
                }
            }
        }

        LOGGER.info("Push complete: %d sent, %d failed".formatted(sent, failed));
        return new PushResult(sent, failed, errors);
    }

    /**
     * Pushes a single newly-shareable recipe to all subscribers.
     * Called when a recipe is flagged {@code isShareable = true}.
     *
     * @param recipe the recipe that just became shareable
     * @return summary of what was pushed
     */
    public PushResult pushRecipeToAllSubscribers(Recipe recipe) {
        if (!sharingManager.isInitialized()) {
            return PushResult.empty();
        }

        SharingStateStore stateStore = sharingManager.getSharingStateStore();
        AddressBook addressBook = sharingManager.getAddressBook();
        List<Contact> subscribers = addressBook.getSubscribers();

        int sent = 0;
        int failed = 0;
        List<String> errors = new ArrayList<>();

        // The record is looked up again for every subscriber, so it reflects the status written by
        // the previous iteration's push.
        for (Contact subscriber : subscribers) {
            // Check if this recipe needs pushing to this subscriber
            RecipeSharingRecord record = stateStore.findByRecipeId(recipe.id);
            // No record means the recipe is untracked. needsPushTo skips subscribers that no
            // longer need this recipe.
            if (record == null || !record.needsPushTo(subscriber.userId())) {
                continue;
            }

            // Key parsing sits inside the same try, so an unparsable key counts as one failure for
            // this recipe rather than ending the loop.
            try {
                PublicKey subscriberKey = HybridEncryptor.parsePublicKeyPem(
                        subscriber.publicKeyPem());
                pushSingleRecipe(record, subscriber, subscriberKey, stateStore);
                sent++;
            } catch (Exception e) {
                String msg = "Failed to push recipe '" + recipe.title()
                        + "' to " + subscriber.displayName() + ": " + e.getMessage();
                LOGGER.log(Level.WARNING, msg, e);
                errors.add(msg);
                failed++;
            }
        }

        return new PushResult(sent, failed, errors);
    }

    /**
     * Pushes all pending recipes to a newly-added subscriber.
     *
     * @param subscriber the newly-added contact
     * @return summary of what was pushed
     */
    public PushResult pushAllToNewSubscriber(Contact subscriber) {
        if (!sharingManager.isInitialized()) {
            return PushResult.empty();
        }

        SharingStateStore stateStore = sharingManager.getSharingStateStore();
        List<RecipeSharingRecord> needsPush =
                stateStore.findNeedingPushTo(subscriber.userId());

        // With nothing pending this returns before the key is parsed, so a bad key yields no error
        // here.
        if (needsPush.isEmpty()) {
            return PushResult.empty();
        }

        PublicKey subscriberKey;
        try {
            subscriberKey = HybridEncryptor.parsePublicKeyPem(
                    subscriber.publicKeyPem());
        } catch (HybridEncryptor.EncryptionException e) {
            LOGGER.log(Level.WARNING,
                    "Cannot parse public key for new subscriber "
                            + subscriber.displayName(), e);
            // A bad key fails every pending record at once, with a single error message.
            return new PushResult(0, needsPush.size(),
                    List.of("Cannot parse public key: " + e.getMessage()));
        }

        int sent = 0;
        int failed = 0;
        List<String> errors = new ArrayList<>();

        for (RecipeSharingRecord record : needsPush) {
            try {
                pushSingleRecipe(record, subscriber, subscriberKey, stateStore);
                sent++;
            } catch (Exception e) {
                String msg = "Failed to push recipe " + record.recipeId()
                        + " to " + subscriber.displayName() + ": " + e.getMessage();
                LOGGER.log(Level.WARNING, msg, e);
                errors.add(msg);
                failed++;
            }
        }

        return new PushResult(sent, failed, errors);
    }

    /**
     * Encrypts a single recipe and uploads it to the subscriber's relay inbox.
     *
     * @param record     the sharing record for this recipe
     * @param subscriber the contact to push to
     * @param subscriberKey the subscriber's public key
     * @param stateStore the state store to update after successful send
     * @throws Exception if serialization, encryption, or network upload fails
     */
    private void pushSingleRecipe(RecipeSharingRecord record,
                                  Contact subscriber,
                                  PublicKey subscriberKey,
                                  SharingStateStore stateStore) throws Exception {
        // UUID.fromString throws if the stored user id is null or not UUID text. Callers count
        // that as a failed push.
        UUID myUserId = UUID.fromString(sharingManager.getUserId());

        // 1. Resolve the recipe from the in-memory cache
        Recipe recipe = findRecipeById(record.recipeId());
        // Throws without touching the state store, so the caller counts a failure and the record
        // remains pending and is retried on the next push.
        if (recipe == null) {
            throw new IllegalStateException("Recipe " + record.recipeId()
                    + " not found locally");
        }

        // 2. Build the outgoing share chain: received chain + myUserId appended.
        //    This chain is also included in the serialized XML.
        ShareChain outgoingChain = record.shareChain().withAppended(myUserId);

        // 3. Serialize the recipe to XML (with shareChain baked in)
        byte[] xmlBytes = RecipeSerializer.serialize(recipe, outgoingChain, recipeDirectory);

        // 4. Hybrid-encrypt with the subscriber's public key
        EncryptedEnvelope envelope = HybridEncryptor.encrypt(
                xmlBytes, myUserId, subscriberKey);

        // 5. Base64-encode the envelope for transport
        String base64Payload = envelope.toBase64();

        // 6. Upload to the relay server (signed request)
        ServerClient client = sharingManager.getAuthenticatedClient();
        // The status below is written only after this upload returns. If it throws, the record
        // stays pending and is retried. The subscriber id is passed first, then our own id.
        client.pushToInbox(
                subscriber.userId().toString(),
                myUserId.toString(),
                base64Payload
        );

        // 7. Update sharing state — mark as successfully sent
        stateStore.updateSubscriberStatus(
                record.recipeId(),
                subscriber.userId(),
                new SharedStatus.SuccessfullySent(Instant.now())
        );

        LOGGER.info("Pushed recipe '%s' to %s".formatted(
                recipe.title(), subscriber.displayName()));
    }

    // =========================================================================
    // POLL  — download, decrypt, and ingest received recipes
    // =========================================================================

    /**
     * Polls the server inbox for new recipes, decrypts and deserializes
     * each, and records it as received in the sharing state store.
     *
     * <p>After successful processing, each message is deleted from the
     * server inbox.</p>
     *
     * @return summary of what was polled and received
     */
    public PollResult pollInbox() {
        if (!sharingManager.isInitialized()) {
            LOGGER.warning("SharingEngine: not initialized, skipping poll");
            return PollResult.empty();
        }

        // The same id string is used to fetch and later to delete each message.
        String myUserId = sharingManager.getUserId();
        ServerClient client = sharingManager.getAuthenticatedClient();

        // 1. Fetch all pending inbox messages from the server
        List<ServerClient.InboxMessageResponse> messages;
        try {
            // Only ServerException is caught here. A failed fetch processes nothing and reports
            // one error.
            messages = client.pollInbox(myUserId);
        } catch (ServerClient.ServerException e) {
            LOGGER.log(Level.WARNING, "Failed to poll inbox", e);
            return new PollResult(List.of(),
                    List.of("Failed to poll inbox: " + e.getMessage()));
        }

        if (messages.isEmpty()) {
            LOGGER.info("Inbox empty — no new recipes");
            return PollResult.empty();
        }

        LOGGER.info("Found %d message(s) in inbox".formatted(messages.size()));

        List<Recipe> received = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        KeyManager keyManager = sharingManager.getKeyManager();
        SharingStateStore stateStore = sharingManager.getSharingStateStore();
        AddressBook addressBook = sharingManager.getAddressBook();

        // Each message is handled on its own. Any exception thrown before the acknowledge step
        // leaves the message on the server, so it is fetched again on the next poll.
        for (ServerClient.InboxMessageResponse message : messages) {
            try {
                Recipe recipe = processInboxMessage(
                        message, keyManager, stateStore, addressBook, client, myUserId);
                received.add(recipe);
            } catch (UnsupportedSerializationVersion versionExc) {
                // Serialization version mismatch: tell the user which side needs updating.
                if(versionExc.updateSelfNeeded()) {
                    // This branch adds text without logging or a message id, and adds it once per
                    // affected message. Nothing is added if neither flag is set.
                    errors.add("To receive all the recipes sent by others, you need to update your version of CopperCook to the latest.");
                }
                else if(versionExc.updateOtherNeeded()) {
                    errors.add("You received a recipe from someone using an obsolete version of CopperCook");
                }
            } catch (Exception e) {
                String msg = "Failed to process inbox message "
                        + message.messageId() + " from " + message.senderId()
                        + ": " + e.getMessage();
                LOGGER.log(Level.WARNING, msg, e);
                errors.add(msg);
            }
        }

        LOGGER.info("Poll complete: %d received, %d errors".formatted(
                received.size(), errors.size()));
        return new PollResult(received, errors);
    }

    /**
     * Processes a single inbox message: decrypt → deserialize → store → ack.
     *
     * @param message      the raw inbox message from the server
     * @param keyManager   our own key manager (for decryption)
     * @param stateStore   the sharing state store (for tracking receipt)
     * @param addressBook  the address book (for resolving sender display name)
     * @param client       the authenticated server client (for acknowledge)
     * @param myUserId     our own user ID string
     * @return the deserialized local Recipe
     * @throws Exception if any step fails
     */
    private Recipe processInboxMessage(ServerClient.InboxMessageResponse message,
                                       KeyManager keyManager,
                                       SharingStateStore stateStore,
                                       AddressBook addressBook,
                                       ServerClient client,
                                       String myUserId) throws Exception {
        // 1. Decode the Base64 envelope
        EncryptedEnvelope envelope = EncryptedEnvelope.fromBase64(
                message.encryptedPayload());

        // 2. Decrypt with our RSA private key
        byte[] xmlBytes = HybridEncryptor.decrypt(envelope, keyManager.getPrivateKey());

        // 3. Deserialize the recipe and its share chain
        RecipeSerializer.DeserializedRecipe deserialized =
                RecipeSerializer.deserialize(xmlBytes, recipeDirectory);
        Recipe recipe = deserialized.recipe();
        ShareChain shareChain = deserialized.shareChain();

        // 4. Record in sharing state store
        stateStore.recordReceived(recipe.id, shareChain);

        // 5. Store the share chain on the recipe itself
        recipe.setShareChain(shareChain);

        // 6. Resolve sender's display name from address book (or server)
        UUID senderId = envelope.senderId();
        // The sender id comes from the decrypted envelope, not from message.senderId(). Senders
        // already in the address book are not looked up.
        if (addressBook.findByUserId(senderId) == null) {
            // Not in our address book — try to fetch their display name from the server
            try {
                ServerClient.DisplayNameResponse nameResponse =
                        client.lookupDisplayName(senderId.toString());
                // Adding the sender here means the server lookup runs only the first time a sender
                // is seen.
                addressBook.addOrUpdate(senderId, nameResponse.displayName());
            } catch (ServerClient.ServerException e) {
                // Best effort — just note the unknown sender
                addressBook.addOrUpdate(senderId, senderId.toString());
            }
        }

        // 7. Acknowledge (delete from server inbox)
        try {
            // Runs only after the record is saved and the sender resolved. A failed delete is not
            // rethrown, so the recipe is still returned, and the message may come back on a later
            // poll.
            client.deleteInboxMessage(myUserId, message.messageId());
        } catch (ServerClient.ServerException e) {
            // Non-fatal: the recipe was processed locally. Log and continue.
            LOGGER.log(Level.WARNING,
                    "Processed recipe locally but failed to delete from server inbox: "
                            + e.getMessage());
        }

        LOGGER.info("Received recipe '%s' (new id: %s) from %s".formatted(
                recipe.title(), recipe.id, addressBook.resolveDisplayName(senderId)));
        return recipe;
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    /**
     * Looks up a recipe by its UUID.
     *
     * <p>Delegates to the {@link #recipesCache}, which is set by the GUI layer.
     * If the cache is null, logs a warning and returns null.</p>
     *
     * @param recipeId the UUID to find
     * @return the matching recipe, or {@code null} if not found
     */
    private Recipe findRecipeById(UUID recipeId) {
        // Linear scan of the cache; the first recipe with a matching id wins.
        if (recipesCache != null) {
            return recipesCache.stream()
                    .filter(r -> r.id.equals(recipeId))
                    .findFirst()
                    .orElse(null);
        }
        LOGGER.warning("No recipes cache set — cannot find recipe "
                + recipeId + " for push. Call setRecipesCache() after loading recipes.");
        return null;
    }

    // =========================================================================
    // RESULT TYPES
    // =========================================================================

    /**
     * Summary of a push operation.
     *
     * @param sentCount   number of recipes successfully pushed
     * @param failedCount number of recipes that failed to push
     * @param errors      human-readable error messages
     */
    public record PushResult(int sentCount, int failedCount, List<String> errors) {
        public static PushResult empty() {
            return new PushResult(0, 0, List.of());
        }

        /**
         * failedCount can be larger than errors.size(), because a key that fails to parse adds one
         * message but counts every pending record.
         */
        public boolean hasErrors() {
            return !errors.isEmpty();
        }
    }

    /**
     * Summary of a poll operation.
     *
     * @param receivedRecipes the new recipes added locally
     * @param errors          human-readable error messages
     */
    public record PollResult(List<Recipe> receivedRecipes, List<String> errors) {
        public static PollResult empty() {
            return new PollResult(List.of(), List.of());
        }

        /**
         * Errors can be present alongside received recipes, since one failing message does not
         * stop the others.
         */
        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        public int receivedCount() {
            return receivedRecipes.size();
        }
    }
}
