/*
 * Marks where a thread started, with a line number that is always 0.
 */
package org.quarevik.core.profiling;

public record StartThreadCodePoint (long threadId, String className, String methodName) implements CodePoint {
    @Override
    public int lineNumber() {
        return 0;
    }
}
