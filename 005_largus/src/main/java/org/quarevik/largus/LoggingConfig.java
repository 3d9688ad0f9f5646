package org.quarevik.largus;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Root configuration container for the logging system.
 *
 * <p>This class holds the complete logging configuration including flush level rules and all sink
 * configurations. It can be created programmatically using the builder, or parsed from JSON or XML
 * configuration files.
 *
 * <p>Example programmatic usage:
 *
 * <pre>{@code
 * LoggingConfig config = LoggingConfig.builder()
 *     .flushLevelConfig(FlushLevelConfig.defaults())
 *     .addSink(SinkConfig.builder(SinkType.CONSOLE, "console-out")
 *         .minLevel(LogLevel.INFO)
 *         .colorized(true)
 *         .build())
 *     .addSink(SinkConfig.builder(SinkType.FILE, "error-file")
 *         .minLevel(LogLevel.ERROR)
 *         .filename("/var/log/app/error.log")
 *         .maxFileSize(10_485_760)
 *         .rotateDaily(true)
 *         .async(true)
 *         .build())
 *     .build();
 * }</pre>
 *
 * <p>Example JSON configuration:
 *
 * <pre>{@code
 * {
 *   "logging": {
 *     "levelMappings": {
 *       "onError": "ERROR",
 *       "onWarn": "WARN",
 *       "onInfo": "INFO",
 *       "onDebug": "DEBUG",
 *       "onTrace": "TRACE",
 *       "onContext": "CONTEXT"
 *     },
 *     "sinks": [
 *       {
 *         "type": "CONSOLE",
 *         "name": "console-out",
 *         "minLevel": "INFO",
 *         "colorized": true,
 *         "enabled": true
 *       }
 *     ]
 *   }
 * }
 * }</pre>
 *
 * <p>Example XML configuration:
 *
 * <pre>{@code
 * <logging>
 *   <levelMappings>
 *     <onError>ERROR</onError>
 *     <onWarn>WARN</onWarn>
 *   </levelMappings>
 *   <sinks>
 *     <sink type="CONSOLE" name="console-out">
 *       <minLevel>INFO</minLevel>
 *       <colorized>true</colorized>
 *     </sink>
 *   </sinks>
 * </logging>
 * }</pre>
 */
public final class LoggingConfig {

  private final FlushLevelConfig flushLevelConfig;
  private final List<SinkConfig> sinks;
  private final List<LogSink> directSinks;

  // Shared ObjectMapper for JSON parsing
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private LoggingConfig(
      FlushLevelConfig flushLevelConfig,
      List<SinkConfig> sinks,
      List<LogSink> directSinks) {
    this.flushLevelConfig = Objects.requireNonNull(flushLevelConfig);
    // The list is copied so that later addSink calls on a reused builder do not change this
    // config.
    this.sinks = Collections.unmodifiableList(new ArrayList<>(sinks));
    this.directSinks = directSinks;
  }

  /**
   * Returns the flush level configuration.
   *
   * @return the flush level configuration
   */
  public FlushLevelConfig getFlushLevelConfig() {
    return flushLevelConfig;
  }

  /**
   * Returns all sink configurations.
   *
   * @return unmodifiable list of sink configurations
   */
  public List<SinkConfig> getSinks() {
    return sinks;
  }

  /**
   * Returns all direct sink instances.
   *
   * @return list of LogSink instances
   */
  public List<LogSink> getDirectSinks() {
    return directSinks;
  }

  /**
   * Gets a specific sink by name.
   *
   * @param name the sink name
   * @return the sink configuration, or null if not found
   */
  public SinkConfig getSink(String name) {
    // Sink names are not checked for uniqueness here. When names repeat, the first sink in list
    // order is returned.
    return sinks.stream()
        .filter(s -> s.getName().equals(name))
        .findFirst()
        .orElse(null);
  }

  /**
   * Gets all sinks of a specific type.
   *
   * @param type the sink type
   * @return list of sink configurations matching the type
   */
  public List<SinkConfig> getSinksByType(SinkType type) {
    // Stream.toList() returns a new unmodifiable list on each call. The list is empty when no sink
    // matches.
    return sinks.stream()
        .filter(s -> s.getType() == type)
        .toList();
  }

