/*
 * Keeps one ShareableTagListener per recipe id for every recipe in a bound observable list. It
 * follows additions and removals in that list, so SHAREABLE tag changes on any listed recipe reach
 * the single callback. unbind removes the list listener and all tag listeners.
 */
package org.quarevik.coppercook.sharing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.quarevik.coppercook.Recipe;

class ShareableTagWatcher {

    private static final Logger LOGGER = Logger.getLogger(ShareableTagWatcher.class.getName());

    private final BiConsumer<Recipe, Boolean> onShareableChanged;
    /**
     * Keyed by recipe id, so attachListener skips a recipe whose id already has a listener.
     */
    private final Map<UUID, ShareableTagListener> listenersByRecipeId = new HashMap<>();
    private ObservableList<Recipe> boundList;
    private ListChangeListener<Recipe> listListener;

    public ShareableTagWatcher(BiConsumer<Recipe, Boolean> onShareableChanged) {
        this.onShareableChanged = onShareableChanged;
    }

    public void bind(ObservableList<Recipe> recipes) {
        // Clears any earlier binding first, so rebinding does not leave listeners on the previous
        // list.
        unbind();
        boundList = recipes;

        // Recipes already in the list are attached before the list listener exists, so each is
        // attached exactly once.
        for (Recipe recipe : recipes) {
            attachListener(recipe);
        }

        listListener = change -> {
            while (change.next()) {
                // Removals go first, so a recipe replaced by itself or by a copy with its id is
                // watched again.
                if (change.wasRemoved()) {
                    for (Recipe r : change.getRemoved()) {
                        detachListener(r);
                    }
                }
                if (change.wasAdded()) {
                    for (Recipe r : change.getAddedSubList()) {
                        attachListener(r);
                    }
                }
            }
        };
        recipes.addListener(listListener);
        LOGGER.info("ShareableTagWatcher bound to recipe list (" + recipes.size() + " recipes)");
    }

    public void unbind() {
        if (boundList != null && listListener != null) {
            boundList.removeListener(listListener);
        }
        // Each tag listener is removed from its recipe before the map is cleared, so none keeps
        // firing after unbind.
        for (ShareableTagListener l : listenersByRecipeId.values()) {
            l.detach();
        }
        listenersByRecipeId.clear();
        boundList = null;
        listListener = null;
    }

    private void attachListener(Recipe recipe) {
        if (listenersByRecipeId.containsKey(recipe.id)) return;
        var listener = new ShareableTagListener(onShareableChanged);
        listener.attach(recipe);
        listenersByRecipeId.put(recipe.id, listener);
    }

    private void detachListener(Recipe recipe) {
        // Removal by id means a later recipe with that id can attach a fresh listener.
        var listener = listenersByRecipeId.remove(recipe.id);
        if (listener != null) {
            listener.detach();
        }
    }
}
