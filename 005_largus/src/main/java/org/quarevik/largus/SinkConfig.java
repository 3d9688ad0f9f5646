package org.quarevik.largus;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Configuration for a single log sink.
 *
 * <p>This represents the parsed configuration for one sink, including
 * its type, minimum log level, CN filter, and sink-specific configuration.</p>
 *
 * <h3>Example JSON configuration</h3>
 * <pre>{@code
 * {
 *   "type": "file",
 *   "name": "errorLog",
 *   "minLevel": "WARN",
 *   "cnFilter": "org.quarevik",
 *   "config": {
 *     "filename": "/var/log/app/errors.log",
 *     "maxSize": "100MB",
 *     "maxFiles": "5"
 *   }
 * }
 * }</pre>
 *
 * @see LoggingConfig
 * @see SinkType
 */
public final class SinkConfig {

    /**
     * Immutable once built. Instances come only from Builder.build(), because the constructor is
     * private.
     */
    private final SinkType type;
    private final String name;
    private final LogLevel minLevel;
    private final String cnFilter;
    /**
     * Defaults to true in the builder. When false, acceptsGroup rejects every level.
     */
    private final boolean enabled;

    // Console-specific settings
    private final Boolean colorized;

    // File-specific settings
    private final Path filename;
    /**
     * Type-specific settings are boxed so that null can mean not set. The getters that take a
     * default fall back to it on null.
     */
    private final Long maxFileSize;
    private final Boolean rotateDaily;
    private final Boolean async;

    // Memory-specific settings
    private final Integer capacity;

    private SinkConfig(Builder builder) {
        // Only type and name are required. A null fails here with NullPointerException, not when
        // the builder is created.
        this.type = Objects.requireNonNull(builder.type, "type cannot be null");
        this.name = Objects.requireNonNull(builder.name, "name cannot be null");
        // Null means no level filter, and acceptsGroup then accepts every group.
        this.minLevel = builder.minLevel;
        this.cnFilter = builder.cnFilter;
        this.enabled = builder.enabled;

        // Console settings
        this.colorized = builder.colorized;

        // File settings
        this.filename = builder.filename;
        this.maxFileSize = builder.maxFileSize;
        this.rotateDaily = builder.rotateDaily;
        this.async = builder.async;

        // Memory settings
        this.capacity = builder.capacity;
    }

    /**
     * Returns the sink type.
     */
    public SinkType getType() {
        return type;
    }

    /**
     * Returns the sink name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the minimum log level for this sink, or null if no filter.
     */
    public LogLevel getMinLevel() {
        return minLevel;
    }

    /**
     * Returns the minimum log level if present.
     */
    public Optional<LogLevel> minLevel() {
        return Optional.ofNullable(minLevel);
    }

    /**
     * Returns the CN (context name) filter prefix, or null if no filter.
     *
     * <p>When set, this sink only accepts CNs that start with this prefix.
     * For example, "org.quarevik" would accept "org.quarevik.foo" and
     * "org.quarevik.bar.baz", but not "com.example.service".</p>
     */
    public String getCnFilter() {
        return cnFilter;
    }

    /**
     * Returns the CN filter if present.
     */
    public Optional<String> cnFilter() {
        return Optional.ofNullable(cnFilter);
    }

    /**
     * Returns whether this sink is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    // === CONSOLE-SPECIFIC GETTERS ===

    /**
     * Returns whether console output should be colorized, or null if not set.
     */
    public Boolean getColorized() {
        return colorized;
    }

    /**
     * Returns whether console output should be colorized, with default value.
     */
    public boolean isColorized(boolean defaultValue) {
        // The null check before unboxing avoids a NullPointerException when colorized is unset.
        return colorized != null ? colorized : defaultValue;
    }

    // === FILE-SPECIFIC GETTERS ===

    /**
     * Returns the log file path, or null if not set.
     */
    public Path getFilename() {
        return filename;
    }

