/*
 * Builds a window-modal JavaFX Address Book with three tabs: publishers the user has asked to
 * follow, people following or asking to follow the user, and a form for sending a new subscription
 * request. Server calls run off the FX thread, on virtual threads or through the FxAsynced helper.
 * Their results are posted back to the FX thread and merged into two observable lists that back
 * the tables. Each fetch or action also updates the local AddressBook. The status bar exists only
 * after show() has run, so setStatus silently ignores messages sent before then. Rows carry a
 * status string, and the action column chooses its buttons from that string.
 */
package org.quarevik.coppercook.sharing;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.quarevik.gaardfx.FxAsynced;
import org.quarevik.gaardfx.FxThreadsAsynced;
import org.quarevik.relatable.tuple.Tuple;

/**
 * Address Book dialog showing subscription management tabs:
 * <ul>
 * <li><b>My Subscriptions</b> — publishers you've requested</li>
 * <li><b>My Subscribers</b> — users who want your content</li>
 * <li><b>Subscribe</b> — subscribe to a friend via sharing info</li>
 * </ul>
 *
 * <p>This panel delegates to {@link ServerClient} for subscription data and
 * {@link AddressBook} for local contact management.</p>
 */
public class AddressBookPanel {

    private static final Logger LOGGER = Logger.getLogger(AddressBookPanel.class.getName());
    /**
     * The zone is required because an Instant has no calendar fields of its own; without withZone,
     * formatting an Instant with year or hour fields throws. It uses the machine's default zone,
     * so the shown times are local wall-clock times at minute precision.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    /**
     * These four references are taken from the SharingManager once, in the constructor, and are
     * never looked up again. If the manager later hands out a different client or user id, this
     * panel does not see it.
     */
    private final ServerClient serverClient;
    private final AddressBook addressBook;
    private final KeyManager keyManager;
    private final String myUserId;
    /**
     * Kept in addition to the captured references because acceptSubscriber needs its live
     * isInitialized() check and its sharing engine at accept time.
     */
    private final SharingManager shareManager;

    /**
     * Both are null until show() runs. setStatus guards against the null label, and the alerts use
     * the stage as their owner.
     */
    private Stage stage;
    private Label statusLabel;
    /**
     * Used only by acceptSubscriber: its first lambda does the server and address-book work, and
     * the tuple it returns is passed to the second lambda, which updates the status.
     */
    private final FxAsynced myThreads = new FxThreadsAsynced();

    // Subscriptions I've requested (as subscriber)
    private final ObservableList<SubscriptionRow> subscriptionRows = FXCollections.observableArrayList();
    // Subscribers (as publisher)
    private final ObservableList<SubscriberRow> subscriberRows = FXCollections.observableArrayList();

    /**
     * Reads the client, address book, key manager and user id from the manager immediately, so the
     * manager must already be able to supply them when the panel is created.
     */
    public AddressBookPanel(SharingManager shareManager) {
        this.shareManager = shareManager;
        this.serverClient = shareManager.getAuthenticatedClient();
        this.addressBook = shareManager.getAddressBook();
        this.keyManager = shareManager.getKeyManager();
        this.myUserId = shareManager.getUserId();
    }

    // -----------------------------------------------------------------------
    // UI
    // -----------------------------------------------------------------------

