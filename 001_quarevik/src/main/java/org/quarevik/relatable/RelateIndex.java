/*
 * Contract for an index answering selector queries; reindexing by default removes the previous
 * object before adding its replacement.
 */
package org.quarevik.relatable;

import java.io.Serializable;
import java.util.Collection;

import org.quarevik.relatable.selectors.Selector;

public interface RelateIndex<T> extends Serializable {

    void indexAll(Iterable<T> objects);

    void indexObj(T obj);

    Collection<T> filterWith(Selector<T> select);

    void deindexObj(T obj);

    default void reindexObj(T prev, T newObj) {
        deindexObj(prev);
        indexObj(newObj);
    }

}
