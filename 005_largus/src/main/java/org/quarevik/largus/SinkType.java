package org.quarevik.largus;

/**
 * Output target types for log sinks.
 * <p>
 * These types determine where and how log entries are written.
 * </p>
 */
public enum SinkType {
    /** Console output */
    CONSOLE,

    /** Log files with optional size and daily rotation */
    FILE,

    /** In-memory buffer */
    MEMORY
}
