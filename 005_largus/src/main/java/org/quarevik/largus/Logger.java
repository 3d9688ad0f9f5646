package org.quarevik.largus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Main logging facade for Largus.
 *
 * <p>Provides an SLF4J-like API.
 */
public class Logger {
  private final String name;

  /**
   * Creates a logger with the specified name.
   *
   * @param name the logger name (usually fully qualified class name)
   */
  public Logger(String name) {
    // The null check runs at construction, so every entry this logger builds carries a non-null
    // logger name.
    this.name = Objects.requireNonNull(name, "name cannot be null");
  }

  /**
   * Creates a logger for the specified class.
   *
   * @param clazz the class to create a logger for
   */
  public Logger(Class<?> clazz) {
    this(clazz.getName());
  }

  /**
   * Creates a logger for the calling class.
   *
   * <p>Uses stack walking to detect the caller's class name.
   */
  public Logger() {
    // Only frames of Logger itself are skipped, so a subclass constructor is reported as the
    // caller. Falls back to "Unknown" when no other frame exists.
    this.name = detectCallerClass();
  }

  /**
   * Gets the logger name.
   *
   * @return the logger name
   */
  public String getName() {
    return name;
  }

  // Standard logging methods

  public void trace(String message) {
    log(LogLevel.TRACE, message, null);
  }

  /**
   * Formatting runs on every call, because no level is checked first. A call with one argument
   * binds to trace(String), so a '%' in a plain message is not interpreted. A format that does not
   * match its arguments throws IllegalFormatException to the caller.
   */
  public void trace(String format, Object... args) {
    log(LogLevel.TRACE, String.format(format, args), null);
  }

  public void debug(String message) {
    log(LogLevel.DEBUG, message, null);
  }

  public void debug(String format, Object... args) {
    log(LogLevel.DEBUG, String.format(format, args), null);
  }

  public void info(String message) {
    log(LogLevel.INFO, message, null);
  }

  public void info(String format, Object... args) {
    log(LogLevel.INFO, String.format(format, args), null);
  }

  public void warn(String message) {
    log(LogLevel.WARN, message, null);
  }

  public void warn(String format, Object... args) {
    log(LogLevel.WARN, String.format(format, args), null);
  }

  /**
   * A Throwable given as the only extra argument, as in warn("failed %s", e), binds here rather
   * than to the varargs form. It is attached as the throwable and the format is not applied.
   */
  public void warn(String message, Throwable t) {
    log(LogLevel.WARN, message, t);
  }

  /**
   * Putting the Throwable first keeps this overload apart from warn(String, Throwable).
   */
  public void warn(Throwable t, String format, Object... args) {
    log(LogLevel.WARN, String.format(format, args), t);
  }

  public void error(String message) {
    log(LogLevel.ERROR, message, null);
  }

  public void error(String format, Object... args) {
    log(LogLevel.ERROR, String.format(format, args), null);
  }

  public void error(String message, Throwable t) {
    log(LogLevel.ERROR, message, t);
  }

  public void error(Throwable t, String format, Object... args) {
    log(LogLevel.ERROR, String.format(format, args), t);
  }

  // Breadcrumb logging

  public void context(String message) {
    log(LogLevel.CONTEXT, message, null);
  }

  public void context(String format, Object... args) {
    log(LogLevel.CONTEXT, String.format(format, args), null);
  }

  /**
   * Unlike log(), this entry carries attributes but has no source frame.
   */
  public void breadcrumb(String message, Map<String, Object> attrs) {
    LogContext context = LargusAround.getCurrentContext();
    LogEntry entry = LogEntry.builder()
        .level(LogLevel.CONTEXT)
        .message(message)
        .loggerName(name)
        .attributes(attrs)
        .contextId(context != null ? context.getName() : "No Context")
        .build();

    addToContext(entry);
  }

  // Structured logging of attributes
  public void setAttribute(String key, Object value) {
    // Attributes go to the context rather than this logger, so every logger writing into the same
    // context sees them. Outside any context there is nothing to hold them, and the call does
    // nothing.
    LogContext logContext = LargusAround.getCurrentContext();
    if (logContext != null) {
      logContext.setAttribute(key, value);
    }
  }

  // Builder API

  public LogBuilder at(LogLevel level) {
    // Each call returns a new builder, and nothing is recorded until log() or emit().
    return new LogBuilder(this, level);
  }

  public LogBuilder atTrace() {
    return at(LogLevel.TRACE);
  }

  public LogBuilder atDebug() {
    return at(LogLevel.DEBUG);
  }

  public LogBuilder atInfo() {
    return at(LogLevel.INFO);
  }

  public LogBuilder atWarn() {
    return at(LogLevel.WARN);
  }

  public LogBuilder atError() {
    return at(LogLevel.ERROR);
  }

