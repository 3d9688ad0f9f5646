package org.quarevik.largus;

import java.util.List;
import java.util.Objects;

/**
 * Minimal sink factory.
 *
 * Creates sink instances from SinkConfig objects.
 * No caching or complex management - just simple instance creation.
 */
public final class SinkFactory {

    private SinkFactory() {}

    /**
     * Create a LogSink from a SinkConfig.
     *
     * @param config sink configuration
     * @return configured LogSink instance
     * @throws NullPointerException if config is null
     * @throws SinkCreationException if sink creation fails
     */
    public static LogSink create(SinkConfig config) {
        Objects.requireNonNull(config, "config cannot be null");

        try {
            // The switch has no default, so adding a SinkType constant without a case here fails
            // compilation.
            LogSink sink = switch (config.getType()) {
                case CONSOLE -> createConsoleSink(config);
                case FILE -> createFileSink(config);
                case MEMORY -> createMemorySink(config);
            };

            // Wrap with filtering if cnFilter is specified
            return wrapWithFilters(sink, config);

        } catch (Exception e) {
            // Anything thrown inside the try is wrapped with the sink's name and type, including
            // the NullPointerException a null type raises in the switch. A null config fails
            // earlier and is not wrapped.
            throw new SinkCreationException("Failed to create sink '" +
                config.getName() + "' of type '" + config.getType() + "'", e);
        }
    }

    /**
     * Wrap sink with filtering capabilities if needed.
     */
    private static LogSink wrapWithFilters(LogSink sink, SinkConfig config) {
        // Only cnFilter filtering is supported
        if (config.getCnFilter() != null) {
            return new FilteredLogSink(sink, config);
        }
        return sink;
    }

    // Private factory methods for each sink type

    private static LogSink createConsoleSink(SinkConfig config) {
        // Console sinks default to CONTEXT, while memory sinks default to TRACE.
        LogLevel minLevel = config.getMinLevel() != null ? config.getMinLevel() : LogLevel.CONTEXT;
        // Color detection reads the environment on every console sink creation, whatever the
        // config holds.
        boolean colorized = config.isColorized(detectColorSupport());

        return new ConsoleLogSink(colorized, minLevel);
    }

    private static LogSink createFileSink(SinkConfig config) {
        FileLogSink.Builder builder = FileLogSink.builder()
            .path(config.getFilename());

        // A null setting leaves the builder's own default in place. The same holds for the
        // optional settings below.
        if (config.getMinLevel() != null) {
            builder.minimumLevel(config.getMinLevel());
        }

        // Apply file-specific configurations
        if (config.getMaxFileSize() != null) {
            builder.maxFileSize(config.getMaxFileSize());
        }

        if (config.getRotateDaily() != null) {
            builder.rotateDaily(config.getRotateDaily());
        }

        if (config.getAsync() != null) {
            builder.async(config.getAsync());
        }

        return builder.build();
    }

    private static LogSink createMemorySink(SinkConfig config) {
        LogLevel minLevel = config.getMinLevel() != null ? config.getMinLevel() : LogLevel.TRACE;

        if (config.getCapacity() != null) {
            return new MemoryLogSink(minLevel, config.getCapacity());
        } else {
            return new MemoryLogSink(minLevel);
        }
    }

    /**
     * Simple color detection for console sinks.
     */
    private static boolean detectColorSupport() {
        // Check common terminal environment variables
        String term = System.getenv("TERM");
        // Any TERM value containing these substrings counts, but "linux" must match exactly.
        if (term != null && (term.contains("color") || term.contains("xterm") ||
            term.contains("256") || term.equals("linux"))) {
            return true;
        }

        // Check for IDE environments
        if (System.getenv("IDEA_INITIAL_DIRECTORY") != null) {
            return true; // IntelliJ IDEA
        }

        // Check for CI environments
        if (System.getenv("CI") != null || System.getenv("GITHUB_ACTIONS") != null) {
            return true;
        }

        // Otherwise, only when a console is attached
        return System.console() != null;
    }

    /**
     * Exception thrown when sink creation fails.
     */
    public static class SinkCreationException extends RuntimeException {
        public SinkCreationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Wrapper sink that filters entries based on cnFilter.
     */
    private static class FilteredLogSink implements LogSink {
        private final LogSink delegate;
        private final SinkConfig config;

        FilteredLogSink(LogSink delegate, SinkConfig config) {
            this.delegate = delegate;
            this.config = config;
        }

        @Override
        public LogLevel getMinimumLevel() {
            // The filter narrows by logger name only and leaves the delegate's level threshold
            // unchanged.
            return delegate.getMinimumLevel();
        }

        @Override
        public void write(List<LogEntry> entries, String contextId, LogLevel contextHighestSeverity) {
            // Filter entries based on cnFilter before passing to delegate
            List<LogEntry> filtered = entries.stream()
                .filter(e -> config.acceptsCn(e.getLoggerName()))
                .toList();

            // A batch is forwarded only if some entries pass the filter, so the delegate never
            // receives an empty write. This includes an input batch that was already empty.
            if (!filtered.isEmpty()) {
                delegate.write(filtered, contextId, contextHighestSeverity);
            }
        }

        @Override
        public void writeImmediate(LogEntry entry) {
            // Apply filtering for immediate writes too
            if (config.acceptsCn(entry.getLoggerName())) {
                delegate.writeImmediate(entry);
            }
        }

        @Override
        public void flush() {
            delegate.flush();
        }

        @Override
        public void close() {
            delegate.close();
        }

        // Expose the delegate for internal access
        public LogSink getDelegate() {
            return delegate;
        }
    }
}
