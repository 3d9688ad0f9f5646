/*
 * A DirtyState that also hands out a value through get().
 */
package org.quarevik.core.databox;

public interface DataBox<T> extends DirtyState {
    T get();
}
