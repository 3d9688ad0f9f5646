/*
 * Per-key object lists; ValueIndex calls deindex once a key's list becomes empty.
 */
package org.quarevik.relatable.index;

import java.util.List;

public interface ValueMap<T,R> {

    List<T> get(R key);

    void index(R key, T value);

    void deindex(R key);
}
