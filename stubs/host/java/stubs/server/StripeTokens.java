package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for Stripe's card token endpoint (POST https://api.stripe.com/v1/tokens): a
 * publishable key and a well-formed card (Luhn-valid number, month 1-12) get a token object;
 * anything else gets Stripe's error shape. Issued ids are remembered so that the registrar's
 * stand-in can check the token a new card is saved with. No card is charged here.
 */
public final class StripeTokens implements HttpHandler {
    private static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** True when this stand-in issued the token id. */
    public static boolean issued(String tokenId) {
        return tokenId != null && ISSUED.contains(tokenId);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/v1/tokens".equals(exchange.getRequestURI().getPath())) {
            error(exchange, 404, "invalid_request_error", "Unrecognized request URL.");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer pk_")) {
            error(exchange, 401, "invalid_request_error", "Invalid API Key provided.");
            return;
        }
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String number = form.getOrDefault("card[number]", "");
        int month = number(form.get("card[exp_month]"));
        int year = number(form.get("card[exp_year]"));
        if (!luhn(number)) {
            error(exchange, 402, "card_error", "Your card number is incorrect.");
            return;
        }
        if (month < 1 || month > 12 || year <= 0) {
            error(exchange, 402, "card_error", "Your card's expiration date is invalid.");
            return;
        }
        String id = "tok_" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        ISSUED.add(id);

        JsonObject card = new JsonObject();
        card.addProperty("object", "card");
        card.addProperty("last4", number.substring(number.length() - 4));
        card.addProperty("exp_month", month);
        card.addProperty("exp_year", year);
        JsonObject token = new JsonObject();
        token.addProperty("id", id);
        token.addProperty("object", "token");
        token.addProperty("type", "card");
        token.addProperty("used", false);
        token.add("card", card);
        StubServer.send(exchange, 200, "application/json", token.toString());
    }

    /** Digits only, 12 to 19 of them, passing the Luhn checksum. */
    static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void error(HttpExchange exchange, int status, String type, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        StubServer.send(exchange, status, "application/json", body.toString());
    }
}
