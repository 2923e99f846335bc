/*
 * Serves a two-factor push-approval device API from in-memory state behind StubServer. register()
 * routes two hosts to handle(), which reads the body, merges form fields into the query
 * parameters, and under the class lock lets answer() choose a route by method and path. A device
 * exists only after a PUT registration uses up a token given earlier to acceptRegistrationToken().
 * Most later calls need the device's access token or, once migrate() has issued the seed, an OTP
 * within one counter step of now. Requests added by addApprovalRequest() become approved or denied
 * through a signed PUT, or expired when read after 600 seconds, while statusOf(), pushTokenOf()
 * and reset() read and clear the same shared maps.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the two-factor push-approval service that com.twilio.auth talks to (hosts
 * sdk-android.api.example and staging-2.api.example; routed by StubServer.start()). State is in
 * memory: registered devices (public key, access token, master token seed, push token, one
 * authenticator app each) and approval requests.
 * <ul>
 * <li>Registration tokens: whoever hands a token to the app (the registrar's stand-in, or a test)
 * calls {@link #acceptRegistrationToken(String)}; a registration takes each accepted token once.
 * <li>api_key: must be present; its value is not checked.
 * <li>Device calls are authorised by the access token given at registration (header
 * X-Authy-Access-Token) or by otp1..otp3 made from the master token seed handed out by the
 * migration; codes are HMAC-SHA1 over the time counter (first 9 digits of epoch milliseconds,
 * as non_auth_sync's moving_factor), 7 digits. Wrong codes answer error_code 60043, an unknown
 * device 60092.
 * <li>Approve/deny: the signature over base64_one_touch_req is checked with the device's public
 * key; a pending request then takes the signed status.
 * </ul>
 * Tests and the start put requests in with {@link #addApprovalRequest}, read them back with
 * {@link #statusOf}, read a device's push token with {@link #pushTokenOf} and start over with
 * {@link #reset()}.
 */
public final class TwoFactorServer {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int DIGITS = 7;
    private static final int APP_SERIAL = 1;
    private static final int APP_VERSION = 1;
    private static final long REQUEST_LIFETIME_SECONDS = 600;
    private static final Pattern DEVICE_PATH = Pattern.compile("/json/devices?/(\\d+)(/.*)");
    private static final Pattern SYNC_PATH = Pattern.compile("/json/users/([^/]+)/devices/(\\d+)/apps/sync");

    private static final Set<String> REGISTRATION_TOKENS = new HashSet<>();
    private static final Map<String, Device> DEVICES = new HashMap<>();
    private static final Map<String, Request> REQUESTS = new LinkedHashMap<>();
    private static long nextId = 1000;

    private TwoFactorServer() {
    }

    static void register() {
        StubServer.route("sdk-android.api.example", TwoFactorServer::handle);
        StubServer.route("staging-2.api.example", TwoFactorServer::handle);
    }

    /** Lets one registration use this token. */
    public static synchronized void acceptRegistrationToken(String token) {
        REGISTRATION_TOKENS.add(token);
    }

    /**
     * Puts in a pending request for a registered device (the id the app's TwilioAuth.getDeviceId()
     * gives) and returns its uuid. hiddenDetails may be null.
     */
    public static synchronized String addApprovalRequest(String deviceId, String message, Map<String, String> hiddenDetails) {
        if (!DEVICES.containsKey(deviceId))
            throw new IllegalArgumentException("no device " + deviceId);
        Request request = new Request();
        request.uuid = UUID.randomUUID().toString().replace("-", "");
        request.deviceId = deviceId;
        request.message = message;
        request.hiddenDetails = hiddenDetails == null ? new HashMap<>() : new HashMap<>(hiddenDetails);
        request.createdAt = System.currentTimeMillis() / 1000;
        REQUESTS.put(request.uuid, request);
        return request.uuid;
    }

    /** "pending", "approved", "denied" or "expired"; null for an unknown uuid. */
    public static synchronized String statusOf(String uuid) {
        Request request = REQUESTS.get(uuid);
        return request == null ? null : request.status();
    }

    /** The push token a registered device gave last, or null. */
    public static synchronized String pushTokenOf(String deviceId) {
        Device device = DEVICES.get(deviceId);
        return device == null ? null : device.pushToken;
    }

    public static synchronized void reset() {
        REGISTRATION_TOKENS.clear();
        DEVICES.clear();
        REQUESTS.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("application/x-www-form-urlencoded"))
            parse(new String(body, StandardCharsets.UTF_8)).forEach((k, v) -> params.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
        Answer answer;
        synchronized (TwoFactorServer.class) {
            answer = answer(method, path, params, body, exchange.getRequestHeaders().getFirst("X-Authy-Access-Token"));
        }
        StubServer.send(exchange, answer.status, "application/json", GSON.toJson(answer.body));
    }

