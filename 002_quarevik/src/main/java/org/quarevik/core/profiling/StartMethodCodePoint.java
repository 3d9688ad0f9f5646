/*
 * Code point for entering a method; its line number is always 0.
 */
package org.quarevik.core.profiling;

public record StartMethodCodePoint (long threadId, String className, String methodName) implements CodePoint {
    @Override
    public int lineNumber() {
        return 0;
    }
}