    public void show(javafx.stage.Window owner) {
        stage = new Stage();
        // initModality and initOwner have to be called before the stage is first shown; JavaFX
        // rejects them afterwards. WINDOW_MODAL blocks input only to the owner window, not to the
        // whole application.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(owner);
        stage.setTitle("Address Book");

        // Tab pane
        TabPane tabPane = new TabPane();
        // With closing disabled, all three tabs stay open, so the selection handlers below always
        // have their tab available.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        Tab subscriptionsTab = new Tab("My Subscriptions", createSubscriptionsTab());
        Tab subscribersTab = new Tab("My Subscribers", createSubscribersTab());
        Tab subscribeTab = new Tab("Subscribe", createSubscribeTab());

        tabPane.getTabs().addAll(subscriptionsTab, subscribersTab, subscribeTab);

        // Load data when tabs are selected
        subscriptionsTab.setOnSelectionChanged(e -> {
            if (subscriptionsTab.isSelected()) refreshSubscriptions();
        });
        subscribersTab.setOnSelectionChanged(e -> {
            if (subscribersTab.isSelected()) refreshSubscribers();
        });

        // Status bar
        statusLabel = new Label();
        statusLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11;");
        HBox statusBar = new HBox(statusLabel);
        statusBar.setPadding(new Insets(4, 8, 4, 8));

        VBox root = new VBox(tabPane, statusBar);
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        // The initial size is 650 by 450. The VBox grow setting above lets the tab pane take any
        // extra height while the status bar keeps its own height.
        javafx.scene.Scene scene = new javafx.scene.Scene(root, 650, 450);
        stage.setScene(scene);

        // Load initial data
        refreshSubscriptions();
        refreshSubscribers();

        stage.show();
    }

    // -----------------------------------------------------------------------
    // Tab 1: My Subscriptions
    // -----------------------------------------------------------------------

