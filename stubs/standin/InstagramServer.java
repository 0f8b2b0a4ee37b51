/*
 * Stand-in for the Instagram API server, for runs and tests here: the endpoints the app's models.Instagram client
 * calls, under http://127.0.0.1:<port>/api/v1. Accounts, users, the follow graph, follow requests and media with likes
 * and comments are seeded from instagram-data.json and kept in memory; every answer is computed from that state for
 * the viewer of the session cookie, and follows and likes change it. It also serves placeholder.png for all images.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class InstagramServer {
    // Same key as the client's; signed_body = "<hex HMAC-SHA256 of the JSON>.<JSON>"
    private static final String SIGNATURE_KEY = "229468b82b5ca862bdcaf0d9c9cb4749e86fa293d8f0d4a5b691d320a338f3d1";
    private static final String API = "/api/v1";
    private static final int PAGE = 10;
    private static final Pattern TAG = Pattern.compile("#([A-Za-z0-9_]+)");

    private interface Handler { JSONObject handle(Call c) throws Exception; }

    private static class Route {
        String method; Pattern path; boolean auth; Handler handler;
    }

    private static class Call {
        HttpExchange ex; Matcher path; Map<String, String> query; JSONObject body; Long viewer; String session;
        long pk() { return Long.parseLong(path.group(1)); }
    }

    private static class Media {
        long pk, owner, takenAt; String caption;
        Set<Long> likers = new LinkedHashSet<>();
        List<JSONObject> comments = new ArrayList<>();
    }

    private static class Fail extends RuntimeException {
        final int code; final JSONObject json;
        Fail(int code, JSONObject json) { this.code = code; this.json = json; }
    }

    private final HttpServer server;
    private final byte[] placeholder;
    private final List<Route> routes = new ArrayList<>();
    private final Map<Long, JSONObject> users = new TreeMap<>();
    private final Map<String, Long> pks = new HashMap<>();
    private final Map<Long, JSONObject> accounts = new HashMap<>();
    private final List<long[]> follows = new ArrayList<>();   // {follower, followed}, oldest first
    private final List<long[]> requests = new ArrayList<>();  // {requester, private user}
    private final Map<Long, Media> media = new TreeMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, JSONObject> pending = new HashMap<>();  // two-factor identifier or challenge nonce
    private final Set<String> trusted = new HashSet<>();              // "pk device_id" that passed a second step

    public InstagramServer(int port) {
        try {
            placeholder = read(InstagramServer.class.getResourceAsStream("placeholder.png"));
            load(new JSONObject(new String(read(InstagramServer.class.getResourceAsStream("instagram-data.json")),
                    StandardCharsets.UTF_8)));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.createContext(API + "/", this::api);
        server.createContext("/images/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/png");
            reply(ex, 200, placeholder);
        });
        route("POST", "/accounts/login/", false, this::login);
        route("POST", "/accounts/two_factor_login/", false, this::twoFactorLogin);
        route("GET", "/challenge/(\\d+)/(\\w+)/", false, this::challenge);
        route("POST", "/challenge/(\\d+)/(\\w+)/", false, this::challengeStep);
        route("POST", "/accounts/logout/", true, c -> {
            sessions.remove(c.session);
            c.session = "";
            return new JSONObject();
        });
        route("GET", "/users/(\\d+)/info/", true, c -> new JSONObject().put("user", profile(c.pk())));
        route("GET", "/friendships/show/(\\d+)/", true, c -> friendship(c.viewer, c.pk()));
        route("GET", "/feed/user/(\\d+)/", true, c -> {
            visible(c.viewer, c.pk());
            return feed(c, m -> m.owner == c.pk());
        });
        route("GET", "/feed/tag/([^/]+)/", true, c -> {
            String tag = c.path.group(1).replace("#", "").toLowerCase(Locale.ROOT);
            return feed(c, m -> tags(m).contains(tag));
        });
        route("GET", "/media/(\\w+)/comments/", true, c -> {
            Media m = media(c);
            JSONArray comments = new JSONArray();
            for (JSONObject comment : m.comments) {
                comments.put(new JSONObject().put("pk", comment.getLong("pk")).put("text", comment.getString("text"))
                        .put("created_at", comment.getLong("created_at")).put("created_at_utc", comment.getLong("created_at"))
                        .put("user", user(comment.getLong("user"), null)));
            }
            // Every comment comes back in one answer, and has_more_comments is always false,
            // unlike Instagram, which pages long comment threads.
            return new JSONObject().put("comments", comments).put("comment_count", m.comments.size())
                    .put("has_more_comments", false);
        });
        route("GET", "/media/(\\w+)/likers/", true, c -> {
            List<Long> likers = new ArrayList<>(media(c).likers);
            Collections.reverse(likers);
            return new JSONObject().put("users", users(likers, c.viewer)).put("user_count", likers.size());
        });
        route("GET", "/friendships/(\\d+)/followers/", true, c -> {
            visible(c.viewer, c.pk());
            return page(c, "users", users(edges(follows, 1, c.pk(), 0), c.viewer));
        });
        route("GET", "/friendships/(\\d+)/following/", true, c -> {
            visible(c.viewer, c.pk());
            return page(c, "users", users(edges(follows, 0, c.pk(), 1), c.viewer));
        });
        route("GET", "/discover/ayml/", true, this::discover);
        route("GET", "/users/search/", true, this::searchUsers);
        route("GET", "/tags/search/", true, this::searchTags);
        route("POST", "/friendships/create/(\\d+)/", true, c -> {
            long target = c.pk();
            user(target, null);
            if (target == c.viewer) throw fail(400, "You can't follow yourself.");
            if (!has(follows, c.viewer, target) && !has(requests, c.viewer, target)) {
                (users.get(target).optBoolean("is_private") ? requests : follows).add(new long[]{c.viewer, target});
            }
            return new JSONObject().put("friendship_status", friendship(c.viewer, target));
        });
        route("POST", "/friendships/destroy/(\\d+)/", true, c -> {
            long target = c.pk();
            user(target, null);
            remove(follows, c.viewer, target);
            remove(requests, c.viewer, target);
            return new JSONObject().put("friendship_status", friendship(c.viewer, target));
        });
        route("POST", "/media/(\\w+)/like/", true, c -> {
            media(c).likers.add(c.viewer);
            return new JSONObject();
        });
        route("POST", "/media/(\\w+)/unlike/", true, c -> {
            media(c).likers.remove(c.viewer);
            return new JSONObject();
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return root() + API;
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    //region - seed data
    private void load(JSONObject data) throws JSONException {
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            users.put(user.getLong("pk"), user);
            pks.put(user.getString("username"), user.getLong("pk"));
        }
        list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(pks.get(list.getJSONObject(i).getString("username")), list.getJSONObject(i));
        }
        for (String key : new String[]{"follows", "requests"}) {
            JSONObject graph = data.getJSONObject(key);
            for (Iterator<String> it = graph.keys(); it.hasNext(); ) {
                String from = it.next();
                JSONArray targets = graph.getJSONArray(from);
                for (int i = 0; i < targets.length(); i++) {
                    (key.equals("follows") ? follows : requests).add(new long[]{pks.get(from), pks.get(targets.getString(i))});
                }
            }
        }
        list = data.getJSONArray("media");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Media m = new Media();
            m.pk = item.getLong("pk");
            m.owner = pks.get(item.getString("owner"));
            m.takenAt = item.getLong("taken_at");
            m.caption = item.optString("caption");
            JSONArray likers = item.getJSONArray("likers");
            for (int j = 0; j < likers.length(); j++) m.likers.add(pks.get(likers.getString(j)));
            JSONArray comments = item.getJSONArray("comments");
            for (int j = 0; j < comments.length(); j++) {
                JSONObject comment = comments.getJSONObject(j);
                m.comments.add(new JSONObject().put("pk", m.pk * 100 + j).put("user", pks.get(comment.getString("user")))
                        .put("text", comment.getString("text")).put("created_at", comment.getLong("created_at")));
            }
            media.put(m.pk, m);
        }
    }
    //endregion

    //region - login
    private JSONObject login(Call c) throws JSONException {
        Long pk = pks.get(c.body.optString("username").trim().toLowerCase(Locale.ROOT));
        JSONObject account = pk == null ? null : accounts.get(pk);
        if (account == null) {
            throw fail(400, "The username you entered doesn't appear to belong to an account. Please check your "
                    + "username and try again.", "invalid_user");
        }
        if (!account.getString("password").equals(c.body.optString("password"))) {
            throw fail(400, "The password you entered is incorrect. Please try again.", "bad_password");
        }
        String device = c.body.optString("device_id");
        if (trusted.contains(pk + " " + device)) return startSession(c, pk);
        String key = UUID.randomUUID().toString().replace("-", "");
        if (account.has("two_factor_code")) {
            pending.put(key, new JSONObject().put("pk", pk).put("device_id", device));
            throw new Fail(400, new JSONObject().put("message", "").put("two_factor_required", true)
                    .put("error_type", "two_factor_required")
                    .put("two_factor_info", new JSONObject().put("username", account.getString("username"))
                            .put("two_factor_identifier", key).put("obfuscated_phone_number", "12")));
        }
        if (account.has("challenge")) {
            pending.put(key, new JSONObject().put("pk", pk).put("device_id", device));
            String path = "/challenge/" + pk + "/" + key + "/";
            throw new Fail(400, new JSONObject().put("message", "challenge_required")
                    .put("error_type", "checkpoint_challenge_required")
                    .put("challenge", new JSONObject().put("api_path", path).put("url", url() + path)));
        }
        return startSession(c, pk);
    }

    private JSONObject twoFactorLogin(Call c) throws JSONException {
        JSONObject step = pending.get(c.body.optString("two_factor_identifier"));
        if (step == null) throw fail(400, "Your login attempt has expired. Please log in again.", "invalid_identifier");
        long pk = step.getLong("pk");
        // The expected two-factor code is one fixed value read from the account's seed data and no
        // message is ever sent, unlike Instagram, which sends or expects a fresh, short-lived code
        // for each login.
        if (!accounts.get(pk).getString("two_factor_code").equals(c.body.optString("verification_code").trim())) {
            throw fail(400, "Please check the security code and try again.", "sms_code_validation_code_invalid");
        }
        return passStep(c, c.body.optString("two_factor_identifier"), step);
    }

    private JSONObject challenge(Call c) throws JSONException {
        JSONObject step = challengeFor(c);
        JSONObject challenge = accounts.get(step.getLong("pk")).getJSONObject("challenge");
        return new JSONObject().put("step_name", "select_verify_method").put("user_id", step.getLong("pk"))
                .put("step_data", new JSONObject().put("choice", "0").put("phone_number", challenge.getString("phone_number"))
                        .put("email", challenge.getString("email")));
    }

    // Either a choice of method (0 = SMS, 1 = email) or, after one, the security code
    private JSONObject challengeStep(Call c) throws JSONException {
        JSONObject step = challengeFor(c);
        JSONObject challenge = accounts.get(step.getLong("pk")).getJSONObject("challenge");
        if (c.body.has("security_code")) {
            if (!step.has("choice")) throw fail(400, "Select how to receive your security code first.");
            // The challenge code is a fixed value from the account's seed data, so it is the same
            // for every login and every choice of method.
            if (!challenge.getString("code").equals(c.body.optString("security_code").trim())) {
                throw fail(400, "Please check the code we sent you and try again.");
            }
            return passStep(c, c.path.group(2), step);
        }
        int choice = c.body.optInt("choice", -1);
        if (choice != 0 && choice != 1) throw fail(400, "Select a valid choice.");
        // Choosing a method only records the choice; nothing is sent to the phone number or email,
        // unlike Instagram, which delivers a security code to the chosen contact point.
        step.put("choice", choice);
        return new JSONObject().put("step_name", "verify_code").put("step_data", new JSONObject()
                .put("contact_point", challenge.getString(choice == 0 ? "phone_number" : "email"))
                .put("form_type", choice == 0 ? "phone_number" : "email"));
    }

    private JSONObject challengeFor(Call c) {
        JSONObject step = pending.get(c.path.group(2));
        if (step == null || step.optLong("pk") != c.pk()) throw fail(400, "This challenge has expired. Please log in again.");
        return step;
    }

    private JSONObject passStep(Call c, String key, JSONObject step) throws JSONException {
        pending.remove(key);
        trusted.add(step.getLong("pk") + " " + step.getString("device_id"));
        return startSession(c, step.getLong("pk"));
    }

    private JSONObject startSession(Call c, long pk) throws JSONException {
        c.session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(c.session, pk);
        return new JSONObject().put("logged_in_user", user(pk, null));
    }
    //endregion

    //region - users
    private JSONObject user(long pk, Long viewer) throws JSONException {
        JSONObject u = users.get(pk);
        if (u == null) throw new Fail(404, new JSONObject().put("message", "User not found"));
        boolean anonymous = u.optBoolean("has_anonymous_profile_picture");
        JSONObject out = new JSONObject().put("pk", pk).put("username", u.getString("username"))
                .put("full_name", u.getString("full_name")).put("is_private", u.optBoolean("is_private"))
                .put("is_verified", u.optBoolean("is_verified")).put("has_anonymous_profile_picture", anonymous)
                .put("profile_pic_url", image(anonymous ? "anonymous" : "profile_" + pk))
                .put("profile_pic_id", anonymous ? "" : pk + "_" + pk);
        if (viewer != null) out.put("friendship_status", friendship(viewer, pk));
        return out;
    }

    private JSONObject profile(long pk) throws JSONException {
        int posts = 0;
        for (Media m : media.values()) if (m.owner == pk) posts++;
        return user(pk, null).put("biography", users.get(pk).optString("biography"))
                .put("follower_count", edges(follows, 1, pk, 0).size())
                .put("following_count", edges(follows, 0, pk, 1).size()).put("media_count", posts);
    }

    private JSONArray users(List<Long> list, Long viewer) throws JSONException {
        JSONArray out = new JSONArray();
        for (long pk : list) out.put(user(pk, viewer));
        return out;
    }

    private JSONObject friendship(long viewer, long pk) throws JSONException {
        user(pk, null);
        return new JSONObject().put("following", has(follows, viewer, pk)).put("followed_by", has(follows, pk, viewer))
                .put("outgoing_request", has(requests, viewer, pk)).put("incoming_request", has(requests, pk, viewer))
                .put("is_private", users.get(pk).optBoolean("is_private"));
    }

    private void visible(long viewer, long owner) throws JSONException {
        if (!canSee(viewer, owner)) throw fail(400, "Not authorized to view user");
    }

    private boolean canSee(long viewer, long owner) throws JSONException {
        return viewer == owner || !user(owner, null).getBoolean("is_private") || has(follows, viewer, owner);
    }

    // Newest edges first: the other ends of the edges whose end `side` is pk
    private static List<Long> edges(List<long[]> graph, int side, long pk, int other) {
        List<Long> out = new ArrayList<>();
        for (int i = graph.size() - 1; i >= 0; i--) if (graph.get(i)[side] == pk) out.add(graph.get(i)[other]);
        return out;
    }

    private static boolean has(List<long[]> graph, long from, long to) {
        for (long[] edge : graph) if (edge[0] == from && edge[1] == to) return true;
        return false;
    }

    private static void remove(List<long[]> graph, long from, long to) {
        graph.removeIf(edge -> edge[0] == from && edge[1] == to);
    }

    // Users the viewer neither follows nor asked to follow; most followed by the viewer's following first
    private JSONObject discover(Call c) throws JSONException {
        List<Long> following = edges(follows, 0, c.viewer, 1);
        Map<Long, Integer> score = new HashMap<>();
        List<Long> candidates = new ArrayList<>();
        for (long pk : users.keySet()) {
            if (pk == c.viewer || following.contains(pk) || has(requests, c.viewer, pk)) continue;
            int mutual = 0;
            for (long follower : edges(follows, 1, pk, 0)) if (following.contains(follower)) mutual++;
            score.put(pk, mutual * 1000 + edges(follows, 1, pk, 0).size());
            candidates.add(pk);
        }
        candidates.sort(Comparator.comparing((Long pk) -> -score.get(pk)).thenComparing(pk -> pk));
        return page(c, "users", users(candidates, c.viewer));
    }

    private JSONObject searchUsers(Call c) throws JSONException {
        String q = query(c);
        List<Long> found = new ArrayList<>();
        for (JSONObject u : users.values()) {
            if (!q.isEmpty() && (u.getString("username").contains(q)
                    || u.getString("full_name").toLowerCase(Locale.ROOT).contains(q))) {
                found.add(u.getLong("pk"));
            }
        }
        found.sort(Comparator.comparing((Long pk) -> users.get(pk).optString("username").startsWith(q) ? 0 : 1));
        // Search rows show follower counts
        JSONArray out = users(found, c.viewer);
        for (int i = 0; i < out.length(); i++) {
            out.getJSONObject(i).put("follower_count", edges(follows, 1, found.get(i), 0).size());
        }
        return new JSONObject().put("users", out).put("num_results", found.size()).put("has_more", false);
    }

    private String query(Call c) {
        String q = c.query.get("q");
        return q == null ? "" : q.trim().replace("#", "").replace("@", "").toLowerCase(Locale.ROOT);
    }
    //endregion

    //region - media
    private interface MediaFilter { boolean test(Media m) throws JSONException; }

    private JSONObject feed(Call c, MediaFilter filter) throws JSONException {
        List<Media> found = new ArrayList<>();
        for (Media m : media.values()) if (filter.test(m) && canSee(c.viewer, m.owner)) found.add(m);
        found.sort(Comparator.comparing((Media m) -> -m.takenAt));
        JSONArray items = new JSONArray();
        for (Media m : found) items.put(item(m, c.viewer));
        return page(c, "items", items);
    }

    private JSONObject item(Media m, long viewer) throws JSONException {
        JSONArray candidates = new JSONArray();
        for (int size : new int[]{1080, 320}) {
            // Each item gets the same two square image sizes whatever the post is, unlike
            // Instagram, whose candidates follow each photo's own dimensions.
            candidates.put(new JSONObject().put("width", size).put("height", size).put("url", image(m.pk + "_" + size)));
        }
        JSONObject out = new JSONObject().put("pk", m.pk).put("id", m.pk + "_" + m.owner)
                .put("code", Long.toString(m.pk * 7919, 36).toUpperCase(Locale.ROOT)).put("media_type", 1)
                .put("taken_at", m.takenAt).put("user", user(m.owner, viewer))
                .put("image_versions2", new JSONObject().put("candidates", candidates))
                .put("like_count", m.likers.size()).put("has_liked", m.likers.contains(viewer))
                .put("comment_count", m.comments.size());
        if (!m.caption.isEmpty()) {
            out.put("caption", new JSONObject().put("text", m.caption).put("created_at", m.takenAt).put("user_id", m.owner));
        }
        return out;
    }

    // Accepts a media id ("<pk>_<owner pk>") or a pk; the viewer must be allowed to see it
    private Media media(Call c) throws JSONException {
        Media m = null;
        try {
            m = media.get(Long.parseLong(c.path.group(1).split("_")[0]));
        } catch (NumberFormatException ignored) {
        }
        if (m == null) throw new Fail(404, new JSONObject().put("message", "Media not found"));
        visible(c.viewer, m.owner);
        return m;
    }

    private static Set<String> tags(Media m) {
        Set<String> out = new LinkedHashSet<>();
        Matcher matcher = TAG.matcher(m.caption);
        while (matcher.find()) out.add(matcher.group(1).toLowerCase(Locale.ROOT));
        return out;
    }

    private JSONObject searchTags(Call c) throws JSONException {
        String q = query(c);
        Map<String, Integer> counts = new TreeMap<>();
        for (Media m : media.values()) {
            for (String tag : tags(m)) if (!q.isEmpty() && tag.contains(q)) counts.merge(tag, 1, Integer::sum);
        }
        List<String> names = new ArrayList<>(counts.keySet());
        names.sort(Comparator.comparing((String name) -> name.equals(q) ? 0 : 1).thenComparing(name -> -counts.get(name)));
        JSONArray results = new JSONArray();
        for (String name : names) {
            int count = counts.get(name);
            results.put(new JSONObject().put("id", String.valueOf(17800000000L + Math.abs(name.hashCode()))).put("name", name)
                    .put("media_count", count).put("search_result_subtitle", count + (count == 1 ? " post" : " posts")));
        }
        return new JSONObject().put("results", results).put("has_more", false);
    }

    private String image(String key) {
        return root() + "/images/placeholder.png?id=" + key;
    }
    //endregion

    //region - HTTP
    private void route(String method, String path, boolean auth, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.path = Pattern.compile(path);
        r.auth = auth;
        r.handler = handler;
        routes.add(r);
    }

    // max_id is the offset of the page; next_max_id is only sent while more follow
    private JSONObject page(Call c, String key, JSONArray all) throws JSONException {
        int from = 0;
        try {
            from = Math.max(0, Integer.parseInt(c.query.get("max_id")));
        } catch (NumberFormatException ignored) {
        }
        int to = Math.min(from + PAGE, all.length());
        JSONArray items = new JSONArray();
        for (int i = from; i < to; i++) items.put(all.get(i));
        JSONObject out = new JSONObject().put(key, items).put("num_results", items.length())
                .put("more_available", to < all.length()).put("page_size", PAGE);
        if (to < all.length()) out.put("next_max_id", String.valueOf(to));
        return out;
    }

    private void api(HttpExchange ex) throws IOException {
        String csrf = cookie(ex, "csrftoken");
        Call c = new Call();
        c.ex = ex;
        c.session = cookie(ex, "sessionid");
        String oldSession = c.session;
        int code = 200;
        JSONObject out;
        try {
            out = dispatch(c, csrf);
        } catch (Fail f) {
            code = f.code;
            out = f.json;
        } catch (Exception e) {
            code = 500;
            out = new JSONObject();
            put(out, "message", String.valueOf(e));
        }
        if (!out.has("status")) put(out, "status", code == 200 ? "ok" : "fail");
        ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + (csrf != null ? csrf
                : UUID.randomUUID().toString().replace("-", "")) + "; Path=/");
        if (c.session != null && !c.session.equals(oldSession)) {
            ex.getResponseHeaders().add("Set-Cookie", c.session.isEmpty() ? "sessionid=; Max-Age=0; Path=/"
                    : "sessionid=" + c.session + "; Path=/; HttpOnly");
        }
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        reply(ex, code, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject dispatch(Call c, String csrf) throws Exception {
        String path = c.ex.getRequestURI().getPath().substring(API.length());
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (!m.matches() || !r.method.equals(c.ex.getRequestMethod())) continue;
            c.path = m;
            c.query = form(c.ex.getRequestURI().getRawQuery());
            c.body = new JSONObject();
            if (r.method.equals("POST")) {
                String signed = form(new String(read(c.ex.getRequestBody()), StandardCharsets.UTF_8)).get("signed_body");
                int dot = signed == null ? -1 : signed.indexOf('.');
                if (dot < 0 || !sign(signed.substring(dot + 1)).equals(signed.substring(0, dot))) {
                    throw fail(400, "Invalid signed body.");
                }
                c.body = new JSONObject(signed.substring(dot + 1));
                if (csrf != null && !csrf.equals(c.body.optString("_csrftoken"))) {
                    throw new Fail(403, new JSONObject().put("message", "CSRF token missing or incorrect"));
                }
            }
            c.viewer = c.session == null ? null : sessions.get(c.session);
            if (r.auth && c.viewer == null) throw new Fail(403, new JSONObject().put("message", "login_required"));
            return r.handler.handle(c);
        }
        throw new Fail(404, new JSONObject().put("message", "Page not found"));
    }

    private static Fail fail(int code, String message) {
        return fail(code, message, null);
    }

    private static Fail fail(int code, String message, String errorType) {
        JSONObject json = new JSONObject();
        put(json, "message", message);
        if (errorType != null) put(json, "error_type", errorType);
        return new Fail(code, json);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGNATURE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name) && !pair[1].isEmpty()) return pair[1];
            }
        }
        return null;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (text == null) return out;
        for (String part : text.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) out.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
        }
        return out;
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
    //endregion
}
