/*
 * Drives the recipe tree and list views in JavaFX and checks what a user would see. The first test
 * regroups a TreeViewComponent through its grouping check boxes and through live edits to recipes,
 * tags and the list. After each step it flattens the tree to a string, and at the end it checks
 * that the selection survived. The second test fires the New Recipe button and a cell's share menu
 * item, and the third points the save location at a plain file and expects the failure to appear
 * in an alert.
 */
package org.quarevik.coppercook.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quarevik.coppercook.FxTest.fx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quarevik.coppercook.AbstractRecipeItem;
import org.quarevik.coppercook.FxTest;
import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.PreferencesLocation;
import org.quarevik.coppercook.Tag;
import org.quarevik.coppercook.TagManager;
import org.quarevik.coppercook.TagMeta;

class TreeTest {

    @TempDir
    Path dir;

    /**
     * Tags are added in the given order, which the first test relies on when it reads
     * soup.tags.get(1) as Dinner.
     */
    private static Recipe recipe(String title, Tag... tags) {
        Recipe recipe = new Recipe(title, "", "", "");
        List.of(tags).forEach(recipe::addTag);
        return recipe;
    }

    /**
     * Flattens the tree below an item into words: children in order, separated by spaces, each
     * followed by its own children in brackets, e.g. Dinner[Soup[Leek soup]]. The item itself is
     * left out.
     */
    private static String shape(TreeItem<AbstractRecipeItem> item) {
        return item.getChildren().stream()
                .map(c -> c.getValue() + (c.getChildren().isEmpty() ? "" : "[" + shape(c) + "]"))
                .collect(Collectors.joining(" "));
    }

