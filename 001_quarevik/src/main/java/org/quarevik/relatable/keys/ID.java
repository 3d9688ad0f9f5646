/*
 * Identifier wrapping a comparable value; two identifiers order by comparing those wrapped values.
 */
package org.quarevik.relatable.keys;

import java.io.Serializable;

public interface ID<T extends Comparable<T>> extends Serializable, Comparable<ID<T>> {

    @Override
    default public int compareTo(ID<T> o) {
        return idValue().compareTo(o.idValue());
    }
    
    T idValue();
}
