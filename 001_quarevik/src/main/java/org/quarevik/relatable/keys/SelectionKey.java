/*
 * Marker type for keys that compare with one another and serialize.
 */
package org.quarevik.relatable.keys;

import java.io.Serializable;

public interface SelectionKey extends Comparable<SelectionKey>, Serializable {
}