  /**
   * Checks if a log level is disabled (won't produce output).
   *
   * @param level the log level to check
   * @return true if the level is completely disabled
   */
  public boolean isLevelDisabled(LogLevel level) {
    // A level is disabled if its minimum entry level is OFF
    LogLevel minEntry = flushLevelConfig.getMinimumEntryLevel(level);
    return minEntry == LogLevel.OFF;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("LoggingConfig{\n");
    sb.append("  flushLevelConfig=").append(flushLevelConfig).append(",\n");
    sb.append("  sinks=[\n");
    for (SinkConfig sink : sinks) {
      sb.append("    ").append(sink).append("\n");
    }
    sb.append("  ]\n}");
    return sb.toString();
  }

  // ========== Parsing Methods ==========

  /**
   * Parses a logging configuration from content, auto-detecting the format.
   *
   * <p>Format detection is based on the first non-whitespace character:
   * <ul>
   *   <li>'{' indicates JSON format</li>
   *   <li>'<' indicates XML format</li>
   * </ul>
   *
   * @param content the configuration content
   * @return the parsed LoggingConfig
   * @throws LoggingConfigException if the content cannot be parsed or format cannot be detected
   */
  public static LoggingConfig parse(String content) throws LoggingConfigException {
    Objects.requireNonNull(content, "content cannot be null");
    // trim() strips only characters up to U+0020, so a leading byte-order mark remains and
    // detection fails. Empty or blank content also fails detection.
    String trimmed = content.trim();

    if (trimmed.startsWith("{")) {
      return parseJson(trimmed);
    } else if (trimmed.startsWith("<")) {
      // The trimmed text must be passed on, because an XML parser rejects a <?xml ...?>
      // declaration that is not at the very start.
      return parseXml(new StringReader(trimmed));
    } else {
      throw new LoggingConfigException(
          "Unable to detect format. Content must start with '{' (JSON) or '<' (XML)");
    }
  }

  /**
   * Parses a logging configuration from a reader, auto-detecting the format.
   *
   * @param reader the configuration reader
   * @return the parsed LoggingConfig
   * @throws LoggingConfigException if the content cannot be parsed
   */
  public static LoggingConfig parse(Reader reader) throws LoggingConfigException {
    Objects.requireNonNull(reader, "reader cannot be null");
    try {
      // The reader is not closed here; the caller owns it.
      String content = readFully(reader);
      return parse(content);
    } catch (IOException e) {
      throw new LoggingConfigException("Failed to read configuration", e);
    }
  }

