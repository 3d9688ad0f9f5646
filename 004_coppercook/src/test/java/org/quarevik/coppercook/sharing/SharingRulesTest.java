/*
 * Checks the lower-level sharing rules one at a time: how the server checks request signatures,
 * hybrid encryption of an envelope, the serialized recipe form and its version check, the watcher
 * that reports Shareable tag changes, and the per-subscriber push state of RecipeSharingRecord.
 * Only the first test talks to a SharingServerStub, while the others call the classes directly
 * with generated RSA keys and temp folders.
 */
package org.quarevik.coppercook.sharing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.Tag;
import org.quarevik.coppercook.TagMeta;
import org.quarevik.sharingstub.SharingServerStub;

/** The rules sharing rests on: signatures, the envelope, the serialized form and push bookkeeping. */
class SharingRulesTest {

    @TempDir
    Path tmp;

    @Test
    void theServerAcceptsOnlyRequestsSignedByTheActingUser() throws Exception {
        // This test starts its own server and stops it in finally, so a failing assertion does not
        // leave it running.
        SharingServerStub server = SharingServerStub.start(0, "s");
        try {
            String url = "http://localhost:" + server.port();
            ServerClient admin = new ServerClient(url, "s");
            KeyManager keys = new KeyManager(tmp.toFile());
            keys.initialize();
            String me = keys.getUserId().toString();
            // Registration is sent by a client with an empty admin secret, carrying a one-time
            // password made by the admin client.
            new ServerClient(url, "").register(me, admin.createWhitelistEntry().oneTimePassword(), "Me", keys.getPublicKeyPem());

            ServerClient signed = new ServerClient(url, "");
            // Unsigned, the call fails with code 0 in the ServerException; once signed, polling
            // one's own inbox returns an empty list, while another user's inbox gives 403.
            assertEquals(0, assertThrows(ServerClient.ServerException.class, () -> signed.pollInbox(me)).getStatusCode());
            signed.setRequestSigner(new RequestSigner(keys.getUserId(), keys.getPrivateKey()));
            assertEquals(List.of(), signed.pollInbox(me));
            assertEquals(403, assertThrows(ServerClient.ServerException.class,
                    () -> signed.pollInbox(UUID.randomUUID().toString())).getStatusCode());

            // A fresh RSA private key does not match the registered public key, so the signature
            // check gives 401.
            var otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
            signed.setRequestSigner(new RequestSigner(keys.getUserId(), otherKey));
            assertEquals(401, assertThrows(ServerClient.ServerException.class, () -> signed.pollInbox(me)).getStatusCode());

            // the signature covers the body: the same headers with another body are refused
            URI inbox = URI.create(url + "/inbox/" + me);
            byte[] body = ("{\"senderId\":\"" + me + "\",\"encryptedPayload\":\"x\"}").getBytes(StandardCharsets.UTF_8);
            var request = HttpRequest.newBuilder(inbox).POST(HttpRequest.BodyPublishers.ofString(
                    new String(body, StandardCharsets.UTF_8).replace("\"x\"", "\"y\"")));
            // applyHeaders signs the bytes holding "x" but adds its headers to a builder that
            // already sends "y", so the server gets a body that differs from the signed one.
            new RequestSigner(keys.getUserId(), keys.getPrivateKey()).applyHeaders(request, "POST", inbox, body);
            assertEquals(401, HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        } finally {
            server.stop();
        }
    }

    @Test
    void theEnvelopeOpensOnlyWithTheRecipientsKey() throws Exception {
        var generator = KeyPairGenerator.getInstance("RSA");
        var recipient = generator.generateKeyPair();
        UUID sender = UUID.randomUUID();
        byte[] text = "<sharedRecipe/>".getBytes(StandardCharsets.UTF_8);

        // Encrypts for the recipient's public key and round-trips through base64, which must keep
        // the sender id and a ciphertext that only the matching private key opens.
        EncryptedEnvelope back = EncryptedEnvelope.fromBase64(HybridEncryptor.encrypt(text, sender, recipient.getPublic()).toBase64());
        assertEquals(sender, back.senderId());
        assertArrayEquals(text, HybridEncryptor.decrypt(back, recipient.getPrivate()));
        assertThrows(HybridEncryptor.DecryptionException.class,
                () -> HybridEncryptor.decrypt(back, generator.generateKeyPair().getPrivate()));
    }

    @Test
    void aSerializedRecipeComesBackUnderANewIdWithChainAndImage() throws Exception {
        // The image path is relative, so serializing resolves cake.jpg against from, and
        // deserializing writes the bytes into to under the new id with the same extension.
        Path from = Files.createDirectories(tmp.resolve("from")), to = Files.createDirectories(tmp.resolve("to"));
        Files.write(from.resolve("cake.jpg"), new byte[] {9, 8, 7});
        Recipe cake = new Recipe("Cake", "Sweet <b>", "Bake.", "flour");
        cake.imagePath.set("cake.jpg");
        cake.imageRotation.set(90);
        cake.addTag(new Tag("Dessert", TagMeta.DISH_CATEGORY));
        cake.addTag(new Tag("Shareable", TagMeta.SHAREABLE));
        // A chain of two random sharer ids, which must come back equal.
        ShareChain chain = ShareChain.empty().withAppended(UUID.randomUUID()).withAppended(UUID.randomUUID());

        var back = RecipeSerializer.deserialize(RecipeSerializer.serialize(cake, chain, from.toFile()), to.toFile());
        Recipe got = back.recipe();
        assertEquals(chain, back.shareChain());
        assertFalse(cake.id.equals(got.id));
        assertEquals(List.of("Cake", "Sweet <b>", "Bake.", "flour", "Dessert"),
                List.of(got.title(), got.description(), got.instructions(), got.ingredients(), got.tags.getFirst().getName()));
        assertFalse(got.isShared(), "the sender's Shareable tag stays behind");
        assertEquals(90, got.imageRotation.get());
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(to.resolve(got.id + ".jpg")));
        assertEquals(to.resolve(got.id + ".jpg").toString(), got.imagePath.get());
    }

