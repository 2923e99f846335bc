/*
 * Static helpers for the replacement servers. They read parameters from the query, from a form or
 * from a JSON body, and the typed readers trim values and throw Fail with a 400 status on bad
 * input. Fail carries a status and a code, and body() builds a shape A answer from its message
 * unless a ready body was given. Other helpers format money to two decimals with HALF_UP, make
 * random hex tokens, escape HTML, build the shape A and B error bodies, and send JSON, HTML or 302
 * answers.
 */
package stubs.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers shared by the replacement servers (not a service of its own): one lock over all their
 * state, reading a request's query, form or JSON body, and JSON answers in the app's error shapes:
 * A {"error", "errors":[{"error_code","error_message"}]} (api/json/ErrorParser) and
 * B {"error_code","error_message","error_public"} (com.wrapper.api.WrapperError).
 */
final class Http {
    /** Every handler and hook works on the shared state under this lock. */
    static final Object LOCK = new Object();
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Http() {
    }

    /** A refused request; each service answers it in its own error shape. */
    static final class Fail extends RuntimeException {
        final int status;
        final int code;
        private final JsonObject body;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.body = null;
        }

        /** A shape A answer with several errors at once. */
        Fail(int status, JsonObject body) {
            super(body.get("error").getAsString());
            this.status = status;
            this.code = body.getAsJsonArray("errors").get(0).getAsJsonObject().get("error_code").getAsInt();
            this.body = body;
        }

        JsonObject body() {
            return body != null ? body : shapeA(code, getMessage());
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** GET and DELETE carry their parameters in the query, POST and PUT as a JSON object. */
    static JsonObject params(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("GET") || method.equals("DELETE")) {
            JsonObject params = new JsonObject();
            query(exchange).forEach(params::addProperty);
            return params;
        }
        String body = body(exchange).trim();
        if (body.isEmpty())
            return new JsonObject();
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, 1000, "The request body is not a JSON object");
        }
    }

    static String str(JsonObject params, String key) {
        JsonElement value = params == null ? null : params.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString().trim();
    }

    static String required(JsonObject params, String key) {
        String value = str(params, key);
        if (value == null || value.isEmpty())
            throw new Fail(400, 1001, "Missing parameter " + key);
        return value;
    }

    /** true/false, also as the strings "true"/"false" or 1/0; null when absent. */
    static Boolean bool(JsonObject params, String key) {
        String value = str(params, key);
        if (value == null)
            return null;
        if (value.equalsIgnoreCase("true") || value.equals("1"))
            return true;
        if (value.equalsIgnoreCase("false") || value.equals("0"))
            return false;
        throw new Fail(400, 1002, "Parameter " + key + " must be true or false");
    }

    static int integer(JsonObject params, String key, int otherwise) {
        String value = str(params, key);
        if (value == null || value.isEmpty())
            return otherwise;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Fail(400, 1003, "Parameter " + key + " must be a number");
        }
    }

    static JsonObject object(JsonObject params, String key) {
        JsonElement value = params == null ? null : params.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String token(String prefix) {
        return prefix + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE)
                + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static JsonObject shapeA(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        answer.add("errors", errors);
        return answer;
    }

    static JsonObject shapeB(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error_code", code);
        answer.addProperty("error_message", message);
        answer.addProperty("error_public", message);
        return answer;
    }

    static JsonObject of(String key, Object value) {
        JsonObject answer = new JsonObject();
        answer.add(key, value instanceof JsonElement ? (JsonElement) value
                : value instanceof Boolean ? new JsonPrimitive((Boolean) value)
                : value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(String.valueOf(value)));
        return answer;
    }

    static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        StubServer.send(exchange, status, "application/json", body.toString());
    }

    static void page(HttpExchange exchange, int status, String title, String content) throws IOException {
        StubServer.send(exchange, status, "text/html", "<!DOCTYPE html><html><head><title>" + html(title)
                + "</title></head><body><h1>" + html(title) + "</h1>" + content + "</body></html>");
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }
}
