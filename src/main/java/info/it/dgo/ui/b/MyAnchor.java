/*
 * Parses a followed-anchor record: the outer object supplies its own "_id", and the nested
 * "anchor" object supplies the streamer fields. status, rs and rs_time come from a full
 * Anchor.parse of the nested object, and the other fields are read here directly. aud is derived
 * as in Anchor, but with a stricter first case.
 */
package info.it.dgo.ui.b;

import android.text.TextUtils;

import info.it.dgo.utils.Consts;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我关注的主播
 */
public class MyAnchor extends Anchor {
    /*数据ID*/
    private String mid;

    public MyAnchor() {
        super();
    }


    public static MyAnchor parse(JSONObject obj) {
        MyAnchor a = new MyAnchor();
        a.raw = obj;
        JSONObject anchorObj = obj.optJSONObject("anchor");
        try {
            // mid comes from the outer "_id", while id comes from the nested anchor's "_id".
            a.mid = obj.optString("_id");
            // With no "anchor" object this line throws NullPointerException, so the result keeps
            // only raw and mid.
            a.id = anchorObj.optString("_id");
            // image takes the nested "image1" value, not "image".
            a.image = anchorObj.optString("image1");
            a.demo = anchorObj.has("id");
            a.i_status = anchorObj.optInt("i_status");
            // status, rs and rs_time are read as Anchor.parse reads them.
            Anchor parsed = Anchor.parse(anchorObj);
            a.status = parsed.status;
            a.rs = parsed.rs;
            a.rs_time = parsed.rs_time;
            a.subject = anchorObj.optString("title");
            a.name = anchorObj.optString("name");
            a.start = anchorObj.optBoolean("star");
            a.link = anchorObj.optString("link");
            // An empty link falls back to "home_link".
            if (a.link.equals(""))
                a.link = anchorObj.optString("home_link");
            a.room = anchorObj.optString("room");
            JSONArray array = anchorObj.optJSONArray("products");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    a.products.add(Product.parse(array.optJSONObject(i)));
                }
            }
            JSONObject platform = anchorObj.optJSONObject("platform");
            if (platform != null) {
                a.plat = platform.optString("name");
                a.platIcon = platform.optString("icon");
                if (!TextUtils.isEmpty(a.platIcon)){
                    // Unlike Anchor.parse, the prefix is added to every non-empty icon without a
                    // host check.
                    a.platIcon =String.format("%s/%s", Consts.IMG_HOST,a.platIcon);
                }
            }
            a.aud1 = anchorObj.optInt("aud");
            // A missing or non-numeric fan throws here, so aud is left null while the earlier
            // fields stay set.
            a.fan =  Long.parseLong(anchorObj.optString("fan"));
            if (a.i_status == 2) {
                // aud1 is shown only when status is 2 and both rs and rs_time are true. Otherwise
                // the fan rules apply, so fan 25000 gives 2.5 and then "2 w".
                if (a.status == 2 && a.rs && a.rs_time) {
                    a.aud = a.aud1 + "";
                } else if (a.fan < 10000) {
                    a.aud = a.fan + "";
                } else {
                    a.aud = ((a.fan) / 10000.0) + "";
                    a.aud = (a.aud).split("\\.", 2)[0] + " w";
                }
            } else
                a.aud = a.aud1 + "";
        } catch (Exception e) {
            // 缺少 anchor 或 fan 不是数字时返回已解析的部分
        }
        return a;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

}
