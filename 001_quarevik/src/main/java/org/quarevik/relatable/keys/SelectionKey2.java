package org.quarevik.relatable.keys;

public record SelectionKey2(String name1, String name2) implements SelectionKey {

    public SelectionKey2(SelectionKey1 filterKey, SelectionKey1 filterKey2) {
        this(filterKey.name(), filterKey2.name());
    }
    
    @Override
    public int compareTo(SelectionKey o) {
        // Orders by name1 and then name2. SelectionKey3 sorts after this key, and every other type
        // sorts before it.
        return switch (o) {
            case SelectionKey2 so -> {
                int n1 = name1.compareTo(so.name1);
                if (n1 == 0)
                    n1 = name2.compareTo(so.name2);
                yield n1;
            }
            case SelectionKey3 so -> -1;
            default -> 1;
        };
    }
}
