/*
 * Builds a modal window with two tables: one lists one-time-password whitelist entries and the
 * other lists registered users, both filled from the server through ServerClient. Each server
 * action goes through threads.runAndFx. Its first lambda calls the server and returns either the
 * result or the caught ServerException as a value, and its second lambda branches on that value's
 * type to update the backing ObservableList, the status label or an error alert. Creating an OTP
 * or removing a user ends by reloading the affected table from the server. The status label is
 * created while the window is built and must exist before any action reports status.
 */
package org.quarevik.coppercook.admin;

import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.quarevik.coppercook.sharing.ServerClient;
import org.quarevik.gaardfx.FxAsynced;
import org.quarevik.gaardfx.FxThreads;

/**
 * Admin panel for CopperCook server administration.
 * Provides:
 * - Whitelist management (view, create OTPs, copy to clipboard)
 * - User management (view registered users, remove users)
 */
public class AdminPanel {

	private final ServerClient serverClient;
	/**
	 * Taken from the shared FxThreads instance; every server call in this class goes through its
	 * runAndFx.
	 */
	private final FxAsynced threads;

	/**
	 * Backing list for whitelistTable; the table shows whatever this list holds, so a refresh
	 * means replacing its contents.
	 */
	private final ObservableList<WhitelistRow> whitelistData = FXCollections.observableArrayList();
	private final TableView<WhitelistRow> whitelistTable;

	private final ObservableList<UserRow> usersData = FXCollections.observableArrayList();
	private final TableView<UserRow> usersTable;

	/**
	 * Not final because it is created in createStatusBar during show; setStatus dereferences it,
	 * so it stays null until show has built the status bar.
	 */
	private Label statusLabel;

	public AdminPanel(ServerClient serverClient) {
		this.serverClient = serverClient;
		this.threads = FxThreads.getInstance();
		// The tables are bound to their lists here, but their columns are only added when show
		// builds the sections.
		this.whitelistTable = new TableView<>(whitelistData);
		this.usersTable = new TableView<>(usersData);
	}

	/**
	 * Show the admin panel in a new stage.
	 *
	 * @param owner Parent window
	 */
	public void show(Stage owner) {
		Stage stage = new Stage();
		stage.initModality(Modality.WINDOW_MODAL);
		stage.initOwner(owner);
		stage.setTitle("CopperCook Server Admin");

		VBox root = new VBox(15);
		root.setPadding(new Insets(15));

		// Whitelist Section
		VBox whitelistSection = createWhitelistSection();

		// Users Section
		VBox usersSection = createUsersSection();

		// Status bar
		HBox statusBar = createStatusBar();

		// The status bar must be built before the refresh calls below, because both refreshes call
		// setStatus, which needs statusLabel set.
		root.getChildren().addAll(whitelistSection, usersSection, statusBar);

		Scene scene = new Scene(root, 700, 600);
		stage.setScene(scene);
		stage.show();

		// Load initial data
		refreshWhitelist();
		refreshUsers();
	}

