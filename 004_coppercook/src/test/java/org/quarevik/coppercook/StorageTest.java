/*
 * Checks that recipes written by PersistableRecipe into a folder come back when a fresh TagManager
 * and loader read that folder. The first test saves a full recipe and an empty one next to a
 * truncated XML file and an unrelated state.xml, and expects only the two recipes back, with every
 * field intact. The second test changes a tag's category after saving and expects the new category
 * both from a restarted TagManager and on the reloaded recipe.
 */
package org.quarevik.coppercook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    @TempDir
    Path dir;

    @Test
    void recipesComeBackFromTheFolderAndOtherFilesAreSkipped() throws Exception {
        PreferencesLocation location = FxTest.rememberFolder(dir.toFile());
        TagManager tags = new TagManager(location);
        // Accented letters, an ampersand, angle brackets and newlines must all survive the round
        // trip unchanged.
        Recipe recipe = new Recipe("Crème brûlée", "Rich & <sweet>", "Bake.\nChill.", "cream\neggs");
        recipe.imagePath.set("/pics/brulee.jpg");
        recipe.imageRotation.set(270);
        recipe.addTag(new Tag("Dessert", TagMeta.DISH_CATEGORY));
        recipe.addTag(new Tag("French", TagMeta.NATIONALITY));
        recipe.addTag(new Tag("Shareable", TagMeta.SHAREABLE));
        new PersistableRecipe(tags, location).saveRecipe(recipe, dir.toFile());
        // A no-argument Recipe, whose description and image path are checked at the end to load
        // back as empty strings.
        new PersistableRecipe(tags, location).saveRecipe(new Recipe(), dir.toFile());
        // A random-UUID .xml file holding an unterminated tag, plus state.xml with another root
        // element: loading must skip both and still return the two recipes.
        Files.writeString(dir.resolve(UUID.randomUUID() + ".xml"), "<recipe");
        Files.writeString(dir.resolve("state.xml"), "<other/>");

        // A new TagManager over the same location acts as a restart, so nothing carries over in
        // memory.
        TagManager restarted = new TagManager(location);
        List<Recipe> loaded = new PersistableRecipe(restarted, location).loadRecipes(dir.toFile());

        assertEquals(2, loaded.size());
        Recipe back = loaded.stream().filter(recipe::equals).findFirst().orElseThrow();
        assertEquals(List.of("Crème brûlée", "Rich & <sweet>", "Bake.\nChill.", "cream\neggs", "/pics/brulee.jpg"),
                List.of(back.title(), back.description(), back.instructions(), back.ingredients(), back.imagePath.get()));
        assertEquals(270, back.imageRotation.get());
        assertEquals(List.of("Dessert", "French", "Shareable"), back.tags.stream().map(Tag::getName).toList());
        assertTrue(back.isShared());
        // Shareable comes back on the recipe and marks it shared, yet it is not registered in the
        // restarted manager, while French is the very instance the manager holds, with its
        // NATIONALITY category.
        assertNull(restarted.getTagByName("Shareable"));
        assertSame(restarted.getTagByName("French"), back.tags.get(1));
        assertEquals(TagMeta.NATIONALITY, back.tags.get(1).getMeta());
        Recipe empty = loaded.stream().filter(r -> !r.equals(recipe)).findFirst().orElseThrow();
        // Concatenation would produce the text null if either field were null, so equality with ""
        // proves that both are empty.
        assertEquals("", empty.imagePath.get() + empty.description());
    }

    @Test
    void aChangedTagCategorySurvivesARestart() throws Exception {
        PreferencesLocation location = FxTest.rememberFolder(dir.toFile());
        TagManager tags = new TagManager(location);
        Tag tag = new Tag("Basil", TagMeta.MISCELLANEOUS);
        tags.addTag(tag);
        Recipe recipe = new Recipe("Pesto", "", "", "");
        recipe.addTag(tag);
        new PersistableRecipe(tags, location).saveRecipe(recipe, dir.toFile());
        // what TagBoxView's category menu does
        tags.removeTag(tag);
        tag.setMeta(TagMeta.INGREDIENT);
        tags.addTag(tag);

        // The recipe was saved while Basil was MISCELLANEOUS, yet both the restarted manager and
        // the reloaded recipe must report INGREDIENT.
        TagManager restarted = new TagManager(location);
        assertEquals(TagMeta.INGREDIENT, restarted.getTagByName("Basil").getMeta());
        Recipe back = new PersistableRecipe(restarted, location).loadRecipes(dir.toFile()).getFirst();
        assertEquals(TagMeta.INGREDIENT, back.tags.getFirst().getMeta());
    }
}
