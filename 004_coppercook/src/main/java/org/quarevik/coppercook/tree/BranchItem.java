package org.quarevik.coppercook.tree;

import java.util.Objects;

import org.quarevik.coppercook.AbstractRecipeItem;
import org.quarevik.coppercook.TagMeta;

/**
 * A branch row of the recipe tree: a tag of one category, or "No <category>" when tagName is
 * null. A null category marks the hidden root.
 */
final class BranchItem extends AbstractRecipeItem {

    final TagMeta meta;
    final String tagName;

    BranchItem(TagMeta meta, String tagName) {
        this.meta = meta;
        this.tagName = tagName;
    }

    @Override
    public int hashCode() {
        return Objects.hash(meta, tagName);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BranchItem other && meta == other.meta && Objects.equals(tagName, other.tagName);
    }

    @Override
    public String toString() {
        if (meta == null) {
            return "Recipes";
        }
        return tagName != null ? tagName : "No " + meta.getDisplayName();
    }
}
