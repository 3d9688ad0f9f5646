package org.quarevik.largus;

/**
 * Log levels, most severe first. A lower severity number means more severe. OFF ranks below
 * ERROR, so no level meets an OFF threshold and an OFF sink or flush mapping logs nothing.
 */
public enum LogLevel {
    ERROR(1),
    WARN(2),
    INFO(3),
    DEBUG(4),
    TRACE(5),
    CONTEXT(6),
    OFF(0);

    private final int severity;

    LogLevel(int severity) {
        this.severity = severity;
    }

    public int getSeverity() {
        return severity;
    }

    /**
     * True if this level is at least as severe as the threshold, e.g. WARN meets INFO.
     */
    public boolean meetsThreshold(LogLevel threshold) {
        return this != OFF && severity <= threshold.severity;
    }
}
