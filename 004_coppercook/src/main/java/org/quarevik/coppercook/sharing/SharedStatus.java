/*
 * Sealed set of three sharing states, where each received state keeps both its send and receive
 * instants. Records compare by value and are Serializable for Java serialization.
 */
package org.quarevik.coppercook.sharing;

import java.io.Serializable;
import java.time.Instant;

public sealed interface SharedStatus extends Serializable permits SharedStatus.IntendingToShare, SharedStatus.SuccessfullySent, SharedStatus.SuccessfullyReceived {

    record IntendingToShare() implements SharedStatus {}

    record SuccessfullySent(Instant sentAt) implements SharedStatus {}

    record SuccessfullyReceived(Instant sentAt, Instant receivedAt) implements SharedStatus {}
}