    @Test
    void anotherFormatVersionIsRejectedNamingWhoMustUpdate() throws Exception {
        // An empty Recipe is serialized and its version attribute is edited from 1: version 2
        // means this program must update, version 0 means the other side must.
        byte[] current = RecipeSerializer.serialize(new Recipe(), ShareChain.empty(), tmp.toFile());
        for (var version : Map.of("2", true, "0", false).entrySet()) {
            byte[] other = new String(current, StandardCharsets.UTF_8)
                    .replace("version=\"1\"", "version=\"" + version.getKey() + "\"").getBytes(StandardCharsets.UTF_8);
            var e = assertThrows(UnsupportedSerializationVersion.class, () -> RecipeSerializer.deserialize(other, tmp.toFile()));
            assertEquals(version.getValue(), e.updateSelfNeeded());
            assertEquals(!version.getValue(), e.updateOtherNeeded());
        }
    }

    @Test
    void aRecipeReplacedByACopyWithItsIdIsStillWatched() {
        List<Boolean> reported = new ArrayList<>();
        Recipe soup = new Recipe("Soup", "", "", "");
        ObservableList<Recipe> recipes = FXCollections.observableArrayList(soup);
        // The listener records each Shareable change; after item 0 is replaced by a copy with the
        // same id, tagging the copy must report true exactly once.
        new ShareableTagWatcher((recipe, shareable) -> reported.add(shareable)).bind(recipes);
        Recipe edited = new Recipe(soup.id, "Leek soup", "", "", "");
        recipes.set(0, edited);
        edited.addTag(new Tag("Shareable", TagMeta.SHAREABLE));
        assertEquals(List.of(true), reported);
    }

    @Test
    void aRecordNeedsAPushUntilSentAndOnlyWhileShareable() {
        UUID recipe = UUID.randomUUID(), sub = UUID.randomUUID(), other = UUID.randomUUID();
        // A new shareable record needs a push to any subscriber, and IntendingToShare still counts
        // as pending, while SuccessfullySent or SuccessfullyReceived ends the need only for that
        // subscriber.
        RecipeSharingRecord record = RecipeSharingRecord.newShareable(recipe);
        assertTrue(record.needsPushTo(sub));
        assertTrue(record.withSubscriberStatus(sub, new SharedStatus.IntendingToShare()).needsPushTo(sub));
        RecipeSharingRecord sent = record.withSubscriberStatus(sub, new SharedStatus.SuccessfullySent(Instant.now()));
        assertFalse(sent.needsPushTo(sub));
        assertTrue(sent.needsPushTo(other));
        assertFalse(record.withSubscriberStatus(sub, new SharedStatus.SuccessfullyReceived(Instant.now(), Instant.now())).needsPushTo(sub));
        // After unshared() no subscriber needs a push, nor does a received record, and
        // withSubscriberStatus leaves the original record untouched, so its sentTo stays empty.
        assertFalse(sent.unshared().needsPushTo(other));
        assertFalse(RecipeSharingRecord.received(recipe, ShareChain.empty()).needsPushTo(sub));
        assertTrue(record.sentTo().isEmpty());
    }
}
