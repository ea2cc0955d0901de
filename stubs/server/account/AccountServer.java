/*
 * Stand-in for the reward-store account server that auth.SignedAuthApi talks to (it cannot be had):
 * a small working HTTP server on 127.0.0.1 that answers the eight POST endpoints /api/<name> the app
 * calls (checkUser, createNewUser, checkAgreeTerms, setTermsAgreement, buyFilter,
 * getUserCampaignHistory, getReward, setFirebaseToken) in the shapes SignedAuthApi and its callers
 * parse. It keeps users (id, token, profile, terms agreement), the filter packs each owns, a reward
 * balance and the campaign history. The X-Hmac-* headers are accepted as sent: the app has no key
 * (the native key stand-in gives none), and this server neither checks nor makes one.
 * A new user's balance is zero; only the owner of this object (a test) sets a balance or adds
 * campaigns, through setReward / addCampaign, which no endpoint reaches.
 * createNewUser needs an email; for a user id it already knows it answers that user, unchanged.
 * Errors answer HTTP 400 (or 500) with {"code": n}: 101 a required field is missing or malformed,
 * 102 no such user, 111 not enough reward, 113 pack already owned, 114 no campaign history.
 */
package server.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AccountServer {

    /** One account. */
    public static final class User {
        public final String userId;
        public String name;
        public String email;
        public int gender = -1;
        public int year = -1;
        /** The session token the server hands out at sign-up. */
        public final String token = UUID.randomUUID().toString();
        public String firebaseToken;
        public boolean terms;
        public int reward;
        public final Set<Integer> packs = new LinkedHashSet<>();
        /** Campaign key → {title, reward, lastTime}. */
        public final Map<String, JSONObject> campaigns = new LinkedHashMap<>();

        User(String userId) {
            this.userId = userId;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** Endpoint names in the order the requests came. */
    private final List<String> calls = new ArrayList<>();
    private HttpServer http;

    /** Starts on 127.0.0.1 at a free port. */
    public synchronized AccountServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** The base the app's auth_api_path_prefix setting takes: http://127.0.0.1:port/api/ */
    public String apiPathPrefix() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    // ---- the owner's side (not reachable over HTTP) ----

    public synchronized User user(String userId) {
        return users.get(userId);
    }

    /** The only user, or null while there is none (the app makes its own user id). */
    public synchronized User onlyUser() {
        return users.size() == 1 ? users.values().iterator().next() : null;
    }

    public synchronized void setReward(String userId, int reward) {
        users.get(userId).reward = reward;
    }

    public synchronized void addCampaign(String userId, String key, String title, int reward, long lastTime) {
        try {
            users.get(userId).campaigns.put(key, new JSONObject().put("title", title)
                    .put("reward", String.valueOf(reward)).put("lastTime", lastTime));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        int status;
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
            synchronized (this) {
                calls.add(name);
                answer = answer(name, body);
            }
            status = answer.has("code") ? 400 : 200;
        } catch (JSONException e) {
            status = 400;
            answer = error(101);
        } catch (RuntimeException e) {
            status = 500;
            answer = error(500);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String name, JSONObject body) throws JSONException {
        String userId = body.optString("user_id", "");
        if (userId.isEmpty()) {
            return error(101);
        }
        if (name.equals("createNewUser")) {
            return createNewUser(userId, body);
        }
        User user = users.get(userId);
        if (user == null) {
            return error(102);
        }
        switch (name) {
            case "checkUser":
                return data(userJson(user));
            case "checkAgreeTerms":
                return data(new JSONObject().put("terms", user.terms));
            case "setTermsAgreement":
                if (!body.has("terms")) {
                    return error(101);
                }
                user.terms = body.getBoolean("terms");
                return data(new JSONObject().put("terms", user.terms));
            case "buyFilter":
                return buyFilter(user, body);
            case "getUserCampaignHistory":
                if (user.campaigns.isEmpty()) {
                    return error(114);
                }
                JSONObject history = new JSONObject();
                for (Map.Entry<String, JSONObject> e : user.campaigns.entrySet()) {
                    history.put(e.getKey(), e.getValue());
                }
                return data(history);
            case "getReward":
                return data(new JSONObject().put("rewards", user.reward));
            case "setFirebaseToken":
                if (body.optString("token", "").isEmpty()) {
                    return error(101);
                }
                user.firebaseToken = body.getString("token");
                return data(new JSONObject());
            default:
                return error(101);
        }
    }

    /** A user id already known signs that user in again, unchanged; an email is required. */
    private JSONObject createNewUser(String userId, JSONObject body) throws JSONException {
        User user = users.get(userId);
        if (user == null) {
            String email = body.optString("email", "");
            if (email.isEmpty() || !email.contains("@")) {
                return error(101);
            }
            user = new User(userId);
            user.email = email;
            user.name = body.optString("name", "");
            user.gender = body.optInt("gender", -1);
            user.year = body.optInt("year", -1);
            users.put(userId, user);
        }
        return data(userJson(user));
    }

    private JSONObject buyFilter(User user, JSONObject body) throws JSONException {
        if (!body.has("pack_id") || !body.has("price") || body.getInt("price") < 0) {
            return error(101);
        }
        int packId = body.getInt("pack_id");
        int price = body.getInt("price");
        if (user.packs.contains(packId)) {
            return error(113).put("data", packsJson(user));
        }
        if (user.reward < price) {
            return error(111);
        }
        user.reward -= price;
        user.packs.add(packId);
        return new JSONObject().put("data", packsJson(user));
    }

    private static JSONArray packsJson(User user) {
        JSONArray packs = new JSONArray();
        for (int id : user.packs) {
            packs.put(id);
        }
        return packs;
    }

    private static JSONObject userJson(User user) throws JSONException {
        return new JSONObject().put("user_id", user.userId).put("name", user.name).put("email", user.email)
                .put("token", user.token).put("gender", user.gender).put("year", user.year)
                .put("terms", user.terms).put("filters", packsJson(user));
    }

    private static JSONObject data(JSONObject data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    private static JSONObject error(int code) {
        try {
            return new JSONObject().put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
