/*
 * Edits a ServerConfig in a dialog whose fields start from the config's current URL, admin secret
 * and admin flag. The config is written only when OK is pressed, with the text trimmed. The
 * dialog's result is true in that case and false otherwise, so the caller can tell whether
 * anything was saved. The admin-secret field is enabled only while the admin checkbox is selected.
 */
package org.quarevik.coppercook.admin;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.quarevik.coppercook.sharing.ServerConfig;

/**
 * Dialog for configuring server connection settings (URL, admin secret and admin toggle).
 */
public class ServerSettingsDialog extends Dialog<Boolean> {

	private final ServerConfig config;
	private final TextField serverUrlField;
	private final PasswordField adminSecretField;
	private final CheckBox adminCheckBox;

	public ServerSettingsDialog(ServerConfig config) {
		this.config = config;
		setTitle("Server Settings");
		setHeaderText("Configure CopperCook Sharing Server");

		// Server URL field
		serverUrlField = new TextField(config.getServerUrl());
		serverUrlField.setPrefWidth(350);

		// Admin secret field
		adminSecretField = new PasswordField();
		adminSecretField.setText(config.getAdminSecret());
		adminSecretField.setPrefWidth(350);

		// Admin checkbox
		adminCheckBox = new CheckBox("I am the server administrator");
		adminCheckBox.setSelected(config.isAdmin());

		// Admin secret field is only editable while the admin checkbox is selected
		adminSecretField.setDisable(!adminCheckBox.isSelected());
		adminCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
			adminSecretField.setDisable(!newVal);
		});

		// Layout
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20));

		grid.add(new Label("Server URL:"), 0, 0);
		grid.add(serverUrlField, 1, 0);
		grid.add(new Label("Admin Secret:"), 0, 1);
		grid.add(adminSecretField, 1, 1);
		grid.add(adminCheckBox, 1, 2);

		getDialogPane().setContent(grid);

		// Buttons
		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		setResultConverter(button -> {
			if (button == ButtonType.OK) {
				// A disabled secret field keeps its text, so the secret is saved even when the
				// checkbox is clear.
				config.setServerUrl(serverUrlField.getText().trim());
				config.setAdminSecret(adminSecretField.getText().trim());
				config.setAdmin(adminCheckBox.isSelected());
				return true;
			}
			// Cancel or closing the dialog leaves config untouched.
			return false;
		});
	}
}
