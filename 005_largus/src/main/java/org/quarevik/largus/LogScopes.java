/*
 * Routes log entries and context completions through one queue actor, and writes flushed batches
 * to a shared, static list of sinks. Callers send LogMessage values, and the actor calls
 * LogContext.addEntry or complete, which call back into writeTo or writeImmediate here. The sink
 * list and flush-level filter start as one console sink and default levels. setConfig,
 * resetToDefaults and the sink methods replace them. LogContextCarrier binds a context for code
 * that logs and then completes it.
 */
package org.quarevik.largus;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quarevik.core.actors.BlockingQueueActor;

final class LogScopes {

    /**
     * Hands each queued LogMessage to handleNewLog; addLogEntry, send and
     * LogContextCarrier.complete all feed it.
     */
    private static final BlockingQueueActor<LogMessage> actor = new BlockingQueueActor<>(LogScopes::handleNewLog);
    /**
     * Copy-on-write, so each loop over the sinks sees a fixed snapshot even while sinks are added
     * or removed.
     */
    private static final List<LogSink> globalSinks = new CopyOnWriteArrayList<>();
    private static volatile FlushLevelConfig flushLevelConfig = FlushLevelConfig.defaults();
    /**
     * Null until setConfig runs, and again after resetToDefaults; getSink returns null while it
     * is.
     */
    private static volatile LoggingConfig currentConfig = null;

