package org.quarevik.coppercook;

/**
 * A recipe leaf of the tree, equal to any other item wrapping the same recipe.
 */
public class RecipeTreeItem extends AbstractRecipeItem {

    private final Recipe recipe;

    public RecipeTreeItem(Recipe recipe) {
        this.recipe = recipe;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    @Override
    public int hashCode() {
        return recipe.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RecipeTreeItem other && recipe.equals(other.recipe);
    }

    @Override
    public String toString() {
        String title = recipe.title.get();
        return title == null ? "" : title;
    }
}
