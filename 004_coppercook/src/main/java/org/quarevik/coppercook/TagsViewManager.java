package org.quarevik.coppercook;

import java.util.Arrays;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Manages the display and interaction of tags in a JavaFX application.
 * This class provides functionality to display a list of tags in a combo box,
 * and handles adding new tags to the selected recipe.
 */
public class TagsViewManager {

    private ObjectProperty<Recipe> selectedRecipe;
    private ComboBox<Tag> tagsComboBox;
    private TagManager tagManager;

    /**
     * Constructs a new TagsViewManager instance.
     *
     * @param tagManager The TagManager responsible for managing tags.
     */
    public TagsViewManager(PreferencesLocation preferencesLocation, TagManager tagManager, ObjectProperty<Recipe> selectedRecipe) {
        this.tagManager = tagManager;
        // The items are a copy of the tags taken at construction. Tags created later through the
        // dialog are appended to it by setupActions.
        tagsComboBox = new ComboBox<>(FXCollections.observableArrayList(tagManager.getAllTags()));
        tagsComboBox.setEditable(true);
        this.selectedRecipe = selectedRecipe;
    }

    /**
     * Creates and returns the VBox containing the tags view.
     *
     * @return A VBox containing the label and tags combo box.
     */
    public VBox createView() {
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(10));

        Label columnLabel = new Label("Tags:");
        columnLabel.getStyleClass().add("column-label");

        vbox.getChildren().addAll(columnLabel, tagsComboBox);
        return vbox;
    }

    /**
     * Sets up the action for adding new tags when a user selects or enters a tag name.
     * If the tag doesn't exist, a dialog will prompt the user to choose a tag meta type.
     * The new tag is then added to the tag manager and the selected recipe.
     */
    void setupActions() {
        tagsComboBox.setOnAction(e -> {
            // The editor text is read rather than the selected value, so typed names and picked
            // entries take the same path. Empty text does nothing.
            String selectedTagName = tagsComboBox.getEditor().getText();

            if (selectedTagName != null && !selectedTagName.isEmpty()) {
                Tag selectedTag = tagManager.getTagByName(selectedTagName);

                // No tag by that name exists yet, so the user picks a category. The default is
                // MISCELLANEOUS and system categories are left out.
                if (selectedTag == null) {
                    // Dialog to allow user to choose tag type if the tag is new
                    TagMeta[] userTagTypes = Arrays.stream(TagMeta.values())
                            .filter(m -> !m.isSystemTag())
                            .toArray(TagMeta[]::new);
                    ChoiceDialog<TagMeta> dialog = new ChoiceDialog<>(TagMeta.MISCELLANEOUS, userTagTypes);
                    // Removing the header leaves only the choice list and the buttons.
                    dialog.getDialogPane().setHeaderText(null);
                    dialog.titleProperty().set("Choose Tag Type");

                    Optional<TagMeta> result = dialog.showAndWait();

                    // Cancelling leaves selectedTag null, so nothing is created and nothing is
                    // added to the recipe.
                    if (result.isPresent()) {
                        TagMeta meta = result.get();
                        selectedTag = new Tag(selectedTagName, meta);
                        tagManager.addTag(selectedTag);
                        tagsComboBox.getItems().add(selectedTag);
                    }
                }
                Recipe currentRecipe = selectedRecipe.get();
                // With no recipe selected, a newly created tag is still kept in the manager and
                // the combo box.
                if (currentRecipe != null && selectedTag != null) {
                    currentRecipe.addTag(selectedTag);
                }
                // Emptied afterwards (text first, as the action reads it), so the same tag picked
                // or typed again for the next recipe is a change that fires this action.
                Platform.runLater(() -> {
                    tagsComboBox.getEditor().clear();
                    tagsComboBox.getSelectionModel().clearSelection();
                });
            }
        });
    }
}
