/*
 * Exercises the sharing classes end to end against a SharingServerStub that each test starts fresh
 * and stops afterwards. Each user is a SharingManager over its own folder under the temp
 * directory, with a ServerConfig that points at the server's port and holds the admin secret. The
 * registered helper repeats the registration steps: an admin client creates a whitelist entry, the
 * authenticated client registers the key manager's user id and public key with that one-time
 * password, and the result initializes the manager. The tests cover the registration dialog, the
 * user info text, subscription requests and answers, saved server settings, admin user management
 * and one encrypted recipe push and poll.
 */
package org.quarevik.coppercook.sharing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.quarevik.coppercook.FxTest;
import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.Tag;
import org.quarevik.coppercook.TagMeta;
import org.quarevik.sharingstub.SharingServerStub;

/** Jobs 10–15: the program's sharing classes against the stand-in server. */
class SharingJobsTest {

    /**
     * Admin secret the server starts with; instance copies it into each ServerConfig so that
     * createClient can make admin calls.
     */
    static final String SECRET = "s3cret";

    @TempDir
    Path tmp;
    SharingServerStub server;

    @BeforeEach
    void startServer() throws Exception {
        // Started with port 0, and every URL in the tests is built from server.port().
        server = SharingServerStub.start(0, SECRET);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** A program instance with its own recipe folder, pointed at the stand-in. */
    SharingManager instance(String name) throws Exception {
        // Each name gets its own folder, so different users' files stay apart.
        File dir = Files.createDirectories(tmp.resolve(name)).toFile();
        ServerConfig config = new ServerConfig(FxTest.rememberFolder(dir));
        config.setServerUrl("http://localhost:" + server.port());
        config.setAdminSecret(SECRET);
        return new SharingManager(config, dir);
    }

    /** What the registration dialog does once Register succeeds. */
    SharingManager registered(String name) throws Exception {
        SharingManager manager = instance(name);
        // The one-time password comes from the admin client, while registration goes through the
        // signed client, and isRegistered stays false until initializeWithRegistrationResult runs.
        String otp = manager.getServerConfig().createClient().createWhitelistEntry().oneTimePassword();
        assertFalse(manager.isRegistered());
        KeyManager keys = manager.getKeyManager();
        var response = manager.getAuthenticatedClient().register(keys.getUserId().toString(), otp, name, keys.getPublicKeyPem());
        manager.initializeWithRegistrationResult(new RegistrationDialog.RegistrationResult(response.userId(), response.displayName()));
        return manager;
    }

    @Test
    void job10_registerThroughTheDialogWithAOneTimePassword() throws Exception {
        SharingManager manager = instance("alice");
        assertFalse(manager.isRegistered());
        String otp = manager.getServerConfig().createClient().createWhitelistEntry().oneTimePassword();
        RegistrationDialog.RegistrationResult result = FxTest.fx(() -> {
            var dialog = new RegistrationDialog(manager.getAuthenticatedClient(), manager.getKeyManager());
            // Grid children are reached by position: index 1 is the password field, 3 the display
            // name and 4 the status label.
            var fields = ((GridPane) dialog.getDialogPane().getContent()).getChildren();
            var register = (Button) dialog.getDialogPane().lookupButton(dialog.getDialogPane().getButtonTypes().get(0));
            ((TextField) fields.get(3)).setText("Alice");
            ((TextField) fields.get(1)).setText("WRONG");
            // A wrong password must leave the dialog without a result and put the server's 403
            // into the label.
            register.fire();
            assertNull(dialog.getResult());
            assertTrue(((Label) fields.get(4)).getText().contains("403"));
            ((TextField) fields.get(1)).setText(otp);
            register.fire();
            return dialog.getResult();
        });
        // The dialog registers the key manager's own user id, so the result carries that id back.
        assertEquals(manager.getKeyManager().getUserId().toString(), result.userId());
        manager.initializeWithRegistrationResult(result);
        assertTrue(manager.isInitialized());
        // the next start finds the registration and the same key
        SharingManager restarted = new SharingManager(manager.getServerConfig(), manager.getRecipeDirectory());
        assertTrue(restarted.isRegistered());
        assertEquals(result.userId(), restarted.getKeyManager().getUserId().toString());
    }

    @Test
    void job11_sharingInfoNamesTheRegisteredUser() throws Exception {
        SharingManager alice = registered("Alice");
        SharingGuiSystem gui = new SharingGuiSystem(alice);
        // The info text joins name and id with " | ", and Bob looks Alice up by the text after the
        // last '|', trimmed, which must be her id.
        String info = gui.getDisplayName() + " | " + gui.getUserId();
        assertEquals("Alice | " + alice.getKeyManager().getUserId(), info);
        assertEquals("Alice", registered("Bob").getAuthenticatedClient()
                .lookupDisplayName(info.substring(info.lastIndexOf('|') + 1).trim()).displayName());
    }

    @Test
    void job12_requestAcceptRejectAndUnsubscribe() throws Exception {
        // Three registered users, with Bob and Carol both asking to subscribe to Alice.
        SharingManager alice = registered("Alice"), bob = registered("Bob"), carol = registered("Carol");
        String a = alice.getUserId(), b = bob.getUserId(), c = carol.getUserId();
        ServerClient bobClient = bob.getAuthenticatedClient(), aliceClient = alice.getAuthenticatedClient();

        var requested = bobClient.requestSubscription(b, a, bob.getKeyManager().getPublicKeyPem());
        assertEquals(List.of("Alice", "PENDING"), List.of(requested.publisherDisplayName(), requested.status()));
        carol.getAuthenticatedClient().requestSubscription(c, a, carol.getKeyManager().getPublicKeyPem());
        // A repeat request from Bob while his first is still pending gives 409, and a request to
        // an unknown publisher id gives 404.
        assertEquals(409, assertThrows(ServerClient.ServerException.class,
                () -> bobClient.requestSubscription(b, a, bob.getKeyManager().getPublicKeyPem())).getStatusCode());
        assertEquals(404, assertThrows(ServerClient.ServerException.class,
                () -> bobClient.requestSubscription(b, UUID.randomUUID().toString(), bob.getKeyManager().getPublicKeyPem())).getStatusCode());
        assertEquals("Alice", bobClient.listMyPendingSubscriptions(b).getFirst().publisherDisplayName());
        // Alice sees both pending requests, expected in the order Bob, Carol.
        assertEquals(List.of("Bob", "Carol"), aliceClient.listPendingSubscriptions(a).stream()
                .map(ServerClient.PendingSubscriptionResponse::subscriberDisplayName).toList());

        // Accepting returns Bob's id, display name and public key, which are then written into
        // Alice's address book.
        var accepted = aliceClient.acceptSubscription(b, a);
        alice.getAddressBook().addSubscriber(UUID.fromString(accepted.subscriberId()),
                accepted.subscriberDisplayName(), accepted.subscriberPublicKeyPem());
        // Rejecting Carol removes her request, so a second reject gives 404 and both pending lists
        // end up empty.
        aliceClient.rejectSubscription(c, a);
        assertEquals(404, assertThrows(ServerClient.ServerException.class,
                () -> aliceClient.rejectSubscription(c, a)).getStatusCode());
        assertEquals(List.of(), aliceClient.listPendingSubscriptions(a));
        assertEquals(List.of(), bobClient.listMyPendingSubscriptions(b));
        assertEquals(bob.getKeyManager().getPublicKeyPem(), alice.getAddressBook().getSubscribers().getFirst().publicKeyPem());

        // Removing by Bob's UUID empties the subscriber list.
        alice.getAddressBook().removeSubscriber(UUID.fromString(b));
        assertEquals(List.of(), alice.getAddressBook().getSubscribers());
    }

    @Test
    void job12_theAddressBookListsAPendingRequestOnceWhenRefreshedTwice() throws Exception {
        SharingManager alice = registered("Alice"), bob = registered("Bob");
        bob.getAuthenticatedClient().requestSubscription(bob.getUserId(), alice.getUserId(), bob.getKeyManager().getPublicKeyPem());
        // Opens the Address Book window, takes the tab at index 1 as the subscribers tab and
        // presses its first button twice.
        TableView<?> table = FxTest.fx(() -> {
            new AddressBookPanel(alice).show(null);
            Stage stage = (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && "Address Book".equals(s.getTitle())).findFirst().orElseThrow();
            Node subscribers = ((TabPane) stage.getScene().lookup(".tab-pane")).getTabs().get(1).getContent();
            Button refresh = (Button) subscribers.lookup(".button");
            refresh.fire();
            refresh.fire();
            return (TableView<?>) subscribers.lookup(".table-view");
        });
        // The one-second wait gives both refreshes time to fill the table, and Bob's single
        // request must still appear as one row.
        Thread.sleep(1000);
        assertEquals(List.of("Bob"), FxTest.fx(() -> {
            table.getScene().getWindow().hide();
            return table.getItems().stream().map(row -> ((AddressBookPanel.SubscriberRow) row).getDisplayName()).toList();
        }));
    }

    @Test
    void job13_serverSettingsAreRememberedPerRecipeFolder() throws Exception {
        File dir = Files.createDirectories(tmp.resolve("settings")).toFile();
        ServerConfig config = new ServerConfig(FxTest.rememberFolder(dir));
        // Defaults for a folder with nothing saved: port 8090 on localhost, an empty admin secret
        // and admin turned off.
        assertEquals(List.of("http://localhost:8090", "", false),
                List.of(config.getServerUrl(), config.getAdminSecret(), config.isAdmin()));
        // The URL is given with a trailing slash, and clients made from it must still reach the
        // whitelist calls.
        config.setServerUrl("http://localhost:" + server.port() + "/");
        config.setAdminSecret(SECRET);
        config.setAdmin(true);

        // A new ServerConfig for the same folder reads back the admin flag and the URL and secret
        // that createClient uses.
        ServerConfig again = new ServerConfig(FxTest.rememberFolder(dir));
        assertTrue(again.isAdmin());
        again.createClient().createWhitelistEntry();
        assertEquals(1, again.createClient().listWhitelist().size());
        assertFalse(again.isRegistered());
        again.setUserId(UUID.randomUUID().toString());
        again.setDisplayName("Dora");
        // After a user id and a display name are set, a new config for the folder reports the
        // registration.
        assertTrue(new ServerConfig(FxTest.rememberFolder(dir)).isRegistered());
        // The parent temp folder has no saved settings, so it still gets the default URL, which
        // shows the settings are kept per folder.
        assertEquals("http://localhost:8090", new ServerConfig(FxTest.rememberFolder(tmp.toFile())).getServerUrl());
    }

    @Test
    void job14_adminCreatesPasswordsListsAndRemovesUsers() throws Exception {
        SharingManager bob = registered("Bob");
        ServerClient admin = bob.getServerConfig().createClient();
        String otp = admin.createWhitelistEntry().oneTimePassword();
        var whitelist = admin.listWhitelist();
        // Bob's registration used one entry, so the list holds that used entry first and the new
        // unused one second, carrying the password just created.
        assertEquals(List.of(true, false), whitelist.stream().map(ServerClient.WhitelistEntryResponse::used).toList());
        assertEquals(otp, whitelist.get(1).oneTimePassword());
        assertEquals(List.of("Bob"), admin.listUsers().stream().map(ServerClient.UserResponse::displayName).toList());

        // Once Bob is removed, removing him again gives 404, his own signed requests give 401, and
        // a client with a wrong admin secret gets 401 listing users.
        admin.removeUser(bob.getUserId());
        assertEquals(List.of(), admin.listUsers());
        assertEquals(404, assertThrows(ServerClient.ServerException.class, () -> admin.removeUser(bob.getUserId())).getStatusCode());
        assertEquals(401, assertThrows(ServerClient.ServerException.class,
                () -> bob.getAuthenticatedClient().pollInbox(bob.getUserId())).getStatusCode());
        assertEquals(401, assertThrows(ServerClient.ServerException.class,
                () -> new ServerClient("http://localhost:" + server.port(), "nope").listUsers()).getStatusCode());
    }

    @Test
    void job15_aSharedRecipeReachesTheSubscriberEncrypted() throws Exception {
        // Bob subscribes and Alice accepts, so Bob is in Alice's address book before anything is
        // pushed.
        SharingManager alice = registered("Alice"), bob = registered("Bob");
        bob.getAuthenticatedClient().requestSubscription(bob.getUserId(), alice.getUserId(), bob.getKeyManager().getPublicKeyPem());
        var accepted = alice.getAuthenticatedClient().acceptSubscription(bob.getUserId(), alice.getUserId());
        alice.getAddressBook().addSubscriber(UUID.fromString(accepted.subscriberId()),
                accepted.subscriberDisplayName(), accepted.subscriberPublicKeyPem());

        // A three-byte image file lets the received copy be checked by its size.
        Path image = Files.write(tmp.resolve("Alice/soup.png"), new byte[] {1, 2, 3});
        Recipe soup = new Recipe("Soup", "Hot", "Boil.", "water");
        soup.imagePath.set(image.toString());
        soup.addTag(new Tag("Starter", TagMeta.DISH_CATEGORY));
        // Marking the recipe shareable and handing the engine its recipe list lets pushAllPending
        // find it; the second push sends nothing because the first one was recorded as sent to
        // Bob.
        alice.getSharingStateStore().markShareable(soup.id);
        SharingEngine engine = alice.getSharingEngine();
        engine.setRecipesCache(FXCollections.observableArrayList(soup));
        assertEquals(1, engine.pushAllPending().sentCount());
        assertEquals(0, engine.pushAllPending().sentCount());

        // Bob's poll must yield the recipe with no errors, under a new id, with its tag and
        // category, Alice as the only sharer, and the image copied into his own folder.
        SharingEngine.PollResult polled = bob.getSharingEngine().pollInbox();
        Recipe got = polled.receivedRecipes().getFirst();
        assertEquals(List.of(), polled.errors());
        assertNotEquals(soup.id, got.id);
        assertEquals(List.of("Soup", "Starter", TagMeta.DISH_CATEGORY),
                List.of(got.title(), got.tags.getFirst().getName(), got.tags.getFirst().getMeta()));
        assertEquals(List.of(UUID.fromString(alice.getUserId())), got.getShareChain().sharers());
        assertEquals(bob.getRecipeDirectory().toPath(), Path.of(got.imagePath.get()).getParent());
        assertEquals(3, Files.size(Path.of(got.imagePath.get())));
        // Bob's state store holds a received record for the new id, his address book resolves
        // Alice's name, and the server inbox is empty after the poll.
        assertEquals(RecipeSharingRecord.received(got.id, got.getShareChain()), bob.getSharingStateStore().findByRecipeId(got.id));
        assertEquals("Alice", bob.getAddressBook().resolveDisplayName(UUID.fromString(alice.getUserId())));
        assertEquals(List.of(), bob.getAuthenticatedClient().pollInbox(bob.getUserId()));
    }
}
