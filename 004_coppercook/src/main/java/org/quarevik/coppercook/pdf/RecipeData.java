package org.quarevik.coppercook.pdf;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.quarevik.coppercook.Tag;

/**
 * Interface representing the data needed to render a recipe in a PDF.
 * This abstraction decouples the PDF code from the JavaFX Recipe class
 * by providing a plain data structure with simple types only.
 */
public interface RecipeData {

    /**
     * Gets the recipe title.
     *
     * @return The title
     */
    String title();

    /**
     * Gets the recipe description.
     *
     * @return The description
     */
    String description();

    /**
     * Gets the ingredients as a single formatted string.
     *
     * @return The ingredients
     */
    String ingredients();

    /**
     * Gets the cooking instructions.
     *
     * @return The instructions
     */
    String instructions();

    /**
     * Gets the path to the recipe's image file.
     *
     * @return Optional containing the image path, or empty if no image
     */
    default Optional<Path> imagePath() {
        // Implementations without an image inherit this default, so callers should treat an empty
        // result as having no image.
        return Optional.empty();
    }

    /**
     * Gets the rotation for the image in degrees.
     *
     * @return The rotation in degrees, defaults to 0
     */
    default int imageRotation() {
        // Zero means no rotation; no range is enforced here.
        return 0;
    }

    /**
     * Gets the tags associated with this recipe.
     *
     * @return List of tags, empty by default
     */
    default List<Tag> tags() {
        // List.of() cannot be modified, so callers must not add to the default result.
        return List.of();
    }
}
