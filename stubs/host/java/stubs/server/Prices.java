package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the TLD price list, GET /api/v1/prices?category=register on production.api.example
 * (TldCache) and api.example (MoreTldsActivity): {"prices":{"<tld>":{"1":"10.98","2":..,"3":..,
 * "5":..,"10":..}}}, per-year prices from the registrar's state, one-year entry first. Another
 * category or path answers shape B with a 400. Also the registrar's GET prices/register/{zone}.
 */
public final class Prices {
    private static final int[] YEARS = {1, 2, 3, 5, 10};

    private Prices() {
    }

    public static void handle(HttpExchange exchange) throws IOException {
        synchronized (Http.LOCK) {
            String category = Http.query(exchange).get("category");
            if (!exchange.getRequestURI().getPath().equals("/api/v1/prices") || !"register".equals(category)) {
                Http.json(exchange, 400, Http.shapeB(1010, "Prices are listed for category=register only"));
                return;
            }
            JsonObject prices = new JsonObject();
            for (Map.Entry<String, Registrar.Tld> tld : Registrar.tlds.entrySet())
                prices.add(tld.getKey(), durations(tld.getValue()));
            Http.json(exchange, 200, Http.of("prices", prices));
        }
    }

    /** The registrar's prices/register/{zone}: {"prices":{"<zone>":{"1":..,"10":..}}}. */
    static JsonObject zone(String zone) {
        Registrar.Tld tld = Registrar.tlds.get(zone.toLowerCase());
        if (tld == null)
            throw new Http.Fail(404, 1011, "No prices for ." + zone);
        return Http.of("prices", Http.of(zone, durations(tld)));
    }

    private static JsonObject durations(Registrar.Tld tld) {
        JsonObject byYears = new JsonObject();
        for (int years : YEARS)
            byYears.addProperty(String.valueOf(years), tld.price);
        return byYears;
    }
}
