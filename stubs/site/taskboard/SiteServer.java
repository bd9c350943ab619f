// Stand-in for the task-board site that the app talks to (http://www.taskboard.example/), which
// can't be had here. It answers the app's API from site-data.properties beside it, read again on
// every request: the connectivity probe (GET /), login (POST /api/login), the widget's figures
// (POST /api/user, signed with the session's secret) and the task board (GET /api/tasks).
// Point the JVM's http.proxyHost/http.proxyPort at it. Run alone:
//   java stubs/site/taskboard/SiteServer.java stubs/site/taskboard/site-data.properties 8080
package taskboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SiteServer {
    static final String[] figureKeys = {"name", "rating", "balr", "balance", "completions", "messages", "notread", "icon", "bonus", "referrals"};

    static class Session {
        String login, token, tokenId, refresh, secret;
        long expiresAt;
    }

    private final Path dataFile;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public SiteServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        int port = new SiteServer(Paths.get(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Task-board site replacement on port " + port);
    }

    /** Starts on the given port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Properties data = load();
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
            if (path.equals("/")) {
                answer(exchange, 200, "OK");
            } else if (path.equals("/api/login")) {
                login(exchange, data, form);
            } else if (path.equals("/api/user")) {
                user(exchange, data, form);
            } else if (path.equals("/api/tasks")) {
                answer(exchange, 200, tasks(data));
            } else {
                answer(exchange, 404, "{\"status\":\"not_found\"}");
            }
        } catch (RuntimeException e) {
            answer(exchange, 500, "{\"status\":\"server_error\"}");
        }
    }

    private void login(HttpExchange exchange, Properties data, Map<String, String> form) throws IOException {
        if (form.getOrDefault("captcha", "").isEmpty()) {
            answer(exchange, 400, "{\"status\":\"server_error\"}");
            return;
        }
        String account = findAccount(data, form.get("login"));
        if (account == null || !data.getProperty(account + "password").equals(form.get("password"))) {
            answer(exchange, 200, "{\"status\":\"not_found\"}");
            return;
        }
        Session session = open(data, data.getProperty(account + "login"));
        answer(exchange, 200, "{\"status\":\"ok\"," + tokens(session) + ",\"user\":" + figures(data, account) + "}");
    }

    private void user(HttpExchange exchange, Properties data, Map<String, String> form) throws IOException {
        Session session = sessions.get(form.getOrDefault("token_id", ""));
        String expected = session == null ? null
                : sign(session.secret, session.tokenId + form.get("token") + form.get("nonce"));
        if (expected == null || !expected.equals(form.get("sign")) || !session.token.equals(form.get("token"))) {
            answer(exchange, 200, "{\"status\":\"no_save\"}");
            return;
        }
        if (System.currentTimeMillis() > session.expiresAt) {
            if (!session.refresh.equals(form.get("refresh"))) {
                answer(exchange, 200, "{\"status\":\"no_save\"}");
                return;
            }
            sessions.remove(session.tokenId);
            answer(exchange, 200, "{\"status\":\"refresh\"," + tokens(open(data, session.login)) + "}");
            return;
        }
        String account = findAccount(data, session.login);
        if (account == null) {
            answer(exchange, 200, "{\"status\":\"not_found\"}");
            return;
        }
        answer(exchange, 200, "{\"status\":\"ok\",\"user\":" + figures(data, account) + "}");
    }

    private Session open(Properties data, String login) {
        Session session = new Session();
        session.login = login;
        session.token = randomHex();
        session.tokenId = randomHex();
        session.refresh = randomHex();
        session.secret = randomHex();
        session.expiresAt = System.currentTimeMillis() + Long.parseLong(data.getProperty("token.lifetime.ms"));
        sessions.put(session.tokenId, session);
        return session;
    }

    /** The task board: tasks grouped by category, categories without tasks left out. */
    private static String tasks(Properties data) {
        Map<String, StringBuilder> categories = new LinkedHashMap<>();
        for (int i = 1; data.getProperty("task." + i + ".id") != null; i++) {
            String task = "task." + i + ".";
            StringBuilder list = categories.computeIfAbsent(data.getProperty(task + "category"), k -> new StringBuilder());
            list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(quote(data.getProperty(task + "id")))
                    .append(",\"title\":").append(quote(data.getProperty(task + "title")))
                    .append(",\"budget\":").append(quote(data.getProperty(task + "budget"))).append("}");
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, StringBuilder> category : categories.entrySet()) {
            json.append(json.length() == 1 ? "" : ",").append(quote(category.getKey())).append(":[").append(category.getValue()).append("]");
        }
        return json.append("}").toString();
    }

    /** The prefix "account.N." of the account with this login, or null. */
    private static String findAccount(Properties data, String login) {
        for (int i = 1; data.getProperty("account." + i + ".login") != null; i++) {
            if (data.getProperty("account." + i + ".login").equals(login)) {
                return "account." + i + ".";
            }
        }
        return null;
    }

    private static String figures(Properties data, String account) {
        StringBuilder json = new StringBuilder("{");
        for (String key : figureKeys) {
            json.append(json.length() == 1 ? "" : ",").append(quote(key)).append(":").append(quote(data.getProperty(account + key)));
        }
        return json.append("}").toString();
    }

    private static String tokens(Session session) {
        return "\"token\":" + quote(session.token) + ",\"token_id\":" + quote(session.tokenId)
                + ",\"refresh\":" + quote(session.refresh) + ",\"secret\":" + quote(session.secret);
    }

    private static String sign(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String quote(String value) {
        StringBuilder json = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                json.append('\\').append(ch);
            } else if (ch < 0x20) {
                json.append(String.format("\\u%04x", (int) ch));
            } else {
                json.append(ch);
            }
        }
        return json.append('"').toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private Properties load() throws IOException {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        return data;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