    static {
        globalSinks.add(new ConsoleLogSink());
        actor.start();
        // The hook first waits until the actor has handled a marker context sent after everything
        // else, so earlier messages reach the sinks before they close. Each sink failure is
        // ignored so the remaining sinks still close, and the actor is closed last.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            awaitDelivery();
            for (var sink : globalSinks) {
                try {
                    sink.close();
                } catch (Exception ignore) {
                }
            }
            actor.close();
        }));
    }

    /**
     * Sinks are fed by the actor in order, so once a context sent after everything else has
     * completed, all earlier entries have reached the sinks.
     */
    static void awaitDelivery() {
        var marker = beginContext();
        marker.complete();
        while (!marker.getContext().isCompleted()) Thread.onSpinWait();
    }

    static void addLogEntry(LogContext context, LogEntry entry) {
        actor.send(new LogMessage(context, entry));
    }

    private static void handleNewLog(LogMessage msg) {
        // An entry without a context is written at once, tagged "No Context". An entry with a
        // context is buffered there, and a context alone completes it. When both are null, nothing
        // happens.
        if (msg.entry() != null) {
            if (msg.context() == null) {
                writeImmediate(msg.entry().withAttribute("CONTEXT", "No Context"));
            } else {
                msg.context().addEntry(msg.entry());
            }
        } else if (msg.context() != null) {
            msg.context().complete();
        }
    }

    static void send(LogMessage msg) {
        actor.send(msg);
    }

    private LogScopes() {
    }

    static void setConfig(LoggingConfig config) {
        Objects.requireNonNull(config, "config cannot be null");
        // Old sinks are closed before new ones are built; a close failure is printed to stderr and
        // the rest still close.
        for (var sink : globalSinks) {
            try {
                sink.close();
            } catch (Exception e) {
                System.err.println("Error closing sink: " + e.getMessage());
            }
        }
        globalSinks.clear();
        flushLevelConfig = config.getFlushLevelConfig();

        // Create and add sinks from config
        for (var sinkConfig : config.getSinks()) {
            if (sinkConfig.isEnabled()) {
                var sink = SinkFactory.create(sinkConfig);
                globalSinks.add(sink);
            }
        }
        for (var sink : config.getDirectSinks()) {
            globalSinks.add(sink);
        }
        currentConfig = config;
    }

    public static LoggingConfig getConfig() {
        return currentConfig;
    }

    public static void resetToDefaults() {
        // Close and remove all sinks
        for (var sink : globalSinks) {
            try {
                sink.close();
            } catch (Exception ignore) {
            }
        }
        globalSinks.clear();
        flushLevelConfig = FlushLevelConfig.defaults();
        currentConfig = null;
        globalSinks.add(new ConsoleLogSink());
    }

    public static LogContextCarrier beginContext() {
        return beginContext(LogContext.generateId());
    }

    /**
     * The parent is whatever context is bound in the caller's current scope, or none outside one.
     */
    public static LogContextCarrier beginContext(String name) {
        var parentContext = LargusAround.getCurrentContext();
        var newContext = new LogContext(name, parentContext);
        return new LogContextCarrier(newContext);
    }

    public static void addSink(LogSink sink) {
        Objects.requireNonNull(sink, "sink cannot be null");
        globalSinks.add(sink);
    }

    public static boolean removeSink(LogSink sink) {
        return globalSinks.remove(sink);
    }

    public static void clearSinks() {
        globalSinks.clear();
    }

    public static List<LogSink> getSinks() {
        return List.copyOf(globalSinks);
    }

    public static LogSink getSink(String name) {
        if (currentConfig == null) {
            return null;
        }
        var sinkConfig = currentConfig.getSink(name);
        if (sinkConfig == null) {
            return null;
        }
        // Find the corresponding sink instance
        // Disabled sinks were never created, so count only the enabled ones
        int index = currentConfig.getSinks().stream().filter(SinkConfig::isEnabled).toList()
                .indexOf(sinkConfig);
        if (index >= 0 && index < globalSinks.size()) {
            return globalSinks.get(index);
        }
        return null;
    }

    public static void setFlushLevelConfig(FlushLevelConfig config) {
        flushLevelConfig = Objects.requireNonNull(config, "config cannot be null");
    }

    public static FlushLevelConfig getFlushLevelConfig() {
        return flushLevelConfig;
    }

    @Deprecated(since = "2.0", forRemoval = true)
    public static void setMinimumLevel(LogLevel level) {
        flushLevelConfig = FlushLevelConfig.fixed(level);
    }

    @Deprecated(since = "2.0", forRemoval = true)
    public static LogLevel getMinimumLevel() {
        return flushLevelConfig.getMinimumEntryLevel(LogLevel.INFO);
    }

    @Deprecated(since = "2.0", forRemoval = true)
    public static void setContextOnlyOnError(boolean onlyOnError) {
        if (onlyOnError) {
            flushLevelConfig = FlushLevelConfig.defaults();
        } else {
            flushLevelConfig = FlushLevelConfig.showAll();
        }
    }

    @Deprecated(since = "2.0", forRemoval = true)
    public static boolean isContextOnlyOnError() {
        return flushLevelConfig.getMinimumEntryLevel(LogLevel.INFO).getSeverity() < LogLevel.CONTEXT.getSeverity();
    }


    static void writeTo(List<LogEntry> entries, String contextId, LogLevel contextHighestSeverity) {
        if (entries.isEmpty()) {
            return;
        }
        // first we filter the entries according to our configuration
        var config = flushLevelConfig;
        var toWrite = entries.stream()
                .filter(e -> config.shouldInclude(e.getLevel(), contextHighestSeverity))
                .toList();

        if (toWrite.isEmpty()) { // nothing to write
            return;
        }

        // A failing sink is reported on stderr and skipped; the remaining sinks still receive the
        // batch.
        for (var sink : globalSinks) {
            try {
                sink.write(toWrite, contextId, contextHighestSeverity);
            } catch (Exception e) {
                System.err.println("LogSink error: " + e.getMessage());
            }
        }
    }

    static void writeImmediate(LogEntry entry) {
        for (var sink : globalSinks) {
            try {
                // The flush-level config is not applied here, only each sink's own minimum level.
                if (entry.getLevel().meetsThreshold(sink.getMinimumLevel())) {
                    sink.writeImmediate(entry);
                }
            } catch (Exception e) {
                System.err.println("LogSink error: " + e.getMessage());
            }
        }
    }

    @Deprecated(since = "2.0")
    static boolean shouldLog(LogLevel level) {
        // Returns true for every level, including null.
        return true;
    }

    public static final class LogContextCarrier implements AutoCloseable {
        private final LogContext context;
        private volatile boolean completed = false;

        LogContextCarrier(LogContext context) {
            this.context = context;
        }

        public void run(Runnable operation) {
            if (completed) {
                throw new IllegalStateException("Context has already been completed");
            }
            // Binding CURRENT_CONTEXT lets LargusAround.getCurrentContext, and so new contexts and
            // forPropagation, see this context inside the operation.
            ScopedValue.where(LargusAround.CURRENT_CONTEXT, context).run(operation);
        }

        public <T, X extends Exception> T call(ScopedValue.CallableOp<T, X> operation) throws X {
            if (completed) {
                throw new IllegalStateException("Context has already been completed");
            }
            return ScopedValue.where(LargusAround.CURRENT_CONTEXT, context).call(operation);
        }

        public LogContext getContext() {
            return context;
        }

        public void complete() {
            // Only the first call sends a completion message; later calls and close do nothing,
            // while run and call then throw.
            if (!completed) {
                completed = true;
                LogScopes.actor.send(new LogMessage(context));
            }
        }

        @Override
        public void close() {
            complete();
        }
    }
}
