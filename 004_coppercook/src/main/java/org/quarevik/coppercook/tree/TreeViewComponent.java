/*
 * Builds the recipe tree column. A ListToTreeBinding turns the recipe list into a tree view whose
 * branches follow the tag categories chosen in a MetaTagChecks control, starting from
 * DISH_CATEGORY. Picking a recipe row writes that recipe into the shared selectedRecipe property.
 * Each cell offers a context menu that adds or removes a SHAREABLE tag and marks shared recipes
 * with the shareable-recipe-cell style class.
 */
package org.quarevik.coppercook.tree;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.quarevik.coppercook.AbstractRecipeItem;
import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.RecipeTreeItem;
import org.quarevik.coppercook.Tag;
import org.quarevik.coppercook.TagMeta;

class TreeViewComponent {
    private ObjectProperty<Recipe> selectedRecipe;

    private ListToTreeBinding binding;
    private MetaTagChecks branchChooser;

    private VBox view;

    public TreeViewComponent(ObservableList<Recipe> recipes, ObjectProperty<Recipe> selectedRecipe) {
        this.selectedRecipe = selectedRecipe;
        binding = new ListToTreeBinding(recipes);
        branchChooser = new MetaTagChecks(TagMeta.DISH_CATEGORY);
        // Any change to the checks rebuilds the branches from the full current selection, not from
        // the changed value alone.
        branchChooser.addChangeListener((observable, oldValue, newValue) -> {
            onTagOrganizationChange(branchChooser.getSelectedMetaTags());
        });
        setupActions();
        setupCellFactory();
    }

    /**
     * Built once on the first call and cached, so later calls return the same VBox.
     */
    public VBox getView() {
        if (view == null) {
            view = new VBox(10);
            view.getChildren().addAll(binding.view, branchChooser.getView());

            // Give plenty of room to this column.
            VBox.setVgrow(binding.view, Priority.ALWAYS);
        }
        return view;
    }

    // Rebuilds the tree branches from the selected tag categories.
    private void onTagOrganizationChange(List<TagMeta> list) {
        binding.setBranchTags(list);
    }

    private void setupActions() {
        binding.view.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // newValue is null when the selection is cleared. Branch rows hold non-recipe
                    // values and are skipped, so selectedRecipe keeps its previous recipe.
                    if (newValue != null) {
                        var value = newValue.valueProperty().get();

                        if (value instanceof RecipeTreeItem rti) {
                            selectedRecipe.set(rti.getRecipe());
                        }
                    }
                }
        );
    }

    private void setupCellFactory() {
        binding.view.setCellFactory(treeView -> new TreeCell<AbstractRecipeItem>() {
            // Each cell owns one menu and one item, reused for whatever rows the cell shows over
            // time. The action reads getTreeItem() at click time, so it acts on the row shown
            // then.
            private final ContextMenu shareContextMenu = new ContextMenu();
            private final MenuItem shareItem = new MenuItem();
            
            // Initialize the cell's context menu
            {
                shareItem.setOnAction(e -> {
                    TreeItem<AbstractRecipeItem> treeItem = getTreeItem();
                    if (treeItem != null) {
                        var value = treeItem.getValue();
                        if (value instanceof RecipeTreeItem rti) {
                            toggleShareable(rti.getRecipe());
                        }
                    }
                });
                shareContextMenu.getItems().add(shareItem);
            }

            @Override
            protected void updateItem(AbstractRecipeItem item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are recycled, so every path resets text, context menu and the style class.
                // Otherwise a shareable style or menu would linger on a row that no longer earns
                // it.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setContextMenu(null);
                    getStyleClass().removeAll("shareable-recipe-cell");
                } else {
                    setText(item.toString());
                    setGraphic(null);

                    // Check if this is a recipe item with shareable tag
                    if (item instanceof RecipeTreeItem rti) {
                        var recipe = rti.getRecipe();
                        boolean isShareable = hasShareableTag(recipe);
                        
                        // Update menu item text based on current state
                        shareItem.setText(isShareable ? "Stop Sharing" : "Share This Recipe");

                        if (isShareable) {
                            // The contains check keeps the class from being added twice when the
                            // same cell is updated repeatedly; removeAll drops every copy.
                            if (!getStyleClass().contains("shareable-recipe-cell")) {
                                getStyleClass().add("shareable-recipe-cell");
                            }
                        } else {
                            getStyleClass().removeAll("shareable-recipe-cell");
                        }

                        // Always show context menu for recipe items
                        setContextMenu(shareContextMenu);
                    } else {
                        // No context menu for non-recipe items
                        setContextMenu(null);
                        getStyleClass().removeAll("shareable-recipe-cell");
                    }
                }
            }
        });
    }

    /**
     * Removes the first SHAREABLE tag found, or adds a new one named Shareable when there is none.
     * With two SHAREABLE tags, one toggle removes only one of them, so the recipe still counts as
     * shared.
     */
    private void toggleShareable(Recipe recipe) {
        var shareableTag = findShareableTag(recipe);
        if (shareableTag != null) {
            recipe.removeTag(shareableTag);
        } else {
            recipe.addTag(new Tag("Shareable", TagMeta.SHAREABLE));
        }
    }

    private boolean hasShareableTag(Recipe recipe) {
        return findShareableTag(recipe) != null;
    }

    private Tag findShareableTag(Recipe recipe) {
        for (Tag tag : recipe.tags()) {
            // Tags are matched by meta only, compared by identity; the tag's name is not checked.
            if (tag.getMeta() == TagMeta.SHAREABLE) {
                return tag;
            }
        }
        return null;
    }

    public void selectFirstRecipe() {
        // Selects row 0 of the view, whatever it holds; selectedRecipe changes only if that row
        // holds a recipe.
        binding.view.getSelectionModel().select(0);
    }

    public void selectRecipe(Recipe recipe) {
        // A fresh RecipeTreeItem wrapper is built for the lookup, so the match depends on
        // RecipeTreeItem equality with the items already in the tree. The search walks depth-first
        // from treeRoot.
        binding.view.getSelectionModel().select(binding.treeRoot.searchForItem(new RecipeTreeItem(recipe)));
    }
}
