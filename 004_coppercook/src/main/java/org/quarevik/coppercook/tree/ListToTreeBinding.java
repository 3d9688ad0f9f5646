/*
 * Mirrors an observable recipe list into an ObservableHashTree whose root is wrapped in an
 * ObservableTreeItem shown by a TreeView. paths() turns each recipe into one path per combination
 * of its branch tags, and `placed` remembers those paths. addSorted() merges paths into the tree
 * in row order, and removePath() takes one out and prunes emptied branches. List changes, tag list
 * changes and tag category changes all go through keepSelection, so the selected row survives.
 * Swapping the category list rebuilds everything.
 */
package org.quarevik.coppercook.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.quarevik.coppercook.AbstractRecipeItem;
import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.RecipeTreeItem;
import org.quarevik.coppercook.Tag;
import org.quarevik.coppercook.TagMeta;

/**
 * Keeps a tree in step with a recipe list: one level per branch category (by branch priority),
 * one branch per tag of that category plus a "No <category>" branch, and the recipes as leaves.
 * With no category the tree is a flat list. Runs on the FX thread.
 */
class ListToTreeBinding {

    /**
     * Named branches sort before "No …" branches, because false orders before true; rows are then
     * ordered by shown text ignoring case, so "cake", "Soup" and "No …" come out in that order.
     */
    private static final Comparator<AbstractRecipeItem> ROW_ORDER = Comparator
            .comparing((AbstractRecipeItem item) -> item instanceof BranchItem b && b.tagName == null)
            .thenComparing(AbstractRecipeItem::toString, String.CASE_INSENSITIVE_ORDER);

    TreeView<AbstractRecipeItem> view;
    ObservableTreeItem<AbstractRecipeItem> treeRoot;

    /**
     * Hidden root: a BranchItem with null category would show as "Recipes", but setShowRoot(false)
     * hides it.
     */
    private final ObservableHashTree<AbstractRecipeItem> root = new ObservableHashTree<>(new BranchItem(null, null));
    private final ObservableList<Recipe> recipes;
    /**
     * Starts grouped by dish category alone until setBranchTags replaces this.
     */
    private List<TagMeta> branchTags = List.of(TagMeta.DISH_CATEGORY);
    /** Where each recipe sits: the paths of rows from below the root down to its leaf. */
    private final Map<Recipe, List<List<AbstractRecipeItem>>> placed = new HashMap<>();
    /**
     * Keeps the exact listener added to each recipe, so unplace can detach it.
     */
    private final Map<Recipe, ListChangeListener<Tag>> tagListeners = new HashMap<>();
    /** Tags whose category is watched: a changed category regroups the tree. */
    private final Set<Tag> watchedTags = Collections.newSetFromMap(new IdentityHashMap<>());

    ListToTreeBinding(ObservableList<Recipe> recipes) {
        this.recipes = recipes;
        treeRoot = new ObservableTreeItem<>(root);
        treeRoot.setExpanded(true);
        view = new TreeView<>(treeRoot);
        view.setShowRoot(false);
        // Removals are applied as each change is read; additions are collected and sorted once at
        // the end, so new rows land in ROW_ORDER.
        recipes.addListener((ListChangeListener<Recipe>) c -> keepSelection(() -> {
            List<List<AbstractRecipeItem>> added = new ArrayList<>();
            while (c.next()) {
                c.getRemoved().forEach(this::unplace);
                for (Recipe recipe : c.getAddedSubList()) {
                    ListChangeListener<Tag> listener = tc -> onTagsChanged(recipe);
                    tagListeners.put(recipe, listener);
                    recipe.tags.addListener(listener);
                    placed.put(recipe, paths(recipe));
                    added.addAll(placed.get(recipe));
                }
            }
            addSorted(added);
        }));
        rebuild();
    }

    void setBranchTags(List<TagMeta> metas) {
        // Ascending branch priority, so the lowest value forms the top level. An empty list leaves
        // each path as just the leaf, giving a flat list.
        branchTags = metas.stream().sorted(Comparator.comparingInt(TagMeta::getBranchPriority)).toList();
        keepSelection(this::rebuild);
    }

    private void rebuild() {
        // Only rows and paths are reset; tag listeners stay, since the recipes themselves are
        // unchanged.
        root.clear();
        placed.clear();
        List<List<AbstractRecipeItem>> all = new ArrayList<>();
        for (Recipe recipe : recipes) {
            placed.put(recipe, paths(recipe));
            all.addAll(placed.get(recipe));
        }
        addSorted(all);
    }

    private void onTagsChanged(Recipe recipe) {
        List<List<AbstractRecipeItem>> before = placed.get(recipe);
        List<List<AbstractRecipeItem>> after = paths(recipe);
        // before is null once the recipe has been unplaced. Otherwise only paths missing from
        // after are removed and only new ones added, so unchanged rows keep their tree items; the
        // comparison uses the rows' equals.
        if (before != null && !before.equals(after)) {
            keepSelection(() -> {
                before.stream().filter(p -> !after.contains(p)).forEach(this::removePath);
                placed.put(recipe, after);
                addSorted(after.stream().filter(p -> !before.contains(p)).toList());
            });
        }
        // Cells show the share state, which only a redraw picks up.
        view.refresh();
    }

