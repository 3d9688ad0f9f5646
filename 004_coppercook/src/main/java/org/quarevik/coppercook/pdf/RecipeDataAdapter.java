package org.quarevik.coppercook.pdf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.Tag;

/**
 * Adapter that exposes a JavaFX Recipe object through the RecipeData interface.
 * This allows PDF code to work with recipes without depending on JavaFX properties.
 */
public final class RecipeDataAdapter implements RecipeData {

    /**
     * Holds a reference, not a copy. Every accessor reads the recipe's current values, so later
     * edits to the recipe show through.
     */
    private final Recipe recipe;

    private RecipeDataAdapter(Recipe recipe) {
        this.recipe = recipe;
    }

    /**
     * Creates a RecipeData wrapper for the given Recipe.
     *
     * @param recipe The recipe to wrap
     * @return A RecipeData implementation that reads from the recipe's properties
     */
    public static RecipeData from(Recipe recipe) {
        return new RecipeDataAdapter(recipe);
    }

    /**
     * Creates a list of RecipeData wrappers for a list of recipes.
     *
     * @param recipes The recipes to wrap
     * @return A list of RecipeData implementations
     */
    public static List<RecipeData> fromList(List<Recipe> recipes) {
        // Each wrapper is a live view; the returned list itself cannot be modified.
        return recipes.stream()
                .map(RecipeDataAdapter::from)
                .toList();
    }

    @Override
    public String title() {
        return recipe.title();
    }

    @Override
    public String description() {
        return recipe.description();
    }

    @Override
    public String ingredients() {
        return recipe.ingredients();
    }

    @Override
    public String instructions() {
        return recipe.instructions();
    }

    @Override
    public Optional<Path> imagePath() {
        // Both null and an empty string mean that there is no image.
        String path = recipe.imagePath.get();
        if (path == null || path.isEmpty()) {
            return Optional.empty();
        }

        Path imagePath = Path.of(path);
        // Existence is checked on every call, so a file deleted after wrapping yields empty.
        if (Files.exists(imagePath)) {
            return Optional.of(imagePath);
        }
        return Optional.empty();
    }

    @Override
    public int imageRotation() {
        return recipe.imageRotation.get();
    }

    @Override
    public List<Tag> tags() {
        // A new list is returned so that a caller changing it does not alter the recipe's own tag
        // list; the Tag objects themselves are shared.
        return new ArrayList<>(recipe.tags());
    }
}