    /**
     * Returns the maximum file size, or null if not set.
     */
    public Long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Returns the maximum file size with default value.
     */
    public long getMaxFileSize(long defaultValue) {
        return maxFileSize != null ? maxFileSize : defaultValue;
    }

    /**
     * Returns whether to rotate daily, or null if not set.
     */
    public Boolean getRotateDaily() {
        return rotateDaily;
    }

    /**
     * Returns whether to rotate daily, with default value.
     */
    public boolean isRotateDaily(boolean defaultValue) {
        return rotateDaily != null ? rotateDaily : defaultValue;
    }

    /**
     * Returns whether to use async writes, or null if not set.
     */
    public Boolean getAsync() {
        return async;
    }

    /**
     * Returns whether to use async writes, with default value.
     */
    public boolean isAsync(boolean defaultValue) {
        return async != null ? async : defaultValue;
    }

    // === MEMORY-SPECIFIC GETTERS ===

    /**
     * Returns the memory sink capacity, or null if not set.
     */
    public Integer getCapacity() {
        return capacity;
    }

    /**
     * Returns the memory sink capacity with default value.
     */
    public int getCapacity(int defaultValue) {
        return capacity != null ? capacity : defaultValue;
    }

    // === HELPER METHODS ===

    /**
     * Returns true if this sink accepts log groups at the given highest severity level.
     *
     * <p>Checks: enabled && meets minLevel threshold</p>
     */
    public boolean acceptsGroup(LogLevel groupHighestSeverity) {
        // enabled is checked first, so a disabled sink rejects every level even with no minLevel
        // set.
        if (!enabled) return false;
        if (minLevel == null) return true;
        return groupHighestSeverity.meetsThreshold(minLevel);
    }

