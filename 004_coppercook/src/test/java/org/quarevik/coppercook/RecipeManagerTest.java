/*
 * Starts the whole application on a temporary recipe folder holding one saved recipe and waits for
 * the tree to fill. It checks the menu titles and the grouped leaf, then edits the title, fires
 * the first item of the second menu and calls stop(). Finally it checks that the edit reached the
 * recipe file on disk and that nothing listens on port 8080. FX work runs through FxTest.fx.
 */
package org.quarevik.coppercook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quarevik.coppercook.FxTest.fx;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeManagerTest {

    @TempDir
    Path dir;

    @AfterEach
    void closeWindows() throws Exception {
        fx(() -> {
            // Copies the window list first, because hiding a window changes it.
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    void startsOnTheRememberedFolderAndOnCloseSavesAPendingEditAndStopsTheWebsite() throws Exception {
        PreferencesLocation location = FxTest.rememberFolder(dir.toFile());
        Recipe soup = new Recipe("Leek soup", "", "", "");
        soup.addTag(new Tag("Soup", TagMeta.DISH_CATEGORY));
        // Saved before the app starts, so it is loaded from the remembered folder.
        new PersistableRecipe(new TagManager(location), location).saveRecipe(soup, dir.toFile());

        RecipeManager app = new RecipeManager();
        Stage stage = fx(() -> {
            Stage s = new Stage();
            app.start(s);
            return s;
        });
        @SuppressWarnings("unchecked")
        TreeView<AbstractRecipeItem> tree = fx(() -> (TreeView<AbstractRecipeItem>) stage.getScene().lookup(".tree-view"));
        // Polls up to 100 times at 100 ms, about 10 seconds, because the tree may fill after start
        // returns.
        for (int i = 0; i < 100 && fx(() -> tree.getRoot().getChildren().isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertTrue(stage.isShowing());
        assertEquals("Sharing Actions", fx(() -> ((MenuBar) stage.getScene().lookup(".menu-bar")).getMenus()
                .stream().map(MenuItem::getText).reduce((a, b) -> a + " " + b).orElseThrow()));
        TreeItem<AbstractRecipeItem> leaf = fx(() -> tree.getRoot().getChildren().getFirst().getChildren().getFirst());
        // Under the default dish-category grouping, the first branch is the Soup tag and its first
        // leaf is the recipe.
        assertEquals("Soup/Leek soup", leaf.getParent().getValue() + "/" + leaf.getValue());

        fx(() -> {
            tree.getSelectionModel().select(leaf);
            ((RecipeTreeItem) leaf.getValue()).getRecipe().title.set("Leek and potato soup");
            return null;
        });
        Thread.sleep(300);
        fx(() -> {
            ((MenuBar) stage.getScene().lookup(".menu-bar")).getMenus().get(1).getItems().getFirst().fire();
            app.stop();
            return null;
        });
        assertTrue(Files.readString(dir.resolve(soup.id + ".xml")).contains("Leek and potato soup"));
        // A refused connection on 8080 shows that the website server is stopped.
        assertThrows(ConnectException.class, () -> new Socket("localhost", 8080).close());
    }
}
