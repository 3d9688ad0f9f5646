/*
 * Watches the tag list of a single recipe and reports each SHAREABLE tag added or removed to a
 * callback with true or false. attach moves the listener to a new recipe, and detach stops it.
 */
package org.quarevik.coppercook.sharing;

import java.util.function.BiConsumer;
import java.util.logging.Logger;

import javafx.collections.ListChangeListener;

import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.Tag;
import org.quarevik.coppercook.TagMeta;

class ShareableTagListener implements ListChangeListener<Tag> {

    private static final Logger LOGGER = Logger.getLogger(ShareableTagListener.class.getName());

    private final BiConsumer<Recipe, Boolean> onShareableChanged;
    private Recipe attachedRecipe;

    public ShareableTagListener(BiConsumer<Recipe, Boolean> onShareableChanged) {
        this.onShareableChanged = onShareableChanged;
    }

    public void attach(Recipe recipe) {
        // Detaching first keeps one listener from staying registered on two recipes' tag lists.
        detach();
        attachedRecipe = recipe;
        if (recipe != null) {
            recipe.tags.addListener(this);
        }
    }

    public void detach() {
        if (attachedRecipe != null) {
            attachedRecipe.tags.removeListener(this);
            attachedRecipe = null;
        }
    }

    @Override
    public void onChanged(Change<? extends Tag> change) {
        // Ignores any change that arrives after detach cleared the recipe.
        if (attachedRecipe == null) return;

        // next() must be called before each sub-change is read. In a replace, added tags are
        // handled before removed ones, so swapping one SHAREABLE tag for another calls back true
        // and then false.
        while (change.next()) {
            if (change.wasAdded()) {
                // Fires once per matching tag, so adding two SHAREABLE tags at once calls back
                // true twice.
                for (Tag tag : change.getAddedSubList()) {
                    if (tag.getMeta() == TagMeta.SHAREABLE) {
                        LOGGER.info("SHAREABLE tag added to recipe: " + attachedRecipe.title());
                        onShareableChanged.accept(attachedRecipe, true);
                    }
                }
            }
            if (change.wasRemoved()) {
                for (Tag tag : change.getRemoved()) {
                    if (tag.getMeta() == TagMeta.SHAREABLE) {
                        LOGGER.info("SHAREABLE tag removed from recipe: " + attachedRecipe.title());
                        onShareableChanged.accept(attachedRecipe, false);
                    }
                }
            }
        }
    }
}
