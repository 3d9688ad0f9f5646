package org.quarevik.coppercook.sharing;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sharing state of one recipe: whether it is shareable, the chain it arrived through and its
 * status per subscriber. Immutable; every change returns a new record.
 */
record RecipeSharingRecord(UUID recipeId, boolean shareable, ShareChain shareChain, Map<UUID, SharedStatus> sentTo) {

    RecipeSharingRecord {
        sentTo = Map.copyOf(sentTo);
    }

    static RecipeSharingRecord newShareable(UUID recipeId) {
        return new RecipeSharingRecord(recipeId, true, ShareChain.empty(), Map.of());
    }

    /** A recipe received from someone else; not shared on until it is marked shareable. */
    static RecipeSharingRecord received(UUID recipeId, ShareChain shareChain) {
        return new RecipeSharingRecord(recipeId, false, shareChain, Map.of());
    }

    RecipeSharingRecord withShareable(boolean isShareable) {
        return new RecipeSharingRecord(recipeId, isShareable, shareChain, sentTo);
    }

    RecipeSharingRecord unshared() {
        return withShareable(false);
    }

    RecipeSharingRecord withSubscriberStatus(UUID subscriberId, SharedStatus status) {
        Map<UUID, SharedStatus> updated = new HashMap<>(sentTo);
        updated.put(subscriberId, status);
        return new RecipeSharingRecord(recipeId, shareable, shareChain, updated);
    }

    /** Shareable, and not yet sent to (or received by) this subscriber. */
    boolean needsPushTo(UUID subscriberId) {
        return shareable && switch (sentTo.get(subscriberId)) {
            case null -> true;
            case SharedStatus.IntendingToShare i -> true;
            case SharedStatus.SuccessfullySent s -> false;
            case SharedStatus.SuccessfullyReceived r -> false;
        };
    }
}
