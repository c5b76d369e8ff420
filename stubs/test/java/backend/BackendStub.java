// Stand-in for the app's REST backend (news, comments, forums, chat rooms, users), in-process.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Stands in for the app's REST backend: the hosts news-portal.example, news-api.example and
 * forum-api.example, at the URLs of src/main/res/values/strings.xml. A small in-memory server on the
 * JDK's com.sun.net.httpserver, seeded from backend/seed.json on the class path. The app reaches it
 * as its HTTP proxy, so requests carry absolute URIs; it routes on host, path and query.
 *
 * Public surface: {@link #start()}, {@link #port()}, {@link #useAsProxy()}, {@link #stop()},
 * {@link #answer}. It answers one request at a time under its own lock, so a test that holds that
 * lock (synchronized on the stub) keeps every answer back until it lets go.
 */
public final class BackendStub {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final String FORUM = "http://forum-api.example";
    private static final int NEWS_PAGE = 10, COMMENT_PAGE = 20;

    private final Map<String, List<JSONObject>> db = new HashMap<>();
    private final Map<String, String> answers = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private BackendStub() throws IOException {
        try (InputStream in = BackendStub.class.getResourceAsStream("/backend/seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray a = seed.getJSONArray(name);
                List<JSONObject> rows = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) rows.add(a.getJSONObject(i));
                db.put(name, rows);
            }
        } catch (JSONException e) {
            throw new IOException("bad seed", e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** Starts a server seeded afresh on 127.0.0.1 and a free port. */
    public static BackendStub start() throws IOException {
        BackendStub stub = new BackendStub();
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Makes this JVM's HttpURLConnection send every http request through this server. */
    public BackendStub useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port()));
        System.clearProperty("http.nonProxyHosts");
        return this;
    }

    /** From now on answers e.g. ("GET", "/fapi/fcategory/") with this text, or fails it (404) when null. */
    public synchronized void answer(String method, String path, String text) {
        answers.put(method + " " + path, text);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            List<String> path = new ArrayList<>();
            for (String s : String.valueOf(uri.getRawPath()).split("/"))
                if (!s.isEmpty()) path.add(URLDecoder.decode(s, "UTF-8"));
            Map<String, String> query = form(uri.getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String asked = ex.getRequestMethod() + " " + uri.getRawPath();
            synchronized (this) {
                out = answers.containsKey(asked) ? answers.get(asked) : route(ex.getRequestMethod(), host, path, query, in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
        }
        byte[] bytes = (out == null ? "Not found" : out.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out == null ? "text/plain" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(out == null ? 404 : 200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private Object route(String method, String host, List<String> p, Map<String, String> q, JSONObject in)
            throws JSONException {
        String[] s = p.toArray(new String[0]);
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT");
        switch (host) {
            case "news-portal.example":
                if (!get || s.length == 0) return null;
                switch (s[0]) {
                    case "get_latest_posts_endless":   // /page/N/
                        return newsPage(a -> true, num(s[2]));
                    case "get_posts_by_category":      // /<cat>/page/N/
                        return newsPage(inCategory(num(s[1])), num(s[3]));
                    case "get_posts_by_date": {        // /<cat>/month/M/year/Y/page/N/
                        int month = num(s[3]), year = num(s[5]);
                        Predicate<JSONObject> cat = inCategory(num(s[1]));
                        return newsPage(a -> cat.test(a) && time(a).getMonthValue() == month
                                && time(a).getYear() == year, num(s[7]));
                    }
                    case "search_posts": {             // /page/N/<text>/
                        String text = s.length > 3 ? s[3].toLowerCase() : "";
                        return newsPage(a -> (a.optString("title") + "\n" + a.optString("summary") + "\n"
                                + a.optString("content")).toLowerCase().contains(text), num(s[2]));
                    }
                    case "get_categories":
                        return s.length == 1 ? categories() : categoryCounts(stamp(s, 1));
                }
                return null;
            case "news-api.example":
                if (s.length != 3 || !s[0].equals("api")) return null;
                if (s[1].equals("posts") && get) return article(num(s[2]));
                if (s[1].equals("comments") && s[2].equals("new") && post) return addArticleComment(in);
                if (s[1].equals("comments") && get) return articleComments(num(s[2]));
                return null;
            case "forum-api.example":
                if (s.length < 2 || !s[0].equals("fapi")) return null;
                String res = s[1];
                if (get && res.equals("fcategory") && s.length == 2) return idNames(db.get("forumCategories"));
                if (get && res.equals("fcategory_count")) return forumCategoryCounts(stamp(s, 2));
                if (get && res.equals("notification")) return new JSONObject().put("count", notifications(s[2]));
                if (get && res.equals("fsubcategory") && s.length == 4) return idNames(subcategories(num(s[3])));
                if (post && res.equals("fsubcategory")) return addSubcategory(in);
                if (get && res.equals("fsubcategory_count")) return subcategoryCounts(num(s[2]), stamp(s, 3));
                if (res.equals("fposts")) {
                    if (get && s.length == 3) return postJson(find("posts", num(s[2])));
                    if (get) return postsOf(num(q.get("subcategory")));
                    if (post) return addPost(in);
                    if (put) return vote("posts", "postVotes", "post", num(s[2]), in);
                }
                if (res.equals("fcomments")) {
                    if (get) return commentPage(num(q.get("post")), q.containsKey("page") ? num(q.get("page")) : 1);
                    if (post) return addComment(in);
                    if (put) return vote("comments", "commentVotes", "comment", num(s[2]), in);
                }
                if (get && res.equals("fpostvotes")) return ownVotes("postVotes", "post", num(q.get("voter")));
                if (get && res.equals("fcommentvotes")) return ownVotes("commentVotes", "comment", num(q.get("voter")));
                if (get && res.equals("chatroom")) return new JSONArray(db.get("rooms"));
                if (post && res.equals("users")) return user(in);
                return null;
        }
        return null;
    }

    // ---- helpers on the data ----

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    private static LocalDateTime time(JSONObject row) {
        return LocalDateTime.parse(row.optString("datetime"), ISO);
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(ISO);
    }

    /** "dd/mm/yyyy/hh" as path segments from index i. */
    private static LocalDateTime stamp(String[] s, int i) {
        return LocalDateTime.of(num(s[i + 2]), num(s[i + 1]), num(s[i]), num(s[i + 3]), 0);
    }

    private static boolean newer(JSONObject row, LocalDateTime stamp) {
        return time(row).isAfter(stamp);
    }

    private JSONObject find(String table, int id) throws JSONException {
        String key = table.equals("articles") || table.equals("categories") ? "pk" : "id";
        for (JSONObject row : db.get(table))
            if (row.getInt(key) == id) return row;
        return null;
    }

    private int nextId(String table) throws JSONException {
        int max = 0;
        for (JSONObject row : db.get(table)) max = Math.max(max, row.getInt("id"));
        return max + 1;
    }

    private List<JSONObject> where(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : db.get(table)) if (p.test(row)) out.add(row);
        return out;
    }

    /** The predicates below run inside lambdas, so JSONException is rethrown unchecked. */
    private static boolean has(JSONObject row, String key, Object value) {
        try {
            return row.get(key).toString().equals(value.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Comparator<JSONObject> byTime() {
        return Comparator.comparing(r -> r.optString("datetime"));
    }

    // ---- news ----

    private Predicate<JSONObject> inCategory(int catPk) throws JSONException {
        JSONObject cat = find("categories", catPk);
        String title = cat == null ? null : cat.getString("title");
        return a -> {
            JSONArray topics = a.optJSONArray("topics");
            for (int i = 0; i < topics.length(); i++)
                if (topics.optString(i).equals(title)) return true;
            return false;
        };
    }

    private JSONArray newsPage(Predicate<JSONObject> filter, int page) throws JSONException {
        List<JSONObject> list = where("articles", filter);
        list.sort(byTime().thenComparing(r -> r.optInt("pk")).reversed());
        JSONArray out = new JSONArray();
        for (int i = page * NEWS_PAGE; i < list.size() && i < (page + 1) * NEWS_PAGE; i++) {
            JSONObject a = list.get(i);
            out.put(new JSONObject().put("pk", a.getInt("pk")).put("fields", new JSONObject()
                    .put("title", a.getString("title")).put("summary", a.getString("summary"))
                    .put("datetime", a.getString("datetime"))));
        }
        return out;
    }

    private JSONArray categories() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : db.get("categories"))
            out.put(new JSONObject().put("pk", c.getInt("pk")).put("fields",
                    new JSONObject().put("slug", c.getString("slug")).put("title", c.getString("title"))));
        return out;
    }

    private JSONArray categoryCounts(LocalDateTime stamp) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : db.get("categories")) {
            Predicate<JSONObject> cat = inCategory(c.getInt("pk"));
            int n = 0;
            for (JSONObject a : db.get("articles")) if (cat.test(a) && newer(a, stamp)) n++;
            out.put(new JSONObject().put(Integer.toString(c.getInt("pk")), Integer.toString(n)));
        }
        return out;
    }

    private JSONObject article(int pk) throws JSONException {
        JSONObject a = find("articles", pk);
        if (a == null) return null;
        JSONArray topics = new JSONArray();
        JSONArray names = a.getJSONArray("topics");
        for (int i = 0; i < names.length(); i++) topics.put(new JSONObject().put("title", names.getString(i)));
        return new JSONObject().put("id", pk).put("title", a.getString("title")).put("content", a.getString("content"))
                .put("summary", a.getString("summary")).put("datetime", a.getString("datetime"))
                .put("slug", a.getString("slug")).put("topic", topics);
    }

    private JSONObject articleComments(int pk) throws JSONException {
        if (find("articles", pk) == null) return null;
        List<JSONObject> list = where("articleComments", c -> has(c, "post_id", pk));
        list.sort(byTime());
        JSONArray out = new JSONArray();
        for (JSONObject c : list)
            out.put(new JSONObject().put("name", c.getString("name")).put("datetime", c.getString("datetime"))
                    .put("content", c.getString("content")));
        return new JSONObject().put("id", pk).put("comments", out);
    }

    private JSONObject addArticleComment(JSONObject in) throws JSONException {
        int pk = in.getInt("post_id");
        if (find("articles", pk) == null) return null;
        JSONObject c = new JSONObject().put("id", nextId("articleComments")).put("post_id", pk)
                .put("name", in.getString("name")).put("email", in.getString("email"))
                .put("content", in.getString("content")).put("datetime", now());
        db.get("articleComments").add(c);
        return c;
    }

    // ---- forum ----

    private static JSONArray idNames(List<JSONObject> rows) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : rows) out.put(new JSONObject().put("id", r.getInt("id")).put("name", r.getString("name")));
        return out;
    }

    private List<JSONObject> subcategories(int category) {
        return where("subcategories", s -> has(s, "category", category));
    }

    private int newPosts(Predicate<JSONObject> inSub, LocalDateTime stamp) throws JSONException {
        int n = 0;
        for (JSONObject p : db.get("posts")) if (inSub.test(p) && newer(p, stamp)) n++;
        return n;
    }

    private JSONArray forumCategoryCounts(LocalDateTime stamp) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : db.get("forumCategories")) {
            List<String> subs = new ArrayList<>();
            for (JSONObject s : subcategories(c.getInt("id"))) subs.add(s.get("id").toString());
            int n = newPosts(p -> subs.contains(p.opt("subcategory").toString()), stamp);
            out.put(new JSONObject().put(Integer.toString(c.getInt("id")), Integer.toString(n)));
        }
        return out;
    }

    private JSONArray subcategoryCounts(int category, LocalDateTime stamp) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : subcategories(category)) {
            int id = s.getInt("id");
            out.put(new JSONObject().put(Integer.toString(id), Integer.toString(newPosts(p -> has(p, "subcategory", id), stamp))));
        }
        return out;
    }

    private JSONObject addSubcategory(JSONObject in) throws JSONException {
        JSONObject s = new JSONObject().put("id", nextId("subcategories")).put("name", in.getString("name"))
                .put("category", in.getInt("category")).put("author", in.optInt("author"));
        db.get("subcategories").add(s);
        return new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name"));
    }

    /** Comments by others on the posts written by the user with this email. */
    private int notifications(String email) throws JSONException {
        int n = 0;
        for (JSONObject u : where("users", u -> u.optString("email").equalsIgnoreCase(email)))
            for (JSONObject p : where("posts", p -> has(p, "author", u.opt("id"))))
                n += where("comments", c -> has(c, "post", p.opt("id")) && !has(c, "author", u.opt("id"))).size();
        return n;
    }

    private String userName(int id) throws JSONException {
        JSONObject u = find("users", id);
        return u == null ? "" : u.getString("name");
    }

    private JSONObject postJson(JSONObject p) throws JSONException {
        if (p == null) return null;
        return new JSONObject().put("id", p.getInt("id")).put("title", p.getString("title"))
                .put("content", p.getString("content")).put("datetime", p.getString("datetime"))
                .put("author", p.getInt("author")).put("author_name", userName(p.getInt("author")))
                .put("vote", p.getInt("vote")).put("subcategory", p.getInt("subcategory"));
    }

    private JSONArray postsOf(int subcategory) throws JSONException {
        List<JSONObject> list = where("posts", p -> has(p, "subcategory", subcategory));
        list.sort(byTime().thenComparing(r -> r.optInt("id")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject p : list) out.put(postJson(p));
        return out;
    }

    private JSONObject addPost(JSONObject in) throws JSONException {
        JSONObject p = new JSONObject().put("id", nextId("posts")).put("title", in.getString("title"))
                .put("content", in.getString("content")).put("datetime", now()).put("author", in.getInt("author"))
                .put("vote", in.optInt("vote")).put("subcategory", in.getInt("subcategory"));
        db.get("posts").add(p);
        return postJson(p);
    }

    private JSONObject commentJson(JSONObject c) throws JSONException {
        return new JSONObject().put("id", c.getInt("id")).put("content", c.getString("content"))
                .put("datetime", c.getString("datetime")).put("author", c.getInt("author"))
                .put("author_name", userName(c.getInt("author"))).put("vote", c.getInt("vote"))
                .put("post", c.getInt("post"));
    }

    private JSONObject commentPage(int post, int page) throws JSONException {
        List<JSONObject> list = where("comments", c -> has(c, "post", post));
        list.sort(byTime().thenComparing(r -> r.optInt("id")));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * COMMENT_PAGE; i < list.size() && i < page * COMMENT_PAGE; i++)
            results.put(commentJson(list.get(i)));
        String base = FORUM + "/fapi/fcomments/?post=" + post + "&format=json&page=";
        return new JSONObject().put("count", list.size())
                .put("next", page * COMMENT_PAGE < list.size() ? base + (page + 1) : JSONObject.NULL)
                .put("previous", page > 1 ? base + (page - 1) : JSONObject.NULL)
                .put("results", results);
    }

    private JSONArray addComment(JSONObject in) throws JSONException {
        int author = in.getInt("author");
        JSONObject c = new JSONObject().put("id", nextId("comments")).put("content", in.getString("content"))
                .put("datetime", now()).put("author", author).put("vote", in.optInt("vote"))
                .put("post", in.getInt("post"));
        db.get("comments").add(c);
        JSONObject fields = new JSONObject(c.toString());
        fields.remove("id");
        return new JSONArray().put(new JSONObject().put("pk", c.getInt("id")).put("fields", fields))
                .put(new JSONObject().put("pk", author).put("fields", new JSONObject().put("name", userName(author))));
    }

    /** One vote per voter and item; a new vote by the same voter replaces the earlier one. */
    private JSONObject vote(String table, String votes, String key, int id, JSONObject in) throws JSONException {
        JSONObject item = find(table, id);
        if (item == null) return null;
        int voter = in.getInt("voter"), value = in.getInt("vote") > 0 ? 1 : -1;
        List<JSONObject> mine = where(votes, v -> has(v, key, id) && has(v, "voter", voter));
        JSONObject v = mine.isEmpty() ? null : mine.get(0);
        if (v == null) {
            v = new JSONObject().put("id", nextId(votes)).put("voter", voter).put(key, id).put("vote", 0);
            db.get(votes).add(v);
        }
        item.put("vote", item.getInt("vote") - v.getInt("vote") + value);
        v.put("vote", value);
        return new JSONObject().put("id", id).put("vote", item.getInt("vote"));
    }

    private JSONObject ownVotes(String votes, String key, int voter) throws JSONException {
        JSONArray results = new JSONArray();
        for (JSONObject v : where(votes, v -> has(v, "voter", voter)))
            results.put(new JSONObject().put("id", v.getInt("id")).put(key, v.getInt(key)).put("vote", v.getInt("vote")));
        return new JSONObject().put("results", results).put("next", JSONObject.NULL).put("previous", JSONObject.NULL);
    }

    /** Users are keyed by email: the same email always gets the same id. */
    private JSONObject user(JSONObject in) throws JSONException {
        String email = in.getString("email");
        List<JSONObject> known = where("users", u -> u.optString("email").equalsIgnoreCase(email));
        JSONObject u = known.isEmpty() ? null : known.get(0);
        if (u == null) {
            u = new JSONObject().put("id", nextId("users")).put("name", in.optString("name")).put("email", email);
            db.get("users").add(u);
        }
        return u;
    }
}
