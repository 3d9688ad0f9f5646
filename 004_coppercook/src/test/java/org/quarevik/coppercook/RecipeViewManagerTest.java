/*
 * Drives the recipe view and the tags view inside real JavaFX stages, with each UI step wrapped in
 * FxTest.fx, which hands back whatever its block returns. The first test loads a 40×20 PNG into a
 * recipe and works the image's context menu to rotate and then remove it, checking both the
 * recipe's rotation property and the displayed image. The second test picks a tag while one recipe
 * is selected, switches the selection to a second recipe and picks the same tag again, expecting
 * both recipes to carry it.
 */
package org.quarevik.coppercook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quarevik.coppercook.FxTest.fx;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeViewManagerTest {

    @TempDir
    Path dir;

    @Test
    void imageRotatesAndIsRemovedThroughItsMenu() throws Exception {
        File picture = dir.resolve("pie.png").toFile();
        // A blank 40×20 image, so that a quarter turn can be seen as the displayed width changing
        // from 40 to 20.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        PreferencesLocation location = FxTest.rememberFolder(dir.toFile());
        Recipe pie = new Recipe("Pie", "", "", "");
        pie.imagePath.set(picture.getAbsolutePath());
        fx(() -> {
            var selected = new SimpleObjectProperty<Recipe>();
            StackPane view = new RecipeViewManager(new TagManager(location), selected).createView();
            Stage stage = new Stage();
            stage.setScene(new Scene(view, 600, 500));
            stage.show();
            // The recipe is selected only after the stage is shown, so the image has to appear
            // through the view reacting to the property change.
            selected.set(pie);
            ImageView image = (ImageView) view.lookup(".image-view");
            assertEquals(40, image.getImage().getWidth());

            // One right turn from 0 gives 90, and the displayed width becomes the source height of
            // 20, within a tolerance of 1.
            menuItem(image, "Rotate Right").fire();
            assertEquals(90, pie.imageRotation.get());
            assertEquals(20, image.getImage().getWidth(), 1);
            // Two left turns from 90 give 90 - 90 - 90 = -90, which the property is expected to
            // hold as 270.
            menuItem(image, "Rotate Left").fire();
            menuItem(image, "Rotate Left").fire();
            assertEquals(270, pie.imageRotation.get());
            // Removing clears the shown image and resets the rotation to 0, and the first node
            // matching .button in the view must then be visible.
            menuItem(image, "Remove Image").fire();
            assertNull(image.getImage());
            assertEquals(0, pie.imageRotation.get());
            assertTrue(((Button) view.lookup(".button")).isVisible());
            // The stage is closed so that its windows do not linger in Window.getWindows(), which
            // menuItem searches.
            stage.close();
            return null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void theSameTagPickedForTwoRecipesTagsBoth() throws Exception {
        PreferencesLocation location = FxTest.rememberFolder(dir.toFile());
        TagManager tags = new TagManager(location);
        Tag dessert = new Tag("Dessert", TagMeta.DISH_CATEGORY);
        tags.addTag(dessert);
        Recipe pie = new Recipe("Pie", "", "", "");
        Recipe tart = new Recipe("Tart", "", "", "");
        var selected = new SimpleObjectProperty<Recipe>(pie);
        TagsViewManager manager = new TagsViewManager(location, tags, selected);
        // The first pick happens while pie is selected, and the box is returned so that a second
        // fx step can reuse it after the selection changes.
        ComboBox<Tag> combo = fx(() -> {
            manager.setupActions();
            VBox view = manager.createView();
            Stage stage = new Stage();
            stage.setScene(new Scene(view, 300, 200));
            stage.show();
            ComboBox<Tag> box = (ComboBox<Tag>) view.lookup(".combo-box");
            box.setValue(dessert);
            return box;
        });
        fx(() -> {
            // Setting the same Dessert value that was already picked for pie must still tag tart,
            // the newly selected recipe.
            selected.set(tart);
            combo.setValue(dessert);
            combo.getScene().getWindow().hide();
            return null;
        });
        assertTrue(pie.tags.contains(dessert));
        assertTrue(tart.tags.contains(dessert));
    }

    /**
     * Opens the image's context menu by firing CONTEXT_MENU_REQUESTED at (1,1), then takes the
     * first ContextMenu among the open windows. It hides that menu and returns the item whose text
     * matches exactly; orElseThrow fails the test if either the menu or the item is missing.
     */
    private static MenuItem menuItem(ImageView image, String text) {
        image.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 1, 1, 1, 1, false, null));
        ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(ContextMenu.class::isInstance).findFirst().orElseThrow();
        menu.hide();
        return menu.getItems().stream().filter(item -> text.equals(item.getText())).findFirst().orElseThrow();
    }
}
