package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's real backend, which can't be had. Answers every path NetClient calls
 * (POST /api/&lt;path&gt; with a JSON body: user/rol, app/c, cat/l/..., prod/..., anchor/..., user/...)
 * from the data in stubs/backend/data.json, keeps users, favourites and behaviour events in
 * memory, answers any /img/... with one small PNG and /apk/dgo.apk with a few bytes.
 * Binds 127.0.0.1 only; requests are served on several threads.
 */
public final class BackendServer {

    /** An 8x8 light grey PNG, the picture behind every /img/... URL. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mO4iwMwDC0JAMOIpcG7biBmAAAAAElFTkSuQmCC");
    /** An empty zip archive, the "download" behind the update URL. */
    private static final byte[] APK = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final int KWREC_COUNT = 8, ANC_REC_COUNT = 6, BEH_KW_COUNT = 10, MAX_EVENTS = 500;

    /** A request that lacks a key or has a bad value: answered with code 400. */
    private static final class BadRequest extends Exception {
        BadRequest(String msg) {
            super(msg);
        }
    }

    private interface Endpoint {
        JSONObject handle(User u, JSONObject req) throws Exception;
    }

    /** One device's user and its state; guarded by its own monitor. */
    private static final class User {
        final String uid, token;
        /** aid → favourite record id, oldest first. */
        final LinkedHashMap<String, String> favAnchors = new LinkedHashMap<>();
        /** AnchProd item id → favourite record id, oldest first. */
        final LinkedHashMap<String, String> favPairs = new LinkedHashMap<>();
        final List<JSONObject> events = new ArrayList<>();
        final Map<String, Integer> turns = new HashMap<>();

        User(String uid, String token) {
            this.uid = uid;
            this.token = token;
        }

        /** How often {@code key} was asked before; each call counts. */
        synchronized int turn(String key) {
            int n = turns.getOrDefault(key, 0);
            turns.put(key, n + 1);
            return n;
        }
    }

    private final Catalog cat;
    private final HttpServer server;
    private final ExecutorService pool;
    private final String base;
    private final Map<String, Endpoint> routes = new HashMap<>();
    /** Users by device id and by uid; guarded by {@code users}. */
    private final Map<String, User> users = new HashMap<>(), byUid = new HashMap<>();
    private final AtomicInteger favIds = new AtomicInteger();
    /** For tests: while down, every request fails with HTTP 503, as when the backend can't be reached; while held, API calls wait (ten seconds at most). */
    public volatile boolean down, held;
    /** For tests: how many requests have been answered, failed ones too, by "&lt;uid&gt; &lt;path after /api/&gt;". */
    private final Map<String, AtomicInteger> answered = new ConcurrentHashMap<>();

