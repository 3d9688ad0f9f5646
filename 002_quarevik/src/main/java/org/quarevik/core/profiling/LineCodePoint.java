package org.quarevik.core.profiling;

/**
 * One sampled frame at a source line of a method.
 */
public record LineCodePoint(long threadId, String className, String methodName, int lineNumber) implements CodePoint {
}
