package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Plain stand-in for the web sign-in page on https://www.registrar.example/ (LoginWebActivity):
 * GET /oauth/OAuthHandler.ashx?... answers a form (fields username, password) that posts back to
 * the same address; a right password redirects (302) to
 * http://localhost/?exchangeToken=<one-time token>&userName=<name>, which auth/exchange_token
 * accepts once; a wrong one shows the form again with an error. Every other path of the host
 * goes to the billing stand-in ({@link Payments}).
 */
final class LoginPage {
    private static final String PATH = "/oauth/OAuthHandler.ashx";

    private LoginPage() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(PATH)) {
            Payments.handle(exchange);
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String action = PATH + (query == null ? "" : "?" + query);
        if (!exchange.getRequestMethod().equals("POST")) {
            form(exchange, action, "", null);
            return;
        }
        Map<String, String> fields = Http.form(Http.body(exchange));
        String username = fields.getOrDefault("username", "").trim();
        String token = Registrar.exchangeToken(username, fields.getOrDefault("password", ""));
        if (token == null)
            form(exchange, action, username, "The user name or password is not correct.");
        else
            Http.redirect(exchange, "http://localhost/?exchangeToken=" + Http.encode(token)
                    + "&userName=" + Http.encode(username));
    }

    private static void form(HttpExchange exchange, String action, String username, String error) throws IOException {
        Http.page(exchange, 200, "Sign in", (error == null ? "" : "<p class=\"error\">" + Http.html(error) + "</p>")
                + "<form method=\"post\" action=\"" + Http.html(action) + "\">"
                + "<label>User name <input name=\"username\" value=\"" + Http.html(username) + "\"></label>"
                + "<label>Password <input type=\"password\" name=\"password\"></label>"
                + "<button type=\"submit\">Sign in</button></form>");
    }
}
