/*
 * Stand-in for the app's "mobapi" server, which cannot be had here: a small working replacement
 * that tests and the start command run on 127.0.0.1 (see README.md, Stand-ins).
 */
package stubs.mobapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's "mobapi" server, which can't be had: a small HTTP server on the JDK's
 * com.sun.net.httpserver that serves the endpoints the app's own client code calls, from the
 * users in {@code stubs/mobapi/data/users.json} and the sample modules in
 * {@code stubs/mobapi/modules/<code>/}. It runs on 127.0.0.1 on a free port; the app is pointed at
 * {@link #endpoint()} with {@code ReaderUtils.setMobapiEndpoint}. Users, tokens and tracking data
 * are kept in memory.
 *
 * <p>Endpoints under /mobapi/ (POST, form-encoded; answers are JSON, refusals and errors are
 * text/plain with HTTP 403, 404 or 400):
 * <ul>
 * <li>{@code xp-register/}: username (or email), password; gives {"token", "user_identifier"},
 *     403 for wrong credentials.</li>
 * <li>{@code list-publications/}: token, billing ("1" when the device can buy); gives
 *     {"publications": [{code, title, subtitle, details, long_description, sort_title, version,
 *     entitled, active, locked, locked_message, for_sale, has_offer, offer_text, discontinued,
 *     revoked}]}. Offers are made only with billing.</li>
 * <li>{@code get-download/}: token, publication_code, version, part; gives {"url", "part",
 *     "part_count", "version"} for a publication that the user is entitled to.</li>
 * <li>GET {@code download/<code>/<part>.zip} with the cookie "token=...": the ZIP of that part
 *     (see {@link ModuleZips}).</li>
 * <li>{@code submit-tracking-data-2/}: token, publication_code, current_time, the sync numbers and
 *     JSON arrays that ReaderUtils.syncTrackingData sends; stores them and answers with each
 *     kind's sync number and the rows stored since the number the client sent (see
 *     {@link TrackingStore}), and "note_ids" (server ids of the notes sent, in order).</li>
 * <li>{@code performance/}: token, publication_code; gives {"performance": [{quiz_id, score,
 *     max_score, timestamp, attempts}]}, every quiz result the server holds.</li>
 * </ul>
 * Web forms (plain HTML; each page tells the app its form name through
 * {@code formIdentifier.didLoadForm(name)}): GET/POST {@code /register/} (ends at
 * {@code fenmezo:register?token=...&user=...}), {@code /forgot-password/}, POST
 * {@code /login-mob/?next=<path>} with the token (signs the web view in, or ends at
 * {@code fenmezo:badauth} / {@code fenmezo:badnext}), then {@code account-details/},
 * {@code account-details/change-password/}, {@code use-activation-code/},
 * {@code use-invitation-code/} (ending at {@code fenmezo:done} or {@code fenmezo:assigned}).
 */
public class MobapiServer {

    public final File root;
    public final JSONObject data;
    public final HttpServer http;
    /** Signed-in tokens (app and web view) and the user each belongs to. */
    public final Map<String, JSONObject> tokens = new HashMap<>();
    public final TrackingStore tracking = new TrackingStore();

