package org.quarevik.coppercook;

import org.quarevik.coppercook.tree.ObservableHashTree;

/**
 * Interface to handle changes in an observable hash tree.
 * Listeners implementing this interface can respond to modifications
 * such as addition, removal, clearing, or replacement of tree elements.
 *
 * @param <K> The key type of the tree nodes.
 */
public interface TreeChangeListener<K> {

    /**
     * Enum representing the different types of changes that can occur in the tree.
     */
    enum ChangeType { ADDED, REMOVED, CLEARED, REPLACED }

    /**
     * Abstract class representing a change in the tree.
     * It contains information about the type of change and the keys involved.
     *
     * @param <K> The key type of the tree nodes.
     */
    abstract class Change<K> {
        /**
         * The tree the change came from, which lets a listener attached to several trees tell
         * which one changed.
         */
        private final ObservableHashTree<K> tree;

        /**
         * Subclasses supply the change type and the affected keys. The tree is fixed at
         * construction.
         */
        public Change(ObservableHashTree<K> tree) {
            this.tree = tree;
        }

        /**
         * Gets the tree from which the change occurred.
         *
         * @return The tree instance.
         */
        public ObservableHashTree<K> getTree() {
            return tree;
        }

        /**
         * Gets the type of the change (added, removed, cleared, replaced).
         *
         * @return The type of change.
         */
        public abstract ChangeType getChangeType();

        /**
         * Gets the keys involved in the change.
         *
         * @return An iterable collection of keys.
         */
        public abstract Iterable<K> keys();
    }

    /**
     * Method to handle the change event in the tree.
     * This method is called when a change occurs in the observed tree.
     *
     * @param change The change event containing details about the modification.
     */
    void onChanged(Change<? extends K> change);
}
