package org.quarevik.largus;

/**
 * Actor message; a null entry means complete the given context.
 */
record LogMessage(LogContext context, LogEntry entry) {

    LogMessage(LogContext context) {
        this(context, null);
    }
}
