/*
 * Holds one live streamer's profile, product list and derived display flags, filled from a JSON
 * object by parse. parse copies plain fields first and resolves the platform icon against
 * Consts.IMG_HOST. It then flags a recent rs_time stamp and builds the aud display string from
 * fan, status and i_status. dateToStamp converts the rs_time text into epoch milliseconds for that
 * check. Any exception in the first stage returns the partly filled object before fan and aud are
 * set, so aud may be null.
 */
package info.it.dgo.ui.b;

import android.text.TextUtils;

import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.Consts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主播
 */
public class Anchor {
    /*预留的图片地址*/
    protected String image;
    protected String image1;
    /*状态*/
    protected int status;
    /**
     * Is 1 for objects made by the constructors; parse overwrites it, giving 0 when i_status is
     * missing.
     */
    public int i_status = 1;
    public String title;
    /*主播ID*/
    protected String id;
    /*主播名*/
    protected String name;
    /*上线时间*/
    protected Long time;
    /*观众数*/
    protected String aud;
    /**
     * Raw audience count from JSON; aud holds the display text derived from it or from fan.
     */
    protected int aud1;
    /*所属平台名称*/
    protected String plat;
    /*所属平台图标*/
    protected String platIcon;
    protected String subject;
    protected String link;
    /**
     * The same JSONObject instance that parse received.
     */
    protected JSONObject raw;
    protected String room;
    /**
     * True when the JSON carries an "id" key besides "_id"; only the key's presence is checked.
     */
    public boolean demo;
    public boolean rs;
    /**
     * True when the rs_time stamp, after the eight-hour shift, lies less than 100 minutes before
     * now.
     */
    public boolean rs_time;
    public List<Product> products = new ArrayList<>();
    public int sold;
    public int prod_count;
    public boolean start = false;
    public long fan = 0;
    public String user_id ;
    public Anchor() {
    }

    public Anchor(String id, String name,String plat,String subject) {
        this.id = id;
        this.name = name;
        this.subject = subject;
        this.plat = plat;
    }

    public static Anchor parse(JSONObject obj) {
        Anchor a = new Anchor();
        // Stored before any parsing, so raw is set even when parsing stops early.
        a.raw = obj;
        try {
            JSONObject platform = obj.optJSONObject("platform");
            a.id = obj.optString("_id");
            // subject and title both receive the "title" value.
            a.subject = obj.optString("title");
            a.name = obj.optString("name");
            a.aud1 = obj.optInt("aud");
            a.link = obj.optString("link");
            a.room = obj.optString("room");
            a.status = obj.optInt("status");
            a.i_status = obj.optInt("i_status");
            a.demo = obj.has("id");
            a.title = obj.optString("title");
            a.image1 = obj.optString("image1");
            a.image = obj.optString("image");
            a.rs = obj.optBoolean("rs");
            // The start flag is read from the "star" key.
            a.start = obj.optBoolean("star");
            a.user_id = obj.optString("user_id");
            JSONArray prods = obj.optJSONArray("products");
            if (prods != null) {
                for (int i = 0; i < prods.length(); i++) {
                    // optJSONObject gives null for non-object entries. Product.parse on null, or
                    // on an entry with no numeric sales, throws and ends this stage in the catch
                    // below.
                    a.products.add(Product.parse(prods.optJSONObject(i)));
                }
            }
            a.prod_count = obj.optInt("prod_count");
            a.sold = obj.optInt("sold");
            if (platform != null) {
                a.plat = platform.optString("name");
                a.platIcon = platform.optString("icon");
                if (!TextUtils.isEmpty(a.platIcon)){
                    // Only icons that AppUtils.checkImageHost returns false for get the prefix;
                    // for example "p.png" becomes IMG_HOST + "/p.png".
                    if (!AppUtils.checkImageHost(a.platIcon)) {
                        a.platIcon = String.format("%s/%s", Consts.IMG_HOST, a.platIcon);
                    }
                }
            }
            // Turns a stamp with a T separator into the space-separated form dateToStamp parses. A
            // missing key gives an empty string, and rs_time then stays false.
            String rs_time_ = obj.optString("rs_time").replace("T", " ");
            if (!rs_time_.equals("")) {
                // Drops the fractional seconds and anything after the first dot, since the parse
                // pattern has no field for them.
                String latestDate = rs_time_.split("\\.", 2)[0];
                // 时间按 UTC 解析后加 8 小时
                long date = Long.parseLong(dateToStamp(latestDate)) + 1000 * 60 * 60 * 8;
                long now = System.currentTimeMillis();
                // 1000*60*100 is 6,000,000 ms, that is 100 minutes. A stamp still in the future
                // gives a negative difference and also counts as recent.
                if ((now - date) < 1000 * 60 * 100) {
                    a.rs_time = true;
                } else {
                    a.rs_time = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips the fan and aud stage, so aud stays null.
            return a;
        }
        try {
            // A missing or non-numeric "fan" reads as 0, so aud is still set.
            a.fan = obj.optLong("fan");

            // With i_status 2 and status 2, aud shows aud1. Otherwise fan is shown directly below
            // 10000, or in units of ten thousand with the fraction cut: fan 123456 gives 12.3456
            // and then "12 w". Any other i_status shows aud1.
            if (a.i_status == 2) {
                if (a.status == 2) {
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
            // aud 保持未设置
        }
        return a;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and returns epoch
     * milliseconds as a decimal string. Text that does not match throws ParseException, which
     * parse catches.
     */
    public static String dateToStamp(String srt) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = simpleDateFormat.parse(srt);
        long ts = date.getTime();
        return String.valueOf(ts);
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public long getFan() {
        return fan;
    }

    public void setFan(long fan) {
        this.fan = fan;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public String getImage1() {
        return image1;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPlatIcon() {
        return platIcon;
    }

    public void setPlatIcon(String platIcon) {
        this.platIcon = platIcon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getAud() {
        return aud;
    }

    public void setAud(String aud) {
        this.aud = aud;
    }

    public String getPlat() {
        return plat;
    }

    public void setPlat(String plat) {
        this.plat = plat;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public JSONObject getRaw() {
        return raw;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public int getSold() {
        return sold;
    }

    public void setSold(int sold) {
        this.sold = sold;
    }

    public int getProd_count() {
        return prod_count;
    }

    public void setProd_count(int prod_count) {
        this.prod_count = prod_count;
    }

    @Override
    public String toString() {
        return "Anchor{" +
                "image='" + image + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", time=" + time +
                ", aud=" + aud +
                ", plat='" + plat + '\'' +
                ", platIcon='" + platIcon + '\'' +
                ", status=" + status +
                ", subject='" + subject + '\'' +
                ", link='" + link + '\'' +
                ", raw=" + raw +
                ", room='" + room + '\'' +
                ", demo=" + demo +
                ", rs_time=" + rs_time +
                ", products=" + products +
                ", sold=" + sold +
                ", prod_count=" + prod_count +
                '}';
    }
}
