package org.quarevik.coppercook;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Manages a view for displaying and interacting with tags within a recipe.
 * Provides visual feedback for tag attributes like type, icon, and style,
 * and allows for interaction such as removing tags or changing their metadata.
 */
public class TagBoxView {

    /**
     * Created lazily by getView. setTags and clear use it directly, so getView must run before
     * either of them.
     */
    private FlowPane view;
    private ObjectProperty<Recipe> selectedRecipe;
    private TagManager tagManager;

    /**
     * Constructs a new TagBoxView with the given tag manager and selected recipe property.
     *
     * @param tagManager     The tag manager responsible for managing tags.
     * @param selectedRecipe The property representing the currently selected recipe.
     */
    public TagBoxView(TagManager tagManager, ObjectProperty<Recipe> selectedRecipe) {
        this.selectedRecipe = selectedRecipe;
        this.tagManager = tagManager;
    }

    /**
     * Lazily initializes and returns the view for the tags.
     *
     * @return The FlowPane containing the tag view components.
     */
    public Region getView() {
        if (view == null) {
            initView();
        }
        return view;
    }

    /**
     * Initializes the view for displaying tags.
     */
    private void initView() {
        // Horizontal gap of 5 and vertical gap of 10 between wrapped tags.
        view = new FlowPane(5, 10);
    }

    /**
     * Adds tags from the list to the view.
     *
     * @param list The list of tags to display.
     */
    void setTags(ObservableList<? extends Tag> list) {
        // Rebuilds from scratch, so calling it again with the same list never duplicates labels.
        view.getChildren().clear();
        for (Tag tag : list) {
            addTagLabel(tag);
        }
    }

    /**
     * Creates and adds a label for a tag to the view.
     *
     * @param tag The tag to display.
     */
    private void addTagLabel(Tag tag) {
        TagStyle style = TagStyle.forMeta(tag.getMeta());

        HBox tagContainer = new HBox();
        tagContainer.setSpacing(5);
        tagContainer.setStyle(style.containerCss());

        Label tagLabel = new Label(style.labelText(tag.getName()));
        tagLabel.setStyle(style.labelCss());

        Tooltip.install(tagContainer, new Tooltip(tag.getMeta().getDisplayName()));

        // The menu is built fresh on each request, so the offered categories reflect the tag's
        // current meta. Consuming the event keeps it from reaching parent handlers.
        tagContainer.setOnContextMenuRequested(e -> {
            buildMetaContextMenu(tag, tagContainer).show(tagContainer, e.getScreenX(), e.getScreenY());
            e.consume();
        });

        Label removeLabel = new Label("\ud83d\uddd1");
        removeLabel.setStyle("-fx-text-fill: #aa4444; -fx-font-size: 14px; -fx-font-weight: bold;");
        removeLabel.setOnMouseEntered(e -> removeLabel.setStyle("-fx-text-fill: #880000; -fx-font-size: 14px; -fx-font-weight: bold; -fx-underline: true;"));
        removeLabel.setOnMouseExited(e -> removeLabel.setStyle("-fx-text-fill: #aa4444; -fx-font-size: 14px; -fx-font-weight: bold;"));
        // Removes the tag from the selected recipe and also drops this container from the row
        // directly.
        removeLabel.setOnMouseClicked(e -> {
            selectedRecipe.get().removeTag(tag);
            view.getChildren().remove(tagContainer);
        });

        // The name label must stay the first child, because changeTagMeta looks it up by position.
        tagContainer.getChildren().addAll(tagLabel, removeLabel);
        HBox.setHgrow(tagLabel, Priority.ALWAYS);
        HBox.setMargin(removeLabel, new Insets(0, 0, 0, 5));

        view.getChildren().add(tagContainer);
    }

    /**
     * Builds a context menu for changing the metadata of a tag.
     *
     * @param tag          The tag whose metadata can be changed.
     * @param tagContainer The visual container representing the tag.
     * @return The context menu for the tag.
     */
    private ContextMenu buildMetaContextMenu(Tag tag, HBox tagContainer) {
        ContextMenu menu = new ContextMenu();

        Label header = new Label("Change category:");
        header.setStyle("-fx-font-weight: bold; -fx-padding: 2 6 2 6;");
        MenuItem headerItem = new MenuItem();
        headerItem.setGraphic(header);
        headerItem.setDisable(true);
        menu.getItems().addAll(headerItem, new SeparatorMenuItem());

        // The tag's current category and system categories are never offered, so SHAREABLE cannot
        // be chosen here.
        for (TagMeta candidate : TagMeta.values()) {
            if (candidate == tag.getMeta() || candidate.isSystemTag()) {
                continue;
            }
            MenuItem item = new MenuItem(candidate.getDisplayName());
            item.setOnAction(e -> changeTagMeta(tag, candidate, tagContainer));
            menu.getItems().add(item);
        }

        return menu;
    }

    /**
     * Updates the metadata of a tag and persists the change.
     *
     * @param tag          The tag to update.
     * @param newMeta      The new metadata for the tag.
     * @param tagContainer The visual container representing the tag.
     */
    private void changeTagMeta(Tag tag, TagMeta newMeta, HBox tagContainer) {
        // The tag leaves the manager under its old meta and is added back under the new one.
        tagManager.removeTag(tag);
        tag.setMeta(newMeta);
        tagManager.addTag(tag);

        TagStyle style = TagStyle.forMeta(newMeta);
        tagContainer.setStyle(style.containerCss());
        Label tagLabel = (Label) tagContainer.getChildren().getFirst();
        tagLabel.setText(style.labelText(tag.getName()));
        tagLabel.setStyle(style.labelCss());

        // A new tooltip replaces the one installed with the old category name.
        Tooltip.install(tagContainer, new Tooltip(newMeta.getDisplayName()));
    }

    /**
     * Clears all tags from the view.
     */
    void clear() {
        view.getChildren().clear();
    }
}
