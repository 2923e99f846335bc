package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the billing services (PayPal and Stripe), on https://www.registrar.example/:
 * - GET /paypal/approve?token=EC-.. (the paypal_url of checkout/paypal/token): a page whose
 *   Approve form (POST /paypal/approve, field token) redirects to
 *   /paypal/return?token=<id>&PayerID=<payer id>, the address PaypalPaymentActivity catches.
 * - POST /stripe/tokens, the card-token stand-in: fields number, exp_month, exp_year, cvc (JSON or
 *   form; "card[number]" also read) answer {"id":"tok_..","card":{"brand","last4","exp_month",
 *   "exp_year"}} for a Luhn-valid number with a month not past and a 3-4 digit cvc, else 402
 *   {"error":{"type":"card_error","code","message"}}. checkout/stripe/save_card takes the id once.
 * The billing answer is UNPAID unless a test sets it paid ({@link #setPaid}): until then every
 * PayPal or card charge is refused with a 402 (shape A).
 */
public final class Payments {
    private static final String BASE = "https://www.registrar.example/";

    /** A prepared payment: a PayPal token, a card checkout session or a card charge token. */
    static final class Payment {
        String username, cartKey, payerId;
        BigDecimal amount;
        boolean used;
    }

    private static boolean paid;
    private static Map<String, Payment> payments = new HashMap<>();
    private static Map<String, String> cardTokens = new HashMap<>();

    private Payments() {
    }

    /** For tests only: the billing service's answer (false = UNPAID, the default after reset). */
    public static void setPaid(boolean paid) {
        synchronized (Http.LOCK) {
            Payments.paid = paid;
        }
    }

    static void reset() {
        paid = false;
        payments = new HashMap<>();
        cardTokens = new HashMap<>();
    }

    static String issue(String prefix, Registrar.Account account, String cartKey, BigDecimal amount) {
        Payment payment = new Payment();
        payment.username = account.username;
        payment.cartKey = cartKey;
        payment.amount = amount;
        String id = Http.token(prefix);
        payments.put(id, payment);
        return id;
    }

    static String paypalUrl(String token) {
        return BASE + "paypal/approve?token=" + Http.encode(token);
    }

    static String stripeUrl(String session) {
        return BASE + "stripe/checkout?session=" + Http.encode(session);
    }

    /** The card session of a stripe_url sent back by the app; refused when unknown or another account's. */
    static Payment session(String url, Registrar.Account account) {
        String id = url == null || !url.startsWith(BASE + "stripe/checkout?") ? null
                : Http.form(url.substring(url.indexOf('?') + 1)).get("session");
        Payment payment = id == null ? null : payments.get(id);
        if (payment == null || !payment.username.equals(account.username))
            throw new Http.Fail(400, 3010, "The card checkout address is not valid");
        return payment;
    }

    /** The last four digits of a card token from the card stand-in, taken once; null when unknown. */
    static String takeCardToken(String id) {
        return id == null ? null : cardTokens.remove(id);
    }

    /** Charges a prepared payment for this cart and total; refused while the billing answer is UNPAID. */
    static void charge(String id, String payerId, Registrar.Account account, String cartKey, BigDecimal total) {
        Payment payment = id == null ? null : payments.get(id);
        if (payment == null || payment.used || !payment.username.equals(account.username))
            throw new Http.Fail(400, 3011, "The payment token is not valid");
        if (payerId != null && !payerId.equals(payment.payerId))
            throw new Http.Fail(400, 3012, "The payment was not approved by the payer");
        if (!payment.cartKey.equals(cartKey) || payment.amount.compareTo(total) != 0)
            throw new Http.Fail(400, 3013, "The cart changed after the payment was prepared");
        if (!paid)
            throw new Http.Fail(402, 3014, "Payment declined: the billing service answered UNPAID");
        payment.used = true;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        synchronized (Http.LOCK) {
            if (path.equals("/stripe/tokens") && method.equals("POST")) {
                cardToken(exchange);
            } else if (path.equals("/paypal/approve")) {
                String token = (method.equals("POST") ? Http.form(Http.body(exchange)) : Http.query(exchange)).get("token");
                Payment payment = token == null ? null : payments.get(token);
                if (payment == null || payment.used || !token.startsWith("EC-")) {
                    Http.page(exchange, 404, "Payment not found", "<p>This payment link is not valid.</p>");
                } else if (method.equals("POST")) {
                    payment.payerId = Http.token("P").substring(0, 14).toUpperCase();
                    Http.redirect(exchange, BASE + "paypal/return?token=" + Http.encode(token) + "&PayerID=" + payment.payerId);
                } else {
                    Http.page(exchange, 200, "Approve your payment", "<p>Pay $" + Http.money(payment.amount)
                            + " to the registrar.</p><form method=\"post\" action=\"/paypal/approve\"><input type=\"hidden\""
                            + " name=\"token\" value=\"" + Http.html(token) + "\">"
                            + "<button type=\"submit\">Approve</button></form>");
                }
            } else if (path.equals("/paypal/return")) {
                Http.page(exchange, 200, "Payment approved", "<p>You can return to the app.</p>");
            } else {
                Http.page(exchange, 404, "Not found", "<p>" + Http.html(path) + "</p>");
            }
        }
    }

    private static void cardToken(HttpExchange exchange) throws IOException {
        String body = Http.body(exchange).trim();
        Map<String, String> fields = new HashMap<>();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                fields.put(e.getKey(), e.getValue().getAsString());
        } else {
            Http.form(body).forEach((k, v) -> fields.put(k.replaceAll("^card\\[(.*)]$", "$1"), v));
        }
        String number = fields.getOrDefault("number", "").replaceAll("[\\s-]", "");
        String month = fields.getOrDefault("exp_month", ""), year = fields.getOrDefault("exp_year", "");
        String cvc = fields.getOrDefault("cvc", "");
        String code = null, message = null;
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            code = "incorrect_number";
            message = "Your card number is incorrect.";
        } else if (!month.matches("\\d{1,2}") || !year.matches("\\d{2}|\\d{4}") || Integer.parseInt(month) < 1
                || Integer.parseInt(month) > 12 || YearMonth.of(Integer.parseInt(year) + (year.length() == 2 ? 2000 : 0),
                Integer.parseInt(month)).isBefore(YearMonth.now(ZoneOffset.UTC))) {
            code = "invalid_expiry";
            message = "Your card's expiration date is not valid.";
        } else if (!cvc.matches("\\d{3,4}")) {
            code = "invalid_cvc";
            message = "Your card's security code is not valid.";
        }
        if (code != null) {
            JsonObject error = new JsonObject();
            error.addProperty("type", "card_error");
            error.addProperty("code", code);
            error.addProperty("message", message);
            Http.json(exchange, 402, Http.of("error", error));
            return;
        }
        String id = Http.token("tok_");
        String last4 = number.substring(number.length() - 4);
        cardTokens.put(id, last4);
        JsonObject card = new JsonObject();
        card.addProperty("brand", brand(number));
        card.addProperty("last4", last4);
        card.addProperty("exp_month", Integer.parseInt(month));
        card.addProperty("exp_year", Integer.parseInt(year));
        JsonObject answer = Http.of("id", id);
        answer.add("card", card);
        Http.json(exchange, 200, answer);
    }

    static String brand(String number) {
        return number.startsWith("4") ? "Visa" : number.matches("5[1-5].*|2[2-7].*") ? "MasterCard"
                : number.matches("3[47].*") ? "American Express" : number.startsWith("6") ? "Discover" : "Unknown";
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1)
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
