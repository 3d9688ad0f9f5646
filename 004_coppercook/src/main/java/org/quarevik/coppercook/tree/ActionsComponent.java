package org.quarevik.coppercook.tree;

import java.util.function.Predicate;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * The buttons under the recipe tree. Each hands its Action to the handler; the website and
 * cookbook actions are reached through the Actions menu.
 */
public class ActionsComponent {

    public enum Action { NEW, WEBSITE, STOP_WEBSITE, COOKBOOK_PDF }

    private final HBox view = new HBox(10);

    public ActionsComponent(Predicate<Action> handler) {
        Button newRecipe = new Button("New Recipe");
        newRecipe.setOnAction(e -> handler.test(Action.NEW));
        view.getChildren().add(newRecipe);
    }

    public Region getView() {
        return view;
    }
}
