package org.quarevik.coppercook.sharing;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.quarevik.relatable.Relatable;
import org.quarevik.relatable.RelatableList;
import org.quarevik.relatable.selectors.SingleSelector;
import org.quarevik.relatable.selectors.SingleValueSelector;

/**
 * Single source of truth for all sharing-related state.
 *
 * <p>All sharability tracking and per-subscriber status lives here,
 * keyed by {@link RecipeSharingRecord}.  This provides a single place to
 * query, mutate, and persist all sharing state.</p>
 *
 * <p>The push cycle reads this store's records to find recipes still
 * needing to be sent to each subscriber, encrypts/uploads them, and then
 * marks them {@link SharedStatus.SuccessfullySent}.</p>
 *
 * <p>Backed by an Avro-serialized {@link Relatable} via
 * {@link ClientAvroPersistence}.</p>
 */
class SharingStateStore {

    private static final Logger LOGGER = Logger.getLogger(SharingStateStore.class.getName());

    /** Avro persistence for loading / saving the Relatable. */
    private final ClientAvroPersistence persistence;

    /** The backing relatable collection of sharing records. */
    private final Relatable<RecipeSharingRecord> records;

    /** Selector: find the sharing record for a specific recipe UUID. */
    private final SingleValueSelector<RecipeSharingRecord, UUID> byRecipeIdSelector;

    /** Selector: find all sharing records where shareable == true. */
    private final SingleValueSelector<RecipeSharingRecord, Boolean> byShareableSelector;

    /**
     * Creates a new SharingStateStore backed by the given persistence layer.
     *
     * @param persistence the client-mode Avro persistence
     */
    public SharingStateStore(ClientAvroPersistence persistence) {
        this.persistence = persistence;
        // Loaded once at construction; if nothing is persisted, the store starts with an empty
        // list.
        this.records = persistence.loadSharingState()
                .orElseGet(RelatableList::new);

        this.byRecipeIdSelector = new SingleValueSelector<>(
                "recipeId",
                RecipeSharingRecord::recipeId,
                null
        );
        this.byShareableSelector = new SingleValueSelector<>(
                "shareable",
                RecipeSharingRecord::shareable,
                Boolean.TRUE,
                true
        );
    }

    // =========================================================================
    // QUERIES
    // =========================================================================

    /**
     * Returns the sharing record for the given recipe UUID, or {@code null}
     * if no record exists (meaning the recipe is not shareable / untracked).
     */
    public RecipeSharingRecord findByRecipeId(UUID recipeId) {
        // Returns the first match. The mutations below look up before adding, so this class adds
        // at most one record per recipe id.
        Collection<RecipeSharingRecord> results =
                records.select(byRecipeIdSelector.withValue(recipeId));
        return results.isEmpty() ? null : results.iterator().next();
    }

    /**
     * Returns all records where the recipe is currently intended to be
     * shareable (i.e. {@code shareable == true}).
     */
    public Collection<RecipeSharingRecord> findAllShareable() {
        return records.select(byShareableSelector.withValue(true));
    }

    /**
     * Returns all shareable records that still need to be pushed to the
     * given subscriber.
     *
     * <p>The sync process uses this list to decide what to push (and retry)
     * for each subscriber.</p>
     *
     * @param subscriberId the contact to check
     * @return list of records still needing a push to this subscriber
     */
    public List<RecipeSharingRecord> findNeedingPushTo(UUID subscriberId) {
        // Filters on shareable first, so unshared records are never offered for push whatever
        // their subscriber status. Stream.toList returns an unmodifiable list.
        return findAllShareable().stream()
                .filter(r -> r.needsPushTo(subscriberId))
                .toList();
    }

    /**
     * Returns the share chain for the given recipe, or an empty chain
     * if the recipe has no sharing record.
     *
     * <p>Convenience method that avoids repeated null checks at call
     * sites.</p>
     */
    public ShareChain getShareChain(UUID recipeId) {
        RecipeSharingRecord record = findByRecipeId(recipeId);
        return record != null ? record.shareChain() : ShareChain.empty();
    }

    /**
     * Returns all sharing records in the store (shareable and unshareable).
     */
    public Collection<RecipeSharingRecord> findAll() {
        // Copies into an unmodifiable list; later mutations are not reflected in it.
        return records.stream().toList();
    }

    // =========================================================================
    // MUTATIONS — each method saves automatically
    // =========================================================================

