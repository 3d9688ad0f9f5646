/*
 * Client for a JSON-over-HTTP sharing server with three kinds of calls: an unauthenticated
 * registration POST, admin calls that carry a shared secret in the X-Admin-Secret header, and
 * calls built through a RequestSigner set after construction. Each public method builds an
 * HttpRequest. One of execute, executeList or executeVoid then sends it on the shared HttpClient,
 * turns any status outside 200–299 into a ServerException carrying that status and the response
 * body, and maps the JSON into a record or a list with the shared ObjectMapper. Signed calls need
 * setRequestSigner first. Status 0 in a ServerException marks a failure where no HTTP status was
 * received.
 */
package org.quarevik.coppercook.sharing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerClient {

    private static final Logger LOGGER = Logger.getLogger(ServerClient.class.getName());

    /**
     * Stored without a trailing slash, because every endpoint path is appended with a leading one.
     */
    private final String baseUrl;
    /**
     * Sent unchanged in the X-Admin-Secret header, and only by the admin methods.
     */
    private final String adminSecret;
    /**
     * One client is shared by all calls; its only limit is the 10-second connect timeout set in
     * the constructor.
     */
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Null until setRequestSigner is called, and every signed method checks it through
     * requireSigner before building a request.
     */
    private RequestSigner requestSigner;

    public ServerClient(String baseUrl, String adminSecret) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.adminSecret = adminSecret;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Passing null here makes signed calls fail again at requireSigner with status 0.
     */
    public void setRequestSigner(RequestSigner signer) {
        this.requestSigner = signer;
    }

    // Public endpoints

    public RegistrationResponse register(String userId, String oneTimePassword, String displayName, String publicKeyPem) throws ServerException {
        // Map.of throws NullPointerException for a null value, so any null argument fails here
        // before a request is built.
        var body = Map.of(
                "userId", userId,
                "oneTimePassword", oneTimePassword,
                "displayName", displayName,
                "publicKeyPem", publicKeyPem
        );
        String jsonBody;
        try {
            jsonBody = objectMapper.writeValueAsString(body);
        } catch (IOException e) {
            // Reported with status 0 because nothing has been sent yet.
            throw new ServerException(0, "Failed to serialize registration request: " + e.getMessage());
        }
        var request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/register"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
        return execute(request, RegistrationResponse.class);
    }

    // Admin endpoints (X-Admin-Secret header)

    public OtpResponse createWhitelistEntry() throws ServerException {
        // Posts an empty body while still declaring JSON; the server's reply is read as an
        // OtpResponse.
        var request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/admin/whitelist"))
                .header("X-Admin-Secret", adminSecret)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        return execute(request, OtpResponse.class);
    }

    public List<WhitelistEntryResponse> listWhitelist() throws ServerException {
        var request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/admin/whitelist"))
                .header("X-Admin-Secret", adminSecret)
                .GET()
                .build();
        // The diamond on the anonymous TypeReference is inferred from the return type,
        // List<WhitelistEntryResponse>. That keeps the element type, so Jackson builds records
        // rather than generic maps.
        return executeList(request, new TypeReference<>() {});
    }

    public List<UserResponse> listUsers() throws ServerException {
        var request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/admin/users"))
                .header("X-Admin-Secret", adminSecret)
                .GET()
                .build();
        return executeList(request, new TypeReference<>() {});
    }

    public void removeUser(String userId) throws ServerException {
        // userId is joined into the path as given. URI.create throws IllegalArgumentException,
        // which is not wrapped in ServerException, if the result is not a valid URI (for example,
        // a space in the id).
        var request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/admin/users/" + userId))
                .header("X-Admin-Secret", adminSecret)
                .DELETE()
                .build();
        // Only the status matters here; a 2xx reply's body is ignored.
        executeVoid(request);
    }

    // Authenticated endpoints (signed requests)

    public SubscriptionResponse requestSubscription(String subscriberId, String publisherId, String subscriberPublicKeyPem) throws ServerException {
        // Checked before the URI or body is built, so an unauthenticated call never reaches the
        // network.
        requireSigner();
        var uri = URI.create(baseUrl + "/subscriptions/request");
        var body = Map.of(
                "subscriberId", subscriberId,
                "publisherId", publisherId,
                "subscriberPublicKeyPem", subscriberPublicKeyPem
        );
        // The map is serialized inside buildSignedRequest, so the signer sees the same bytes that
        // are sent.
        return executeSigned("POST", uri, body, SubscriptionResponse.class);
    }

    public List<PendingSubscriptionResponse> listPendingSubscriptions(String userId) throws ServerException {
        requireSigner();
        // userId goes into the query string, not the path, unlike the other user lookups.
        var uri = URI.create(baseUrl + "/subscriptions/pending?userId=" + userId);
        return executeSignedList("GET", uri, null, new TypeReference<>() {});
    }

    public AcceptedSubscriberResponse acceptSubscription(String subscriberId, String publisherId) throws ServerException {
        requireSigner();
        var uri = URI.create(baseUrl + "/subscriptions/" + subscriberId + "/" + publisherId + "/accept");
        // A null body becomes an empty PUT, and the signer is passed null for the body bytes.
        return executeSigned("PUT", uri, null, AcceptedSubscriberResponse.class);
    }

    public void rejectSubscription(String subscriberId, String publisherId) throws ServerException {
        requireSigner();
        var uri = URI.create(baseUrl + "/subscriptions/" + subscriberId + "/" + publisherId + "/reject");
        executeSignedVoid("PUT", uri, null);
    }

    public List<MyPendingSubscriptionResponse> listMyPendingSubscriptions(String userId) throws ServerException {
        requireSigner();
        var uri = URI.create(baseUrl + "/subscriptions/mine?userId=" + userId);
        return executeSignedList("GET", uri, null, new TypeReference<>() {});
    }

    public DisplayNameResponse lookupDisplayName(String userId) throws ServerException {
        requireSigner();
        var uri = URI.create(baseUrl + "/users/" + userId + "/name");
        return executeSigned("GET", uri, null, DisplayNameResponse.class);
    }

    public PublicKeyResponse lookupPublicKey(String userId) throws ServerException {
        requireSigner();
        var uri = URI.create(baseUrl + "/users/" + userId + "/publickey");
        return executeSigned("GET", uri, null, PublicKeyResponse.class);
    }

    // Authentication guard

    private void requireSigner() throws ServerException {
        // Uses status 0 like the other local failures, so callers can tell it apart from any HTTP
        // reply.
        if (requestSigner == null) {
            throw new ServerException(0, "Not authenticated — RequestSigner not set. Complete registration before making authenticated requests.");
        }
    }

    // Signed request helpers

    private <T> T executeSigned(String method, URI uri, Object body, Class<T> responseType) throws ServerException {
        // The three signed helpers differ only in which execute variant receives the built
        // request.
        var request = buildSignedRequest(method, uri, body);
        return execute(request, responseType);
    }

    private <T> T executeSignedList(String method, URI uri, Object body, TypeReference<T> typeRef) throws ServerException {
        var request = buildSignedRequest(method, uri, body);
        return executeList(request, typeRef);
    }

    private void executeSignedVoid(String method, URI uri, Object body) throws ServerException {
        var request = buildSignedRequest(method, uri, body);
        executeVoid(request);
    }

    /**
     * The body is serialized once to bytes, and those bytes are both given to the signer and
     * published as the request body.
     */
    private HttpRequest buildSignedRequest(String method, URI uri, Object body) throws ServerException {
        try {
            byte[] bodyBytes = null;
            if (body != null) {
                bodyBytes = objectMapper.writeValueAsBytes(body);
            }

            var builder = HttpRequest.newBuilder()
                    .uri(uri)
                    .header("Content-Type", "application/json");

            // GET and DELETE ignore bodyBytes. For an unknown method, the ServerException thrown
            // here is neither of the caught types, so it reaches the caller unwrapped.
            builder = switch (method) {
                case "GET" -> builder.GET();
                case "POST" -> builder.POST(bodyBytes != null
                        ? HttpRequest.BodyPublishers.ofByteArray(bodyBytes)
                        : HttpRequest.BodyPublishers.noBody());
                case "PUT" -> builder.PUT(bodyBytes != null
                        ? HttpRequest.BodyPublishers.ofByteArray(bodyBytes)
                        : HttpRequest.BodyPublishers.noBody());
                case "DELETE" -> builder.DELETE();
                default -> throw new ServerException(0, "Unsupported HTTP method: " + method);
            };

            // Runs after the method and body are set and before build, so whatever the signer puts
            // on the builder is part of the built request.
            requestSigner.applyHeaders(builder, method, uri, bodyBytes);
            return builder.build();
        } catch (RequestSigner.SigningException e) {
            throw new ServerException(0, "Failed to sign request: " + e.getMessage());
        } catch (IOException e) {
            // Jackson's serialization errors are IOExceptions, so a body that cannot be written
            // ends up here with status 0.
            throw new ServerException(0, "Failed to serialize request body: " + e.getMessage());
        }
    }

    // HTTP execution helpers

    private <T> T execute(HttpRequest request, Class<T> responseType) throws ServerException {
        try {
            // The whole body is read as a String before any status check, so error replies keep
            // their text for the exception message.
            var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Accepts 200 through 299: a 204 passes, while a 199 or a 300 fails. For example, a
            // 404 becomes ServerException(404, body).
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // Not caught by the catch below because ServerException is not an IOException, so
                // the HTTP status reaches the caller intact.
                throw new ServerException(response.statusCode(), response.body());
            }
            // A body that does not match the record throws an IOException from Jackson. The catch
            // below then reports it as "Connection failed" with status 0, just like a network
            // error.
            return objectMapper.readValue(response.body(), responseType);
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.WARNING, "Server request failed", e);
            throw new ServerException(0, "Connection failed: " + e.getMessage());
        }
    }

    private <T> T executeList(HttpRequest request, TypeReference<T> typeRef) throws ServerException {
        try {
            var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new ServerException(response.statusCode(), response.body());
            }
            // Same flow as execute, but the TypeReference keeps generic element types, such as
            // List<UserResponse>, that a Class cannot express.
            return objectMapper.readValue(response.body(), typeRef);
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.WARNING, "Server request failed", e);
            throw new ServerException(0, "Connection failed: " + e.getMessage());
        }
    }

    private void executeVoid(HttpRequest request) throws ServerException {
        try {
            // A 2xx reply with an empty body succeeds here because nothing is parsed.
            var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new ServerException(response.statusCode(), response.body());
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.WARNING, "Server request failed", e);
            throw new ServerException(0, "Connection failed: " + e.getMessage());
        }
    }

    // Inbox endpoints (signed requests)

    public InboxPostResponse pushToInbox(String recipientId, String senderId, String encryptedPayload) throws ServerException {
        requireSigner();
        // The recipient goes in the path while the sender travels in the signed JSON body.
        var uri = URI.create(baseUrl + "/inbox/" + recipientId);
        var body = Map.of(
                "senderId", senderId,
                "encryptedPayload", encryptedPayload
        );
        return executeSigned("POST", uri, body, InboxPostResponse.class);
    }

    public List<InboxMessageResponse> pollInbox(String userId) throws ServerException {
        requireSigner();
        var uri = URI.create(baseUrl + "/inbox/" + userId);
        // The returned list holds whatever the server reports as waiting for userId.
        return executeSignedList("GET", uri, null, new TypeReference<>() {});
    }

    public void deleteInboxMessage(String userId, String messageId) throws ServerException {
        requireSigner();
        var uri = URI.create(baseUrl + "/inbox/" + userId + "/" + messageId);
        // A DELETE with no body, so the signer is passed null body bytes.
        executeSignedVoid("DELETE", uri, null);
    }

    // Response DTO records

    public record RegistrationResponse(String userId, String displayName) {}

    /**
     * Jackson fills these records by component name. With a default ObjectMapper, a JSON field
     * with no matching component makes readValue fail, which is reported with status 0. Timestamps
     * stay as raw strings.
     */
    public record OtpResponse(String oneTimePassword, String createdAt) {}

    public record WhitelistEntryResponse(String oneTimePassword, boolean used, String createdAt) {}

    public record UserResponse(String userId, String displayName, String registeredAt) {}

    public record SubscriptionResponse(String subscriberId, String publisherId, String publisherDisplayName, String status) {}

    public record PendingSubscriptionResponse(String subscriberId, String publisherId, String subscriberDisplayName, String requestedAt) {}

    public record AcceptedSubscriberResponse(String subscriberId, String subscriberDisplayName, String subscriberPublicKeyPem) {}

    public record MyPendingSubscriptionResponse(String publisherId, String publisherDisplayName, String requestedAt) {}

    public record DisplayNameResponse(String userId, String displayName) {}

    public record PublicKeyResponse(String userId, String publicKeyPem) {}

    public record InboxPostResponse(String messageId) {}

    public record InboxMessageResponse(String messageId, String senderId, String encryptedPayload, String createdAt) {}

    // Exception

    public static class ServerException extends Exception {
        /**
         * Holds the HTTP status when a reply outside 200–299 arrived, and 0 for failures with no
         * HTTP status.
         */
        private final int statusCode;

        public ServerException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
