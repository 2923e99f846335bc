/*
 * Keeps carts in a static map under random "cart" tokens, and turns cart calls and checkout calls
 * into JSON answers or Http.Fail errors. A cart is made by a POST without cart_key, and later
 * calls name it by its key. total() gives price per year, with any coupon percent taken off and
 * rounded to cents, times the years, plus 0.18 per year for TLDs flagged icann. checkout() checks
 * the cart, the address ids, availability and ownership before it charges the balance, issues
 * Payments tokens or charges through Payments. fulfil() then registers or renews each line and
 * clears the cart. reset() replaces the map of carts.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The registrar stand-in's cart and checkout (api/v1/cart, api/v1/checkout/...), errors in shape A.
 * - POST cart {"cart_key"?, "action":"register"|"renew", "name", "duration", "whois_guard"} adds
 *   the line, or replaces the line of the same name (new duration / whois_guard); "action":
 *   "remove" drops it. Without a cart_key a new cart is made. A renewal needs the signed-in owner.
 *   POST cart {"cart_key", "promo_code"} (no name) applies a coupon. Both answer {"cart_key"}.
 * - GET cart?cart_key=.. answers {"cart_key", "items":[{"name","action","duration","whois_guard",
 *   "price"}], "coupon"?}: price is the per-year price as a decimal string, the coupon's percent
 *   already taken off. The total is price x duration plus 0.18 per year for TLDs with an ICANN fee.
 * - checkout/funds/charge takes the total from the balance (a balance too low is refused as a
 *   public error, shape B inside a 200); checkout/paypal/token and checkout/stripe/url need
 *   "amount" equal to that total; the PayPal and card charges go through {@link Payments}. A paid
 *   checkout registers or renews the domains and empties the cart; a new domain keeps the order's
 *   contact ids (defaults.*address_id) and the extended attributes given for its TLD.
 */
final class Checkout {
    private static final BigDecimal ICANN_FEE = new BigDecimal("0.18");

    static final class Line {
        String name, action;
        int duration;
        boolean whoisGuard;
    }

    static final class Cart {
        List<Line> items = new ArrayList<>();
        String coupon;
    }

    private static Map<String, Cart> carts = new HashMap<>();

    private Checkout() {
    }

    static void reset() {
        carts = new HashMap<>();
    }

    static JsonObject cart(String method, JsonObject p, Registrar.Account account) {
        String key = Http.str(p, "cart_key");
        Cart cart = key == null ? null : carts.get(key);
        if (method.equals("GET") || key != null) {
            if (cart == null)
                throw new Http.Fail(404, 5001, "Cart not found");
        } else {
            cart = new Cart();
            key = Http.token("cart");
            carts.put(key, cart);
        }
        if (method.equals("GET"))
            return answer(key, cart);
        String name = Http.str(p, "name");
        if (name == null && Http.str(p, "promo_code") != null) {
            coupon(cart, Http.str(p, "promo_code"));
            return Http.of("cart_key", key);
        }
        name = Http.required(p, "name").toLowerCase();
        String action = Http.required(p, "action");
        Line line = null;
        for (Line l : cart.items)
            if (l.name.equals(name))
                line = l;
        if (action.equals("remove")) {
            if (line == null)
                throw new Http.Fail(404, 5002, name + " is not in the cart");
            cart.items.remove(line);
            return Http.of("cart_key", key);
        }
        int duration = Http.integer(p, "duration", 1);
        if (duration < 1 || duration > 10)
            throw new Http.Fail(400, 5003, "Duration must be 1 to 10 years");
        if (!Registrar.isValidName(name))
            throw new Http.Fail(400, 5004, name + " is not a domain name we sell");
        if (action.equals("register") && Registrar.isTaken(name))
            throw new Http.Fail(400, 5005, name + " is not available");
        if (action.equals("renew") && (account == null || Registrar.owner(name) != account))
            throw new Http.Fail(400, 5006, name + " is not a domain of the signed-in account");
        if (!action.equals("register") && !action.equals("renew"))
            throw new Http.Fail(400, 5007, "Unknown cart action " + action);
        if (line == null) {
            line = new Line();
            line.name = name;
            cart.items.add(line);
        }
        line.action = action;
        line.duration = duration;
        line.whoisGuard = Boolean.TRUE.equals(Http.bool(p, "whois_guard"));
        return Http.of("cart_key", key);
    }

