package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's real backend (which can't be had): the catalogue part, i.e. categories,
 * anchors, products and their pairings read from stubs/backend/data.json, plus the JSON shapes
 * the app parses (Anchor, Product, AnchProd, NavCat). Nothing here changes after loading, so any
 * thread may read it.
 */
final class Catalog {

    /** One AnchProd item: an anchor selling a product, known to the app by its own id. */
    static final class Pair {
        final String id, aid, pid;

        Pair(String id, String aid, String pid) {
            this.id = id;
            this.aid = aid;
            this.pid = pid;
        }
    }

    final JSONObject app;
    final JSONArray tree;
    final Map<String, JSONObject> platforms = new HashMap<>();
    final Map<String, String> catNames = new HashMap<>();
    final Map<String, JSONObject> anchors = new LinkedHashMap<>();
    final Map<String, JSONObject> products = new LinkedHashMap<>();
    final List<Pair> pairs = new ArrayList<>();
    final Map<String, Pair> pairById = new HashMap<>();
    private final Map<String, List<Pair>> byAnchor = new HashMap<>();

    Catalog(Path file) throws IOException, JSONException {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        app = d.getJSONObject("app");
        tree = d.getJSONArray("cats");
        JSONObject plats = d.getJSONObject("platforms");
        for (Iterator<String> it = plats.keys(); it.hasNext(); ) {
            String k = it.next();
            platforms.put(k, plats.getJSONObject(k));
        }
        for (JSONObject c : flatCats()) catNames.put(c.getString("_id"), c.getString("name"));
        JSONArray a = d.getJSONArray("anchors");
        for (int i = 0; i < a.length(); i++) anchors.put(a.getJSONObject(i).getString("_id"), a.getJSONObject(i));
        JSONArray p = d.getJSONArray("products");
        for (int i = 0; i < p.length(); i++) products.put(p.getJSONObject(i).getString("_id"), p.getJSONObject(i));
        JSONArray ps = d.getJSONArray("pairs");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.getJSONObject(i);
            Pair pr = new Pair(o.getString("_id"), o.getString("anchor"), o.getString("product"));
            if (!anchors.containsKey(pr.aid) || !products.containsKey(pr.pid)) {
                throw new JSONException("pair " + pr.id + " names an unknown anchor or product");
            }
            pairs.add(pr);
            pairById.put(pr.id, pr);
            byAnchor.computeIfAbsent(pr.aid, k -> new ArrayList<>()).add(pr);
        }
    }

    /** Top-level categories followed by each one's subs, without "sub" (the cat/l/m shape). */
    List<JSONObject> flatCats() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < tree.length(); i++) {
            JSONObject c = tree.getJSONObject(i);
            out.add(copy(c, "sub"));
            JSONArray sub = c.optJSONArray("sub");
            for (int j = 0; sub != null && j < sub.length(); j++) out.add(copy(sub.getJSONObject(j), "sub"));
        }
        return out;
    }

    List<Pair> pairsOf(String aid) {
        List<Pair> l = byAnchor.get(aid);
        return l == null ? Collections.<Pair>emptyList() : l;
    }

    JSONObject anchorOf(Pair p) {
        return anchors.get(p.aid);
    }

    JSONObject productOf(Pair p) {
        return products.get(p.pid);
    }

    /** Short-video mode: i_status 2 and not live now. */
    static boolean isVideo(JSONObject anchor) {
        return anchor.optInt("i_status") == 2 && anchor.optInt("status") != 2;
    }

    /** A product belongs to a category (sub-categories included) when its "cats" lists it. */
    boolean inCat(String pid, String cid) {
        JSONArray cats = products.get(pid).optJSONArray("cats");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            if (cid.equals(cats.optString(i))) return true;
        }
        return false;
    }

    /** True when any token occurs in the product's name, keywords or category names; no tokens match all. */
    boolean matches(String pid, String[] tokens) {
        if (tokens.length == 0) return true;
        JSONObject p = products.get(pid);
        StringBuilder text = new StringBuilder(p.optString("name")).append(' ').append(p.optString("keywords"));
        JSONArray cats = p.optJSONArray("cats");
        for (int i = 0; cats != null && i < cats.length(); i++) text.append(' ').append(catNames.get(cats.optString(i)));
        return containsAny(text.toString(), tokens);
    }

    static boolean containsAny(String text, String[] tokens) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String k : tokens) {
            if (t.contains(k.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** The product as the app reads it, images made absolute on {@code base}. */
    JSONObject product(String pid, String base) throws JSONException {
        JSONObject p = copy(products.get(pid));
        p.put("image", abs(base, p.optString("image")));
        p.put("gif2", abs(base, p.optString("gif2")));
        JSONArray album = new JSONArray();
        JSONArray src = products.get(pid).optJSONArray("album");
        for (int i = 0; src != null && i < src.length(); i++) album.put(abs(base, src.optString(i)));
        p.put("album", album);
        return p;
    }

    /**
     * The anchor as the app reads it: platform object, absolute images (image1 falls back to
     * image), prod_count and sold over all its products; "products" holds {@code prods} when given.
     */
    JSONObject anchor(String aid, String base, List<Pair> prods) throws JSONException {
        JSONObject src = anchors.get(aid);
        JSONObject a = copy(src);
        a.put("platform", copy(platforms.get(src.getString("platform"))));
        a.put("image", abs(base, src.optString("image")));
        a.put("image1", abs(base, src.optString("image1", src.optString("image"))));
        int sold = 0;
        for (Pair p : pairsOf(aid)) sold += products.get(p.pid).optInt("sales");
        a.put("prod_count", pairsOf(aid).size());
        a.put("sold", sold);
        if (prods != null) {
            JSONArray arr = new JSONArray();
            for (Pair p : prods) arr.put(product(p.pid, base));
            a.put("products", arr);
        }
        return a;
    }

    /** An AnchProd item: {"_id","anchor","product":[Product]}. */
    JSONObject item(Pair p, String base) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("_id", p.id);
        o.put("anchor", anchor(p.aid, base, null));
        o.put("product", new JSONArray().put(product(p.pid, base)));
        return o;
    }

    private static String abs(String base, String rel) {
        return rel.isEmpty() || rel.startsWith("http") ? rel : base + "/" + rel;
    }

    private static JSONObject copy(JSONObject src, String... skip) throws JSONException {
        JSONObject o = new JSONObject();
        for (Iterator<String> it = src.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!java.util.Arrays.asList(skip).contains(k)) o.put(k, src.get(k));
        }
        return o;
    }
}