  /**
   * Parses a logging configuration from an input stream, auto-detecting the format.
   *
   * @param inputStream the configuration input stream
   * @return the parsed LoggingConfig
   * @throws LoggingConfigException if the content cannot be parsed
   */
  public static LoggingConfig parse(InputStream inputStream) throws LoggingConfigException {
    Objects.requireNonNull(inputStream, "inputStream cannot be null");
    // Input is always decoded as UTF-8, because the text becomes a String before any XML encoding
    // declaration is read. The stream is not closed.
    return parse(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
  }

  // ========== JSON Parsing ==========

  private static LoggingConfig parseJson(String json) throws LoggingConfigException {
    try {
      JsonNode root = OBJECT_MAPPER.readTree(json);
      // If 'logging' is present but is not an object, get() on it returns null for every key. The
      // result is a config with default flush levels and no sinks.
      JsonNode logging = root.get("logging");
      if (logging == null) {
        throw new LoggingConfigException("Missing 'logging' root element");
      }

      // Parse level mappings
      FlushLevelConfig.Builder flushBuilder = FlushLevelConfig.builder();
      JsonNode levelMappings = logging.get("levelMappings");
      // Each mapping key is optional. Absent, unknown or non-text keys leave the builder's
      // defaults in place.
      if (levelMappings != null) {
        parseLevelMapping(levelMappings, "onError", LogLevel.ERROR, flushBuilder);
        parseLevelMapping(levelMappings, "onWarn", LogLevel.WARN, flushBuilder);
        parseLevelMapping(levelMappings, "onInfo", LogLevel.INFO, flushBuilder);
        parseLevelMapping(levelMappings, "onDebug", LogLevel.DEBUG, flushBuilder);
        parseLevelMapping(levelMappings, "onTrace", LogLevel.TRACE, flushBuilder);
        parseLevelMapping(levelMappings, "onContext", LogLevel.CONTEXT, flushBuilder);
      }

      // Parse sinks
      List<SinkConfig> sinks = new ArrayList<>();
      JsonNode sinksArray = logging.get("sinks");
      // A missing or non-array 'sinks' value gives zero sinks rather than an error.
      if (sinksArray != null && sinksArray.isArray()) {
        for (JsonNode sinkNode : sinksArray) {
          sinks.add(parseJsonSinkConfig(sinkNode));
        }
      }

      // A parsed config never has direct sinks; LogSink instances can only be added through the
      // builder.
      return new LoggingConfig(flushBuilder.build(), sinks, new ArrayList<>());
    } catch (JsonProcessingException | IllegalArgumentException e) {
      throw new LoggingConfigException("Failed to parse JSON configuration: " + e.getMessage(), e);
    }
  }

  private static void parseLevelMapping(JsonNode levelMappings, String key, LogLevel contextLevel,
      FlushLevelConfig.Builder builder) {
    JsonNode valueNode = levelMappings.get(key);
    if (valueNode != null && valueNode.isTextual()) {
      String value = valueNode.asText();
      // Matching ignores case, so "warn" maps to WARN.
      LogLevel level = LogLevel.valueOf(value.toUpperCase());
      builder.on(contextLevel, level);
    }
  }

  private static SinkConfig parseJsonSinkConfig(JsonNode node) throws LoggingConfigException {
    JsonNode typeNode = node.get("type");
    JsonNode nameNode = node.get("name");

    // An empty string passes this check. Only an absent or non-text value is rejected.
    if (typeNode == null || nameNode == null || !typeNode.isTextual() || !nameNode.isTextual()) {
      throw new LoggingConfigException("Sink must have 'type' and 'name' string properties");
    }

    SinkType type = SinkType.valueOf(typeNode.asText().toUpperCase());
    String name = nameNode.asText();

    // Optional properties that are absent or have the wrong JSON type keep the builder's defaults.
    SinkConfig.Builder builder = SinkConfig.builder(type, name);

    // Common properties
    JsonNode minLevelNode = node.get("minLevel");
    if (minLevelNode != null && minLevelNode.isTextual()) {
      builder.minLevel(LogLevel.valueOf(minLevelNode.asText().toUpperCase()));
    }

    JsonNode cnFilterNode = node.get("cnFilter");
    if (cnFilterNode != null && cnFilterNode.isTextual()) {
      builder.cnFilter(cnFilterNode.asText());
    }

    JsonNode enabledNode = node.get("enabled");
    if (enabledNode != null && enabledNode.isBoolean()) {
      builder.enabled(enabledNode.asBoolean());
    }

    // Type-specific properties, flat or nested under "config" (flat keys win)
    if (node.get("config") instanceof ObjectNode nested) {
      node = nested.deepCopy().setAll((ObjectNode) node);
    }
    switch (type) {
      case CONSOLE:
        JsonNode colorizedNode = node.get("colorized");
        if (colorizedNode != null && colorizedNode.isBoolean()) {
          builder.colorized(colorizedNode.asBoolean());
        }
        break;

      case FILE:
        JsonNode filenameNode = node.get("filename");
        if (filenameNode != null && filenameNode.isTextual()) {
          builder.filename(filenameNode.asText());
        }

        JsonNode maxFileSizeNode = node.get("maxFileSize");
        if (maxFileSizeNode != null && maxFileSizeNode.isNumber()) {
          // asLong truncates a fractional value, so 10.9 becomes 10.
          builder.maxFileSize(maxFileSizeNode.asLong());
        }

        JsonNode rotateDailyNode = node.get("rotateDaily");
        if (rotateDailyNode != null && rotateDailyNode.isBoolean()) {
          builder.rotateDaily(rotateDailyNode.asBoolean());
        }

        JsonNode asyncNode = node.get("async");
        if (asyncNode != null && asyncNode.isBoolean()) {
          builder.async(asyncNode.asBoolean());
        }
        break;

      case MEMORY:
        JsonNode capacityNode = node.get("capacity");
        if (capacityNode != null && capacityNode.isNumber()) {
          builder.capacity(capacityNode.asInt());
        }
        break;

      default:
        break;
    }

    return builder.build();
  }

  // ========== XML Parsing ==========

  private static LoggingConfig parseXml(Reader reader) throws LoggingConfigException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Rejecting every DOCTYPE blocks external entities and entity expansion. The feature name is
      // specific to Xerces. If the parser does not support it, setFeature throws and the error is
      // wrapped below.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(new InputSource(reader));

      Element root = doc.getDocumentElement();
      // The factory is not namespace-aware, so a prefixed root such as 'cfg:logging' is rejected.
      if (!"logging".equals(root.getTagName())) {
        throw new LoggingConfigException("Root element must be 'logging'");
      }

      FlushLevelConfig.Builder flushBuilder = FlushLevelConfig.builder();
      List<SinkConfig> sinks = new ArrayList<>();

      // Parse level mappings
      Element levelMappingsEl = getChildElement(root, "levelMappings");
      if (levelMappingsEl != null) {
        parseXmlLevelMapping(levelMappingsEl, "onError", LogLevel.ERROR, flushBuilder);
        parseXmlLevelMapping(levelMappingsEl, "onWarn", LogLevel.WARN, flushBuilder);
        parseXmlLevelMapping(levelMappingsEl, "onInfo", LogLevel.INFO, flushBuilder);
        parseXmlLevelMapping(levelMappingsEl, "onDebug", LogLevel.DEBUG, flushBuilder);
        parseXmlLevelMapping(levelMappingsEl, "onTrace", LogLevel.TRACE, flushBuilder);
        parseXmlLevelMapping(levelMappingsEl, "onContext", LogLevel.CONTEXT, flushBuilder);
      }

      // Parse sinks
      Element sinksEl = getChildElement(root, "sinks");
      if (sinksEl != null) {
        // getElementsByTagName searches all descendants, not only direct children. 'sink' elements
        // nested deeper are therefore included, in document order.
        NodeList sinkNodes = sinksEl.getElementsByTagName("sink");
        for (int i = 0; i < sinkNodes.getLength(); i++) {
          Element sinkEl = (Element) sinkNodes.item(i);
          sinks.add(parseXmlSinkConfig(sinkEl));
        }
      }

      return new LoggingConfig(flushBuilder.build(), sinks, new ArrayList<>());
    } catch (LoggingConfigException e) {
      throw e;
    } catch (Exception e) {
      throw new LoggingConfigException("Failed to parse XML configuration", e);
    }
  }

  private static void parseXmlLevelMapping(Element parent, String tagName, LogLevel contextLevel,
      FlushLevelConfig.Builder builder) {
    Element el = getChildElement(parent, tagName);
    if (el != null) {
      // getTextContent joins all descendant text, and trim removes the whitespace that indented
      // XML adds.
      String value = el.getTextContent().trim();
      LogLevel level = LogLevel.valueOf(value.toUpperCase());
      builder.on(contextLevel, level);
    }
  }

  private static SinkConfig parseXmlSinkConfig(Element sinkEl) throws LoggingConfigException {
    String typeStr = sinkEl.getAttribute("type");
    String name = sinkEl.getAttribute("name");

    // getAttribute returns "" for a missing attribute, so a missing attribute and an empty one are
    // treated the same.
    if (typeStr.isEmpty() || name.isEmpty()) {
      throw new LoggingConfigException("Sink must have 'type' and 'name' attributes");
    }

    SinkType type = SinkType.valueOf(typeStr.toUpperCase());
    SinkConfig.Builder builder = SinkConfig.builder(type, name);

    // Common properties
    Element minLevelEl = getChildElement(sinkEl, "minLevel");
    if (minLevelEl != null) {
      builder.minLevel(LogLevel.valueOf(minLevelEl.getTextContent().trim().toUpperCase()));
    }

    Element cnFilterEl = getChildElement(sinkEl, "cnFilter");
    if (cnFilterEl != null) {
      builder.cnFilter(cnFilterEl.getTextContent().trim());
    }

    Element enabledEl = getChildElement(sinkEl, "enabled");
    if (enabledEl != null) {
      // parseBoolean returns true only for "true" in any letter case. Values such as "yes" or "1"
      // give false.
      builder.enabled(Boolean.parseBoolean(enabledEl.getTextContent().trim()));
    }

    // Type-specific properties, flat or nested under <config> (flat elements come first)
    Element configEl = getChildElement(sinkEl, "config");
    while (configEl != null && configEl.hasChildNodes()) {
      sinkEl.appendChild(configEl.getFirstChild());
    }
    switch (type) {
      case CONSOLE:
        Element colorizedEl = getChildElement(sinkEl, "colorized");
        if (colorizedEl != null) {
          builder.colorized(Boolean.parseBoolean(colorizedEl.getTextContent().trim()));
        }
        break;

      case FILE:
        Element filenameEl = getChildElement(sinkEl, "filename");
        if (filenameEl != null) {
          builder.filename(filenameEl.getTextContent().trim());
        }

        Element maxFileSizeEl = getChildElement(sinkEl, "maxFileSize");
        if (maxFileSizeEl != null) {
          // A value such as "10MB" or "10.5" throws NumberFormatException, which is reported as an
          // XML parse failure.
          builder.maxFileSize(Long.parseLong(maxFileSizeEl.getTextContent().trim()));
        }

        Element rotateDailyEl = getChildElement(sinkEl, "rotateDaily");
        if (rotateDailyEl != null) {
          builder.rotateDaily(Boolean.parseBoolean(rotateDailyEl.getTextContent().trim()));
        }

        Element asyncEl = getChildElement(sinkEl, "async");
        if (asyncEl != null) {
          builder.async(Boolean.parseBoolean(asyncEl.getTextContent().trim()));
        }
        break;

      case MEMORY:
        Element capacityEl = getChildElement(sinkEl, "capacity");
        if (capacityEl != null) {
          // Values above 2147483647 fail to parse instead of wrapping around.
          builder.capacity(Integer.parseInt(capacityEl.getTextContent().trim()));
        }
        break;

      default:
        break;
    }

    return builder.build();
  }

  /**
   * Checks only direct children and returns the first match, so later duplicates are ignored. Null
   * means the child is absent.
   */
  private static Element getChildElement(Element parent, String tagName) {
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
        return (Element) node;
      }
    }
    return null;
  }

  /**
   * readLine treats \r\n, \r and \n alike, so all line endings become \n and one trailing \n is
   * added, which parse then trims. The reader is not closed.
   */
  private static String readFully(Reader reader) throws IOException {
    StringBuilder sb = new StringBuilder();
    BufferedReader br = reader instanceof BufferedReader
        ? (BufferedReader) reader
        : new BufferedReader(reader);
    String line;
    while ((line = br.readLine()) != null) {
      sb.append(line).append('\n');
    }
    return sb.toString();
  }

  /**
   * Exception thrown when parsing configuration fails.
   */
  public static class LoggingConfigException extends Exception {
    /**
     * This exception is checked, so every parse overload has to declare it.
     */
    public LoggingConfigException(String message) {
      super(message);
    }

    public LoggingConfigException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  // ========== Builder ==========

  /**
   * Creates a new builder for LoggingConfig.
   *
   * @return a new builder instance
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates a LoggingConfig with default settings.
   *
   * @return a default configuration with standard flush level mappings
   */
  public static LoggingConfig defaults() {
    // Equivalent to builder().build(), since the builder already starts with
    // FlushLevelConfig.defaults(). The result has no sinks.
    return builder()
        .flushLevelConfig(FlushLevelConfig.defaults())
        .build();
  }

  /**
   * Builder for LoggingConfig instances.
   */
  public static final class Builder {
    /**
     * This default means build() passes the non-null check even when no flush config was set.
     */
    private FlushLevelConfig flushLevelConfig = FlushLevelConfig.defaults();
    private final List<SinkConfig> sinks = new ArrayList<>();
    private final List<LogSink> directSinks = new ArrayList<>();

    private Builder() {
    }

    /**
     * Sets the flush level configuration.
     *
     * @param config the flush level configuration
     * @return this builder
     */
    public Builder flushLevelConfig(FlushLevelConfig config) {
      this.flushLevelConfig = Objects.requireNonNull(config);
      return this;
    }

    /**
     * Adds a sink configuration.
     *
     * @param sink the sink configuration
     * @return this builder
     */
    public Builder addSink(SinkConfig sink) {
      this.sinks.add(Objects.requireNonNull(sink));
      return this;
    }

    /**
     * Adds a direct sink instance (LogSink implementation).
     *
     * @param sink a LogSink instance
     * @return this builder
     */
    public Builder addSink(LogSink sink) {
      this.directSinks.add(Objects.requireNonNull(sink));
      return this;
    }

    /**
     * Adds multiple sink configurations.
     *
     * @param sinks the sink configurations to add
     * @return this builder
     */
    public Builder addSinks(List<SinkConfig> sinks) {
      this.sinks.addAll(sinks);
      return this;
    }

    /**
     * Builds the LoggingConfig.
     *
     * @return a new LoggingConfig instance
     */
    public LoggingConfig build() {
      return new LoggingConfig(flushLevelConfig, sinks, directSinks);
    }

    /**
     * Builds the LoggingConfig and configures LogScopes.
     */
    public void buildAndConfigure() {
      // Installs a newly built config in LogScopes. Each call builds a separate instance.
      LogScopes.setConfig(build());
    }
  }
}
