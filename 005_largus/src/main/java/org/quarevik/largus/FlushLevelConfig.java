package org.quarevik.largus;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Configuration for log flush policy, i.e. which log levels should be included
 * in a flush on context close based on the <b>highest</b> severity level
 * encountered in the context.
 * 
 * <h2>Concept</h2>
 * <p>
 * This configuration controls the <b>minimum entry level</b> to flush for each
 * possible context severity. When a context closes, the flush logic:
 * <ol>
 * <li>Determines the highest severity among entries in the context</li>
 * <li>Looks up the minimum entry level from this configuration</li>
 * <li>Flushes only entries at or above that level</li>
 * </ol>
 * </p>
 * 
 * <h2>Building Custom Configurations</h2>
 * 
 * <pre>{@code
 * // Default configuration
 * FlushLevelConfig defaultConfig = FlushLevelConfig.builder()
 *         .onError(LogLevel.CONTEXT)
 *         .onWarn(LogLevel.DEBUG) // entry level at or above DEBUG level
 *         .onInfo(LogLevel.INFO)
 *         .build();
 *
 * // Custom: nothing flushed for DEBUG and TRACE contexts
 * FlushLevelConfig customConfig = FlushLevelConfig.builder()
 *         .onError(LogLevel.CONTEXT)
 *         .onWarn(LogLevel.DEBUG)
 *         .onInfo(LogLevel.INFO)
 *         .onDebug(LogLevel.OFF)
 *         .onTrace(LogLevel.OFF)
 *         .build();
 * }</pre>
 */
public final class FlushLevelConfig {

    /**
     * The key is a context's highest severity; the value is the lowest entry level flushed for it.
     */
    private final EnumMap<LogLevel, LogLevel> levelMap;

    private FlushLevelConfig(EnumMap<LogLevel, LogLevel> levelMap) {
        // Copied so that later builder calls do not change an already built config.
        this.levelMap = new EnumMap<>(levelMap);
    }

    /**
     * Gets the minimum entry level to flush for the given context severity.
     * 
     * @param contextHighestSeverity the highest severity level in the context
     * @return the minimum entry level to flush
     */
    public LogLevel getMinimumEntryLevel(LogLevel contextHighestSeverity) {
        // The builder fills all six non-OFF keys, so this fallback is reached only for OFF, unless
        // on(OFF, ...) mapped it.
        return levelMap.getOrDefault(contextHighestSeverity, LogLevel.TRACE); // Falls back to TRACE for unmapped severities
    }

    /**
     * Checks if an entry should be included in the flush based on its level
     * and the context's highest severity.
     * 
     * @param entryLevel             the level of the entry being considered
     * @param contextHighestSeverity the highest severity of the context
     * @return true if the entry should be included in the flush output
     */
    public boolean shouldInclude(LogLevel entryLevel, LogLevel contextHighestSeverity) {
        LogLevel minimum = getMinimumEntryLevel(contextHighestSeverity);
        // For example, under defaults() a WARN context maps to DEBUG, so each entry level is
        // tested against DEBUG.
        return entryLevel.meetsThreshold(minimum);
    }

