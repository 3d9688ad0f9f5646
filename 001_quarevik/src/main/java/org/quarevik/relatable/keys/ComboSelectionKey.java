package org.quarevik.relatable.keys;

import java.util.Arrays;

public record ComboSelectionKey(SelectionKey... keys) implements SelectionKey  {

    @Override
    public int compareTo(SelectionKey o) {
        int c = 0;
        for (int i = 0; c == 0; ) {
            c = keys[i++].compareTo(o);
        }
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // The exact class is required, and the component keys must match in order.
        if (!obj.getClass().equals(ComboSelectionKey.class))
            return false;
        return Arrays.equals(keys, ((ComboSelectionKey) obj).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }
}
