package info.it.dgo.ui.b;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我收藏的主播商品
 */
public class MyAnchProd extends AnchProd {
    /*收藏的主播商品ID*/
    private String apid;

    public MyAnchProd() {
        super();
    }

    /**
     * Static, so it hides AnchProd.parse. Reads one user/fav/p row the way AnchProd.parse reads an
     * item: its own "_id" (the favourite record) becomes the id, "apid" names the favourited item,
     * and "anchor" and "product" fill the rest.
     */
    public static MyAnchProd parse(JSONObject obj) {
        MyAnchProd ap = new MyAnchProd();
        List<Product> plist = new ArrayList<>();
        try {
            JSONArray array = obj.optJSONArray("product");

            for (int i = 0; i < array.length(); i++) {
                try {
                    if (array.get(i) != null) {
                        Product p = Product.parse(array.getJSONObject(i));
                        plist.add(p);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ap.setProduct(plist);
        } catch (Exception e) {
            // No product array: a single "product" object, if any, goes to product2.
            JSONObject j = obj.optJSONObject("product");
            if (j != null) {
                ap.setProduct2(Product.parse(j));
            }
        }

        JSONObject obj2 = obj.optJSONObject("anchor");
        if (obj2 != null) {
            ap.setAnchor(Anchor.parse(obj2));
        }
        ap.setId(obj.optString("_id"));
        ap.apid = obj.optString("apid");

        return ap;
    }

    public String getApid() {
        return apid;
    }
}
