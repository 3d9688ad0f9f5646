/*
 * Receives log batches; defaults send one entry through write under its context id and level,
 * report TRACE as minimum level, and close by flushing.
 */
package org.quarevik.largus;

import java.util.List;

public interface LogSink {

    void write(List<LogEntry> entries, String contextId, LogLevel contextHighestSeverity);

    default void writeImmediate(LogEntry entry) {
        write(List.of(entry), entry.getContextId().toString(), entry.getLevel());
    }

    default LogLevel getMinimumLevel() {
        return LogLevel.TRACE;
    }

    default void flush() {
    }

    default void close() {
        flush();
    }
}
