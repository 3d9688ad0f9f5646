/*
 * Builds the recipe detail pane and keeps it in step with whichever recipe the shared
 * selectedRecipe property holds. The constructor creates the controls and listens for selection
 * changes. recipeSelected unbinds the previous recipe, then binds the text fields, tag box, image
 * and Add Image button to the new one. createView arranges the controls in a scrolling column
 * inside rootPane. The image comes from createImageBinding, which loads the file at the recipe's
 * imagePath and turns it by the EXIF orientation plus the recipe's own rotation, while the menu
 * items and the button write imagePath and imageRotation back into the recipe.
 */
package org.quarevik.coppercook;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.File;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

/**
 * Manages the display and editing of recipe details in a view using a StackPane layout.
 * Handles image display, rotation, expandable text areas, tags, and other recipe-related UI components.
 */
public class RecipeViewManager {

    /**
     * Read at click time by the menu actions and the Add Image button, so they act on whatever
     * recipe is current, not the one selected when the handler was made.
     */
    private ObjectProperty<Recipe> selectedRecipe;
    private TextField titleArea;
    private ExpandableTextArea descriptionArea;
    private ExpandableTextArea instructionsArea;
    private ExpandableTextArea ingredientsArea;
    private TagBoxView tagBox;
    /**
     * A single instance, so removeListener on the old recipe's tag list finds the same object that
     * addListener registered.
     */
    private TagsListener tagsListener = new TagsListener();
    private ImageView recipeImage;
    private Button addImageButton;
    /**
     * Handed to each ExpandableTextArea and later given the ScrollPane in createView.
     */
    private StackPane rootPane;

    /**
     * Constructs a new RecipeViewManager.
     *
     * @param tagManager     The tag manager for managing tags.
     * @param selectedRecipe The currently selected recipe.
     */
    public RecipeViewManager(TagManager tagManager, ObjectProperty<Recipe> selectedRecipe) {
        rootPane = new StackPane();
        titleArea = new TextField();
        descriptionArea = new ExpandableTextArea(rootPane,false);
        instructionsArea = new ExpandableTextArea(rootPane,false);
        ingredientsArea = new ExpandableTextArea(rootPane,true);
        recipeImage = new ImageView();
        addImageButton = new Button("Add Image");
        // The tag box gets the same selection property, so its remove action reaches the current
        // recipe.
        tagBox = new TagBoxView(tagManager, selectedRecipe);
        this.selectedRecipe = selectedRecipe;
        // A change listener only fires on changes, so a recipe already selected before this line
        // is not bound until the selection moves.
        selectedRecipe.addListener((observable, oldValue, newValue) -> recipeSelected(oldValue, newValue));
        setupImageHandling();
    }

