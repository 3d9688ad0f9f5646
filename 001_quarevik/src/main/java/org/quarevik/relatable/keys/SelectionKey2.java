/*
 * Two-name key ordered by first name, then by second. It sorts before three-name keys and after
 * every other kind, one-name keys included.
 */
package org.quarevik.relatable.keys;

public record SelectionKey2(String name1, String name2) implements SelectionKey {

    /**
     * Builds the key from the names of two one-name keys, in order.
     */
    public SelectionKey2(SelectionKey1 filterKey, SelectionKey1 filterKey2) {
        this(filterKey.name(), filterKey2.name());
    }
    
    @Override
    public int compareTo(SelectionKey o) {
        return switch (o) {
            case SelectionKey2 so -> {
                int cmp = name1.compareTo(so.name1);
                if (cmp == 0)
                    cmp = name2.compareTo(so.name2);
                yield cmp;
            }
            case SelectionKey3 so -> -1;
            default -> 1;
        };
    }
}
