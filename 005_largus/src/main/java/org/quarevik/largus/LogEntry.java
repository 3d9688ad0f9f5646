/*
 * Immutable log record, built through its Builder; a changed record is made by copying an entry
 * back into a builder. The constructor requires a level and fills in the current time and calling
 * thread's name when they were left null. It also freezes a copy of the attributes, so later
 * builder edits never reach a built entry. LogContext stamps each entry with a context id and
 * merged attributes through toBuilder before buffering it.
 */
package org.quarevik.largus;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class LogEntry {

    private final Instant timestamp;
    private final LogLevel level;
    private final String message;
    private final Throwable throwable;
    private final String loggerName;
    private final String threadName;
    private final Map<String, Object> attributes;
    private final StackTraceElement source;
    private final Object contextId;

    private LogEntry(Builder builder) {
        // Defaults are taken at build time, so the thread recorded is the one calling build unless
        // threadName was set; through toBuilder, the original time and thread carry over.
        this.timestamp = builder.timestamp != null ? builder.timestamp : Instant.now();
        this.level = Objects.requireNonNull(builder.level, "LogLevel is required");
        this.message = builder.message;
        this.throwable = builder.throwable;
        this.loggerName = builder.loggerName;
        this.threadName = builder.threadName != null ? builder.threadName : Thread.currentThread().getName();
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(builder.attributes));
        this.source = builder.source;
        this.contextId = builder.contextId;
        // Checked only when the JVM runs with assertions enabled.
        assert contextId != null;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public LogLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public Optional<Throwable> getThrowable() {
        return Optional.ofNullable(throwable);
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getThreadName() {
        return threadName;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Optional<StackTraceElement> getSource() {
        return Optional.ofNullable(source);
    }

    public Object getContextId() {
        return contextId;
    }

    public boolean isContextOnly() {
        return level == LogLevel.CONTEXT;
    }

    public boolean isError() {
        return level == LogLevel.ERROR;
    }

    /**
     * Returns a new entry with the key added or replaced, keeping timestamp and thread; this entry
     * is unchanged.
     */
    public LogEntry withAttribute(String key, Object value) {
        var newAttrs = new LinkedHashMap<>(attributes);
        newAttrs.put(key,value);
        return new Builder(this)
                .attributes(newAttrs)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder(this);
    }


    @Override
    public String toString() {
        // Shape is timestamp, bracketed level, optional "logger - ", message, the attribute map if
        // non-empty, then only the throwable's message without its stack trace; a null message
        // prints as "null".
        var sb = new StringBuilder();
        sb.append(timestamp).append(" ");
        sb.append("[").append(level).append("] ");
        if (loggerName != null) {
            sb.append(loggerName).append(" - ");
        }
        sb.append(message);
        if (!attributes.isEmpty()) {
            sb.append(" ").append(attributes);
        }
        if (throwable != null) {
            sb.append(" [Exception: ").append(throwable.getMessage()).append("]");
        }
        return sb.toString();
    }

    public static final class Builder {
        private Instant timestamp;
        private LogLevel level;
        private String message;
        private Throwable throwable;
        private String loggerName;
        private String threadName;
        private Map<String, Object> attributes = new LinkedHashMap<>();
        private StackTraceElement source;
        private Object contextId;

        public Builder() {
        }

        /**
         * The attribute map is copied so editing the builder leaves the source entry untouched.
         */
        private Builder(LogEntry entry) {
            this.timestamp = entry.timestamp;
            this.level = entry.level;
            this.message = entry.message;
            this.throwable = entry.throwable;
            this.loggerName = entry.loggerName;
            this.threadName = entry.threadName;
            this.attributes = new LinkedHashMap<>(entry.attributes);
            this.source = entry.source;
            this.contextId = entry.contextId;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder level(LogLevel level) {
            this.level = level;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder message(String format, Object... args) {
            // Formats immediately, so a bad pattern throws here rather than at build.
            this.message = String.format(format, args);
            return this;
        }

        public Builder throwable(Throwable throwable) {
            this.throwable = throwable;
            return this;
        }

        public Builder loggerName(String loggerName) {
            this.loggerName = loggerName;
            return this;
        }

        public Builder threadName(String threadName) {
            this.threadName = threadName;
            return this;
        }

        public Builder attribute(String key, Object value) {
            // Adds to the current map, whereas attributes(Map) replaces the whole map with a copy
            // and drops earlier keys.
            this.attributes.put(key, value);
            return this;
        }

        public Builder attributes(Map<String, Object> attributes) {
            this.attributes = new LinkedHashMap<>(attributes);
            return this;
        }

        public Builder source(StackTraceElement source) {
            this.source = source;
            return this;
        }

        public Builder contextId(Object contextId) {
            this.contextId = contextId;
            return this;
        }

        /**
         * Each call makes a new entry from the current builder state, so one builder can build
         * several; with no timestamp set, each gets its own build time.
         */
        public LogEntry build() {
            return new LogEntry(this);
        }
    }
}
