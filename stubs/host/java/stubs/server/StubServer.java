package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The replacement servers' front door: one HTTPS server on 127.0.0.1:443 with the certificate
 * that the build makes with keytool (target/stubs/tls.p12, every host in stubs/hosts), handing
 * each request to the handler of its Host header. The package stubs.server is loaded outside
 * Robolectric's sandbox (StubRunner), so tests and the app's process share one copy of its state.
 */
public final class StubServer {
    private static final Map<String, HttpHandler> ROUTES = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.tls", "target/stubs/tls.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::dispatch);
        route("api.service.example", Registrar::handle);
        route("production.api.example", Prices::handle);
        route("api.example", Prices::handle);
        route("rtb.domainsearch.example", Search::ranks);
        route("api.wrapper.example", Search::status);
        route("www.registrar.example", LoginPage::handle);
        TwoFactorServer.register();
        server.start();
        // One handshake now, while the JDK's own providers serve TLS: Robolectric later puts
        // Conscrypt first, which fails the JDK's TLS class set-up (binary EC curves).
        ((HttpURLConnection) new URL("https://localhost/").openConnection()).getResponseCode();
    }

    /** Registers the handler of one host (as the app names it, without port). */
    public static void route(String host, HttpHandler handler) {
        ROUTES.put(host, handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler handler = ROUTES.get(host);
        try {
            if (handler == null)
                send(exchange, 404, "text/plain", "no service for " + host);
            else
                handler.handle(exchange);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            exchange.getResponseBody().write(bytes);
    }
}
