/**
 * Largus: context-scoped logging with configurable sinks.
 */
module org.quarevik.largus {
    requires java.xml;
    requires com.fasterxml.jackson.databind;
    requires org.quarevik.core;

    exports org.quarevik.largus;
}
