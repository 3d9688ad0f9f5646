/*
 * One-name key: it orders by name against other one-name keys and sorts before every other kind.
 */
package org.quarevik.relatable.keys;

import java.util.UUID;

public record SelectionKey1(String name) implements SelectionKey {

    @Override
    public int compareTo(SelectionKey o) {
        return switch (o) {
            case SelectionKey1 so -> name.compareTo(so.name);
            default -> -1;
        };
    }

    /**
     * Wraps a random UUID in double underscores, giving a fresh name per call.
     */
    public static SelectionKey1 mkRandom() {
        return new SelectionKey1("__" + UUID.randomUUID().toString() + "__");
    }
}
