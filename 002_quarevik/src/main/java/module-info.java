/**
 * Module containing core interfaces and functionality.
 */
module org.quarevik.core {
    
    // Modules we depend on:
    requires java.base;
 
    // Packages we export:
    exports org.quarevik.core.actors;
    // Each package is listed separately because exporting a package never exports its subpackages
    // along with it.
    exports org.quarevik.core.aspects;
    exports org.quarevik.core.cli;
    exports org.quarevik.core.concurrent;
    exports org.quarevik.core.databox;
    exports org.quarevik.core.databox.best;
    exports org.quarevik.core.databox.singlethread;
    exports org.quarevik.core.profiling;
    exports org.quarevik.core.collections;
    exports org.quarevik.core;
}