    private VBox createSubscriptionsTab() {
        TableView<SubscriptionRow> table = new TableView<>(subscriptionRows);
        table.setPlaceholder(new Label(
                "No pending subscription requests.\n\n" +
                "Use the 'Subscribe' tab to subscribe to a friend.\n" +
                "Accepted requests disappear from this list — you'll\n" +
                "start receiving recipes automatically."));

        TableColumn<SubscriptionRow, String> nameCol = new TableColumn<>("Publisher");
        // PropertyValueFactory finds its getter by reflection: "displayName" maps to
        // getDisplayName on SubscriptionRow. If a getter is renamed, the column shows empty cells
        // and gives no error.
        nameCol.setCellValueFactory(new PropertyValueFactory<>("displayName"));
        nameCol.setPrefWidth(250);

        TableColumn<SubscriptionRow, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(new PropertyValueFactory<>("status"));
        statusCol.setPrefWidth(100);

        TableColumn<SubscriptionRow, String> dateCol = new TableColumn<>("Requested");
        dateCol.setCellValueFactory(new PropertyValueFactory<>("requestedAt"));
        dateCol.setPrefWidth(200);

        // The publisher id on each row is not bound to any column; it is only carried on the row.
        table.getColumns().addAll(List.of(nameCol, statusCol, dateCol));

        Button refreshBtn = new Button("Refresh");
        refreshBtn.setOnAction(e -> refreshSubscriptions());

        HBox toolbar = new HBox(10, refreshBtn);
        toolbar.setPadding(new Insets(8));
        toolbar.setAlignment(Pos.CENTER_LEFT);

        VBox container = new VBox(toolbar, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        return container;
    }

    /**
     * Rebuilds the My Subscriptions list from the server. The fetch runs on a virtual thread, and
     * the list is changed only inside Platform.runLater, because the TableView observes it and
     * must be touched on the FX thread.
     */
    private void refreshSubscriptions() {
        setStatus("Loading pending subscriptions...");

        Thread.startVirtualThread(() -> {
            try {
                // Fetch pending subscriptions from the server
                List<ServerClient.MyPendingSubscriptionResponse> pending =
                        serverClient.listMyPendingSubscriptions(myUserId);

                Platform.runLater(() -> {
                    // The list is cleared and refilled in one FX task, so an empty server response
                    // leaves an empty table and the placeholder text. Overlapping refreshes cannot
                    // interleave rows; the last task to run wins.
                    subscriptionRows.clear();
                    for (ServerClient.MyPendingSubscriptionResponse sub : pending) {
                        // Store publisher in local address book
                        addressBook.addOrUpdate(
                                java.util.UUID.fromString(sub.publisherId()),
                                sub.publisherDisplayName());

                        // Only pending requests come back from this call, so every row is labelled
                        // PENDING. Accepted requests drop out of the server list, as the
                        // placeholder text tells the user.
                        subscriptionRows.add(new SubscriptionRow(
                                sub.publisherDisplayName(),
                                sub.publisherId(),
                                "PENDING",
                                formatTimestamp(sub.requestedAt())));
                    }
                    setStatus("Loaded " + pending.size() + " pending subscription(s)");
                });

            } catch (ServerClient.ServerException e) {
                // Only ServerException is handled here. The existing rows stay as they are, and
                // only the status text reports the failure.
                Platform.runLater(() -> setStatus("Error: " + e.getMessage()));
                LOGGER.log(Level.WARNING, "Failed to load pending subscriptions", e);
            }
        });
    }

    // -----------------------------------------------------------------------
    // Tab 2: My Subscribers
    // -----------------------------------------------------------------------

    private VBox createSubscribersTab() {
        TableView<SubscriberRow> table = new TableView<>(subscriberRows);
        table.setPlaceholder(new Label(
                "Nobody has subscribed to you yet.\n\n" +
                "Share your sharing info (from the Sharing menu)\n" +
                "so friends can subscribe to your recipes."));

        TableColumn<SubscriberRow, String> nameCol = new TableColumn<>("Subscriber");
        nameCol.setCellValueFactory(new PropertyValueFactory<>("displayName"));
        nameCol.setPrefWidth(200);

        TableColumn<SubscriberRow, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(new PropertyValueFactory<>("status"));
        statusCol.setPrefWidth(100);

        TableColumn<SubscriberRow, Void> actionCol = new TableColumn<>("Actions");
        actionCol.setPrefWidth(200);
        actionCol.setCellFactory(col -> new ActionCell());

        table.getColumns().addAll(List.of(nameCol, statusCol, actionCol));

        Button refreshBtn = new Button("Refresh");
        refreshBtn.setOnAction(e -> refreshSubscribers());

        HBox toolbar = new HBox(10, refreshBtn);
        toolbar.setPadding(new Insets(8));
        toolbar.setAlignment(Pos.CENTER_LEFT);

        VBox container = new VBox(toolbar, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        return container;
    }

    /**
     * Shows data in two stages. Confirmed subscribers are read from the local address book
     * synchronously on the calling thread and are shown as SUBSCRIBED. Pending requests are then
     * fetched from the server and appended as PENDING rows.
     */
    private void refreshSubscribers() {
        // Show local subscribers first
        List<Contact> localSubscribers = addressBook.getSubscribers();

        // Update UI immediately with local data
        Platform.runLater(() -> {
            subscriberRows.clear();
            for (Contact contact : localSubscribers) {
                subscriberRows.add(new SubscriberRow(
                        contact.displayName(),
                        contact.userId().toString(),
                        "SUBSCRIBED"));
            }
        });

        // Then fetch pending requests from the server in the background
        setStatus("Loading pending requests...");

        Thread.startVirtualThread(() -> {
            try {
                List<ServerClient.PendingSubscriptionResponse> pending =
                        serverClient.listPendingSubscriptions(myUserId);

                Platform.runLater(() -> {
                    // Replace the pending rows (subscribed rows stay), so a second refresh whose
                    // fetch ends later does not list them twice
                    subscriberRows.removeIf(row -> row.getStatus().equals("PENDING"));
                    for (ServerClient.PendingSubscriptionResponse sub : pending) {
                        subscriberRows.add(new SubscriberRow(
                                sub.subscriberDisplayName(),
                                sub.subscriberId(),
                                "PENDING"));
                    }

                    // The counts come from this refresh's own local list and server response, not
                    // from the table. For example, 2 local contacts and 3 server requests give "2
                    // subscriber(s), 3 pending request(s)".
                    int totalLocal = localSubscribers.size();
                    int totalPending = pending.size();
                    setStatus(totalLocal + " subscriber(s), " + totalPending + " pending request(s)");
                });

            } catch (ServerClient.ServerException e) {
                // When the server call fails, the local SUBSCRIBED rows stay visible. Only the
                // pending part is missing, and the status says so.
                Platform.runLater(() -> setStatus(
                        localSubscribers.size() + " subscriber(s) (server unavailable: " + e.getMessage() + ")"));
                LOGGER.log(Level.WARNING, "Failed to load pending subscriptions from server", e);
            }
        });
    }

    /**
     * Accept a pending subscription request. After accepting, stores the
     * subscriber in the local address book and pushes all shareable
     * recipes to them.
     */
    private void acceptSubscriber(SubscriberRow row) {
        setStatus("Accepting " + row.getDisplayName() + "...");

        // The first lambda can produce three results. It gives (accepted, pushResult) when the new
        // contact is found and sharing is initialized, and (accepted, null) when it is not. It
        // gives (null, null) on a server error, which it has already reported through
        // myThreads.fx.
        myThreads.<Tuple<ServerClient.AcceptedSubscriberResponse, SharingEngine.PushResult>>runAndFx(
                () -> {
                    try {
                        ServerClient.AcceptedSubscriberResponse accepted =
                                serverClient.acceptSubscription(
                                        row.getSubscriberId(), myUserId);

                        // Store subscriber info in local address book
                        addressBook.addSubscriber(
                                java.util.UUID.fromString(accepted.subscriberId()),
                                accepted.subscriberDisplayName(),
                                accepted.subscriberPublicKeyPem());

                        // Push all shareable recipes to the new subscriber
                        Contact newSubscriber = addressBook.findByUserId(
                                java.util.UUID.fromString(accepted.subscriberId()));
                        // If the contact cannot be found or sharing is not initialized, the
                        // acceptance still counts, but no recipes are pushed; the null second
                        // element tells the status step about this.
                        if (newSubscriber != null && shareManager.isInitialized()) {
                            SharingEngine engine = shareManager.getSharingEngine();
                            SharingEngine.PushResult pushResult =
                                    engine.pushAllToNewSubscriber(newSubscriber);
                            return new Tuple<>(accepted, pushResult);
                        }

                        return new Tuple<>(accepted, null);

                    } catch (ServerClient.ServerException e) {
                        myThreads.fx(() -> {
                            setStatus("Error: " + e.getMessage());
                            showError("Accept Failed",
                                    "Could not accept subscription:\n" + e.getMessage());
                        });
                        return new Tuple<>(null, null);
                    }
                },
                (results) -> {
                    // A non-null push result means the accept succeeded. The sent count is added
                    // only when it is positive; for example, sentCount 4 appends ", sent 4 shared
                    // recipe(s)".
                    if (results.two() != null) {
                        SharingEngine.PushResult pushResult = results.two();
                        String statusMsg = "Accepted " + results.one().subscriberDisplayName()
                                + " — stored in local address book";
                        if (pushResult.sentCount() > 0) {
                            statusMsg += ", sent " + pushResult.sentCount()
                                    + " shared recipe(s)";
                        }
                        setStatus(statusMsg);
                        // The list is refreshed after the accept so the row changes from PENDING
                        // to SUBSCRIBED. With (null, null), neither branch runs, and the error
                        // shown earlier stays in place.
                        refreshSubscribers();
                    } else if (results.one() != null) {
                        // Accepted, but no recipes were pushed
                        setStatus("Accepted " + results.one().subscriberDisplayName()
                                + " — stored in local address book");
                        refreshSubscribers();
                    }
                });
    }

    /**
     * Reject a pending subscription request.
     */
    private void rejectSubscriber(SubscriberRow row) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Reject Subscriber");
        confirm.setHeaderText(null);
        confirm.setContentText("Reject " + row.getDisplayName() + "'s subscription request?\n\n" +
                "They will not be able to receive your shared recipes.");
        confirm.initOwner(stage);
        // showAndWait blocks until the dialog closes. Only OK continues; Cancel or closing the
        // dialog leaves the request untouched.
        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.OK) {
                setStatus("Rejecting " + row.getDisplayName() + "...");

                Thread.startVirtualThread(() -> {
                    try {
                        // The rejection is sent to the server off the FX thread. The list is
                        // refreshed only after the server confirms, so the PENDING row stays if
                        // the call fails.
                        serverClient.rejectSubscription(row.getSubscriberId(), myUserId);
                        Platform.runLater(() -> {
                            setStatus("Rejected " + row.getDisplayName());
                            refreshSubscribers();
                        });
                    } catch (ServerClient.ServerException e) {
                        Platform.runLater(() -> {
                            setStatus("Error: " + e.getMessage());
                            showError("Reject Failed",
                                    "Could not reject subscription:\n" + e.getMessage());
                        });
                    }
                });
            }
        });
    }

    /**
     * Unsubscribe (remove) a subscriber from the local address book.
     */
    private void unsubscribeContact(SubscriberRow row) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Remove Subscriber");
        confirm.setHeaderText(null);
        confirm.setContentText("Remove " + row.getDisplayName() + " as a subscriber?\n\n" +
                "They will no longer receive your newly shared recipes.\n" +
                "Recipes already sent will remain in their collection.");
        confirm.initOwner(stage);
        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.OK) {
                // The subscriber is removed only from the local address book; no server call is
                // made. The work runs synchronously on the FX thread, and refreshSubscribers
                // reloads the local list straight away.
                addressBook.removeSubscriber(
                        java.util.UUID.fromString(row.getSubscriberId()));
                setStatus("Removed " + row.getDisplayName() + " as subscriber");
                refreshSubscribers();
            }
        });
    }

    // -----------------------------------------------------------------------
    // Tab 3: Subscribe
    // -----------------------------------------------------------------------

    private VBox createSubscribeTab() {
        Label instructions = new Label(
                "To subscribe to someone's recipes, paste their sharing info below.\n" +
                "Sharing info looks like: Display Name | uuid-uuid-uuid-uuid");
        instructions.setWrapText(true);
        instructions.setStyle("-fx-font-size: 12;");

        TextField sharingInfoField = new TextField();
        sharingInfoField.setPromptText("Paste sharing info here (e.g. Alice | 550e8400-e29b-41d4-a716-446655440000)");
        sharingInfoField.setPrefWidth(500);

        Label feedbackLabel = new Label();
        feedbackLabel.setWrapText(true);

        Button subscribeBtn = new Button("Subscribe");
        subscribeBtn.setDefaultButton(true);
        // The input is checked in order: empty text, then format, then self-subscription. Each
        // failure writes a red message and returns before any network work.
        subscribeBtn.setOnAction(e -> {
            String input = sharingInfoField.getText().trim();
            if (input.isEmpty()) {
                feedbackLabel.setText("Please paste sharing info first.");
                feedbackLabel.setStyle("-fx-text-fill: #cc0000;");
                return;
            }

            // Parse sharing info format: "Display Name | uuid-uuid-uuid-uuid"
            ParsedSharingInfo parsed = parseSharingInfo(input);
            if (parsed == null) {
                feedbackLabel.setText("Invalid format. Expected: Display Name | uuid-uuid-uuid-uuid");
                feedbackLabel.setStyle("-fx-text-fill: #cc0000;");
                return;
            }

            // Validate the UUID is not our own
            if (parsed.userId().equals(myUserId)) {
                feedbackLabel.setText("You cannot subscribe to yourself.");
                feedbackLabel.setStyle("-fx-text-fill: #cc0000;");
                return;
            }

            feedbackLabel.setText("Sending subscription request...");
            feedbackLabel.setStyle("-fx-text-fill: #666;");
            // The button is disabled while the request is in flight to prevent duplicate
            // submissions. Both the success path and the failure path turn it back on.
            subscribeBtn.setDisable(true);

            Thread.startVirtualThread(() -> {
                try {
                    // The request sends the user's own public key PEM from the KeyManager along
                    // with both ids.
                    ServerClient.SubscriptionResponse response =
                            serverClient.requestSubscription(
                                    myUserId,
                                    parsed.userId(),
                                    keyManager.getPublicKeyPem());

                    // Store the publisher in the local address book
                    addressBook.addOrUpdate(
                            java.util.UUID.fromString(response.publisherId()),
                            response.publisherDisplayName());

                    Platform.runLater(() -> {
                        feedbackLabel.setText(
                                "Subscription requested to " + response.publisherDisplayName() +
                                ". Waiting for them to accept.");
                        feedbackLabel.setStyle("-fx-text-fill: #006600;");
                        sharingInfoField.clear();
                        subscribeBtn.setDisable(false);
                        setStatus("Subscription requested");
                        // The new request then appears as a PENDING row in the My Subscriptions
                        // tab.
                        refreshSubscriptions();
                    });

                } catch (ServerClient.ServerException ex) {
                    Platform.runLater(() -> {
                        feedbackLabel.setText(describeSubscriptionError(ex));
                        feedbackLabel.setStyle("-fx-text-fill: #cc0000;");
                        subscribeBtn.setDisable(false);
                    });
                }
            });
        });

        VBox form = new VBox(12, instructions, sharingInfoField, subscribeBtn, feedbackLabel);
        form.setPadding(new Insets(16));
        return form;
    }

    /**
     * Parses sharing info format: "Display Name | uuid"
     * Returns null if the format is invalid.
     */
    private ParsedSharingInfo parseSharingInfo(String input) {
        // lastIndexOf means only the text after the final pipe is treated as the id. For example,
        // "Ann | B | id" gives the display name "Ann | B". An empty name, as in "| id", is
        // accepted.
        int pipeIndex = input.lastIndexOf('|');
        if (pipeIndex < 0) {
            // Try just treating the whole thing as a UUID
            try {
                java.util.UUID.fromString(input.trim());
                return new ParsedSharingInfo(input.trim(), input.trim());
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }

        String displayName = input.substring(0, pipeIndex).trim();
        String uuidStr = input.substring(pipeIndex + 1).trim();

        try {
            // Parsing here only validates; the id is returned as the trimmed text the user typed,
            // not in the UUID's own string form.
            java.util.UUID.fromString(uuidStr);
        } catch (IllegalArgumentException ex) {
            return null;
        }

        return new ParsedSharingInfo(uuidStr, displayName);
    }

    /**
     * Maps the HTTP-style status codes from ServerException to user-facing messages. Any other
     * code, including one for a network-level failure, falls back to the exception's message.
     */
    private String describeSubscriptionError(ServerClient.ServerException ex) {
        return switch (ex.getStatusCode()) {
            case 400 -> "Invalid request. Check the sharing info format.";
            case 404 -> "User not found. Check the sharing info and try again.";
            case 409 -> "You already have a pending subscription to this user.";
            default -> "Server error: " + ex.getMessage();
        };
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private void setStatus(String message) {
        // This guard lets refresh and action methods run before show() has built the status bar
        // without failing.
        if (statusLabel != null) {
            statusLabel.setText(message);
        }
    }

    /**
     * Blocks until the user closes the alert, so it has to be called on the FX thread; every
     * caller in this class reaches it through runLater or myThreads.fx.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.initOwner(stage);
        alert.showAndWait();
    }

    /**
     * Expects an ISO-8601 instant ending in Z. If that parse fails for any reason, including a
     * null argument, the original text is returned unchanged, so a bad timestamp is still shown.
     */
    private String formatTimestamp(String isoTimestamp) {
        try {
            Instant instant = Instant.parse(isoTimestamp);
            return TIMESTAMP_FORMAT.format(instant);
        } catch (Exception ex) {
            return isoTimestamp;
        }
    }

    // -----------------------------------------------------------------------
    // Table Row Models
    // -----------------------------------------------------------------------

    public static class SubscriptionRow {
        private final String displayName;
        private final String publisherId;
        private final String status;
        private final String requestedAt;

        public SubscriptionRow(String displayName, String publisherId,
                               String status, String requestedAt) {
            this.displayName = displayName;
            this.publisherId = publisherId;
            this.status = status;
            this.requestedAt = requestedAt;
        }

        public String getDisplayName() { return displayName; }
        public String getPublisherId() { return publisherId; }
        public String getStatus() { return status; }
        public String getRequestedAt() { return requestedAt; }
    }

    /**
     * Holds the immutable data for one My Subscribers row. The status value must be "PENDING" or
     * "SUBSCRIBED" for the action cell to show buttons, and pending refreshes remove rows by that
     * same value.
     */
    public static class SubscriberRow {
        private final String displayName;
        private final String subscriberId;
        private final String status;

        public SubscriberRow(String displayName, String subscriberId, String status) {
            this.displayName = displayName;
            this.subscriberId = subscriberId;
            this.status = status;
        }

        public String getDisplayName() { return displayName; }
        public String getSubscriberId() { return subscriberId; }
        public String getStatus() { return status; }
    }

    // -----------------------------------------------------------------------
    // Parsed sharing info record
    // -----------------------------------------------------------------------

    private record ParsedSharingInfo(String userId, String displayName) {}

    // -----------------------------------------------------------------------
    // Action cell for subscriber list
    // -----------------------------------------------------------------------

    private class ActionCell extends TableCell<SubscriberRow, Void> {
        /**
         * Each cell builds both button groups once and swaps between them in updateItem. Cells are
         * reused as the table scrolls, so the groups are not rebuilt for every row.
         */
        private final Button acceptBtn = new Button("Accept");
        private final Button rejectBtn = new Button("Reject");
        private final HBox pendingButtons = new HBox(6, acceptBtn, rejectBtn);

        private final Button unsubscribeBtn = new Button("Unsubscribe");
        private final HBox subscribedButtons = new HBox(6, unsubscribeBtn);

        ActionCell() {
            acceptBtn.setStyle("-fx-font-size: 11;");
            rejectBtn.setStyle("-fx-font-size: 11;");
            unsubscribeBtn.setStyle("-fx-font-size: 11;");
            pendingButtons.setAlignment(Pos.CENTER);
            subscribedButtons.setAlignment(Pos.CENTER);

            acceptBtn.setOnAction(e -> {
                // The row is looked up by the cell's current index when the button is clicked, not
                // when the cell is built, because a reused cell can be showing a different row by
                // then.
                SubscriberRow row = getTableView().getItems().get(getIndex());
                acceptSubscriber(row);
            });

            rejectBtn.setOnAction(e -> {
                SubscriberRow row = getTableView().getItems().get(getIndex());
                rejectSubscriber(row);
            });

            unsubscribeBtn.setOnAction(e -> {
                SubscriberRow row = getTableView().getItems().get(getIndex());
                unsubscribeContact(row);
            });
        }

        @Override
        protected void updateItem(Void item, boolean empty) {
            super.updateItem(item, empty);
            // The column type is Void, so the item is always null, and only the empty flag and the
            // index range show whether a real row is behind this cell. The range check covers
            // cells left over after the list shrinks.
            if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                setGraphic(null);
            } else {
                SubscriberRow row = getTableView().getItems().get(getIndex());
                // PENDING rows get Accept and Reject, and SUBSCRIBED rows get Unsubscribe. Any
                // other status shows no buttons.
                setGraphic(switch (row.getStatus()) {
                    case "PENDING" -> pendingButtons;
                    case "SUBSCRIBED" -> subscribedButtons;
                    default -> null;
                });
            }
        }
    }
}
