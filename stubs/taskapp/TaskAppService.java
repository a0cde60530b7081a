// Stand-in for the TaskApp service on api.taskapp.example (the maker's sign-in, sync and update
// server, which is not rebuilt): just enough of it for the app's code to run against it. State
// lives in memory; PINs are printed here in place of mail.
//
//   java stubs/taskapp/TaskAppService.java [newest version code] [port]
//
// It serves HTTPS with a self-signed certificate for api.taskapp.example made at start and saved,
// for the app to trust, to target/taskapp/taskapp.p12 (password changeit).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TaskAppService {
    static final String DAV = "/dav/todos/";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();

    static class User {
        String password;
        final Map<String, String> items = new LinkedHashMap<>();
    }

    static final Map<String, User> users = new HashMap<>();
    static final Map<String, String> pins = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int newestVersion;

    public static void main(String[] args) throws Exception {
        newestVersion = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        File store = new File("target/taskapp/taskapp.p12");
        store.getParentFile().mkdirs();
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "taskapp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=api.taskapp.example", "-ext", "SAN=dns:api.taskapp.example",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, STORE_PASSWORD); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception error) {
                error.printStackTrace();
                send(exchange, 500, "text/plain", "error");
            }
        });
        server.start();
        System.out.println("TaskApp stand-in on port " + port + ", newest version code " + newestVersion
                + "; certificate in " + store.getAbsolutePath());
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(method + " " + path);
        if (path.equals("/api/todos/version") && method.equals("GET")) {
            send(exchange, 200, "application/json", "{\"versionCode\":" + newestVersion + "}");
        } else if (path.equals("/api/account") && method.equals("POST")) {
            send(exchange, 200, "application/json", account(fields(new String(body, StandardCharsets.UTF_8))));
        } else if (path.startsWith(DAV)) {
            dav(exchange, method, path.substring(DAV.length()), body);
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    static String account(Map<String, String> request) {
        String action = request.getOrDefault("action", "");
        String email = request.getOrDefault("email", "").trim().toLowerCase();
        String password = request.getOrDefault("password", "");
        switch (action) {
            case "sendPin": {
                if (!email.contains("@")) return refusal("Enter a valid email address.");
                String pin = String.format("%06d", random.nextInt(1_000_000));
                pins.put(email, pin);
                System.out.println("PIN for " + email + ": " + pin);
                return "{\"success\":true}";
            }
            case "verifyPin": {
                String pin = pins.get(email);
                if (pin == null || !pin.equals(request.get("pin"))) return refusal("Wrong PIN.");
                pins.remove(email);
                users.computeIfAbsent(email, key -> new User());
                return session(email);
            }
            case "passwordLogin": {
                User user = users.get(email);
                if (user == null || user.password == null || !user.password.equals(password)) {
                    return refusal("Wrong email or password.");
                }
                return session(email);
            }
            default:
                break;
        }
        String owner = sessions.get(request.getOrDefault("token", ""));
        if (owner == null) return refusal("Your session has expired. Sign in again.");
        User user = users.get(owner);
        switch (action) {
            case "checkSession":
                return "{\"success\":true,\"email\":\"" + escape(owner) + "\",\"hasPassword\":" + (user.password != null) + "}";
            case "createPassword":
                if (user.password != null) return refusal("A password is already set.");
                user.password = password;
                return "{\"success\":true}";
            case "changePassword":
                if (user.password == null || !user.password.equals(request.get("currentPassword"))) {
                    return refusal("The current password is wrong.");
                }
                user.password = password;
                return "{\"success\":true}";
            default:
                return refusal("Unknown action.");
        }
    }

    static String session(String email) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, email);
        return "{\"success\":true,\"token\":\"" + token + "\",\"email\":\"" + escape(email) + "\"}";
    }

    static String refusal(String error) {
        return "{\"success\":false,\"error\":\"" + escape(error) + "\"}";
    }

    static void dav(HttpExchange exchange, String method, String item, byte[] body) throws IOException {
        User user = basicAuth(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"TaskApp\"");
            send(exchange, 401, "text/plain", "unauthorized");
            return;
        }
        if (method.equals("PROPFIND") && item.isEmpty()) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<d:multistatus xmlns:d=\"DAV:\">\n")
                    .append("<d:response><d:href>").append(DAV).append("</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>\n");
            for (Map.Entry<String, String> entry : user.items.entrySet()) {
                xml.append("<d:response><d:href>").append(DAV).append(entry.getKey())
                        .append("</d:href><d:propstat><d:prop><d:getetag>\"").append(Integer.toHexString(entry.getValue().hashCode()))
                        .append("\"</d:getetag><d:resourcetype/></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>\n");
            }
            send(exchange, 207, "application/xml; charset=utf-8", xml.append("</d:multistatus>\n").toString());
        } else if (item.isEmpty() || item.contains("/")) {
            send(exchange, 405, "text/plain", "not allowed");
        } else if (method.equals("GET")) {
            String ics = user.items.get(item);
            if (ics == null) send(exchange, 404, "text/plain", "not found");
            else send(exchange, 200, "text/calendar; charset=utf-8", ics);
        } else if (method.equals("PUT")) {
            boolean existed = user.items.put(item, new String(body, StandardCharsets.UTF_8)) != null;
            send(exchange, existed ? 204 : 201, "text/plain", "");
        } else if (method.equals("DELETE")) {
            send(exchange, user.items.remove(item) != null ? 204 : 404, "text/plain", "");
        } else {
            send(exchange, 405, "text/plain", "not allowed");
        }
    }

    static User basicAuth(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) return null;
        User user = users.get(pair.substring(0, colon).trim().toLowerCase());
        return user != null && user.password != null && user.password.equals(pair.substring(colon + 1)) ? user : null;
    }

    /** The string fields of a flat JSON object, which is all the account protocol sends. */
    static Map<String, String> fields(String json) {
        Map<String, String> result = new HashMap<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (m.find()) result.put(unescape(m.group(1)), unescape(m.group(2)));
        return result;
    }

    static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\\' || i + 1 >= value.length()) { out.append(c); continue; }
            char next = value.charAt(++i);
            switch (next) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(next);
            }
        }
        return out.toString();
    }

    static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