    /**
     * Returns true if this sink should accept entries from the given CN.
     *
     * <p>If no CN filter is set, accepts all CNs.</p>
     *
     * @param entryCn the source context name of the log entry
     * @return true if this sink should process entries from this CN
     */
    public boolean acceptsCn(String entryCn) {
        // An empty filter counts as no filter and accepts every CN, null included. Otherwise a
        // null CN is rejected, and the test is a plain string prefix, so "org.quarevik" also
        // accepts "org.gaardeonx.Foo".
        if (cnFilter == null || cnFilter.isEmpty()) {
            return true;
        }
        return entryCn != null && entryCn.startsWith(cnFilter);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SinkConfig{");
        sb.append("type=").append(type);
        sb.append(", name='").append(name).append('\'');

        // Only non-default values appear, and only the settings of this sink's own type. equals
        // and hashCode still compare all of them, so two configs can print alike yet differ.
        if (!enabled) {
            sb.append(", enabled=false");
        }
        if (minLevel != null) {
            sb.append(", minLevel=").append(minLevel);
        }
        if (cnFilter != null) {
            sb.append(", cnFilter='").append(cnFilter).append('\'');
        }

        // Type-specific fields
        switch (type) {
            case CONSOLE:
                if (colorized != null) sb.append(", colorized=").append(colorized);
                break;
            case FILE:
                if (filename != null) sb.append(", filename=").append(filename);
                if (maxFileSize != null) sb.append(", maxFileSize=").append(maxFileSize);
                if (rotateDaily != null) sb.append(", rotateDaily=").append(rotateDaily);
                if (async != null) sb.append(", async=").append(async);
                break;
            case MEMORY:
                if (capacity != null) sb.append(", capacity=").append(capacity);
                break;
            default:
                break;
        }

        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SinkConfig that)) return false;
        // Compares every field, including settings for other sink types. type and minLevel are
        // enums, so == is enough. hashCode uses the same fields to keep the two consistent.
        return enabled == that.enabled &&
            type == that.type &&
            Objects.equals(name, that.name) &&
            minLevel == that.minLevel &&
            Objects.equals(cnFilter, that.cnFilter) &&
            Objects.equals(colorized, that.colorized) &&
            Objects.equals(filename, that.filename) &&
            Objects.equals(maxFileSize, that.maxFileSize) &&
            Objects.equals(rotateDaily, that.rotateDaily) &&
            Objects.equals(async, that.async) &&
            Objects.equals(capacity, that.capacity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, minLevel, cnFilter, enabled,
            colorized, filename, maxFileSize, rotateDaily, async, capacity);
    }

    // === BUILDER ===

    /**
     * Creates a new builder for a console sink.
     */
    public static Builder console(String name) {
        // Shorthand for builder(type, name) with the type fixed.
        return new Builder(SinkType.CONSOLE, name);
    }

    /**
     * Creates a new builder for a file sink.
     */
    public static Builder file(String name) {
        return new Builder(SinkType.FILE, name);
    }

    /**
     * Creates a new builder for a memory sink.
     */
    public static Builder memory(String name) {
        return new Builder(SinkType.MEMORY, name);
    }

    /**
     * Creates a new builder for the given sink type.
     */
    public static Builder builder(SinkType type, String name) {
        return new Builder(type, name);
    }

    /**
     * Builder for {@link SinkConfig}.
     */
    public static final class Builder {
        private final SinkType type;
        private final String name;
        private LogLevel minLevel;
        private String cnFilter;
        /**
         * Sinks are enabled unless enabled(false) is called.
         */
        private boolean enabled = true;

        // Console-specific
        private Boolean colorized;

        // File-specific
        private Path filename;
        private Long maxFileSize;
        private Boolean rotateDaily;
        private Boolean async;

        // Memory-specific
        private Integer capacity;

        /**
         * No null checks here. type and name are checked when build() creates the config.
         */
        private Builder(SinkType type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * Sets the minimum log level for this sink.
         */
        public Builder minLevel(LogLevel minLevel) {
            this.minLevel = minLevel;
            return this;
        }

        /**
         * Sets the CN (context name) filter prefix.
         */
        public Builder cnFilter(String cnFilter) {
            this.cnFilter = cnFilter;
            return this;
        }

        /**
         * Sets whether this sink is enabled.
         */
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        // === CONSOLE-SPECIFIC SETTERS ===

        /**
         * Sets whether console output should be colorized.
         */
        public Builder colorized(boolean colorized) {
            this.colorized = colorized;
            return this;
        }

        // === FILE-SPECIFIC SETTERS ===

        /**
         * Sets the log file path.
         */
        public Builder filename(Path filename) {
            this.filename = filename;
            return this;
        }

        /**
         * Sets the log file path from a string.
         */
        public Builder filename(String filename) {
            // Path.of rejects a null string with NullPointerException and an invalid path with
            // InvalidPathException.
            this.filename = Path.of(filename);
            return this;
        }

        /**
         * Sets the maximum file size.
         */
        public Builder maxFileSize(long maxFileSize) {
            // No range check. Zero or negative values are stored as given.
            this.maxFileSize = maxFileSize;
            return this;
        }

        /**
         * Sets whether to rotate daily.
         */
        public Builder rotateDaily(boolean rotateDaily) {
            this.rotateDaily = rotateDaily;
            return this;
        }

        /**
         * Sets whether to use async writes.
         */
        public Builder async(boolean async) {
            this.async = async;
            return this;
        }

        // === MEMORY-SPECIFIC SETTERS ===

        /**
         * Sets the memory sink capacity.
         */
        public Builder capacity(int capacity) {
            // No range check. Any int is stored as given.
            this.capacity = capacity;
            return this;
        }

        /**
         * Builds the sink configuration.
         */
        public SinkConfig build() {
            // A file sink cannot be built without a filename
            if (type == SinkType.FILE && filename == null) {
                throw new IllegalStateException("File sink requires a filename");
            }
            // The filename check runs before the constructor, so a FILE sink without a filename
            // fails with IllegalStateException. A null type skips that check and fails in the
            // constructor with NullPointerException.
            return new SinkConfig(this);
        }
    }
}
