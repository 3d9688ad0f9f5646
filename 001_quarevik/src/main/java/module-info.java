/**
 * Declares the module: it requires the core module and exports the relatable, autograph, keys,
 * selectors, tuple and util packages.
 */
module org.quarevik.relatable
{
    requires java.base;
    requires org.quarevik.core;
    exports org.quarevik.relatable;
    exports org.quarevik.autograph;
    exports org.quarevik.relatable.keys;
    exports org.quarevik.relatable.selectors;
    exports org.quarevik.relatable.tuple;
    exports org.quarevik.relatable.util;
}
