/*
 * Three-name key ordered by first name, then second, then third, and sorted after every other kind
 * of key.
 */
package org.quarevik.relatable.keys;

public record SelectionKey3(String name1, String name2, String name3) implements SelectionKey {

    /**
     * Builds the key from the names of three one-name keys, in order.
     */
    public SelectionKey3(SelectionKey1 filterKey, SelectionKey1 filterKey2, SelectionKey1 filterKey3) {
        this(filterKey.name(), filterKey2.name(), filterKey3.name());
    }
    
    @Override
    public int compareTo(SelectionKey o) {
        return switch (o) {
            case SelectionKey3 so -> {
                int cmp = name1.compareTo(so.name1);
                if (cmp == 0)
                    cmp = name2.compareTo(so.name2);
                if (cmp == 0)
                    cmp = name3.compareTo(so.name3);
                yield cmp;
            }
            // Any key that is not three-name compares as smaller.
            default -> 1;
        };
    }


}