    /**
     * Returns an unmodifiable view of the level mappings.
     */
    public Map<LogLevel, LogLevel> getLevelMappings() {
        // A view of the internal map, which is never modified after construction.
        return Collections.unmodifiableMap(levelMap);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FlushLevelConfig{\n");
        for (LogLevel contextLevel : LogLevel.values()) {
            // OFF is skipped because the builder never pre-fills it. Here get would return null
            // and name() would throw. The other six keys are always present.
            if (contextLevel == LogLevel.OFF) {
                continue;
            }
            sb.append("  ").append(contextLevel.name())
                    .append(" -> ").append(levelMap.get(contextLevel).name()).append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

    // ========== Static Factory Methods ==========

    /**
     * Creates the default configuration:
     * <ul>
     * <li>ERROR context → CONTEXT and above</li>
     * <li>WARN context → DEBUG and above</li>
     * <li>INFO context → INFO and above</li>
     * <li>DEBUG, TRACE and CONTEXT contexts → OFF</li>
     * </ul>
     */
    public static FlushLevelConfig defaults() {
        // Same mappings as production(). It differs from a bare builder for DEBUG, TRACE and
        // CONTEXT, which the builder starts at DEBUG, TRACE and INFO rather than OFF.
        return builder()
                .onError(LogLevel.CONTEXT)
                .onWarn(LogLevel.DEBUG)
                .onInfo(LogLevel.INFO)
                .onDebug(LogLevel.OFF)
                .onTrace(LogLevel.OFF)
                .onContext(LogLevel.OFF)
                .build();
    }

    /**
     * Creates a configuration that uses CONTEXT as the minimum entry level
     * for every context severity. Useful for debugging.
     */
    public static FlushLevelConfig showAll() {
        return builder()
                .onError(LogLevel.CONTEXT)
                .onWarn(LogLevel.CONTEXT)
                .onInfo(LogLevel.CONTEXT)
                .onDebug(LogLevel.CONTEXT)
                .onTrace(LogLevel.CONTEXT)
                .onContext(LogLevel.CONTEXT)
                .build();
    }

    /**
     * Creates a configuration that shows a fixed minimum level regardless
     * of context severity. Useful if you need consistent logging behavior.
     * 
     * @param minimumLevel the minimum log level, i.e. at Level.ERROR, only errors will
     *                be logged
     */
    public static FlushLevelConfig fixed(LogLevel minimumLevel) {
        // Checked up front so that null fails with a named message.
        Objects.requireNonNull(minimumLevel, "minimumLevel cannot be null");
        return builder()
                .onError(minimumLevel)
                .onWarn(minimumLevel)
                .onInfo(minimumLevel)
                .onDebug(minimumLevel)
                .onTrace(minimumLevel)
                .onContext(minimumLevel)
                .build();
    }

    /**
     * Configuration for production: minimal output.
     * <ul>
     * <li>Error ← Context</li>
     * <li>Warn ← Debug</li>
     * <li>Info ← Info</li>
     * <li>Debug ← OFF</li>
     * <li>Trace ← OFF</li>
     * <li>Context ← OFF</li>
     * </ul>
     */
    public static FlushLevelConfig production() {
        return builder()
                .onError(LogLevel.CONTEXT)
                .onWarn(LogLevel.DEBUG)
                .onInfo(LogLevel.INFO)
                .onDebug(LogLevel.OFF)
                .onTrace(LogLevel.OFF)
                .onContext(LogLevel.OFF)
                .build();
    }

    /**
     * Configuration for development: more verbose.
     * <ul>
     * <li>Error ← Context</li>
     * <li>Warn ← Context</li>
     * <li>Info ← Debug</li>
     * <li>Debug ← DEBUG</li>
     * <li>Trace ← TRACE</li>
     * <li>Context ← CONTEXT</li>
     * </ul>
     */
    public static FlushLevelConfig development() {
        return builder()
                .onError(LogLevel.CONTEXT)
                .onWarn(LogLevel.CONTEXT)
                .onInfo(LogLevel.DEBUG)
                .onDebug(LogLevel.DEBUG)
                .onTrace(LogLevel.TRACE)
                .onContext(LogLevel.CONTEXT)
                .build();
    }

    // ========== Builder ==========

    /**
     * Creates a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for FlushLevelConfig.
     * 
     * <p>
     * <b>Semantics:</b> Each method specifies the <b>minimum entry level to
     * flush</b> for a context of the mentioned level, i.e. <code>onError()</code>
     * specifies the minimum entry level to flush when the context is an ERROR.
     * </p>
     */
    public static final class Builder {
        private final EnumMap<LogLevel, LogLevel> levelMap = new EnumMap<>(LogLevel.class);

        /**
         * Every context severity except OFF gets a starting value. Setting only onError, onWarn
         * and onInfo therefore leaves DEBUG→DEBUG, TRACE→TRACE and CONTEXT→INFO, not OFF as in
         * defaults().
         */
        private Builder() {
            // Initialize with sensible defaults
            levelMap.put(LogLevel.ERROR, LogLevel.CONTEXT);
            levelMap.put(LogLevel.WARN, LogLevel.DEBUG);
            levelMap.put(LogLevel.INFO, LogLevel.INFO);
            levelMap.put(LogLevel.DEBUG, LogLevel.DEBUG);
            levelMap.put(LogLevel.TRACE, LogLevel.TRACE);
            levelMap.put(LogLevel.CONTEXT, LogLevel.INFO);
        }

        /**
         * When context contains ERROR, flush entries of this level and above.
         */
        public Builder onError(LogLevel minimumEntryLevel) {
            // Null is rejected with NullPointerException at this call, not at build.
            levelMap.put(LogLevel.ERROR, Objects.requireNonNull(minimumEntryLevel));
            return this;
        }

        /**
         * When context contains WARN, flush entries of this level and above.
         */
        public Builder onWarn(LogLevel minimumEntryLevel) {
            levelMap.put(LogLevel.WARN, Objects.requireNonNull(minimumEntryLevel));
            return this;
        }

        /**
         * When context contains INFO, flush entries of this level and above.
         */
        public Builder onInfo(LogLevel minimumEntryLevel) {
            levelMap.put(LogLevel.INFO, Objects.requireNonNull(minimumEntryLevel));
            return this;
        }

        /**
         * When context contains DEBUG, flush entries of this level and above.
         */
        public Builder onDebug(LogLevel minimumEntryLevel) {
            levelMap.put(LogLevel.DEBUG, Objects.requireNonNull(minimumEntryLevel));
            return this;
        }

        /**
         * When context contains TRACE, flush entries of this level and above.
         */
        public Builder onTrace(LogLevel minimumEntryLevel) {
            levelMap.put(LogLevel.TRACE, Objects.requireNonNull(minimumEntryLevel));
            return this;
        }

        /**
         * When context is defined at CONTEXT level, flush entries of this level and above.
         */
        public Builder onContext(LogLevel minimumEntryLevel) {
            levelMap.put(LogLevel.CONTEXT, Objects.requireNonNull(minimumEntryLevel));
            return this;
        }

        /**
         * Sets the minimum entry level for any context severity.
         */
        public Builder on(LogLevel contextSeverity, LogLevel minimumEntryLevel) {
            // The only setter that can map OFF as a context severity.
            levelMap.put(Objects.requireNonNull(contextSeverity),
                    Objects.requireNonNull(minimumEntryLevel));
            return this;
        }

        /**
         * Builds the configuration.
         */
        public FlushLevelConfig build() {
            // The builder stays usable. The constructor copies the map, so later calls affect only
            // later builds.
            return new FlushLevelConfig(levelMap);
        }
    }
}
