/*
 * Selection key made of an ordered list of keys. Keys compare pairwise from the front until one
 * differs; when all shared positions match, the shorter list sorts first, so (a) precedes (a, b).
 * Equality and hash follow the element array.
 */
package org.quarevik.relatable.keys;

import java.util.Arrays;

public record ComboSelectionKey(SelectionKey... keys) implements SelectionKey  {

    @Override
    public int compareTo(SelectionKey o) {
        // A key of another kind compares as a combination of one.
        SelectionKey[] other = o instanceof ComboSelectionKey combo ? combo.keys : new SelectionKey[]{o};
        int c = 0;
        for (int i = 0; c == 0 && i < keys.length && i < other.length; i++) {
            c = keys[i].compareTo(other[i]);
        }
        return c != 0 ? c : Integer.compare(keys.length, other.length);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Only an exact ComboSelectionKey can be equal, even where another key compares as zero.
        if (!obj.getClass().equals(ComboSelectionKey.class))
            return false;
        return Arrays.equals(keys, ((ComboSelectionKey) obj).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }
}