    /**
     * Sets up the image handling for the recipe view.
     */
    private void setupImageHandling() {

        // Width is fixed and height follows the aspect ratio: a 1200×800 picture shows at 300×200.
        recipeImage.setFitWidth(300);
        recipeImage.setPreserveRatio(true);
        recipeImage.setSmooth(true);

        ContextMenu imageMenu = new ContextMenu();
        MenuItem removeItem = new MenuItem("Remove Image");
        removeItem.setOnAction(event -> {
            if (selectedRecipe.get() != null) {
                // An empty path, not null, marks "no image". The image binding then yields null
                // and the Add Image button shows again. The rotation goes back to 0, so the next
                // image comes up upright.
                selectedRecipe.get().imagePath.set("");
                selectedRecipe.get().imageRotation.set(0);
            }
        });

        MenuItem rotateLeftItem = new MenuItem("Rotate Left");
        MenuItem rotateRightItem = new MenuItem("Rotate Right");

        rotateLeftItem.setOnAction(event -> {
            Recipe recipe = selectedRecipe.get();
            // Adding 360 before the modulo keeps the result non-negative: 0 becomes (0 - 90 + 360)
            // % 360 = 270, and 180 becomes 90.
            int newRotation = (recipe.imageRotation.get() - 90 + 360) % 360;
            recipe.imageRotation.set(newRotation);
        });

        rotateRightItem.setOnAction(event -> {
            Recipe recipe = selectedRecipe.get();
            // The modulo wraps the last step back to zero: 270 becomes (270 + 90) % 360 = 0.
            int newRotation = (recipe.imageRotation.get() + 90) % 360;
            recipe.imageRotation.set(newRotation);
        });

        imageMenu.getItems().addAll(
                rotateLeftItem,
                rotateRightItem,
                new SeparatorMenuItem(),
                removeItem
        );

        // The menu is offered only while a path is set, since an empty path means the recipe has
        // no image.
        recipeImage.setOnContextMenuRequested(e -> {
            if (!selectedRecipe.get().imagePath.get().isEmpty()) {
                imageMenu.show(recipeImage, e.getScreenX(), e.getScreenY());
            }
        });

        addImageButton.setOnAction(event -> {
            FileChooser imageChooser = new FileChooser();
            imageChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.jpeg", "*.gif")
            );
            // A null owner leaves the dialog unattached to any window; null comes back when the
            // user cancels.
            File file = imageChooser.showOpenDialog(null);
            if (file != null && selectedRecipe.get() != null) {
                // The absolute path is stored, so later loading does not depend on the working
                // directory. Setting it recomputes the image binding and hides the button through
                // its isEmpty binding.
                selectedRecipe.get().imagePath.set(file.getAbsolutePath());
            }
        });
    }

    /**
     * Creates and returns the view for managing recipe details.
     *
     * @return A StackPane containing the UI components for recipe details.
     */
    public StackPane createView() {
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(10));

        Label columnLabel = new Label("Title:");
        columnLabel.getStyleClass().add("column-label");

        HBox imageBox = new HBox(10);
        imageBox.getChildren().addAll(recipeImage, addImageButton);

        // SOMETIMES lets the three text areas share any spare height in the column.
        VBox.setVgrow(descriptionArea.getView(), Priority.SOMETIMES);
        VBox.setVgrow(ingredientsArea.getView(), Priority.SOMETIMES);
        VBox.setVgrow(instructionsArea.getView(), Priority.SOMETIMES);

        vbox.getChildren().addAll(columnLabel, titleArea,
                imageBox,
                new Label("Description:"),
                descriptionArea.getView(),
                new Label("Ingredients:"),
                ingredientsArea.getView(),
                new Label("Instructions:"),
                instructionsArea.getView(),
                new Label("Tags:"),
                tagBox.getView());

        ScrollPane scrollPane = new ScrollPane(vbox);
        // The column follows the viewport width, so with the horizontal bar turned off only
        // vertical scrolling remains.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // Add the ScrollPane to the StackPane
        rootPane.getChildren().add(scrollPane);

        return rootPane;
    }

    /**
     * Handles the selection and unselection of a recipe.
     *
     * @param oldValue The previously selected recipe, or null if none.
     * @param newValue The newly selected recipe, or null if none.
     */
    private void recipeSelected(Recipe oldValue, Recipe newValue) {
        // Unbinding must come before clearing, or the emptied text would flow through the
        // bidirectional bindings into the old recipe's properties.
        if (oldValue != null) {
            titleArea.textProperty().unbindBidirectional(oldValue.title);
            descriptionArea.textProperty().unbindBidirectional(oldValue.description);
            instructionsArea.textProperty().unbindBidirectional(oldValue.instructions);
            ingredientsArea.textProperty().unbindBidirectional(oldValue.ingredients);
            titleArea.clear();
            descriptionArea.getTextArea().clear();
            instructionsArea.getTextArea().clear();
            ingredientsArea.getTextArea().clear();
            tagBox.clear();
            oldValue.tags.removeListener(tagsListener);
            // A bound property cannot be set, so the unbind has to precede setImage(null).
            recipeImage.imageProperty().unbind();
            recipeImage.setImage(null);
            addImageButton.visibleProperty().unbind();
        }
        if (newValue != null) {
            titleArea.textProperty().bindBidirectional(newValue.title);
            descriptionArea.textProperty().bindBidirectional(newValue.description);
            instructionsArea.textProperty().bindBidirectional(newValue.instructions);
            ingredientsArea.textProperty().bindBidirectional(newValue.ingredients);
            // setTags draws the current tags once; tagsListener redraws them on later list
            // changes.
            tagBox.setTags(newValue.tags);
            newValue.tags.addListener(tagsListener);
            // A fresh binding is built for each selection and recomputed whenever the path or the
            // rotation changes.
            recipeImage.imageProperty().bind(createImageBinding(newValue.imagePath));
            // The button is visible only while imagePath is empty.
            addImageButton.visibleProperty().bind(newValue.imagePath.isEmpty());
        }
    }

    /**
     * Creates an ObjectBinding for the image, taking into account EXIF rotation and manual rotation.
     */
    private ObjectBinding<Image> createImageBinding(StringProperty pathProperty) {
        return Bindings.createObjectBinding(() -> {
            String path = pathProperty.get();
            // A null or empty path yields no image, leaving the view blank.
            if (path == null || path.isEmpty()) {
                return null;
            }

            File imageFile = resolveImageFile(path);
            if (imageFile == null) {
                return null;
            }

            // EXIF orientation 6, 3 and 8 map to clockwise turns of 90, 180 and 270 degrees; any
            // other value, including absent metadata, leaves 0.
            int exifRotation = 0;
            try {
                Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
                ExifIFD0Directory directory =
                        metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

                if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                    int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                    switch (orientation) {
                        case 6: exifRotation = 90; break;
                        case 3: exifRotation = 180; break;
                        case 8: exifRotation = 270; break;
                    }
                }
            } catch (Exception e) {
                // Unreadable metadata: show the image without EXIF rotation
            }

            // Image takes a URL string, so the file is converted through its URI.
            Image img = new Image(imageFile.toURI().toString());

            // The two rotations add modulo 360: EXIF 90 plus a manual 270 gives 0, so the plain
            // image is returned with no snapshot.
            int totalRotation = (exifRotation + selectedRecipe.get().imageRotation.get()) % 360;
            if (totalRotation != 0) {
                // The rotation is rendered by snapshotting an off-scene ImageView with the
                // rotation applied, which gives a new Image holding the turned pixels. The
                // transparent fill covers any area the picture does not.
                ImageView tempView = new ImageView(img);
                tempView.setRotate(totalRotation);
                SnapshotParameters params = new SnapshotParameters();
                params.setFill(Color.TRANSPARENT);
                return tempView.snapshot(params, null);
            }

            return img;
        }, pathProperty, selectedRecipe.get().imageRotation);
    }

    /**
     * Resolves the image file path.
     */
    private File resolveImageFile(String path) {
        // A relative path resolves against the working directory. A missing file gives null, so
        // the binding shows nothing.
        File imageFile = new File(path);
        if (!imageFile.exists()) {
//          TODO Image file not found!
            return null;
        }

        return imageFile;
    }

    /**
     * A listener for changes in the recipe's tags.
     */
    private class TagsListener implements ListChangeListener<Tag> {
        @Override
        public void onChanged(ListChangeListener.Change<? extends Tag> change) {
            // Each change redraws the whole tag box from the full list rather than applying only
            // the added or removed tags.
            tagBox.setTags(change.getList());
        }
    }
}
