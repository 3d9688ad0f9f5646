/*
 * Immutable generic pair of two independently typed values, compared by value.
 */
package org.quarevik.relatable.tuple;

public record Tuple<S1, S2>(S1 one, S2 two) {
}
