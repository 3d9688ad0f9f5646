/*
 * Builds a "Group by:" row with one check box per TagMeta constant, in declaration order, each box
 * carrying its TagMeta as user data. getSelectedMetaTags reads the checked ones back in that
 * order, and addChangeListener puts the same listener on every box.
 */
package org.quarevik.coppercook.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;

import org.quarevik.coppercook.TagMeta;

/**
 * One check box per tag category, choosing the categories the recipe tree is grouped by.
 */
class MetaTagChecks {

    private final List<CheckBox> boxes = new ArrayList<>();
    private final FlowPane view = new FlowPane(8, 4);

    MetaTagChecks(TagMeta... checked) {
        view.getChildren().add(new Label("Group by:"));
        for (TagMeta meta : TagMeta.values()) {
            CheckBox box = new CheckBox(meta.getDisplayName());
            box.setUserData(meta);
            // Only the categories passed in start checked; no arguments leaves every box clear.
            box.setSelected(Arrays.asList(checked).contains(meta));
            boxes.add(box);
            view.getChildren().add(box);
        }
    }

    void addChangeListener(ChangeListener<? super Boolean> listener) {
        // One shared listener fires on each toggle; callers read getSelectedMetaTags for the new
        // grouping.
        boxes.forEach(box -> box.selectedProperty().addListener(listener));
    }

    List<TagMeta> getSelectedMetaTags() {
        return boxes.stream().filter(CheckBox::isSelected).map(box -> (TagMeta) box.getUserData()).toList();
    }

    Region getView() {
        return view;
    }
}
