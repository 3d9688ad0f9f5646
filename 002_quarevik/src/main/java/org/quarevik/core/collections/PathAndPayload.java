/*
 * Pairs a key path with the payload stored at its end.
 */
package org.quarevik.core.collections;

import java.util.Collection;

public record PathAndPayload<K,P>(Collection<K> path, P payload) {
}
