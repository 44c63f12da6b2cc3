/*
 * Stand-in for the app's "mobapi" server, which cannot be had here: a small working replacement
 * that tests and the start command run on 127.0.0.1 (see README.md, Stand-ins).
 */
package stubs.mobapi;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the "mobapi" server stand-in: the account web forms that the app shows in a web view,
 * as plain HTML forms. Each page reports its form name to the app through
 * {@code formIdentifier.didLoadForm(name)}; a form ends by sending the web view to a
 * {@code fenmezo:} URL, which the app handles.
 */
public class WebForms {

    /** The account pages that /login-mob/ may go on to, by path, with their form names. */
    static final String[][] PAGES = {
            {"account-details/", "account_details"},
            {"account-details/change-password/", "change_password"},
            {"use-activation-code/", "activation_code"},
            {"use-invitation-code/", "invitation_code"},
    };

    static void handle(MobapiServer server, HttpExchange exchange, String path, Map<String, String> params) throws IOException, JSONException {
        boolean post = "POST".equals(exchange.getRequestMethod());
        String page = path.substring(1);
        if (page.equals("register/")) {
            String token = post ? register(server, params.get("username"), params.get("password")) : null;
            if (token != null) {
                String user = server.userFor(token).getString("user_identifier");
                MobapiServer.redirect(exchange, "fenmezo:register?token=" + MobapiServer.encode(token) + "&user=" + MobapiServer.encode(user));
            } else {
                form(exchange, "register", post ? "That user name is taken." : "", "username:text", "password:password");
            }
        } else if (page.equals("forgot-password/")) {
            if (post) {
                form(exchange, "forgot-password-done", "If the address is known, a message is on its way.");
            } else {
                form(exchange, "forgot-password", "", "email:text");
            }
        } else if (page.equals("login-mob/")) {
            String next = params.get("next");
            if (server.userFor(params.get("token")) == null) {
                MobapiServer.redirect(exchange, "fenmezo:badauth");
            } else if (formName(next) == null) {
                MobapiServer.redirect(exchange, "fenmezo:badnext");
            } else {
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + params.get("token") + "; Path=/");
                MobapiServer.redirect(exchange, "/" + next);
            }
        } else if (formName(page) != null) {
            JSONObject user = server.userFor(MobapiServer.cookie(exchange, "session"));
            if (user == null) {
                MobapiServer.redirect(exchange, "fenmezo:badauth");
            } else if (!post) {
                String field = page.startsWith("use-") ? "code:text" : page.contains("password") ? "password:password" : "email:text";
                form(exchange, formName(page), "Signed in as " + user.getString("username"), field);
            } else if (page.startsWith("use-")) {
                String code = server.data.getJSONObject("activation_codes").optString(params.get("code"), null);
                if (code == null) {
                    form(exchange, formName(page), "That code is not valid.", "code:text");
                } else if (page.equals("use-invitation-code/") && !params.containsKey("confirm")) {
                    form(exchange, "invitation_code_confirm", "Add " + code + " to your publications?", "code:hidden:" + params.get("code"), "confirm:hidden:1");
                } else {
                    assign(server, user, code);
                    MobapiServer.redirect(exchange, "fenmezo:assigned?message=" + MobapiServer.encode("Added " + code));
                }
            } else {
                synchronized (server) {
                    if (params.containsKey("password")) {
                        user.put("password", params.get("password"));
                    }
                }
                MobapiServer.redirect(exchange, "fenmezo:done?message=" + MobapiServer.encode("Saved"));
            }
        } else {
            MobapiServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    static String formName(String path) {
        for (String[] page : PAGES) {
            if (page[0].equals(path)) {
                return page[1];
            }
        }
        return null;
    }

    /** Adds a user with no publications and signs them in; null when the name is taken or empty. */
    static String register(MobapiServer server, String username, String password) throws JSONException {
        synchronized (server) {
            JSONArray users = server.data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getString("username").equals(username)) {
                    return null;
                }
            }
            if (username == null || username.isEmpty() || password == null) {
                return null;
            }
            users.put(new JSONObject().put("username", username).put("password", password)
                    .put("user_identifier", "user-" + users.length()).put("publications", new JSONArray()));
        }
        return server.signIn(username, password);
    }

    /** Entitles the user to the publication, replacing any other state it had for them. */
    static void assign(MobapiServer server, JSONObject user, String code) throws JSONException {
        synchronized (server) {
            JSONArray held = user.getJSONArray("publications");
            for (int i = 0; i < held.length(); i++) {
                if (held.getJSONObject(i).getString("code").equals(code)) {
                    held.remove(i);
                    break;
                }
            }
            held.put(new JSONObject().put("code", code).put("entitled", true).put("active", true));
        }
    }

    /** A page with a message and a form of "name:type[:value]" fields that posts to itself. */
    static void form(HttpExchange exchange, String name, String message, String... fields) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(name).append("</title></head><body><p>").append(message).append("</p>");
        if (fields.length > 0) {
            html.append("<form method=\"post\">");
            for (String field : fields) {
                String[] parts = field.split(":", 3);
                html.append("<p><input name=\"").append(parts[0]).append("\" type=\"").append(parts[1]).append('"');
                html.append(parts.length > 2 ? " value=\"" + parts[2] + "\"" : " placeholder=\"" + parts[0] + "\"").append("></p>");
            }
            html.append("<p><input type=\"submit\" value=\"OK\"></p></form>");
        }
        html.append("<script>if (window.formIdentifier) formIdentifier.didLoadForm('").append(name).append("');</script></body></html>");
        MobapiServer.send(exchange, 200, "text/html", html.toString());
    }
}