    private void unplace(Recipe recipe) {
        ListChangeListener<Tag> listener = tagListeners.remove(recipe);
        if (listener != null) {
            recipe.tags.removeListener(listener);
        }
        // Dropping the entry from placed is also what makes onTagsChanged ignore later tag events
        // for this recipe.
        List<List<AbstractRecipeItem>> paths = placed.remove(recipe);
        if (paths != null) {
            paths.forEach(this::removePath);
        }
    }

    /**
     * Each combination of the recipe's branch tags, one level per branch category, ending in its
     * leaf.
     */
    private List<List<AbstractRecipeItem>> paths(Recipe recipe) {
        List<List<AbstractRecipeItem>> paths = new ArrayList<>();
        // Starts with one empty path; each category multiplies the paths by its branch count.
        // Example: tags Soup and Starter in the first category and none in the second give [Soup,
        // No …, leaf] and [Starter, No …, leaf].
        paths.add(new ArrayList<>());
        for (TagMeta meta : branchTags) {
            List<AbstractRecipeItem> branches = new ArrayList<>();
            for (Tag tag : recipe.tags) {
                // watchedTags compares by identity, so each Tag object gets one category listener,
                // and a category change rebuilds the whole tree.
                if (watchedTags.add(tag)) {
                    tag.metaProperty().addListener(o -> keepSelection(this::rebuild));
                }
                BranchItem branch = new BranchItem(meta, tag.getName());
                // Only tags of this category make branches; a repeated name is skipped, because
                // BranchItem equality is category identity plus name.
                if (tag.getMeta() == meta && !branches.contains(branch)) {
                    branches.add(branch);
                }
            }
            if (branches.isEmpty()) {
                // A recipe with no tag in the category goes under "No …", so every recipe appears
                // at every level.
                branches.add(new BranchItem(meta, null));
            }
            List<List<AbstractRecipeItem>> longer = new ArrayList<>();
            for (List<AbstractRecipeItem> path : paths) {
                for (AbstractRecipeItem branch : branches) {
                    List<AbstractRecipeItem> next = new ArrayList<>(path);
                    next.add(branch);
                    longer.add(next);
                }
            }
            paths = longer;
        }
        paths.forEach(path -> path.add(new RecipeTreeItem(recipe)));
        return paths;
    }

    private void addSorted(List<List<AbstractRecipeItem>> paths) {
        List<List<AbstractRecipeItem>> sorted = new ArrayList<>(paths);
        // Orders paths row by row with ROW_ORDER, shorter first on a tie. ObservableHashTree keeps
        // insertion order, so this makes new siblings appear sorted; rows already in the tree keep
        // their place.
        sorted.sort((a, b) -> {
            for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
                int c = ROW_ORDER.compare(a.get(i), b.get(i));
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(a.size(), b.size());
        });
        for (List<AbstractRecipeItem> path : sorted) {
            ObservableHashTree<AbstractRecipeItem> node = root;
            TreeItem<AbstractRecipeItem> item = treeRoot;
            for (AbstractRecipeItem row : path) {
                node = node.add(row);
                // Expands each row on the way down, so new recipes are visible.
                item.setExpanded(true);
                // Expects the matching TreeItem to exist as soon as node.add returns; if none is
                // found, orElseThrow throws.
                item = item.getChildren().stream().filter(child -> row.equals(child.getValue())).findFirst().orElseThrow();
            }
        }
    }

    private void removePath(List<AbstractRecipeItem> path) {
        List<ObservableHashTree<AbstractRecipeItem>> nodes = new ArrayList<>();
        ObservableHashTree<AbstractRecipeItem> node = root;
        for (AbstractRecipeItem row : path) {
            nodes.add(node);
            node = node.get(row);
            // A row already gone means the path was removed before, so nothing changes.
            if (node == null) {
                return;
            }
        }
        // Removes the leaf, then each branch left empty.
        for (int i = path.size() - 1; i >= 0; i--) {
            // nodes.get(i) is the parent of path.get(i); the loop stops at the first ancestor that
            // still has children.
            nodes.get(i).remove(path.get(i));
            if (!nodes.get(i).getChildren().isEmpty()) {
                break;
            }
        }
    }

    /**
     * Clears the selection while the tree changes and selects the same row again afterwards, so
     * a removed row never hands the selection (and selectedRecipe) to another recipe.
     */
    private void keepSelection(Runnable change) {
        TreeItem<AbstractRecipeItem> selected = view.getSelectionModel().getSelectedItem();
        AbstractRecipeItem value = selected == null ? null : selected.getValue();
        if (value != null) {
            view.getSelectionModel().clearSelection();
        }
        change.run();
        if (value != null) {
            // Looks the row up again by value, since the change may have replaced its TreeItem; a
            // row that no longer exists leaves nothing selected.
            ObservableTreeItem<AbstractRecipeItem> found = treeRoot.searchForItem(value);
            if (found != null) {
                view.getSelectionModel().select(found);
            }
        }
    }
}
