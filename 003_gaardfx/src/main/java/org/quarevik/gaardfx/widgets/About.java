/*
 * Shows an information dialog that lists application details as bold label and value rows. The
 * details come either from a supplied map or from an app.properties resource found through the
 * given class. createMenuItem returns a menu entry whose action opens that dialog.
 */
package org.quarevik.gaardfx.widgets;

import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.GridPane;

import org.quarevik.largus.Logger;

public class About {
    private static final Logger logger = new Logger(About.class);
    private final Map<AboutField, String> info;

    public About(Map<AboutField, String> info) {
        this.info = info;
    }

    public About(Class<?> appClass){
        this(getFields(appClass));
    }

    public void show() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        // The title falls back to "Application" when the map has no APP_NAME.
        alert.setTitle("About " + info.getOrDefault(AboutField.APP_NAME, "Application"));
        alert.setHeaderText(null);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        int row = 0;

        // Row order follows the map's iteration. Maps built by getFields are EnumMaps, so their
        // rows appear in AboutField declaration order.
        for (Map.Entry<AboutField, String> entry : info.entrySet()) {
            Label label = new Label(entry.getKey().getLabel() + ":");
            label.setStyle("-fx-font-weight: bold;");
            grid.add(label, 0, row);

            Label value = new Label(entry.getValue());
            grid.add(value, 1, row);

            row++;
        }

        alert.getDialogPane().setContent(grid);
        alert.showAndWait();
    }

    public MenuItem createMenuItem() {
        MenuItem aboutItem = new MenuItem("About");
        aboutItem.setOnAction(e -> show());
        return aboutItem;
    }

    private static Map<AboutField, String> getFields(Class<?> appClass) {
        try {
            Map<AboutField, String > fields = new EnumMap<>(AboutField.class);

            Properties props = new Properties();
            // A missing resource gives a null stream, which makes load throw. That failure, like
            // any other, ends in a map holding only APP_NAME set to UNKNOWN.
            props.load(appClass.getResourceAsStream("/app.properties"));
            for (String field : props.stringPropertyNames()) {
                try {
                    // Keys with no matching AboutField are logged and skipped. Two keys for the
                    // same field, such as app.name and appname, keep whichever is put last.
                    fields.put(AboutField.fromPropertyName(field), props.getProperty(field));
                } catch (Exception e){
                    logger.warn("Unknown about field in app.properties: %s", field);
                }
            }

            return fields;
        } catch (Exception e){
            return Map.of(AboutField.APP_NAME, "UNKNOWN");
        }
    }

}