    private static Answer answer(String method, String path, Map<String, List<String>> params, byte[] body, String accessToken) {
        if (first(params, "api_key") == null)
            return error(401, 401, "Missing api_key");
        if (method.equals("PUT") && path.equals("/json/sdk/registrations"))
            return registerDevice(params);
        Matcher sync = SYNC_PATH.matcher(path);
        Matcher devicePath = DEVICE_PATH.matcher(path);
        String deviceId = sync.matches() ? sync.group(2) : devicePath.matches() ? devicePath.group(1) : null;
        if (deviceId == null)
            return error(404, 404, "Not found");
        Device device = DEVICES.get(deviceId);
        if (device == null)
            return error(404, 60092, "Device not found");
        String rest = sync.matches() ? "/apps/sync" : devicePath.group(2);
        if (method.equals("GET") && rest.equals("/non_auth_sync"))
            return ok(map("moving_factor", counter(), "needs_health_check", false));

        if (accessToken == null ? !otpMatches(device, params) : !accessToken.equals(device.accessToken))
            return accessToken == null && device.seed != null ? error(401, 60043, "Invalid OTP") : error(401, 401, "Unauthorized");
        if (sync.matches() && method.equals("POST"))
            return syncApps(device, sync.group(1), body);
        if (method.equals("GET") && rest.startsWith("/migrations/"))
            return migrate(device, first(params, "access_token"));
        if (method.equals("GET") && rest.matches("/soft_tokens/\\d+/check"))
            return checkSoftToken(device, rest.split("/")[2], first(params, "sha"));
        if (method.equals("GET") && rest.equals("/approval_requests"))
            return listRequests(device, params);
        if (method.equals("GET") && rest.startsWith("/approval_requests/")) {
            Request request = REQUESTS.get(rest.substring("/approval_requests/".length()));
            return request == null || !request.deviceId.equals(device.id) ? error(404, 404, "Approval request not found")
                    : ok(map("approval_request", request.toJson()));
        }
        if (method.equals("PUT") && rest.startsWith("/approval_requests/"))
            return updateRequest(device, rest.substring("/approval_requests/".length()), params);
        if (method.equals("POST") && rest.equals("/push/register") && path.startsWith("/json/device/")) {
            device.pushToken = first(params, "device_token");
            return ok(map());
        }
        return error(404, 404, "Not found");
    }

    private static Answer registerDevice(Map<String, List<String>> params) {
        String token = first(params, "registration_token");
        if (token == null || !REGISTRATION_TOKENS.remove(token))
            return error(401, 401, "Invalid registration token");
        Device device = new Device();
        try {
            String pem = String.valueOf(first(params, "public_key")).replaceAll("-----[A-Z ]+-----|\\s", "");
            device.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return error(422, 422, "Invalid public key");
        }
        device.id = Long.toString(nextId++);
        device.authyId = Long.toString(nextId++);
        device.accessToken = randomHex(16);
        device.pushToken = first(params, "push_token");
        device.appId = randomHex(12);
        device.appAuthyId = nextId++;
        device.appSeed = randomHex(16);
        DEVICES.put(device.id, device);
        return ok(map("device_id", device.id, "access_token", device.accessToken, "authy_id", device.authyId));
    }

    /** Swaps the access token given at registration for the master token seed. */
    private static Answer migrate(Device device, String accessToken) {
        if (!device.accessToken.equals(accessToken))
            return error(401, 401, "Invalid access token");
        if (device.seed == null)
            device.seed = randomHex(16);
        return ok(map("migration_data", map("master_token_seed", device.seed, "authy_id", device.authyId)));
    }

    /** The path's app id is the device's own (master token) or its app's numeric id. */
    private static Answer checkSoftToken(Device device, String appId, String sha) {
        String seed = appId.equals(device.id) ? device.seed : appId.equals(Long.toString(device.appAuthyId)) ? device.appSeed : null;
        if (seed == null || !sha256Hex(seed).equals(sha))
            return error(422, 422, "Soft token check failed");
        return ok(map());
    }

    /** Answers the app when the device's "vs<serial>" entry lacks its version. */
    private static Answer syncApps(Device device, String authyId, byte[] body) {
        if (!device.authyId.equals(authyId))
            return error(403, 403, "Device belongs to another user");
        JsonElement versions = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        JsonElement known = versions.isJsonObject() ? versions.getAsJsonObject().get("vs" + APP_SERIAL) : null;
        List<Object> apps = new ArrayList<>();
        if (known == null || !known.getAsString().equals(Integer.toString(APP_VERSION)))
            apps.add(map("_id", device.appId, "name", "Evroria", "serial_id", APP_SERIAL, "version", APP_VERSION, "digits", DIGITS,
                    "authy_id", device.appAuthyId, "secret_seed", device.appSeed));
        return ok(map("message", "", "apps", apps, "deleted", new ArrayList<>()));
    }

