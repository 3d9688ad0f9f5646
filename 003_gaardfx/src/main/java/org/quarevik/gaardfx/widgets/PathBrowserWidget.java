package org.quarevik.gaardfx.widgets;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;

/**
 * A path browser widget that combines a text field and browse button
 * to allow users to select a directory path.
 */
public class PathBrowserWidget extends HBox {
    
    private final Label pathLabel;
    private final TextField pathTextField;
    private final Button browseButton;
    private final StringProperty currentPath = new SimpleStringProperty();
    private Consumer<Path> pathChangeListener;
    
    /**
     * Creates a new PathBrowserWidget with the default label.
     */
    public PathBrowserWidget() {
        this("Path:");
    }
    
    /**
     * Creates a new PathBrowserWidget with the specified label.
     * 
     * @param labelText the label text to display
     */
    public PathBrowserWidget(String labelText) {
        // Sets five units of spacing between the label, field and button, matched by the padding.
        super(5);
        setPadding(new Insets(5));
        
        pathLabel = new Label(labelText);
        pathTextField = new TextField();
        browseButton = new Button("...");
        
        // Make the text field expand to fill available space
        HBox.setHgrow(pathTextField, Priority.ALWAYS);
        
        // Set up browse button action
        browseButton.setOnAction(e -> choosePath());
        
        // Add components to the layout
        getChildren().addAll(pathLabel, pathTextField, browseButton);
        
        // Set default path
        currentPath.set(System.getProperty("user.home"));
        // Only setPath keeps the field and currentPath in step. Typing in the field leaves
        // currentPath, and so getPath, unchanged.
        pathTextField.setText(currentPath.get());
    }
    
    /**
     * Sets the current path if it is an existing directory.
     * 
     * @param path the path to set
     */
    public void setPath(Path path) {
        // Null, missing paths and plain files are silently ignored: nothing changes and the
        // listener is not called.
        if (path != null && path.toFile().exists() && path.toFile().isDirectory()) {
            currentPath.set(path.toString());
            pathTextField.setText(path.toString());
            
            if (pathChangeListener != null) {
                // Fires even when the path equals the current one.
                pathChangeListener.accept(path);
            }
        }
    }
    
    /**
     * Gets the current path.
     * 
     * @return the current path
     */
    public Path getPath() {
        // currentPath can also be set through currentPathProperty, which skips the directory check
        // in setPath.
        return Path.of(currentPath.get());
    }
    
    /**
     * Sets a listener that will be notified when the path changes.
     * 
     * @param listener the path change listener
     */
    public void setPathChangeListener(Consumer<Path> listener) {
        // Only one listener is held; a new one replaces the old, and null disables notification.
        this.pathChangeListener = listener;
    }
    
    /**
     * Gets the property that holds the current path string.
     * 
     * @return the current path property
     */
    public StringProperty currentPathProperty() {
        return currentPath;
    }
    
    /**
     * Opens a directory chooser dialog to select a path.
     */
    private void choosePath() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select Directory");
        
        // Set initial directory to current path
        File currentDir = new File(currentPath.get());
        // If the stored directory no longer exists, the chooser opens at its own default location.
        if (currentDir.exists() && currentDir.isDirectory()) {
            chooser.setInitialDirectory(currentDir);
        }
        
        // Show dialog
        File selectedDir = chooser.showDialog(getScene().getWindow());
        
        // Null means the dialog was cancelled; the current path is kept.
        if (selectedDir != null) {
            setPath(selectedDir.toPath());
        }
    }
    
    /**
     * Sets whether the text field is editable.
     * 
     * @param editable whether the text field should be editable
     */
    public void setEditable(boolean editable) {
        // Affects only typing in the field; the browse button still changes the path.
        pathTextField.setEditable(editable);
    }
}
