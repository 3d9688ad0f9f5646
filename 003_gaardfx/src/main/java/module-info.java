/**
 * Declares the gaardfx module, which builds on JavaFX, preferences and three project modules, and
 * exports its base and widgets packages.
 */
module org.quarevik.gaardfx {
    requires java.base;
    requires java.prefs;
    requires java.desktop;

    requires javafx.controls;
    requires javafx.graphics;
    requires javafx.fxml;

    requires org.quarevik.core;
    requires org.quarevik.coinjema;
    requires org.quarevik.largus;

    exports org.quarevik.gaardfx;
    exports org.quarevik.gaardfx.widgets;
}
