/*
 * Immutable, ordered list of sharer UUIDs. Appending returns a new chain, and the display form
 * joins names resolved through an AddressBook with arrows.
 */
package org.quarevik.coppercook.sharing;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public record ShareChain(List<UUID> sharers) {

    public ShareChain {
        // List.copyOf gives an unmodifiable copy and throws NullPointerException on a null list or
        // element, so withAppended(null) fails here.
        sharers = List.copyOf(sharers);
    }

    public static ShareChain empty() {
        return new ShareChain(List.of());
    }

    public ShareChain withAppended(UUID sharerUuid) {
        var extended = new ArrayList<>(sharers);
        extended.add(sharerUuid);
        return new ShareChain(extended);
    }

    public boolean isEmpty() {
        return sharers.isEmpty();
    }

    public int size() {
        return sharers.size();
    }

    public String resolveToDisplayString(AddressBook addressBook) {
        if (sharers.isEmpty()) return "";
        return sharers.stream()
                .map(addressBook::resolveDisplayName)
                .collect(Collectors.joining(" → "));
    }
}