	private VBox createWhitelistSection() {
		VBox section = new VBox(8);

		Label header = new Label("Whitelist (One-Time Passwords)");
		header.getStyleClass().add("column-label");
		header.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

		// Columns
		TableColumn<WhitelistRow, String> otpCol = new TableColumn<>("One-Time Password");
		// PropertyValueFactory finds the value by reflection through a getter named after the
		// string, so "otp" reads WhitelistRow.getOtp; renaming a getter without changing the
		// string leaves the column empty.
		otpCol.setCellValueFactory(new javafx.scene.control.cell.PropertyValueFactory<>("otp"));
		otpCol.setPrefWidth(200);

		TableColumn<WhitelistRow, String> statusCol = new TableColumn<>("Status");
		statusCol.setCellValueFactory(new javafx.scene.control.cell.PropertyValueFactory<>("status"));
		statusCol.setPrefWidth(80);

		TableColumn<WhitelistRow, String> createdCol = new TableColumn<>("Created");
		createdCol.setCellValueFactory(new javafx.scene.control.cell.PropertyValueFactory<>("createdAt"));
		createdCol.setPrefWidth(180);

		// A Void column holds no data; it exists only to host a per-row Copy button.
		TableColumn<WhitelistRow, Void> actionCol = new TableColumn<>("");
		actionCol.setPrefWidth(90);
		actionCol.setCellFactory(col -> new TableCell<>() {
			private final Button copyBtn = new Button("Copy");

			{
				copyBtn.setOnAction(e -> {
					// Cells are reused across rows, so the row is looked up by the cell's current
					// index at click time rather than captured when the button is made.
					WhitelistRow row = getTableView().getItems().get(getIndex());
					ClipboardContent content = new ClipboardContent();
					content.putString(row.getOtp());
					Clipboard.getSystemClipboard().setContent(content);
					setStatus("Copied OTP to clipboard: " + row.getOtp());
				});
			}

			@Override
			protected void updateItem(Void item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setGraphic(null);
				} else {
					WhitelistRow row = getTableView().getItems().get(getIndex());
					// This is re-evaluated on every update because a reused cell may move from an
					// Available row to a Used one; the match relies on the exact "Used" text that
					// refreshWhitelist writes.
					copyBtn.setDisable(row.getStatus().equals("Used"));
					setGraphic(copyBtn);
				}
			}
		});

		whitelistTable.getColumns().addAll(otpCol, statusCol, createdCol, actionCol);
		whitelistTable.setMaxHeight(180);
		whitelistTable.setPlaceholder(new Label("No whitelist entries"));

		// Buttons
		Button createOtpBtn = new Button("Generate New OTP");
		createOtpBtn.setOnAction(e -> createOtp());

		Button refreshBtn = new Button("Refresh");
		refreshBtn.setOnAction(e -> refreshWhitelist());

		HBox buttons = new HBox(10, createOtpBtn, refreshBtn);