  /**
   * Check if trace level is enabled for this logger.
   *
   * @return always returns true
   * @deprecated always returns true
   */
  @Deprecated(since = "2.0")
  public boolean isTraceEnabled() {
    return true;
  }

  /**
   * Check if debug level is enabled for this logger.
   *
   * @return always returns true
   * @deprecated always returns true
   */
  @Deprecated(since = "2.0")
  public boolean isDebugEnabled() {
    return true;
  }

  /**
   * Check if info level is enabled for this logger.
   *
   * @return always returns true
   * @deprecated always returns true
   */
  @Deprecated(since = "2.0")
  public boolean isInfoEnabled() {
    return true;
  }

  /**
   * Check if warn level is enabled for this logger.
   *
   * @return always returns true
   * @deprecated always returns true
   */
  @Deprecated(since = "2.0")
  public boolean isWarnEnabled() {
    return true;
  }

  /**
   * Check if error level is enabled for this logger.
   *
   * @return always returns true
   * @deprecated always returns true
   */
  @Deprecated(since = "2.0")
  public boolean isErrorEnabled() {
    return true;
  }

  // Internal methods

  private void log(LogLevel level, String message, Throwable throwable) {
    // The context is read here only to fill contextId. addToContext reads it again and passes that
    // value, which may be null, to LogScopes.
    LogContext context = LargusAround.getCurrentContext();

    // The source frame must be computed inside this call chain so that findCallerStackFrame has
    // Logger frames to skip past.
    LogEntry entry = LogEntry.builder()
        .level(level)
        .message(message)
        .throwable(throwable)
        .loggerName(name)
        .source(findCallerStackFrame())
        .contextId(context != null ? context.getName() : "No Context")
        .build();

    addToContext(entry);
  }

  /**
   * Package-private so that LogBuilder sends its entries through the same path.
   */
  void addToContext(LogEntry entry) {
    LogContext context = LargusAround.getCurrentContext();
    LogScopes.addLogEntry(context, entry);
  }

  /**
   * Returns the first frame after a run of Logger or LogBuilder frames, which is the code that
   * called the logger. Frames above the first logger frame, such as Thread.getStackTrace, are
   * ignored because passedLogger is still false. Returns null if no such frame exists.
   */
  private StackTraceElement findCallerStackFrame() {
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    boolean passedLogger = false;
    for (StackTraceElement frame : stack) {
      if (frame.getClassName().equals(Logger.class.getName())) {
        passedLogger = true;
        continue;
      }
      // This name is the nested binary name Logger$LogBuilder, which is the form stack frames
      // report.
      if (frame.getClassName().equals(LogBuilder.class.getName())) {
        passedLogger = true;
        continue;
      }
      if (passedLogger) {
        // First non-logger entry
        return frame;
      }
    }
    return null;
  }

  private static String detectCallerClass() {
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    // Skip getStackTrace(0) and detectCallerClass(1); Logger frames are skipped by class name
    for (int i = 2; i < stack.length; i++) {
      String className = stack[i].getClassName();
      if (!className.equals(Logger.class.getName())) {
        return className;
      }
    }
    return "Unknown";
  }

  /**
   * Builder for complex log entries.
   */
  public static class LogBuilder {
    /**
     * State is changed without synchronization, so use one instance per log statement on a single
     * thread.
     */
    private final Logger logger;
    private final LogLevel level;
    private String message;
    private Throwable throwable;
    /**
     * Insertion order is kept. Repeating a key replaces its value but keeps the key's first
     * position.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    LogBuilder(Logger logger, LogLevel level) {
      this.logger = logger;
      this.level = level;
    }

    public LogBuilder message(String message) {
      this.message = message;
      return this;
    }

    public LogBuilder message(String format, Object... args) {
      this.message = String.format(format, args);
      return this;
    }

    public LogBuilder throwable(Throwable t) {
      this.throwable = t;
      return this;
    }

    public LogBuilder cause(Throwable t) {
      return throwable(t);
    }

    public LogBuilder attr(String key, Object value) {
      this.attributes.put(key, value);
      return this;
    }

    public LogBuilder attrs(Map<String, Object> attrs) {
      this.attributes.putAll(attrs);
      return this;
    }

    /**
     * May be called more than once, and each call emits a new entry from the current state. No
     * source frame is set on this path.
     */
    public void log() {
      LogContext context = LargusAround.getCurrentContext();

      LogEntry entry = LogEntry.builder()
          .level(level)
          .message(message)
          .throwable(throwable)
          .loggerName(logger.name)
          .attributes(attributes)
          .contextId(context != null ? context.getName() : "No Context")
          .build();

      logger.addToContext(entry);
    }

    public void emit() {
      log();
    }
  }
}
