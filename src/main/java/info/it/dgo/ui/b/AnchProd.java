/*
 * Builds a pairing of one anchor with its products from a JSON object. parse and parse3 differ
 * only in the key they first try as a product array: "product" versus "products". When that array
 * is absent or not an array, the resulting exception sends them to read "product" as a single
 * object into product2 instead. Both then parse the nested "anchor" and the "_id" string. isOpen
 * and isFollow are never read from JSON and change only through their setters.
 */
package info.it.dgo.ui.b;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主播与商品
 */
public class AnchProd {
    private String id; //主播商品ID
    private Anchor anchor; //主播
    /**
     * Set only when the product array was parsed; stays null when parsing fell back to the
     * single-object path.
     */
    private List<Product> product; //商品集合
    /**
     * Set only on the fallback path, when the product key holds one object rather than an array.
     */
    private Product product2; //商品
    private boolean isOpen;

    public static AnchProd parse(JSONObject obj) {
        AnchProd ap = new AnchProd();
        List<Product> plist = new ArrayList<>();
        try {
            JSONArray array = obj.optJSONArray("product");

            // optJSONArray returns null for a missing or non-array value, so array.length() throws
            // here and control jumps to the outer catch below.
            for (int i = 0; i < array.length(); i++) {
                try {
                    // A JSONException for one element is printed and that element skipped. Other
                    // exceptions from Product.parse, such as a non-numeric sales value, escape to
                    // the outer catch and leave product unset.
                    if (array.get(i) != null) {
                        plist.add(Product.parse(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ap.setProduct(plist);
        } catch (Exception e) {
            // On this path the product list is never assigned, so at most one of product and
            // product2 ends up set.
            JSONObject productObj = obj.optJSONObject("product");
            if (productObj != null) {
                ap.setProduct2(Product.parse(productObj));
            }
        }

        JSONObject anchorObj = obj.optJSONObject("anchor");
        if (anchorObj != null) {
            ap.setAnchor(Anchor.parse(anchorObj));
        }
        // optString gives an empty string when _id is missing.
        ap.id = obj.optString("_id");

        return ap;
    }

    public static AnchProd parse3(JSONObject obj) {
        AnchProd ap = new AnchProd();
        List<Product> plist = new ArrayList<>();
        try {
            // Same steps as parse except that the array is read from "products"; the single-object
            // fallback still reads "product".
            JSONArray array = obj.optJSONArray("products");

            for (int i = 0; i < array.length(); i++) {
                try {
                    if (array.get(i) != null) {
                        plist.add(Product.parse(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ap.setProduct(plist);
        } catch (Exception e) {
            JSONObject productObj = obj.optJSONObject("product");
            if (productObj != null) {
                ap.setProduct2(Product.parse(productObj));
            }
        }

        JSONObject anchorObj = obj.optJSONObject("anchor");
        if (anchorObj != null) {
            ap.setAnchor(Anchor.parse(anchorObj));
        }
        ap.id = obj.optString("_id");

        return ap;
    }

    public static AnchProd parse2(JSONObject obj) {
        AnchProd ap = new AnchProd();


        return ap;
    }

    /**
     * Defaults to false; neither parser sets it.
     */
    private boolean isFollow = false;

    public Product getProduct2() {
        return product2;
    }

    public void setProduct2(Product product2) {
        this.product2 = product2;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    public List<Product> getProduct() {
        return product;
    }

    public void setProduct(List<Product> product) {
        this.product = product;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isFollow() {
        return isFollow;
    }

    public void setFollow(boolean follow) {
        isFollow = follow;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    @Override
    public String toString() {
        return "AnchProd{" +
                "id='" + id + '\'' +
                ", anchor=" + anchor +
                ", product=" + product +
                ", isOpen=" + isOpen +
                '}';
    }
}
