/*
 * Declares a tree keyed by paths of K with payloads P, where paths are added and selectors pick
 * subtrees or the payloads they hold.
 */
package org.quarevik.relatable;

import java.util.Collection;

import org.quarevik.core.collections.HashTree;
import org.quarevik.relatable.selectors.SingleSelector;

public interface RelatableTree<K,  P>
extends SerializationSupport {

    P addPath(Collection<K> keys);

    Collection<P> selectPayloads(final SingleSelector<HashTree<K, P>>... select);

    Collection<HashTree<K, P>> selectSubtrees(SingleSelector<HashTree<K, P>>... select);

    int size();
}
