/*
 * Merges tag-list and string-property change callbacks into one listener type.
 */
package org.quarevik.coppercook;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;

public interface RecipeUpdateListener extends ListChangeListener<Tag>, ChangeListener<String> {
}
