/*
 * Immutable generic triple holding three independently typed values, compared by value.
 */
package org.quarevik.relatable.tuple;

public record Tup3<S1, S2, S3>(S1 one, S2 two, S3 three) {
}
