/*
 * Mirrors an ObservableHashTree as a JavaFX TreeItem hierarchy. The constructor copies the node's
 * value and builds one ObservableTreeItem per existing child subtree, recursing through the same
 * constructor. It then subscribes to the tree's value changes and child-list changes, so later
 * edits are replayed onto the TreeItem children. Each subscription's Registration is kept so that
 * a removed child can drop its listeners.
 */
package org.quarevik.coppercook.tree;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

import org.quarevik.coppercook.RecipeTreeItem;
import org.quarevik.coppercook.Registration;

public class ObservableTreeItem<T> extends TreeItem<T> {
    /**
     * The source node. findTreeItem and searchForItem compare against its value, not against the
     * TreeItem's own value.
     */
    private ObservableHashTree<T> observableTree;

    private List<Registration> registrations = new LinkedList<>();
    public ObservableTreeItem(ObservableHashTree<T> tree) {
        super.setValue(tree.getValue());
        if (tree.getValue() instanceof RecipeTreeItem rti) {
            // Setting the same recipe object again would not count as a change. Clearing the value
            // to null first forces a change event, so the tree cell redraws with the new title.
            rti.getRecipe().title.addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    setValue(null);
                    setValue(tree.getValue());
                }
            });
        }

        observableTree = tree;
        observableTree.getChildren().forEach(
                child -> {
                    ObservableTreeItem<T> treeItem = new ObservableTreeItem<>(child);
                    getChildren().add(treeItem);

                }
        );
        registrations.add(observableTree.
                addValueListener((observable, oldValue, newValue) ->
                        setValue(newValue))
        );
        registrations.add(observableTree.addListener(
                c -> {
                    while (c.next()) {
                        if (c.wasAdded()) {
                            // Added entries are child values. observableTree.get maps each one to
                            // its subtree, which becomes a new mirrored item.
                            c.getAddedSubList().forEach(
                                    item -> addTreeItem(observableTree.get(item))
                            );
                        } else if (c.wasRemoved()) {
                            // Removed entries are values, matched with equals against this node or
                            // its direct children only.
                            c.getRemoved().forEach(
                                    item -> removeTreeItem(item)
                            );
                        }
                    }
                }
        ));

    }

    private void addTreeItem(ObservableHashTree<T> tree) {
        ObservableTreeItem<T> treeItem = new ObservableTreeItem<>(tree);
        getChildren().add(treeItem);
    }

    private void removeTreeItem(T value) {
        ObservableTreeItem<T> treeItem = findTreeItem(value);
        if (treeItem != null) {
            getChildren().remove(treeItem);
            // Only the two registrations of the removed item itself, value and child list, are
            // dropped here.
            treeItem.registrations.forEach(Registration::unregister);
        }
    }

    private ObservableTreeItem<T> findTreeItem(T value) {
        if (value.equals(observableTree.getValue())) {
            return this;
        } else {
            for (TreeItem<T> item : this.getChildren()) {
                if (Objects.equals(item.getValue(), value)) {
                    return (ObservableTreeItem<T>) item;
                }
            }
        }
        return null;
    }

    /**
     * Searches depth-first in child order and returns this node, the first child whose value
     * equals item, or the first match found deeper. It returns null when nothing matches, and item
     * must not be null because equals is called on it.
     */
    public ObservableTreeItem<T> searchForItem(T item) {
        if (item.equals(observableTree.getValue())) {
            return this;
        } else {
            for (TreeItem<T> child : this.getChildren()) {
                if (Objects.equals(child.getValue(), item)) {
                    return (ObservableTreeItem<T>) child;
                } else {
                    ObservableTreeItem<T> searched = ((ObservableTreeItem) child).searchForItem(item);
                    if (searched != null) {
                        return searched;
                    }
                }
            }
        }
        return null;
    }
}
