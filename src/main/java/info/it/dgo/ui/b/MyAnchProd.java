package info.it.dgo.ui.b;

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
     * Static, so it hides AnchProd.parse. Reads one user/fav/p row as AnchProd.parse reads an item:
     * its own "_id" (the favourite record) becomes the id, and "apid" names the favourited item.
     */
    public static MyAnchProd parse(JSONObject obj) {
        AnchProd item = AnchProd.parse(obj);
        MyAnchProd ap = new MyAnchProd();
        ap.setId(item.getId());
        ap.setAnchor(item.getAnchor());
        ap.setProduct(item.getProduct());
        ap.setProduct2(item.getProduct2());
        ap.apid = obj.optString("apid");
        return ap;
    }

    public String getApid() {
        return apid;
    }
}