    private static Answer listRequests(Device device, Map<String, List<String>> params) {
        List<String> statuses = params.get("statuses[]");
        Long since = number(first(params, "since"));
        Long until = number(first(params, "until"));
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (String status : new String[]{"pending", "approved", "denied", "expired"})
            groups.put(status, new ArrayList<>());
        for (Request request : REQUESTS.values()) {
            String status = request.status();
            if (request.deviceId.equals(device.id) && (statuses == null || statuses.contains(status))
                    && (since == null || request.createdAt >= since) && (until == null || request.createdAt <= until))
                groups.get(status).add(request.toJson());
        }
        return ok(map("approval_requests", groups));
    }

    private static Answer updateRequest(Device device, String uuid, Map<String, List<String>> params) {
        Request request = REQUESTS.get(uuid);
        if (request == null || !request.deviceId.equals(device.id))
            return error(404, 404, "Approval request not found");
        String signed = String.valueOf(first(params, "base64_one_touch_req"));
        JsonObject transaction;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(device.publicKey);
            signature.update(signed.getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getDecoder().decode(String.valueOf(first(params, "signature")))))
                return error(401, 401, "Invalid signature");
            transaction = JsonParser.parseString(new String(Base64.getDecoder().decode(signed), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (GeneralSecurityException | RuntimeException e) {
            return error(400, 400, "Invalid signed request");
        }
        String status = transaction.has("status") && !transaction.get("status").isJsonNull() ? transaction.get("status").getAsString() : "";
        if (!uuid.equals(transaction.get("uuid").getAsString()) || !(status.equals("approved") || status.equals("denied")))
            return error(422, 422, "Invalid approval request update");
        if (!request.status().equals("pending"))
            return error(422, 422, "Approval request is no longer pending");
        request.status = status;
        request.reason = transaction.get("reason").isJsonNull() ? null : transaction.get("reason").getAsString();
        request.signingTime = transaction.get("device_signing_time").getAsLong();
        return ok(map());
    }

    private static boolean otpMatches(Device device, Map<String, List<String>> params) {
        if (device.seed == null)
            return false;
        long now = counter();
        for (String name : new String[]{"otp1", "otp2", "otp3"}) {
            String code = first(params, name);
            for (long counter = now - 1; code != null && counter <= now + 1; counter++)
                if (otp(device.seed, counter).equals(code))
                    return true;
        }
        return false;
    }

    /** HMAC-SHA1 of the decimal counter; DIGITS hex digits from the offset in the last nibble, mod 10^DIGITS. */
    private static String otp(String seed, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(seed.getBytes(StandardCharsets.UTF_8), "RAW"));
            byte[] hash = mac.doFinal(Long.toString(counter).getBytes(StandardCharsets.UTF_8));
            int offset = hash[hash.length - 1] & 0xF;
            long code = Long.parseLong(hex(hash).substring(offset, offset + DIGITS), 16) % (long) Math.pow(10, DIGITS);
            return String.format("%0" + DIGITS + "d", code);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long counter() {
        return Long.parseLong(Long.toString(System.currentTimeMillis()).substring(0, 9));
    }

    private static String sha256Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return hex(random);
    }

    private static Map<String, List<String>> parse(String encoded) {
        Map<String, List<String>> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Long number(String text) {
        return text == null ? null : Long.valueOf(text);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Answer ok(Map<String, Object> body) {
        body.put("success", true);
        return new Answer(200, body);
    }

    private static Answer error(int status, int errorCode, String message) {
        return new Answer(status, map("success", false, "error_code", errorCode, "message", message));
    }

    private static final class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class Device {
        String id;
        String authyId;
        PublicKey publicKey;
        String accessToken;
        String seed;
        String pushToken;
        String appId;
        long appAuthyId;
        String appSeed;
    }

    private static final class Request {
        String uuid;
        String deviceId;
        String message;
        Map<String, String> hiddenDetails;
        long createdAt;
        String status = "pending";
        String reason;
        Long signingTime;

        /** A pending request turns expired once its lifetime is over. */
        String status() {
            if (status.equals("pending") && System.currentTimeMillis() / 1000 > createdAt + REQUEST_LIFETIME_SECONDS)
                status = "expired";
            return status;
        }

        Object toJson() {
            Map<String, Object> transaction = map("details", new HashMap<>(), "hidden_details", hiddenDetails,
                    "requester_details", new HashMap<>(), "message", message, "status", status(), "uuid", uuid,
                    "customer_uuid", 1L, "created_at_time", createdAt, "device_geolocation", "",
                    "device_signing_time", signingTime, "device_details", new HashMap<>(), "reason", reason,
                    "flagged", false, "encrypted", false);
            return map("expiration_timestamp", createdAt + REQUEST_LIFETIME_SECONDS, "transaction", transaction, "logos", new ArrayList<>());
        }
    }
}
