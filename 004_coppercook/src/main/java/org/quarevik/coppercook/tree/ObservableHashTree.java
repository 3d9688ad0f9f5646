package org.quarevik.coppercook.tree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.quarevik.coppercook.Registration;

/**
 * A tree node holding a value and its children, which are found by their values. Listeners see
 * child values added and removed; an added child is in place before its change fires.
 */
public class ObservableHashTree<T> {

    private final ObjectProperty<T> value;
    private final ObservableList<T> childValues = FXCollections.observableArrayList();
    private final Map<T, ObservableHashTree<T>> children = new HashMap<>();

    public ObservableHashTree(T value) {
        this.value = new SimpleObjectProperty<>(value);
    }

    public T getValue() {
        return value.get();
    }

    /**
     * The child subtrees in the order they were added.
     */
    public List<ObservableHashTree<T>> getChildren() {
        return childValues.stream().map(children::get).toList();
    }

    /**
     * The direct child with that value, or null.
     */
    public ObservableHashTree<T> get(T childValue) {
        return children.get(childValue);
    }

    /**
     * The direct child with that value, added at the end if absent.
     */
    public ObservableHashTree<T> add(T childValue) {
        ObservableHashTree<T> child = children.get(childValue);
        if (child == null) {
            child = new ObservableHashTree<>(childValue);
            children.put(childValue, child);
            childValues.add(childValue);
        }
        return child;
    }

    public void remove(T childValue) {
        if (children.containsKey(childValue)) {
            childValues.remove(childValue);
            children.remove(childValue);
        }
    }

    public void clear() {
        childValues.clear();
        children.clear();
    }

    public Registration addValueListener(ChangeListener<? super T> listener) {
        value.addListener(listener);
        return () -> value.removeListener(listener);
    }

    public Registration addListener(ListChangeListener<T> listener) {
        childValues.addListener(listener);
        return () -> childValues.removeListener(listener);
    }
}