		section.getChildren().addAll(header, whitelistTable, buttons);
		return section;
	}

	private VBox createUsersSection() {
		VBox section = new VBox(8);

		Label header = new Label("Registered Users");
		header.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

		// Columns
		TableColumn<UserRow, String> nameCol = new TableColumn<>("Display Name");
		nameCol.setCellValueFactory(new javafx.scene.control.cell.PropertyValueFactory<>("displayName"));
		nameCol.setPrefWidth(180);

		TableColumn<UserRow, String> idCol = new TableColumn<>("User ID");
		idCol.setCellValueFactory(new javafx.scene.control.cell.PropertyValueFactory<>("userId"));
		idCol.setPrefWidth(250);

		TableColumn<UserRow, String> regCol = new TableColumn<>("Registered");
		regCol.setCellValueFactory(new javafx.scene.control.cell.PropertyValueFactory<>("registeredAt"));
		regCol.setPrefWidth(130);

		TableColumn<UserRow, Void> actionCol = new TableColumn<>("");
		actionCol.setPrefWidth(90);
		actionCol.setCellFactory(col -> new TableCell<>() {
			private final Button removeBtn = new Button("Remove");

			{
				removeBtn.setStyle("-fx-text-fill: #cc3333;");
				removeBtn.setOnAction(e -> {
					UserRow row = getTableView().getItems().get(getIndex());
					// Removal goes through a confirmation first; nothing is sent to the server
					// unless the user presses OK.
					confirmAndRemoveUser(row);
				});
			}

			@Override
			protected void updateItem(Void item, boolean empty) {
				super.updateItem(item, empty);
				// Every row shows the same button instance; which user it removes is read from
				// getIndex at click time.
				setGraphic(empty ? null : removeBtn);
			}
		});

		usersTable.getColumns().addAll(nameCol, idCol, regCol, actionCol);
		usersTable.setMaxHeight(200);
		usersTable.setPlaceholder(new Label("No registered users"));

		Button refreshBtn = new Button("Refresh");
		refreshBtn.setOnAction(e -> refreshUsers());

		HBox buttons = new HBox(10, refreshBtn);

		section.getChildren().addAll(header, usersTable, buttons);
		// Lets the users section take any extra height in the root VBox, while the whitelist table
		// stays capped at 180 pixels.
		VBox.setVgrow(section, Priority.ALWAYS);
		return section;
	}

	private HBox createStatusBar() {
		// Assigns the field that setStatus writes to; nothing in show may report status before
		// this call.
		statusLabel = new Label("Ready");
		statusLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");

		HBox bar = new HBox(statusLabel);
		bar.setAlignment(Pos.CENTER_LEFT);
		bar.setPadding(new Insets(5, 0, 0, 0));
		bar.setStyle("-fx-border-color: #cccccc; -fx-border-width: 1 0 0 0;");
		return bar;
	}

	// --- Actions ---

	private void createOtp() {
		setStatus("Creating OTP...");

		threads.runAndFx(
				() -> {
					try {
						// The cast to Object lets the lambda return either the OtpResponse or the
						// caught exception, so a failure reaches the callback as a value instead
						// of being thrown.
						return (Object) serverClient.createWhitelistEntry();
					} catch (ServerClient.ServerException e) {
						return e;
					}
				},
				result -> {
					// On success the new password is copied to the system clipboard and the
					// whitelist is reloaded so the new entry appears as a row; a result of any
					// type other than these two is ignored.
					if (result instanceof ServerClient.OtpResponse otp) {
						ClipboardContent content = new ClipboardContent();
						content.putString(otp.oneTimePassword());
						Clipboard.getSystemClipboard().setContent(content);
						setStatus("New OTP created and copied to clipboard: " + otp.oneTimePassword());
						refreshWhitelist();
					} else if (result instanceof ServerClient.ServerException ex) {
						showError("Failed to create OTP", ex.getMessage());
						setStatus("Error creating OTP");
					}
				}
		);
	}

	private void refreshWhitelist() {
		setStatus("Loading whitelist...");

		threads.runAndFx(
				() -> {
					try {
						return (Object) serverClient.listWhitelist();
					} catch (ServerClient.ServerException e) {
						return e;
					}
				},
				result -> {
					// At runtime the list can only be checked as List<?>, so it is cast unchecked
					// to the element type that listWhitelist returns.
					if (result instanceof List<?> list) {
						@SuppressWarnings("unchecked")
						List<ServerClient.WhitelistEntryResponse> entries = (List<ServerClient.WhitelistEntryResponse>) list;
						// Clearing before adding replaces the table wholesale; the used flag
						// becomes the "Used" or "Available" text that the Copy button's disable
						// rule compares against.
						whitelistData.clear();
						for (var entry : entries) {
							whitelistData.add(new WhitelistRow(
									entry.oneTimePassword(),
									entry.used() ? "Used" : "Available",
									formatTimestamp(entry.createdAt())
							));
						}
						setStatus("Loaded " + entries.size() + " whitelist entries");
					} else if (result instanceof ServerClient.ServerException ex) {
						showError("Failed to load whitelist", ex.getMessage());
						setStatus("Error loading whitelist");
					}
				}
		);
	}

	private void refreshUsers() {
		setStatus("Loading users...");

		threads.runAndFx(
				() -> {
					try {
						return (Object) serverClient.listUsers();
					} catch (ServerClient.ServerException e) {
						return e;
					}
				},
				result -> {
					if (result instanceof List<?> list) {
						@SuppressWarnings("unchecked")
						List<ServerClient.UserResponse> users = (List<ServerClient.UserResponse>) list;
						// Same wholesale replacement as the whitelist: three server fields map to
						// the three data columns, with the timestamp shortened by formatTimestamp.
						usersData.clear();
						for (var user : users) {
							usersData.add(new UserRow(
									user.displayName(),
									user.userId(),
									formatTimestamp(user.registeredAt())
							));
						}
						setStatus("Loaded " + users.size() + " users");
					} else if (result instanceof ServerClient.ServerException ex) {
						showError("Failed to load users", ex.getMessage());
						setStatus("Error loading users");
					}
				}
		);
	}

	private void confirmAndRemoveUser(UserRow row) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Remove User");
		alert.setHeaderText("Remove " + row.getDisplayName() + "?");
		alert.setContentText(
				"This will remove the user from the server. " +
						"They will need a new OTP to re-register.\n\n" +
						"User ID: " + row.getUserId()
		);

		// showAndWait blocks until the alert closes; Cancel, or closing the window, gives a
		// response other than OK or an empty Optional and removes nothing.
		alert.showAndWait().ifPresent(response -> {
			if (response == ButtonType.OK) {
				removeUser(row);
			}
		});
	}

	private void removeUser(UserRow row) {
		setStatus("Removing user " + row.getDisplayName() + "...");

		threads.runAndFx(
				() -> {
					try {
						serverClient.removeUser(row.getUserId());
						// null marks success. This lambda returns nothing but null or the exception,
						// so the callback's result is a ServerException whenever it is not null.
						return null;
					} catch (ServerClient.ServerException e) {
						return e;
					}
				},
				result -> {
					// On success the users table is reloaded from the server rather than dropping
					// the row locally, so it shows the server's current list.
					if (result == null) {
						setStatus("Removed user: " + row.getDisplayName());
						refreshUsers();
					} else {
						showError("Failed to remove user", result.getMessage());
						setStatus("Error removing user");
					}
				}
		);
	}

	// --- Helpers ---

	private void setStatus(String message) {
		// Platform.runLater queues the change on the JavaFX application thread, so setStatus may
		// be called from any thread; queued updates run in the order they were queued.
		Platform.runLater(() -> statusLabel.setText(message));
	}

	private void showError(String title, String message) {
		// The alert is built inside runLater because an Alert must be created and shown on the
		// JavaFX application thread; showAndWait then holds that task until the alert is
		// dismissed.
		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(title);
			alert.setHeaderText(null);
			alert.setContentText(message);
			alert.showAndWait();
		});
	}

	private String formatTimestamp(String isoTimestamp) {
		if (isoTimestamp == null) return "";
		// T becomes a space, everything from the first dot onward is dropped, and any remaining Z
		// is removed. For example, a time part T08:15:30.123Z becomes " 08:15:30": the dot rule
		// strips ".123Z". T08:15:30Z gives the same text through the final Z removal. A null
		// timestamp gives an empty cell.
		return isoTimestamp.replace("T", " ").replaceAll("\\..*", "").replace("Z", "");
	}

	/**
	 * Table row for whitelist entries.
	 */
	public static class WhitelistRow {
		/**
		 * These are immutable row values; the public getters are what the PropertyValueFactory
		 * strings otp, status and createdAt resolve to.
		 */
		private final String otp;
		private final String status;
		private final String createdAt;

		public WhitelistRow(String otp, String status, String createdAt) {
			this.otp = otp;
			this.status = status;
			this.createdAt = createdAt;
		}

		public String getOtp() {
			return otp;
		}

		public String getStatus() {
			return status;
		}

		public String getCreatedAt() {
			return createdAt;
		}
	}

	/**
	 * Table row for registered users.
	 */
	public static class UserRow {
		/**
		 * These are immutable row values; the public getters back the displayName, userId and
		 * registeredAt columns through PropertyValueFactory.
		 */
		private final String displayName;
		private final String userId;
		private final String registeredAt;

		public UserRow(String displayName, String userId, String registeredAt) {
			this.displayName = displayName;
			this.userId = userId;
			this.registeredAt = registeredAt;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getUserId() {
			return userId;
		}

		public String getRegisteredAt() {
			return registeredAt;
		}
	}
}
