package org.quarevik.coppercook;

/**
 * A row of the recipe tree: a recipe leaf or a branch. Cells show toString().
 */
public abstract class AbstractRecipeItem {

    @Override
    public abstract String toString();
}
