/*
 * Wraps an object with a digest so that two wrappers are equal exactly when their digest bytes
 * match, whatever the object or function.
 */
package org.quarevik.relatable.index.text;

import java.util.Arrays;
import java.util.function.Function;

public record Hashed<T>(T obj, Function<T, String> transformFunc, byte[] hash, int hashValue) {

    public Hashed(T obj, Function<T, String> transformFunc, byte[] hash) {
        // Derives the hash value once from the digest bytes, so hashCode never rescans the array.
        this(obj, transformFunc, hash, Arrays.hashCode(hash));
    }

    @Override
    public int hashCode() {
        return hashValue;
    }

    @Override
    public boolean equals(Object o) {
        return (o != null) && (o instanceof Hashed oo) && (Arrays.equals(hash, oo.hash));
    }
}
