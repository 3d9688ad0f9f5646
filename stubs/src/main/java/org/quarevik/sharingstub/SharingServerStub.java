// Stand-in for the Copper Cook sharing server, which is not part of this project: a small
// in-memory HTTP server that serves the endpoints ServerClient calls. Not the real server.
package org.quarevik.sharingstub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the sharing server. Usage: {@code SharingServerStub [port] [adminSecret]}, defaults
 * 8090 and {@value #DEFAULT_SECRET}. State lives in memory and is lost when it stops.
 *
 * <p>Signed requests carry X-User-Id, X-Timestamp (Instant text) and X-Signature (Base64
 * SHA256withRSA over "METHOD\nrawPath[?rawQuery]\ntimestamp\nBase64(SHA-256(body))"), verified
 * with the key the user registered.
 */
public class SharingServerStub {

    public static final String DEFAULT_SECRET = "coppercook-admin";
    private static final Duration MAX_CLOCK_SKEW = Duration.ofMinutes(5);

    private final HttpServer server;
    private final String adminSecret;
    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Otp> whitelist = new LinkedHashMap<>();
    private final Map<UUID, User> users = new LinkedHashMap<>();
    private final Map<List<UUID>, Pending> pending = new LinkedHashMap<>();
    private final Map<UUID, Map<String, Message>> inboxes = new LinkedHashMap<>();

    record User(UUID userId, String displayName, String publicKeyPem, PublicKey key, Instant registeredAt) {}
    static final class Otp { final Instant createdAt = Instant.now(); boolean used; }
    record Pending(UUID subscriberId, UUID publisherId, String subscriberPublicKeyPem, Instant requestedAt) {}
    public record Message(String messageId, String senderId, String encryptedPayload, String createdAt) {}

    /** An error reply: the status and a short text. */
    static final class Failure extends RuntimeException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    record Reply(int status, Object body) {}

    /** Starts the server and serves until the process is stopped. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String secret = args.length > 1 ? args[1] : DEFAULT_SECRET;
        SharingServerStub stub = start(port, secret);
        System.out.println("Sharing server stand-in on http://localhost:" + stub.port()
                + "/ (admin secret: " + secret + ")");
        Thread.currentThread().join();
    }

    public static SharingServerStub start(int port, String adminSecret) throws IOException {
        return new SharingServerStub(HttpServer.create(new InetSocketAddress(port), 0), adminSecret);
    }

    private SharingServerStub(HttpServer server, String adminSecret) {
        this.server = server;
        this.adminSecret = adminSecret;
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            synchronized (this) {
                reply = route(ex, ex.getRequestMethod(), path, body);
            }
        } catch (Failure f) {
            reply = new Reply(f.status, f.getMessage());
        } catch (Exception e) {
            reply = new Reply(500, "Server error: " + e.getMessage());
        }
        send(ex, reply);
    }

    private void send(HttpExchange ex, Reply reply) throws IOException {
        if (reply.body() == null) {
            ex.sendResponseHeaders(reply.status(), -1);
            ex.close();
            return;
        }
        byte[] out;
        if (reply.body() instanceof String text) {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            out = text.getBytes(StandardCharsets.UTF_8);
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            out = mapper.writeValueAsBytes(reply.body());
        }
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(HttpExchange ex, String method, String[] p, byte[] body) throws Exception {
        String m = method + " ";
        if (is(m, p, "POST register")) return register(json(body));
        if (is(m, p, "POST admin/whitelist")) { admin(ex); return createOtp(); }
        if (is(m, p, "GET admin/whitelist")) { admin(ex); return listWhitelist(); }
        if (is(m, p, "GET admin/users")) { admin(ex); return listUsers(); }
        if (is(m, p, "DELETE admin/users/*")) { admin(ex); return removeUser(id(p[2], 404)); }
        if (is(m, p, "POST subscriptions/request")) return requestSubscription(signer(ex, body), json(body));
        if (is(m, p, "GET subscriptions/pending")) return listPending(signer(ex, body), id(query(ex, "userId"), 400));
        if (is(m, p, "GET subscriptions/mine")) return listMine(signer(ex, body), id(query(ex, "userId"), 400));
        if (is(m, p, "PUT subscriptions/*/*/accept")) return accept(signer(ex, body), id(p[1], 400), id(p[2], 400));
        if (is(m, p, "PUT subscriptions/*/*/reject")) return reject(signer(ex, body), id(p[1], 400), id(p[2], 400));
        if (is(m, p, "GET users/*/name")) {
            signer(ex, body);
            User u = user(id(p[1], 404));
            return new Reply(200, Map.of("userId", u.userId().toString(), "displayName", u.displayName()));
        }
        if (is(m, p, "GET users/*/publickey")) {
            signer(ex, body);
            User u = user(id(p[1], 404));
            return new Reply(200, Map.of("userId", u.userId().toString(), "publicKeyPem", u.publicKeyPem()));
        }
        if (is(m, p, "POST inbox/*")) return postInbox(signer(ex, body), id(p[1], 404), json(body));
        if (is(m, p, "GET inbox/*")) return readInbox(signer(ex, body), id(p[1], 400));
        if (is(m, p, "DELETE inbox/*/*")) return deleteMessage(signer(ex, body), id(p[1], 400), p[2]);
        throw new Failure(404, "No such endpoint: " + method + " /" + String.join("/", p));
    }

    /** True when the method and the path segments match the pattern; "*" matches any segment. */
    private static boolean is(String method, String[] path, String pattern) {
        if (!pattern.startsWith(method)) return false;
        String[] want = pattern.substring(method.length()).split("/");
        if (want.length != path.length) return false;
        for (int i = 0; i < want.length; i++) {
            if (!want[i].equals("*") && !want[i].equals(path[i])) return false;
        }
        return true;
    }

    // ---- Registration ----

    private Reply register(Map<String, Object> req) {
        UUID userId = id(field(req, "userId"), 400);
        String otp = field(req, "oneTimePassword");
        String name = field(req, "displayName");
        String pem = field(req, "publicKeyPem");
        PublicKey key = parseKey(pem);
        Otp entry = whitelist.get(otp);
        if (entry == null || entry.used) {
            throw new Failure(403, "One-time password is unknown or already used");
        }
        if (users.containsKey(userId)) {
            throw new Failure(409, "User already registered");
        }
        entry.used = true;
        users.put(userId, new User(userId, name, pem, key, Instant.now()));
        return new Reply(201, Map.of("userId", userId.toString(), "displayName", name));
    }

    // ---- Admin ----

    private void admin(HttpExchange ex) {
        String given = ex.getRequestHeaders().getFirst("X-Admin-Secret");
        if (given == null || !MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                adminSecret.getBytes(StandardCharsets.UTF_8))) {
            throw new Failure(401, "Invalid admin secret");
        }
    }

    private Reply createOtp() {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        String otp = HexFormat.of().withUpperCase().formatHex(bytes);
        Otp entry = new Otp();
        whitelist.put(otp, entry);
        return new Reply(201, Map.of("oneTimePassword", otp, "createdAt", entry.createdAt.toString()));
    }

    private Reply listWhitelist() {
        List<Map<String, Object>> out = new ArrayList<>();
        whitelist.forEach((otp, e) -> out.add(Map.of("oneTimePassword", otp, "used", e.used,
                "createdAt", e.createdAt.toString())));
        return new Reply(200, out);
    }

    private Reply listUsers() {
        return new Reply(200, users.values().stream().map(u -> Map.of("userId", u.userId().toString(),
                "displayName", u.displayName(), "registeredAt", u.registeredAt().toString())).toList());
    }

    private Reply removeUser(UUID userId) {
        if (users.remove(userId) == null) {
            throw new Failure(404, "User not found");
        }
        pending.values().removeIf(s -> s.subscriberId().equals(userId) || s.publisherId().equals(userId));
        inboxes.remove(userId);
        return new Reply(204, null);
    }

    // ---- Subscriptions ----

    private Reply requestSubscription(UUID signer, Map<String, Object> req) {
        UUID subscriber = id(field(req, "subscriberId"), 400);
        UUID publisher = id(field(req, "publisherId"), 400);
        String pem = field(req, "subscriberPublicKeyPem");
        parseKey(pem);
        actingAs(signer, subscriber);
        if (subscriber.equals(publisher)) {
            throw new Failure(400, "Cannot subscribe to yourself");
        }
        User pub = user(publisher);
        if (pending.containsKey(List.of(subscriber, publisher))) {
            throw new Failure(409, "Subscription request already pending");
        }
        pending.put(List.of(subscriber, publisher), new Pending(subscriber, publisher, pem, Instant.now()));
        return new Reply(201, Map.of("subscriberId", subscriber.toString(), "publisherId", publisher.toString(),
                "publisherDisplayName", pub.displayName(), "status", "PENDING"));
    }

    private Reply listPending(UUID signer, UUID publisher) {
        actingAs(signer, publisher);
        return new Reply(200, pending.values().stream().filter(s -> s.publisherId().equals(publisher))
                .map(s -> Map.of("subscriberId", s.subscriberId().toString(), "publisherId", publisher.toString(),
                        "subscriberDisplayName", user(s.subscriberId()).displayName(),
                        "requestedAt", s.requestedAt().toString())).toList());
    }

    private Reply listMine(UUID signer, UUID subscriber) {
        actingAs(signer, subscriber);
        return new Reply(200, pending.values().stream().filter(s -> s.subscriberId().equals(subscriber))
                .map(s -> Map.of("publisherId", s.publisherId().toString(),
                        "publisherDisplayName", user(s.publisherId()).displayName(),
                        "requestedAt", s.requestedAt().toString())).toList());
    }

    private Reply accept(UUID signer, UUID subscriber, UUID publisher) {
        actingAs(signer, publisher);
        Pending s = pending.remove(List.of(subscriber, publisher));
        if (s == null) {
            throw new Failure(404, "No pending subscription request");
        }
        return new Reply(200, Map.of("subscriberId", subscriber.toString(),
                "subscriberDisplayName", user(subscriber).displayName(),
                "subscriberPublicKeyPem", s.subscriberPublicKeyPem()));
    }

    private Reply reject(UUID signer, UUID subscriber, UUID publisher) {
        actingAs(signer, publisher);
        if (pending.remove(List.of(subscriber, publisher)) == null) {
            throw new Failure(404, "No pending subscription request");
        }
        return new Reply(204, null);
    }

    // ---- Inbox ----

    private Reply postInbox(UUID signer, UUID recipient, Map<String, Object> req) {
        UUID sender = id(field(req, "senderId"), 400);
        String payload = field(req, "encryptedPayload");
        actingAs(signer, sender);
        user(recipient);
        String messageId = UUID.randomUUID().toString();
        inboxes.computeIfAbsent(recipient, k -> new LinkedHashMap<>())
                .put(messageId, new Message(messageId, sender.toString(), payload, Instant.now().toString()));
        return new Reply(201, Map.of("messageId", messageId));
    }

    private Reply readInbox(UUID signer, UUID owner) {
        actingAs(signer, owner);
        return new Reply(200, List.copyOf(inboxes.getOrDefault(owner, Map.of()).values()));
    }

    private Reply deleteMessage(UUID signer, UUID owner, String messageId) {
        actingAs(signer, owner);
        if (inboxes.getOrDefault(owner, new LinkedHashMap<>()).remove(messageId) == null) {
            throw new Failure(404, "Message not found");
        }
        return new Reply(204, null);
    }

    // ---- Request signing ----

    /** Verifies the signature headers and returns the signing user's id. */
    private UUID signer(HttpExchange ex, byte[] body) throws Exception {
        var h = ex.getRequestHeaders();
        String userId = h.getFirst("X-User-Id");
        String timestamp = h.getFirst("X-Timestamp");
        String signature = h.getFirst("X-Signature");
        if (userId == null || timestamp == null || signature == null) {
            throw new Failure(401, "Request is not signed");
        }
        User user;
        Instant at;
        byte[] sig;
        try {
            user = users.get(UUID.fromString(userId));
            at = Instant.parse(timestamp);
            sig = Base64.getDecoder().decode(signature);
        } catch (RuntimeException e) {
            throw new Failure(401, "Malformed signature headers");
        }
        if (user == null) {
            throw new Failure(401, "Unknown user");
        }
        if (Duration.between(at, Instant.now()).abs().compareTo(MAX_CLOCK_SKEW) > 0) {
            throw new Failure(401, "Request timestamp is not recent");
        }
        var uri = ex.getRequestURI();
        String target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        String bodyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
        String canonical = ex.getRequestMethod() + "\n" + target + "\n" + timestamp + "\n" + bodyHash;
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(user.key());
        verifier.update(canonical.getBytes(StandardCharsets.UTF_8));
        boolean valid;
        try {
            valid = verifier.verify(sig);
        } catch (SignatureException e) {
            valid = false;
        }
        if (!valid) {
            throw new Failure(401, "Invalid signature");
        }
        return user.userId();
    }

    private static void actingAs(UUID signer, UUID actingFor) {
        if (!signer.equals(actingFor)) {
            throw new Failure(403, "Request signed by another user");
        }
    }

    // ---- Helpers ----

    private User user(UUID userId) {
        User u = users.get(userId);
        if (u == null) {
            throw new Failure(404, "User not found");
        }
        return u;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> json(byte[] body) {
        try {
            return mapper.readValue(body, Map.class);
        } catch (IOException e) {
            throw new Failure(400, "Body is not a JSON object");
        }
    }

    private static String field(Map<String, Object> req, String name) {
        if (!(req.get(name) instanceof String s) || s.isBlank()) {
            throw new Failure(400, "Missing field: " + name);
        }
        return s;
    }

    private static UUID id(String text, int statusIfBad) {
        try {
            return UUID.fromString(text);
        } catch (RuntimeException e) {
            throw new Failure(statusIfBad, statusIfBad == 404 ? "User not found" : "Invalid id: " + text);
        }
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        throw new Failure(400, "Missing query parameter: " + name);
    }

    private static PublicKey parseKey(String pem) {
        try {
            String b64 = pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
        } catch (Exception e) {
            throw new Failure(400, "Unparseable public key");
        }
    }
}
