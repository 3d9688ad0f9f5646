/*
 * A sampled position: owning thread id, class, method and line.
 */
package org.quarevik.core.profiling;

public interface CodePoint {
    long threadId();
    String className();
    String methodName();
    int lineNumber();
}