    public MobapiServer(File root) throws IOException {
        this.root = root;
        try {
            this.data = new JSONObject(new String(Files.readAllBytes(new File(root, "data/users.json").toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("users.json: " + e.getMessage());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (JSONException | RuntimeException e) {
                    send(exchange, 400, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts a server on a free port of 127.0.0.1 over the given stubs/mobapi folder. */
    public static MobapiServer start(File root) throws IOException {
        MobapiServer server = new MobapiServer(root);
        server.http.start();
        return server;
    }

    /** The URL that the app's mobapi setting takes, e.g. "http://127.0.0.1:41234/mobapi/". */
    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/mobapi/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Signs a user in as the app does and gives the token, or null for wrong credentials. */
    public synchronized String signIn(String username, String password) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(username) && user.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                return token;
            }
        }
        return null;
    }

    void dispatch(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        if (!path.startsWith("/mobapi/")) {
            WebForms.handle(this, exchange, path, params);
            return;
        }
        String name = path.substring("/mobapi/".length());
        if (name.equals("xp-register/")) {
            String token = signIn(params.containsKey("username") ? params.get("username") : params.get("email"), params.get("password"));
            if (token == null) {
                send(exchange, 403, "text/plain", "rejected");
            } else {
                JSONObject answer = new JSONObject().put("token", token).put("user_identifier", tokens.get(token).getString("user_identifier"));
                send(exchange, 200, "application/json", answer.toString());
            }
            return;
        }
        JSONObject user;
        if (name.startsWith("download/")) {
            user = userFor(cookie(exchange, "token"));
        } else {
            user = userFor(params.get("token"));
        }
        if (user == null) {
            send(exchange, 403, "text/plain", "not signed in");
            return;
        }
        String code = params.get("publication_code");
        if (name.equals("list-publications/")) {
            JSONObject answer = new JSONObject().put("publications", listPublications(user, "1".equals(params.get("billing"))));
            send(exchange, 200, "application/json", answer.toString());
        } else if (name.equals("get-download/")) {
            JSONObject entry = holding(user, code);
            if (entry == null || !entry.optBoolean("entitled") || !ModuleZips.exists(this, code)) {
                send(exchange, 404, "text/plain", "no download for " + code);
                return;
            }
            int part = Integer.parseInt(params.get("part"));
            JSONObject answer = new JSONObject().put("url", endpoint() + "download/" + code + "/" + part + ".zip")
                    .put("part", part).put("part_count", ModuleZips.partCount(this, code))
                    .put("version", ModuleZips.module(this, code).optInt("version", 1));
            send(exchange, 200, "application/json", answer.toString());
        } else if (name.startsWith("download/")) {
            String[] parts = name.split("/");
            JSONObject entry = holding(user, parts[1]);
            byte[] zip = entry == null || !entry.optBoolean("entitled") ? null
                    : ModuleZips.zip(this, parts[1], Integer.parseInt(parts[2].replace(".zip", "")));
            if (zip == null) {
                send(exchange, 404, "text/plain", "no such download");
            } else {
                send(exchange, 200, "application/zip", zip);
            }
        } else if (name.equals("submit-tracking-data-2/")) {
            send(exchange, 200, "application/json", tracking.submit(user.getString("username"), code, params).toString());
        } else if (name.equals("performance/")) {
            JSONObject answer = new JSONObject().put("performance", tracking.all(user.getString("username"), code, "performance"));
            send(exchange, 200, "application/json", answer.toString());
        } else {
            send(exchange, 404, "text/plain", "unknown endpoint " + name);
        }
    }

    /** The user's list, with each publication's texts taken from its module where there is one. */
    JSONArray listPublications(JSONObject user, boolean billing) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        JSONArray held = user.getJSONArray("publications");
        for (int i = 0; i < held.length(); i++) {
            JSONObject info = new JSONObject(held.getJSONObject(i).toString());
            String code = info.getString("code");
            if (ModuleZips.exists(this, code)) {
                JSONObject module = ModuleZips.module(this, code);
                for (String key : new String[]{"title", "subtitle", "details", "long_description", "sort_title", "version"}) {
                    if (!info.has(key) && module.has(key)) {
                        info.put(key, module.get(key));
                    }
                }
            }
            if (!info.has("sort_title")) {
                info.put("sort_title", info.optString("title", code));
            }
            info.put("has_offer", billing && info.has("offer_text"));
            list.put(info);
        }
        return list;
    }

    /** The user's entry for a publication, or null. */
    static JSONObject holding(JSONObject user, String code) throws JSONException {
        JSONArray held = user.getJSONArray("publications");
        for (int i = 0; i < held.length(); i++) {
            if (held.getJSONObject(i).getString("code").equals(code)) {
                return held.getJSONObject(i);
            }
        }
        return null;
    }

    public synchronized JSONObject userFor(String token) {
        return token == null ? null : tokens.get(token);
    }

    static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }
}
