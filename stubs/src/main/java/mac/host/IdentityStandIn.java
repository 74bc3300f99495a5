/*
 * Stand-in for the identity (sign-in) service's endpoints, which are not available here; the host
 * serves them below /ims/ and the configuration "com.adobe.granite.auth.ims" (endpoint) points the
 * project at them. It keeps each user's session data and identity profile fields in memory; the
 * seed provisions the users' bearer tokens, as a sign-in would.
 *   GET  /ims/session/<user>?bearer_token=<token>   answers {"session_data": {...}}
 *   POST /ims/session/<user> (Authorization: Bearer <token>, JSON body {"session_data": {...}}) stores it
 *   POST /ims/update_profile/v1 (form: fields, bearer_token) stores the fields
 */
package mac.host;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

public class IdentityStandIn {

    private final Map<String, String> usersByToken = new ConcurrentHashMap<String, String>();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, JSONObject> profiles = new ConcurrentHashMap<String, JSONObject>();

    /** Gives the user a bearer token, as a sign-in would. */
    public void registerToken(String userId, String token) {
        usersByToken.put(token, userId);
    }

    void handle(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : form.get("bearer_token");
        if ("POST".equals(method) && path.equals("/ims/update_profile/v1")) {
            form.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            String user = usersByToken.get(String.valueOf(form.get("bearer_token")));
            if (user == null) {
                reply(exchange, 401, new JSONObject().put("update_succeeded", false).put("error_description", "invalid token"));
                return;
            }
            JSONObject fields = new JSONObject(form.get("fields"));
            JSONObject profile = profiles.containsKey(user) ? profiles.get(user) : new JSONObject();
            for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
                String key = keys.next();
                profile.put(key, fields.get(key));
            }
            profiles.put(user, profile);
            reply(exchange, 200, new JSONObject().put("update_succeeded", true));
        } else if (path.startsWith("/ims/session/")) {
            String user = path.substring("/ims/session/".length());
            if (token == null || !user.equals(usersByToken.get(token))) {
                reply(exchange, 401, new JSONObject().put("error", "invalid_token"));
            } else if ("POST".equals(method) && !String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")) {
                reply(exchange, 415, new JSONObject().put("error", "unsupported_media_type"));
            } else if ("POST".equals(method)) {
                sessions.put(user, new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("session_data"));
                reply(exchange, 200, new JSONObject());
            } else {
                JSONObject data = sessions.containsKey(user) ? sessions.get(user) : new JSONObject();
                reply(exchange, 200, new JSONObject().put("session_data", data));
            }
        } else {
            reply(exchange, 404, new JSONObject().put("error", "not_found"));
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        HttpFront.send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