    private BackendServer(int port) throws IOException, JSONException {
        cat = new Catalog(Paths.get("stubs", "backend", "data.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        routes.put("app/c", this::appCheck);
        routes.put("cat/l/tree", (u, r) -> ok(cat.tree));
        routes.put("cat/l/m", (u, r) -> ok(new JSONArray(cat.flatCats())));
        routes.put("prod/l", this::prodList);
        routes.put("prod/q", this::prodQuery);
        routes.put("prod/similar", this::prodSimilar);
        routes.put("anchor/q", this::anchorQuery);
        routes.put("anchor/p", this::anchorProds);
        routes.put("anchor/similar", this::anchorSimilar);
        routes.put("anchor/stat", this::anchorStat);
        routes.put("user/anchor/i", this::anchorInfo);
        routes.put("user/fav/anchor", this::favAnchor);
        routes.put("user/fav/prod", this::favProd);
        routes.put("user/fav/p", this::myFavProds);
        routes.put("user/fav/a", this::myFavAnchors);
        routes.put("user/kwrec", (u, r) -> ok(rotate(u, "kwrec", keywordPool(), KWREC_COUNT)));
        routes.put("user/anc_rec", (u, r) -> ok(rotate(u, "anc_rec", anchorNamePool(), ANC_REC_COUNT)));
        routes.put("user/beh_kw", this::behKeywords);
        routes.put("user/beh", this::beh);
        server.createContext("/", this::serve);
        pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1:{@code port} (0 = any free port) with the data of the working directory. */
    public static BackendServer start(int port) throws IOException {
        BackendServer s;
        try {
            s = new BackendServer(port);
        } catch (JSONException e) {
            throw new IOException("bad stubs/backend/data.json: " + e.getMessage(), e);
        }
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;", the value for Consts.RES_HOST and Consts.IMG_HOST. */
    public String base() {
        return base;
    }

    /** The behaviour events (user/beh) user {@code uid} reported, oldest first. */
    public List<JSONObject> events(String uid) {
        User u;
        synchronized (users) {
            u = byUid.get(uid);
        }
        if (u == null) return Collections.emptyList();
        synchronized (u) {
            return new ArrayList<>(u.events);
        }
    }

    /** How many requests of user {@code uid} to /api/{@code path} have been answered so far, 503s included. */
    public int answered(String uid, String path) {
        AtomicInteger n = answered.get(uid + " " + path);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println(s.base());
    }

    // ---- transport ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), body = null;
        try {
            if (path.startsWith("/api/")) body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (down) {
                ex.sendResponseHeaders(503, -1);
            } else if (body != null) {
                send(ex, "application/json; charset=utf-8", api(path.substring(5), body).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                send(ex, "image/png", PNG);
            } else if (path.equals("/apk/dgo.apk")) {
                send(ex, "application/vnd.android.package-archive", APK);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
            if (body != null) answered.computeIfAbsent(uidOf(body) + " " + path.substring(5), k -> new AtomicInteger()).incrementAndGet();
        }
    }

    /** The uid a request body names, or "" when it names none or is not JSON. */
    private static String uidOf(String body) {
        try {
            return new JSONObject(body).optString("uid");
        } catch (JSONException e) {
            return "";
        }
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject api(String path, String body) {
        try {
            for (int i = 0; held && i < 1000; i++) Thread.sleep(10);
            Endpoint e = routes.get(path);
            if (e == null && !path.equals("user/rol")) return err(404, "unknown path: " + path);
            JSONObject req;
            try {
                req = new JSONObject(body);
            } catch (JSONException x) {
                return err(400, "body is not a JSON object");
            }
            if (e == null) return rol(req);
            User u = signedIn(req);
            // The update check goes out beside the first sign-in, so it needs no user.
            if (u == null && !path.equals("app/c")) return err(401, "unknown uid or bad token");
            return e.handle(u, req);
        } catch (BadRequest | JSONException x) {
            return err(400, x.getMessage());
        } catch (Exception x) {
            return err(500, String.valueOf(x));
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject err(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg == null ? "" : msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- identity ----

    private JSONObject rol(JSONObject req) throws JSONException {
        String device = req.optString("i");
        if (device.isEmpty()) return err(1, "no device id");
        User u;
        synchronized (users) {
            u = users.get(device);
            if (u == null) {
                u = new User("u" + (users.size() + 1), UUID.randomUUID().toString().replace("-", ""));
                users.put(device, u);
                byUid.put(u.uid, u);
            }
        }
        return ok(new JSONObject().put("uid", u.uid).put("token", u.token));
    }

    private User signedIn(JSONObject req) {
        synchronized (users) {
            User u = byUid.get(req.optString("uid"));
            return u != null && u.token.equals(req.optString("token")) ? u : null;
        }
    }

    private JSONObject appCheck(User u, JSONObject req) throws JSONException {
        req.getInt("v");
        return ok(new JSONObject().put("v", cat.app.getInt("v")).put("name", cat.app.getString("name"))
                .put("url", base + "/apk/dgo.apk").put("desc", cat.app.optString("desc")));
    }

    // ---- products ----

    /** The AnchProd rows of a prod/l query: each matching anchor once, with its first product in query order. */
    private List<Catalog.Pair> prodRows(JSONObject req, String[] kw) throws BadRequest, JSONException {
        String cid = req.optString("cid");
        boolean byCid = !cid.isEmpty() && !cid.equals("star");
        Predicate<JSONObject> anchorOk = anchorFilter(req.optString("aca"), cid, req.optString("st"));
        List<Catalog.Pair> cand = new ArrayList<>();
        for (Catalog.Pair p : cat.pairs) {
            if (anchorOk.test(cat.anchorOf(p)) && (!byCid || cat.inCat(p.pid, cid)) && cat.matches(p.pid, kw)) cand.add(p);
        }
        cand.sort(order(req.optJSONObject("sort")));
        LinkedHashMap<String, Catalog.Pair> best = new LinkedHashMap<>();
        for (Catalog.Pair p : cand) best.putIfAbsent(p.aid, p);
        return new ArrayList<>(best.values());
    }

    /**
     * Star (aca "star", or cid "star") and mode: st "all" = any anchor, "video" = short-video
     * anchors, absent = the live list (every anchor not in short-video mode).
     */
    private static Predicate<JSONObject> anchorFilter(String aca, String cid, String st) throws BadRequest {
        if (!aca.isEmpty() && !aca.equals("star")) throw new BadRequest("unknown aca: " + aca);
        boolean star = aca.equals("star") || cid.equals("star");
        if (!st.isEmpty() && !st.equals("all") && !st.equals("video")) throw new BadRequest("unknown st: " + st);
        return a -> (!star || a.optBoolean("star"))
                && (st.equals("all") || Catalog.isVideo(a) == st.equals("video"));
    }

    /** {"sales":-1}, {"price":1} or {"anchor_aud":1}: that value, ascending for a positive sign; default most sales first. */
    private Comparator<Catalog.Pair> order(JSONObject sort) throws BadRequest, JSONException {
        if (sort == null || sort.length() == 0) {
            return Comparator.comparingLong((Catalog.Pair p) -> cat.productOf(p).optLong("sales")).reversed();
        }
        String key = sort.keys().next();
        Comparator<Catalog.Pair> c;
        if (key.equals("sales")) c = Comparator.comparingLong(p -> cat.productOf(p).optLong("sales"));
        else if (key.equals("price")) c = Comparator.comparingLong(p -> cat.productOf(p).optLong("price"));
        else if (key.equals("anchor_aud")) c = Comparator.comparingLong(p -> cat.anchorOf(p).optLong("aud"));
        else throw new BadRequest("unknown sort key: " + key);
        return sort.getInt(key) < 0 ? c.reversed() : c;
    }

    private JSONObject prodList(User u, JSONObject req) throws Exception {
        String[] kw = tokens(req.optString("kw"));
        List<Catalog.Pair> rows = prodRows(req, kw);
        JSONObject res = ok(items(page(rows, req)));
        if (rows.isEmpty() && kw.length > 0) {
            // Nothing matched the words: "data2" offers the same query without them.
            res.put("data2", items(head(prodRows(req, new String[0]), req.getInt("limit"))));
        }
        return res;
    }

    /** prod/q: the AnchProd items of one product (pid), or of all products when no pid is sent. */
    private JSONObject prodQuery(User u, JSONObject req) throws Exception {
        String pid = req.optString("pid");
        List<Catalog.Pair> rows = new ArrayList<>();
        for (Catalog.Pair p : cat.pairs) if (pid.isEmpty() || p.pid.equals(pid)) rows.add(p);
        return ok(items(page(rows, req)));
    }

    /**
     * Other products of the product's leaf category (else its top category), one item each, most
     * sales first; an unknown pid gets every product. The page wraps around instead of running out.
     */
    private JSONObject prodSimilar(User u, JSONObject req) throws Exception {
        String pid = req.getString("pid");
        int limit = limit(req);
        JSONObject prod = cat.products.get(pid);
        List<Catalog.Pair> rows = new ArrayList<>();
        if (prod == null) {
            rows.addAll(cat.pairs);
        } else {
            JSONArray cats = prod.optJSONArray("cats");
            int n = cats == null ? 0 : cats.length();
            if (n > 0) addOthersIn(rows, pid, cats.getString(n - 1));
            if (rows.isEmpty() && n > 1) addOthersIn(rows, pid, cats.getString(0));
        }
        rows.sort(order(null));
        LinkedHashMap<String, Catalog.Pair> onePerProduct = new LinkedHashMap<>();
        for (Catalog.Pair p : rows) onePerProduct.putIfAbsent(p.pid, p);
        rows = new ArrayList<>(onePerProduct.values());
        if (rows.isEmpty()) return ok(new JSONArray());
        int pages = (rows.size() + limit - 1) / limit;
        int from = (int) ((Math.max(1, req.getInt("page")) - 1L) % pages) * limit;
        return ok(items(rows.subList(from, Math.min(rows.size(), from + limit))));
    }

    private void addOthersIn(List<Catalog.Pair> rows, String pid, String cid) {
        for (Catalog.Pair p : cat.pairs) if (!p.pid.equals(pid) && cat.inCat(p.pid, cid)) rows.add(p);
    }

    private JSONArray items(List<Catalog.Pair> rows) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Catalog.Pair p : rows) arr.put(cat.item(p, base));
        return arr;
    }

    // ---- anchors ----

    /** anchor/q: anchors by kw (name, title or any product) and cid; products matching first. */
    private JSONObject anchorQuery(User u, JSONObject req) throws Exception {
        String[] kw = tokens(req.optString("kw"));
        List<String> ids = anchorIds(req, kw);
        JSONObject res = ok(anchorsWithProducts(page(ids, req), req, kw));
        if (ids.isEmpty() && kw.length > 0) {
            res.put("data2", anchorsWithProducts(head(anchorIds(req, new String[0]), req.getInt("limit")), req, new String[0]));
        }
        return res;
    }

    private List<String> anchorIds(JSONObject req, String[] kw) throws BadRequest {
        Predicate<JSONObject> star = anchorFilter(req.optString("aca"), req.optString("cid"), "all");
        Predicate<Catalog.Pair> prodOk = prodMatch(req, new String[0]);
        List<String> ids = new ArrayList<>();
        for (JSONObject a : cat.anchors.values()) {
            String aid = a.optString("_id");
            boolean inCid = false, byWord = kw.length == 0 || Catalog.containsAny(a.optString("name") + " " + a.optString("title"), kw);
            for (Catalog.Pair p : cat.pairsOf(aid)) {
                inCid |= prodOk.test(p);
                byWord |= prodOk.test(p) && cat.matches(p.pid, kw);
            }
            if (star.test(a) && inCid && byWord) ids.add(aid);
        }
        return ids;
    }

    /** Items in cid (when a real category is sent) whose product matches kw. */
    private Predicate<Catalog.Pair> prodMatch(JSONObject req, String[] kw) {
        String cid = req.optString("cid");
        boolean byCid = !cid.isEmpty() && !cid.equals("star");
        return p -> (!byCid || cat.inCat(p.pid, cid)) && cat.matches(p.pid, kw);
    }

    private JSONArray anchorsWithProducts(List<String> ids, JSONObject req, String[] kw) throws JSONException {
        Predicate<Catalog.Pair> first = prodMatch(req, kw);
        JSONArray arr = new JSONArray();
        for (String aid : ids) arr.put(cat.anchor(aid, base, matchingFirst(cat.pairsOf(aid), first)));
        return arr;
    }

    private static List<Catalog.Pair> matchingFirst(List<Catalog.Pair> pairs, Predicate<Catalog.Pair> first) {
        List<Catalog.Pair> out = new ArrayList<>();
        for (Catalog.Pair p : pairs) if (first.test(p)) out.add(p);
        for (Catalog.Pair p : pairs) if (!first.test(p)) out.add(p);
        return out;
    }

    /** anchor/p: the anchor's items from (page-1)*limit, skipping the {@code at} rows already held when at &lt; limit. */
    private JSONObject anchorProds(User u, JSONObject req) throws Exception {
        String aid = req.getString("aid");
        if (!cat.anchors.containsKey(aid)) return err(1, "no such anchor: " + aid);
        int limit = limit(req), at = req.optInt("at");
        List<Catalog.Pair> all = cat.pairsOf(aid);
        long from = (Math.max(1, req.getInt("page")) - 1L) * limit + (at > 0 && at < limit ? at : 0);
        int f = (int) Math.min(all.size(), from);
        return ok(items(all.subList(f, Math.min(all.size(), f + limit))));
    }

    /**
     * Other anchors with products in one of "cats" (or star anchors for aca "star", those without
     * products too), short-video ones for type 1 and the others otherwise; each call starts further
     * on, since page stays 1.
     */
    private JSONObject anchorSimilar(User u, JSONObject req) throws Exception {
        String aid = req.getString("aid");
        int limit = limit(req);
        boolean star = "star".equals(req.optString("aca")), video = req.optInt("type") == 1;
        JSONArray cats = req.optJSONArray("cats");
        Predicate<Catalog.Pair> inCats = p -> {
            for (int i = 0; cats != null && i < cats.length(); i++) if (cat.inCat(p.pid, cats.optString(i))) return true;
            return cats == null || cats.length() == 0;
        };
        List<String> ids = new ArrayList<>();
        for (JSONObject a : cat.anchors.values()) {
            String id = a.optString("_id");
            if (id.equals(aid) || (star && !a.optBoolean("star")) || Catalog.isVideo(a) != video) continue;
            if (cat.pairsOf(id).stream().anyMatch(inCats) || (cats == null && cat.pairsOf(id).isEmpty())) ids.add(id);
        }
        JSONArray arr = new JSONArray();
        if (!ids.isEmpty()) {
            int start = (int) (((long) u.turn("anchor/similar") + Math.max(1, req.optInt("page", 1)) - 1) * limit % ids.size());
            for (int i = 0; i < Math.min(limit, ids.size()); i++) {
                String id = ids.get((start + i) % ids.size());
                arr.put(cat.anchor(id, base, matchingFirst(cat.pairsOf(id), inCats)));
            }
        }
        return ok(arr);
    }

    private JSONObject anchorStat(User u, JSONObject req) throws Exception {
        JSONObject a = cat.anchors.get(req.getString("id"));
        if (a == null) return err(1, "no such anchor");
        return ok(new JSONObject().put("status", a.optInt("status")).put("link", a.optString("link")));
    }

    // ---- the user's own ----

    private JSONObject anchorInfo(User u, JSONObject req) throws Exception {
        String aid = req.getString("aid");
        if (!cat.anchors.containsKey(aid)) return err(1, "no such anchor: " + aid);
        synchronized (u) {
            return ok(new JSONObject().put("fav", u.favAnchors.containsKey(aid)));
        }
    }

    private JSONObject favAnchor(User u, JSONObject req) throws Exception {
        String aid = req.getString("aid");
        if (!cat.anchors.containsKey(aid)) return err(1, "no such anchor: " + aid);
        return ok(new JSONObject().put("fav", toggle(u, u.favAnchors, aid, req)));
    }

    private JSONObject favProd(User u, JSONObject req) throws Exception {
        String apid = req.getString("pid");
        if (!cat.pairById.containsKey(apid)) return err(1, "no such item: " + apid);
        return ok(new JSONObject().put("fav", toggle(u, u.favPairs, apid, req)));
    }

    /** val 1 adds (keeping an existing record), val 0 removes; returns whether it is a favourite now. */
    private boolean toggle(User u, Map<String, String> favs, String key, JSONObject req) throws Exception {
        int val = req.getInt("val");
        if (val != 0 && val != 1) throw new BadRequest("val must be 0 or 1");
        synchronized (u) {
            if (val == 0) favs.remove(key);
            else if (!favs.containsKey(key)) favs.put(key, "f" + favIds.incrementAndGet());
            return val == 1;
        }
    }

    /** The user's favourite items, newest first: {"_id":record,"apid","anchor","product":[...]}. */
    private JSONObject myFavProds(User u, JSONObject req) throws Exception {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, String> f : page(newestFirst(u, u.favPairs), req)) {
            JSONObject o = cat.item(cat.pairById.get(f.getKey()), base);
            arr.put(o.put("_id", f.getValue()).put("apid", f.getKey()));
        }
        return ok(arr);
    }

    /** The user's favourite anchors, newest first: {"_id":record,"anchor":{... "products"}}. */
    private JSONObject myFavAnchors(User u, JSONObject req) throws Exception {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, String> f : page(newestFirst(u, u.favAnchors), req)) {
            JSONObject a = cat.anchor(f.getKey(), base, cat.pairsOf(f.getKey()));
            arr.put(new JSONObject().put("_id", f.getValue()).put("anchor", a));
        }
        return ok(arr);
    }

    private static List<Map.Entry<String, String>> newestFirst(User u, Map<String, String> favs) {
        synchronized (u) {
            List<Map.Entry<String, String>> l = new ArrayList<>();
            for (Map.Entry<String, String> e : favs.entrySet()) l.add(Map.entry(e.getKey(), e.getValue()));
            Collections.reverse(l);
            return l;
        }
    }

    private JSONObject beh(User u, JSONObject req) throws Exception {
        JSONObject ev = new JSONObject().put("evt", req.getInt("evt")).put("t", System.currentTimeMillis());
        for (String k : new String[]{"aid", "pid", "key", "pci"}) ev.put(k, req.optString(k));
        synchronized (u) {
            u.events.add(ev);
            if (u.events.size() > MAX_EVENTS) u.events.remove(0);
        }
        return new JSONObject().put("code", 0);
    }

    /** The user's search words (evt 3 and 5), newest first, each once. */
    private JSONObject behKeywords(User u, JSONObject req) throws Exception {
        LinkedHashSet<String> words = new LinkedHashSet<>();
        synchronized (u) {
            for (int i = u.events.size() - 1; i >= 0 && words.size() < BEH_KW_COUNT; i--) {
                JSONObject ev = u.events.get(i);
                int evt = ev.optInt("evt");
                String key = ev.optString("key").trim();
                if ((evt == 3 || evt == 5) && !key.isEmpty()) words.add(key);
            }
        }
        return ok(new JSONArray(words));
    }

    /** Product keywords of the data, each once, in data order. */
    private List<String> keywordPool() {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (JSONObject p : cat.products.values()) Collections.addAll(s, tokens(p.optString("keywords")));
        return new ArrayList<>(s);
    }

    private List<String> anchorNamePool() {
        List<String> l = new ArrayList<>();
        for (JSONObject a : cat.anchors.values()) l.add(a.optString("name"));
        return l;
    }

    /** {@code n} entries of {@code pool}, starting {@code n} further on at each call of this user. */
    private static JSONArray rotate(User u, String key, List<String> pool, int n) {
        JSONArray arr = new JSONArray();
        if (pool.isEmpty()) return arr;
        int start = (int) ((long) u.turn(key) * n % pool.size());
        for (int i = 0; i < Math.min(n, pool.size()); i++) arr.put(pool.get((start + i) % pool.size()));
        return arr;
    }

    // ---- request helpers ----

    private static String[] tokens(String s) {
        String t = s.trim();
        return t.isEmpty() ? new String[0] : t.split("\\s+");
    }

    private static int limit(JSONObject req) throws Exception {
        int limit = req.getInt("limit");
        if (limit < 1) throw new BadRequest("limit must be positive");
        return limit;
    }

    /** The rows of page "page" (from 1) of size "limit". */
    private static <T> List<T> page(List<T> all, JSONObject req) throws Exception {
        int limit = limit(req);
        long from = (Math.max(1, req.getInt("page")) - 1L) * limit;
        if (from >= all.size()) return Collections.emptyList();
        return all.subList((int) from, (int) Math.min(all.size(), from + limit));
    }

    private static <T> List<T> head(List<T> all, int n) {
        return all.subList(0, Math.max(0, Math.min(all.size(), n)));
    }
}