    /**
     * applyCss and layout run first so that control skins, and the cells and boxes inside them,
     * exist before lookupAll searches the node tree.
     */
    private static <T extends Node> List<T> find(Parent root, Class<T> type) {
        root.applyCss();
        root.layout();
        return root.lookupAll("*").stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void checkBoxesRegroupTheTreeAndTheSelectionStays() throws Exception {
        ObservableList<Recipe> recipes = FXCollections.observableArrayList();
        ObjectProperty<Recipe> selected = new SimpleObjectProperty<>();
        Recipe soup = recipe("Leek soup", new Tag("Soup", TagMeta.DISH_CATEGORY), new Tag("Dinner", TagMeta.MEAL_PLAN_TAG));
        Recipe stew = recipe("Stew", new Tag("Main", TagMeta.DISH_CATEGORY));
        Recipe toast = recipe("Toast");
        fx(() -> {
            TreeViewComponent component = new TreeViewComponent(recipes, selected);
            VBox view = component.getView();
            @SuppressWarnings("unchecked")
            TreeView<AbstractRecipeItem> tree = (TreeView<AbstractRecipeItem>) view.getChildren().getFirst();
            // The view is put in a Scene because applyCss does nothing for a node outside one.
            List<CheckBox> checks = find(new Scene(view).getRoot(), CheckBox.class);
            // The list is filled only after the component exists, so the tree must follow list
            // changes. Toast comes first here yet ends under No Dish Category, which sorts after
            // the named groups.
            recipes.setAll(toast, soup, stew);
            assertEquals("Main[Stew] Soup[Leek soup] No Dish Category[Toast]", shape(tree.getRoot()));

            // Toast is selected before any regrouping, so the final asserts show that the
            // selection outlives every rebuild.
            component.selectRecipe(toast);
            checks.stream().filter(c -> c.getText().equals("Meal Plan Tag")).findFirst().orElseThrow().setSelected(true);
            // Meal plan grouping becomes the outer level with dish category still inside it, and
            // recipes without a meal plan tag are gathered under No Meal Plan Tag.
            assertEquals("Dinner[Soup[Leek soup]] No Meal Plan Tag[Main[Stew] No Dish Category[Toast]]", shape(tree.getRoot()));
            checks.forEach(c -> c.setSelected(false));
            // With no grouping left, the recipes are listed flat by title rather than in list
            // order.
            assertEquals("Leek soup Stew Toast", shape(tree.getRoot()));
            checks.stream().filter(c -> c.getText().equals("Dish Category")).findFirst().orElseThrow().setSelected(true);

            // Adding a tag and removing a recipe both regroup at once, and Main vanishes along
            // with its only recipe.
            toast.addTag(new Tag("Soup", TagMeta.DISH_CATEGORY));
            recipes.remove(stew);
            assertEquals("Soup[Leek soup Toast]", shape(tree.getRoot()));
            Tag dinner = soup.tags.get(1);
            // Changing a tag's meta also regroups: as a dish category, Dinner now puts Leek soup
            // in two groups.
            dinner.setMeta(TagMeta.DISH_CATEGORY);
            assertEquals("Dinner[Leek soup] Soup[Leek soup Toast]", shape(tree.getRoot()));
            dinner.setMeta(TagMeta.MEAL_PLAN_TAG);
            assertSame(toast, selected.get());
            assertEquals(toast.title(), tree.getSelectionModel().getSelectedItem().getValue().toString());
            return null;
        });
    }

    @Test
    void newRecipeIsSelectedAndTheShareToggleFlips() throws Exception {
        PreferencesLocation location = FxTest.rememberFolder(dir.toFile());
        ObjectProperty<Recipe> selected = new SimpleObjectProperty<>();
        Recipe stew = recipe("Stew", new Tag("Main", TagMeta.DISH_CATEGORY));
        fx(() -> {
            RecipeListViewManager manager = new RecipeListViewManager(location, selected, new TagManager(location));
            Stage stage = new Stage();
            stage.setScene(new Scene(manager.createView(), 300, 400));
            // The stage is shown so the tree creates its cells, which the lookups below need.
            stage.show();
            manager.loadRecipes(List.of(stew));
            Parent root = stage.getScene().getRoot();
            find(root, Button.class).stream().filter(b -> b.getText().equals("New Recipe")).findFirst().orElseThrow().fire();
            assertEquals("[New Recipe]", selected.get().title());

            TreeCell<?> cell = find(root, TreeCell.class).stream().filter(c -> "Stew".equals(c.getText())).findFirst().orElseThrow();
            assertEquals("Share This Recipe", cell.getContextMenu().getItems().getFirst().getText());
            cell.getContextMenu().getItems().getFirst().fire();
            assertTrue(stew.isShared());
            // The cell is looked up again after the toggle, so the checks read the cell that now
            // shows Stew.
            cell = find(root, TreeCell.class).stream().filter(c -> "Stew".equals(c.getText())).findFirst().orElseThrow();
            assertEquals("Stop Sharing", cell.getContextMenu().getItems().getFirst().getText());
            assertTrue(cell.getStyleClass().contains("shareable-recipe-cell"));
            cell.getContextMenu().getItems().getFirst().fire();
            assertFalse(stew.isShared());
            stage.close();
            return null;
        });
    }

    @Test
    void aFailedSaveIsShownInAnErrorAlert() throws Exception {
        // A plain file stands where a folder is expected, so saving into it fails.
        PreferencesLocation location = FxTest.rememberFolder(Files.createFile(dir.resolve("not-a-folder")).toFile());
        RecipeListViewManager manager = fx(() -> {
            RecipeListViewManager m = new RecipeListViewManager(location, new SimpleObjectProperty<>(), new TagManager(location));
            m.addRecipe(recipe("Stew"));
            return m;
        });
        Thread.sleep(300); // the debounced save is queued on a virtual thread
        fx(() -> {
            manager.savePending();
            return null;
        });
        DialogPane alert = fx(() -> Window.getWindows().stream().map(w -> w.getScene().lookup(".dialog-pane"))
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElseThrow());
        assertTrue(alert.getContentText().startsWith("Could not save Stew"), alert.getContentText());
        fx(() -> {
            // The alert is hidden so it does not stay open for later tests.
            alert.getScene().getWindow().hide();
            return null;
        });
    }
}
