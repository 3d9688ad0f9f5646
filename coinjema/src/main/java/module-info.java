/**
 * Declares the module and exports only its org.quarevik.coinjema package to other modules.
 */
module org.quarevik.coinjema {
    exports org.quarevik.coinjema;
}