    /**
     * Marks a recipe as shareable.  Creates a new sharing record if one
     * doesn't exist yet.  No-op if the record already exists and is
     * already shareable.
     *
     * @param recipeId the recipe to mark as shareable
     */
    public void markShareable(UUID recipeId) {
        RecipeSharingRecord existing = findByRecipeId(recipeId);
        if (existing == null) {
            records.add(RecipeSharingRecord.newShareable(recipeId));
        } else if (!existing.shareable()) {
            records.replace(existing, existing.withShareable(true));
        } else {
            // Already shareable — no-op
            return;
        }
        // Saves only when something changed, so repeated calls do not rewrite the file.
        save();
    }

    /**
     * Marks a recipe as NOT shareable (unshared).  The sharing record is
     * kept but replaced by its unshared version.
     *
     * @param recipeId the recipe to unshare
     */
    public void markNotShareable(UUID recipeId) {
        RecipeSharingRecord existing = findByRecipeId(recipeId);
        // Only shareable records change. Missing or already-unshared records are left alone and
        // nothing is saved.
        if (existing != null && existing.shareable()) {
            records.replace(existing, existing.unshared());
            save();
        }
        // If no record exists or it's already unshared, no-op
    }

    /**
     * Records that a recipe was received from another user.  Creates a
     * new record with the incoming share chain.
     *
     * <p>If a record already exists for this recipe ID, it is replaced.</p>
     *
     * @param recipeId   the local UUID of the received recipe
     * @param shareChain the share chain from the received recipe file
     */
    public void recordReceived(UUID recipeId, ShareChain shareChain) {
        RecipeSharingRecord existing = findByRecipeId(recipeId);
        if (existing != null) {
            LOGGER.warning("Received recipe " + recipeId
                    + " already has a sharing record — replacing");
            // The replacement is built only from the id and chain, so nothing of the previous
            // record, such as subscriber statuses, is carried over.
            records.replace(existing, RecipeSharingRecord.received(recipeId, shareChain));
        } else {
            records.add(RecipeSharingRecord.received(recipeId, shareChain));
        }
        save();
    }

    /**
     * Updates the subscriber status for a recipe, creating a shareable
     * record first if none exists.
     *
     * @param recipeId    the recipe whose status to update
     * @param subscriberId the subscriber contact
     * @param status      the new shared status
     */
    public void updateSubscriberStatus(UUID recipeId,
                                       UUID subscriberId,
                                       SharedStatus status) {
        // Updating a recipe with no record creates one via newShareable, so this also makes that
        // recipe shareable.
        RecipeSharingRecord existing = findByRecipeId(recipeId);
        if (existing == null) {
            // Create a shareable record if one doesn't exist
            existing = RecipeSharingRecord.newShareable(recipeId);
            // The record added is the one carrying the status, not the bare new record.
            records.add(existing.withSubscriberStatus(subscriberId, status));
        } else {
            records.replace(existing, existing.withSubscriberStatus(subscriberId, status));
        }
        save();
    }

    /**
     * Marks a recipe as "intending to share" with a specific subscriber.
     * Convenience wrapper around {@link #updateSubscriberStatus}.
     */
    public void markIntendingToShare(UUID recipeId, UUID subscriberId) {
        updateSubscriberStatus(recipeId, subscriberId, new SharedStatus.IntendingToShare());
    }

    /**
     * Marks a recipe as successfully sent to a specific subscriber.
     * Convenience wrapper around {@link #updateSubscriberStatus}.
     */
    public void markSent(UUID recipeId, UUID subscriberId, Instant sentAt) {
        updateSubscriberStatus(recipeId, subscriberId,
                new SharedStatus.SuccessfullySent(sentAt));
    }

    /**
     * Marks a recipe as successfully received by a specific subscriber.
     * Convenience wrapper around {@link #updateSubscriberStatus}.
     */
    public void markReceived(UUID recipeId, UUID subscriberId,
                             Instant sentAt, Instant receivedAt) {
        updateSubscriberStatus(recipeId, subscriberId,
                new SharedStatus.SuccessfullyReceived(sentAt, receivedAt));
    }

    /**
     * Removes the sharing record for a recipe.  If no record exists, this
     * is a no-op.
     *
     * @param recipeId the recipe whose record to remove
     */
    public void removeRecord(UUID recipeId) {
        RecipeSharingRecord existing = findByRecipeId(recipeId);
        if (existing != null) {
            records.remove(existing);
            save();
        }
    }

    // =========================================================================
    // INTERNAL
    // =========================================================================

    /** Saves the backing relatable to disk via the persistence layer. */
    private void save() {
        // Writes the whole collection on every mutation, on the calling thread.
        persistence.saveSharingState(records);
    }
}
