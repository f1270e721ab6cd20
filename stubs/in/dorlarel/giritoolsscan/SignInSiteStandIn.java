package in.dorlarel.giritoolsscan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the site's mobile sign-in endpoints (and Google's consent, which cannot be had
 * here): a loopback-only HTTP server on a free port. The JVM's https connections for host
 * webapp.example are routed to it by a URL stream handler; other hosts get an IOException.
 * GET /mobile-sign-in/?state&challenge stores both under a fresh code and redirects to
 * bananatools://auth?state&code; POST /api/auth/mobile/exchange takes {state, code, verifier}
 * and sets the __Host-giri_session cookie when the code is known and unused, the state matches
 * and the URL-safe SHA-256 of the verifier equals the challenge.
 */
public final class SignInSiteStandIn {
    private static final String PORT_PROPERTY = "giri.site.port";
    private final HttpServer server;
    private final Map<String, String[]> codes = new HashMap<>();
    /** Exchange requests received, whatever their outcome. */
    public final AtomicInteger exchanges = new AtomicInteger();

    public static SignInSiteStandIn start() throws IOException {
        SignInSiteStandIn site = new SignInSiteStandIn();
        System.setProperty(PORT_PROPERTY, String.valueOf(site.server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException { return openConnection(url, null); }
                @Override protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    if (!"webapp.example".equalsIgnoreCase(url.getHost())) throw new IOException("No network for " + url.getHost());
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // A factory can be set once per JVM; the one already set reads the port property.
        }
        return site;
    }

    private SignInSiteStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mobile-sign-in/", this::signIn);
        server.createContext("/api/auth/mobile/exchange", this::exchange);
        server.start();
    }

    public void stop() { server.stop(0); }

    /** Opens a URL as the browser would and returns where the site sends it (the Location header). */
    public static String browse(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() / 100 != 3) throw new IOException("No redirect: " + connection.getResponseCode());
            return connection.getHeaderField("Location");
        } finally { connection.disconnect(); }
    }

    private static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        String state = query.get("state"), challenge = query.get("challenge");
        if (!"GET".equals(exchange.getRequestMethod()) || state == null || challenge == null) { reply(exchange, 400, null); return; }
        String code = random();
        synchronized (codes) { codes.put(code, new String[]{state, challenge}); }
        exchange.getResponseHeaders().set("Location", "bananatools://auth?state=" + state + "&code=" + code);
        reply(exchange, 302, null);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        exchanges.incrementAndGet();
        String cookie = null;
        try (InputStream input = exchange.getRequestBody()) {
            if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject body = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                String[] stored;
                synchronized (codes) { stored = codes.remove(body.getString("code")); }
                String proof = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(body.getString("verifier").getBytes(StandardCharsets.UTF_8)));
                if (stored != null && stored[0].equals(body.getString("state")) && stored[1].equals(proof)) cookie = "__Host-giri_session=" + random() + "; Path=/; Secure; HttpOnly";
            }
        } catch (Exception malformed) {
            cookie = null;
        }
        reply(exchange, cookie == null ? 400 : 200, cookie);
    }

    private static void reply(HttpExchange exchange, int status, String cookie) throws IOException {
        if (cookie != null) exchange.getResponseHeaders().set("Set-Cookie", cookie);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        byte[] body = (status == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
