/*
 * An id-bearing type whose updateTo builds a T around a replacement linked object.
 */
package org.quarevik.relatable;

import org.quarevik.relatable.keys.HasID;

public interface UpdateableObject<T> extends HasID {
    T updateTo(HasID newItem);


}
