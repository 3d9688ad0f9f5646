/*
 * Collects a one-time password and a display name, then registers from inside the Register
 * button's event filter and hands back the server's confirmed id and name as the dialog result.
 * The filter runs before the dialog's own close handling, so `registered` is already set when the
 * result converter reads it. On a server error, the error label is filled, the window is resized
 * and the close is stopped. The user id and public key sent come from the key manager, not from
 * the user.
 */
package org.quarevik.coppercook.sharing;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

/**
 * Registers this user's key with the sharing server, using a one-time password from the server's
 * administrator. A failed registration keeps the dialog open with the server's message; Cancel
 * gives an empty result.
 */
public class RegistrationDialog extends Dialog<RegistrationDialog.RegistrationResult> {

    /**
     * Built from the server's response rather than from the typed fields.
     */
    public record RegistrationResult(String userId, String displayName) {}

    /**
     * Set only by a successful register call in the button filter and null until then, so the
     * converter gives null if Register never succeeded.
     */
    private RegistrationResult registered;

    public RegistrationDialog(ServerClient client, KeyManager keyManager) {
        setTitle("Register for Recipe Sharing");
        setHeaderText("Enter the one-time password from your server administrator\n"
                + "and the name your friends will see.");

        TextField otpField = new TextField();
        otpField.setPromptText("One-time password");
        TextField nameField = new TextField();
        nameField.setPromptText("Display name");
        Label errorLabel = new Label();
        errorLabel.setWrapText(true);
        errorLabel.setMaxWidth(350);
        // Wrapping at a 350 px maximum width, with the minimum height pinned to the preferred one,
        // lets a long server message take several lines instead of being cut off.
        errorLabel.setMinHeight(Region.USE_PREF_SIZE);
        errorLabel.setStyle("-fx-text-fill: #cc0000;");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        grid.add(new Label("One-time password:"), 0, 0);
        grid.add(otpField, 1, 0);
        grid.add(new Label("Display name:"), 0, 1);
        grid.add(nameField, 1, 1);
        // Spans both columns of the third row, under the two fields.
        grid.add(errorLabel, 0, 2, 2, 1);
        getDialogPane().setContent(grid);

        ButtonType registerType = new ButtonType("Register", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(registerType, ButtonType.CANCEL);
        Button registerButton = (Button) getDialogPane().lookupButton(registerType);
        // Register is disabled while either field is empty; text of only spaces enables it but is
        // trimmed to empty before sending.
        registerButton.disableProperty().bind(otpField.textProperty().isEmpty().or(nameField.textProperty().isEmpty()));
        // Registers before the dialog closes; a failure consumes the event so the dialog stays open.
        registerButton.addEventFilter(ActionEvent.ACTION, event -> {
            try {
                // Sends the local user id as UUID text, both typed fields trimmed, and the public
                // key as PEM.
                ServerClient.RegistrationResponse response = client.register(keyManager.getUserId().toString(),
                        otpField.getText().trim(), nameField.getText().trim(), keyManager.getPublicKeyPem());
                registered = new RegistrationResult(response.userId(), response.displayName());
            } catch (ServerClient.ServerException e) {
                errorLabel.setText("Registration failed"
                        + (e.getStatusCode() == 0 ? "" : " (" + e.getStatusCode() + ")") + ": " + e.getMessage());
                // The dialog grows to show the whole message.
                getDialogPane().getScene().getWindow().sizeToScene();
                event.consume();
            }
        });
        // Cancel maps to null, which Dialog turns into an empty Optional; Register maps to the
        // stored result.
        setResultConverter(button -> button == registerType ? registered : null);
    }
}
