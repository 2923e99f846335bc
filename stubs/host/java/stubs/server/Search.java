package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-ins for the domain search service and the domain status service, both answering from the
 * registrar's state (a name is taken when registered in any account, pending transfer, or in the
 * seed's taken list).
 * - rtb.domainsearch.example GET /api/search/{query}?session_id=..&rcs=.. (DRPService.getRanks):
 *   RankResults {"type":"success","exact_match":rank,"ranks":[rank],"picks":[pick]}; a rank is
 *   {"domain","tld","status":{"available","premium","reason","name","lookupType"}}. The query's
 *   name (letters, digits, hyphens) goes over every TLD: the query's own TLD (else .com) is the
 *   exact match, the others ranked available first, then cheaper first, the best five given;
 *   picks are a few names built from the query under .com. An empty name answers
 *   {"type":"error"}. rcs is not used.
 * - api.wrapper.example GET /status?domains=a.com,b.net (com.wrapper.api):
 *   {"status":[{"domain","status"}]} with "undelegated inactive" (available), "active" (taken) or
 *   "unsupported" (a TLD not sold); no names, more than 10 or a malformed name answers
 *   WrapperError {"error_code","error_message","error_public"} with a 400.
 */
final class Search {
    private static final String[] PICKS = {"get%s", "%shq", "my%s"};
    private static final int RANKS = 5;

    private Search() {
    }

    static void ranks(HttpExchange exchange) throws IOException {
        synchronized (Http.LOCK) {
            String path = exchange.getRequestURI().getPath();
            String query = path.startsWith("/api/search/") ? path.substring(12).trim().toLowerCase() : "";
            int dot = query.indexOf('.');
            String name = (dot < 0 ? query : query.substring(0, dot)).replaceAll("[^a-z0-9-]", "").replaceAll("^-+|-+$", "");
            String tld = dot >= 0 && Registrar.tlds.containsKey(query.substring(dot + 1)) ? query.substring(dot + 1) : "com";
            JsonObject answer = new JsonObject();
            if (name.isEmpty() || name.length() > 63) {
                answer.addProperty("type", "error");
                Http.json(exchange, 200, answer);
                return;
            }
            List<String> others = new ArrayList<>(Registrar.tlds.keySet());
            others.remove(tld);
            others.sort(Comparator.comparing((String t) -> Registrar.isTaken(name + "." + t))
                    .thenComparing(t -> new BigDecimal(Registrar.tlds.get(t).price)));
            JsonArray ranks = new JsonArray();
            for (String other : others.subList(0, Math.min(RANKS, others.size())))
                ranks.add(rank(name, other));
            JsonArray picks = new JsonArray();
            for (int i = 0; i < PICKS.length; i++) {
                JsonObject pick = rank(String.format(PICKS[i], name), "com");
                pick.addProperty("type", "domain");
                pick.addProperty("priority", i + 1);
                picks.add(pick);
            }
            answer.addProperty("type", "success");
            answer.add("exact_match", rank(name, tld));
            answer.add("ranks", ranks);
            answer.add("picks", picks);
            Http.json(exchange, 200, answer);
        }
    }

    private static JsonObject rank(String name, String tld) {
        String domain = name + "." + tld;
        boolean available = !Registrar.isTaken(domain);
        JsonObject status = new JsonObject();
        status.addProperty("available", available);
        status.addProperty("premium", false);
        status.addProperty("reason", available ? "available" : "registered");
        status.addProperty("name", domain);
        status.addProperty("lookupType", "registry");
        JsonObject rank = new JsonObject();
        rank.addProperty("domain", domain);
        rank.addProperty("tld", tld);
        rank.add("status", status);
        return rank;
    }

    static void status(HttpExchange exchange) throws IOException {
        synchronized (Http.LOCK) {
            String domains = Http.query(exchange).get("domains");
            String[] names = domains == null || domains.trim().isEmpty() ? new String[0] : domains.split(",");
            if (!exchange.getRequestURI().getPath().equals("/status") || names.length == 0 || names.length > 10) {
                Http.json(exchange, 400, Http.shapeB(2001, "Give 1 to 10 domain names in domains=a.com,b.net"));
                return;
            }
            JsonArray statuses = new JsonArray();
            for (String domain : names) {
                String name = domain.trim();
                if (!Registrar.HOST_NAME.matcher(name.toLowerCase()).matches() || name.endsWith(".")) {
                    Http.json(exchange, 400, Http.shapeB(2002, name + " is not a domain name"));
                    return;
                }
                JsonObject status = new JsonObject();
                status.addProperty("domain", name);
                status.addProperty("status", !Registrar.isValidName(name) ? "unsupported"
                        : Registrar.isTaken(name) ? "active" : "undelegated inactive");
                statuses.add(status);
            }
            Http.json(exchange, 200, Http.of("status", statuses));
        }
    }
}
