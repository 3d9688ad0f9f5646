package org.quarevik.coppercook;

import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * An inline text area with an Expand button that lays it, large, over the given root pane, and a
 * Collapse button that puts it back.
 */
public class ExpandableTextArea {

    private final StackPane root;
    private final TextArea textArea = new TextArea();
    private final BorderPane view = new BorderPane();
    private final BorderPane expanded = new BorderPane();

    /**
     * @param isList true for a text of one entry per line (the ingredients), which is not wrapped
     */
    public ExpandableTextArea(StackPane root, boolean isList) {
        this.root = root;
        textArea.setWrapText(!isList);
        textArea.setPrefRowCount(4);

        Button expand = new Button("Expand");
        expand.setOnAction(e -> expand());
        view.setCenter(textArea);
        view.setRight(expand);
        BorderPane.setAlignment(expand, Pos.TOP_RIGHT);
        BorderPane.setMargin(expand, new Insets(0, 0, 0, 5));

        Button collapse = new Button("Collapse");
        collapse.setOnAction(e -> collapse());
        HBox bar = new HBox(collapse);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setPadding(new Insets(0, 0, 5, 0));
        expanded.setTop(bar);
        expanded.setPadding(new Insets(10));
        expanded.setStyle("-fx-background-color: -fx-background;");
    }

    private void expand() {
        if (expanded.getParent() == null) {
            expanded.setCenter(textArea);
            root.getChildren().add(expanded);
            textArea.requestFocus();
        }
    }

    private void collapse() {
        root.getChildren().remove(expanded);
        view.setCenter(textArea);
    }

    public Region getView() {
        return view;
    }

    public StringProperty textProperty() {
        return textArea.textProperty();
    }

    public TextArea getTextArea() {
        return textArea;
    }
}