    private static void coupon(Cart cart, String code) {
        for (String known : Registrar.coupons.keySet())
            if (known.equalsIgnoreCase(code)) {
                cart.coupon = known;
                return;
            }
        throw new Http.Fail(400, 5008, "Coupon " + code + " is not valid");
    }

    private static BigDecimal price(Cart cart, Line line) {
        BigDecimal price = new BigDecimal(Registrar.tlds.get(Registrar.tldOf(line.name)).price);
        if (cart.coupon == null)
            return price;
        BigDecimal off = BigDecimal.valueOf(100 - Registrar.coupons.get(cart.coupon));
        return price.multiply(off).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    static BigDecimal total(Cart cart) {
        BigDecimal total = BigDecimal.ZERO;
        for (Line line : cart.items) {
            BigDecimal years = BigDecimal.valueOf(line.duration);
            total = total.add(price(cart, line).multiply(years));
            if (Registrar.tlds.get(Registrar.tldOf(line.name)).icann)
                total = total.add(ICANN_FEE.multiply(years));
        }
        return total;
    }

    private static JsonObject answer(String key, Cart cart) {
        JsonArray items = new JsonArray();
        for (Line line : cart.items) {
            JsonObject item = Http.GSON.toJsonTree(line).getAsJsonObject();
            item.addProperty("price", Http.money(price(cart, line)));
            items.add(item);
        }
        JsonObject answer = Http.of("cart_key", key);
        answer.add("items", items);
        if (cart.coupon != null)
            answer.addProperty("coupon", cart.coupon);
        return answer;
    }

    /** call is e.g. "checkout/funds/charge"; the account is the signed-in one. */
    static JsonElement checkout(String call, JsonObject p, Registrar.Account account) {
        if (call.equals("checkout/stripe/cards"))
            return Http.of("cards", Http.GSON.toJsonTree(account.cards));
        if (call.equals("checkout/stripe/token") || call.equals("checkout/stripe/save_card"))
            return cardCharge(call, p, account);
        String key = Http.required(p, "cart_key");
        Cart cart = carts.get(key);
        if (cart == null || cart.items.isEmpty())
            throw new Http.Fail(400, 5010, "The cart is empty");
        if (Http.str(p, "promo_code") != null)
            coupon(cart, Http.str(p, "promo_code"));
        JsonObject defaults = Http.object(p, "defaults");
        for (String role : new String[] {"address_id", "registrant_address_id", "tech_address_id", "admin_address_id",
                "billing_address_id"}) {
            String id = Http.str(defaults, role);
            if (id != null && Registrar.address(account, id) == null)
                throw new Http.Fail(400, 5011, "Address " + id + " is not in this account");
        }
        BigDecimal total = total(cart);
        for (Line line : cart.items) {
            if (line.action.equals("register") && Registrar.isTaken(line.name))
                throw new Http.Fail(400, 5005, line.name + " is not available");
            if (line.action.equals("renew") && Registrar.owner(line.name) != account)
                throw new Http.Fail(400, 5006, line.name + " is not a domain of this account");
        }
        switch (call) {
            case "checkout/funds/charge":
                if (account.balance.compareTo(total) < 0)
                    return Http.shapeB(5012, "Insufficient funds: the order is $" + Http.money(total)
                            + ", the balance $" + Http.money(account.balance));
                fulfil(account, cart, defaults);
                account.balance = account.balance.subtract(total);
                return Http.of("success", true);
            case "checkout/paypal/token": {
                String token = Payments.issue("EC-", account, key, amount(p, total));
                JsonObject answer = Http.of("token_id", token);
                answer.addProperty("paypal_url", Payments.paypalUrl(token));
                return answer;
            }
            case "checkout/stripe/url":
                return Http.of("stripe_url", Payments.stripeUrl(Payments.issue("cs_", account, key, amount(p, total))));
            case "checkout/paypal/charge":
                Payments.charge(Http.required(p, "token_id"), Http.required(p, "payer_id"), account, key, total);
                fulfil(account, cart, defaults);
                return Http.of("success", true);
            case "checkout/stripe/charge":
                Payments.charge(Http.required(p, "token_id"), null, account, key, total);
                fulfil(account, cart, defaults);
                return Http.of("success", true);
            default:
                throw new Http.Fail(404, 4042, "No such call: " + call);
        }
    }

    private static BigDecimal amount(JsonObject p, BigDecimal total) {
        String amount = Http.required(p, "amount");
        try {
            if (new BigDecimal(amount).compareTo(total) == 0)
                return total;
        } catch (NumberFormatException ignored) {
        }
        throw new Http.Fail(400, 5013, "The amount " + amount + " is not the cart total " + Http.money(total));
    }

    /** checkout/stripe/token (a saved card) or save_card (a new card with the card stand-in's token). */
    private static JsonObject cardCharge(String call, JsonObject p, Registrar.Account account) {
        Payments.Payment session = Payments.session(Http.str(p, "url"), account);
        amount(p, session.amount);
        JsonObject card = Http.object(p, "credit_card");
        JsonObject number = Http.object(card, "number");
        if (call.equals("checkout/stripe/token")) {
            String id = Http.str(card, "id");
            boolean saved = false;
            for (Registrar.Card c : account.cards)
                saved |= c.id.equals(id);
            if (!saved)
                throw new Http.Fail(400, 3020, "type=invalid_request_error&error=The card is not saved in this account");
        } else {
            String last4 = Payments.takeCardToken(Http.str(p, "stripe_token"));
            if (last4 == null || !last4.equals(Http.str(number, "last_4")))
                throw new Http.Fail(400, 3021, "type=card_error&error=The card token is not valid");
            Registrar.Card saved = new Registrar.Card();
            saved.id = Http.token("card_");
            saved.first4 = Http.str(number, "first_4");
            saved.last4 = last4;
            saved.type = Http.str(card, "type");
            saved.friendlyName = saved.type + " ending in " + last4;
            saved.name = account.firstName + " " + account.lastName;
            saved.expMonth = Http.str(card, "exp_month");
            saved.expYear = Http.str(card, "exp_year");
            account.cards.add(saved);
        }
        return Http.of("token_id", Payments.issue("ch_", account, session.cartKey, session.amount));
    }

    /** Registers or renews every line (checked before the charge), then empties the cart. */
    private static void fulfil(Registrar.Account account, Cart cart, JsonObject defaults) {
        boolean autoRenew = !Boolean.FALSE.equals(Http.bool(defaults, "auto_renew"));
        for (Line line : cart.items)
            if (line.action.equals("register"))
                ordered(Registrar.register(account, line.name, line.duration, line.whoisGuard, autoRenew),
                        defaults);
            else
                Registrar.renew(account, line.name, line.duration);
        cart.items.clear();
        cart.coupon = null;
    }

    /** Keeps on a new domain the order's contact ids and the extended attributes for its TLD. */
    private static void ordered(Registrar.Domain domain, JsonObject defaults) {
        if (defaults == null)
            return;
        Map<String, String> kept = domain.registration;
        for (Map.Entry<String, JsonElement> e : defaults.entrySet())
            if (e.getKey().endsWith("address_id"))
                kept.put(e.getKey(), e.getValue().getAsString());
        domain.addressId = kept.getOrDefault("registrant_address_id", kept.get("address_id"));
        JsonElement given = defaults.get("extended_attributes");
        for (JsonElement entry : given != null && given.isJsonArray() ? given.getAsJsonArray() : new JsonArray()) {
            JsonObject attributes = entry.isJsonObject() ? Http.object(entry.getAsJsonObject(), "attributes") : null;
            if (attributes != null && Registrar.tldOf(domain.domain).equals(Http.str(entry.getAsJsonObject(), "tld")))
                attributes.entrySet().forEach(a -> kept.put(a.getKey(), a.getValue().getAsString()));
        }
    }
}
