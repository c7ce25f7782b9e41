/*
 * Builds a product record from JSON for the anchor and listing code. parse copies plain fields and
 * rewrites one fixed image host prefix to another in image, album and gif2. It keeps every
 * category name from "cats" and marks the item new when create_time falls on today's date. Display
 * details come from the first "categories" entry, and a nested anchor is parsed through
 * Anchor.parse. gif is stored raw first and gets a fixed base URL prefix as the last step.
 */
package info.it.dgo.ui.b;

import android.text.TextUtils;

import info.it.dgo.utils.Consts;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品
 */
public class Product {
    private String name;
    private String id;
    private String image;
    private long price;//价格
    private String[] album;//相册
    private int sales;//销量
    private String cats; //分类名称
    private String gif;//描述文件
    /**
     * Starts as an empty string rather than null, and parse always sets it.
     */
    public String gif2 = "";//着色文件
    private boolean isNew;//是否是新品
    private boolean topSale;//畅销
    /**
     * Holds all names from the "cats" array, while cats keeps only the first.
     */
    private String[] pcats;
    /**
     * Read from "top_sale_10"; 0 when missing.
     */
    private int topSale10;
    public String link;
    public String cat_id;

    private Anchor anchor;
    private Date createTime;
    private String catName;
    private String catIcon;

    public String[] getPcats_id() {
        return pcats_id;
    }

    public void setPcats_id(String[] pcats_id) {
        this.pcats_id = pcats_id;
    }

    /**
     * parse does not set this; it changes only through setPcats_id.
     */
    private String[] pcats_id;

    public String getCat_id() {
        return cat_id;
    }

    public void setCat_id(String cat_id) {
        this.cat_id = cat_id;
    }

    public String[] getPcats() {
        return pcats;
    }

    public void setPcats(String[] pcats) {
        this.pcats = pcats;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getGif2() {
        return gif2;
    }

    public void setGif2(String gif2) {
        this.gif2 = gif2;
    }

    public Product() {
    }

    public String getCats() {
        return cats;
    }

    public void setCats(String cats) {
        this.cats = cats;
    }

    /**
     * Sets only these five fields; price widens from int to long.
     */
    public Product(String id, String name, String image, int sales, int price) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.sales = sales;
        this.price = price;
    }

    public int getSales() {
        return sales;
    }

    public void setSales(int sales) {
        this.sales = sales;
    }

    public String[] getAlbum() {
        return album;
    }

    public void setAlbum(String[] album) {
        this.album = album;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public static Product parse(JSONObject prod) {
        Product product = new Product();
        product.setId(prod.optString("_id"));
        // optString gives an empty string when image is missing, so replace never sees null. Only
        // the exact prefix text is rewritten.
        product.setImage(prod.optString("image").replace("http://203.0.113.10:8081", "http://img.shop.example"));
        product.setName(prod.optString("name"));
        // A missing or non-numeric price gives 0.
        product.setPrice(prod.optLong("price", 0));
        // Unlike the other fields, sales is parsed strictly. A missing or non-numeric value throws
        // NumberFormatException out of parse, so the caller receives no product at all.
        product.setSales(Integer.parseInt(prod.optString("sales")));
        JSONArray array = prod.optJSONArray("cats");
        // For cats ["a","b"], pcats becomes {"a","b"} and cats becomes "a". An empty or missing
        // array leaves both null.
        if (array != null && array.length() > 0) {
            String[] cats = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                cats[i] = array.optString(i);
            }
            product.setPcats(cats);
            product.setCats(array.optString(0));
        }
        JSONArray album = prod.optJSONArray("album");
        if (album != null) {
            // An empty album yields a zero-length array, while a missing one leaves album null.
            String[] als = new String[album.length()];
            for (int i = 0; i < album.length(); i++) {
                als[i] = album.optString(i).replace("http://203.0.113.10:8081", "http://img.shop.example");
            }
            product.setAlbum(als);
        }
        product.setGif(prod.optString("gif"));
        product.setGif2(prod.optString("gif2").replace("http://203.0.113.10:8081", "http://img.shop.example"));
        product.setLink(prod.optString("link"));
        product.setTopSale(prod.optBoolean("top_sale"));
        product.setTopSale10(prod.optInt("top_sale_10"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // Only the leading yyyy-MM-dd part is read. A missing or unparseable value throws, is
            // printed, and leaves isNew false and createTime null.
            date = sdf.parse(prod.optString("create_time"));
            //创建一个Calendar用于比较时间
            Calendar calendar = Calendar.getInstance();
            //设定为创建时间
            calendar.setTime(date);
            //创建时间的年份
            final int years = calendar.get(Calendar.YEAR);
            //创建时间的月份
            final int months = calendar.get(Calendar.MONTH) + 1;
            //创建时间的日期
            final int days = calendar.get(Calendar.DAY_OF_MONTH);

            //创建一个Calendar用于比较时间
            calendar = Calendar.getInstance();
            //设定为当前时间
            calendar.setTime(new Date());
            //现在的年份
            final int year = calendar.get(Calendar.YEAR);
            //现在的月份
            final int month = calendar.get(Calendar.MONTH) + 1;
            //现在的日期
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Compares year, month and day in the default time zone. An item created at any hour
            // today counts as new, and one from yesterday does not.
            product.setNew(years == year && months == month && days == day);
        } catch (Exception e) {
            e.printStackTrace();
        }
        product.setCreateTime(date);
        JSONArray categories = prod.optJSONArray("categories");
        if (categories != null && categories.length() > 0) {
            // Only the first category is used; its icon gets the Consts.IMG_HOST prefix when not
            // empty.
            JSONObject obj = categories.optJSONObject(0);
            product.setCatName(obj.optString("name"));
            product.setCatIcon(obj.optString("icon"));
            product.setCat_id(obj.optString("_id"));
            if (!TextUtils.isEmpty(product.getCatIcon())) {
                product.setCatIcon(String.format("%s/%s", Consts.IMG_HOST, product.getCatIcon()));
            }
        }

        JSONObject anchorObj = prod.optJSONObject("anchor");
        // Anchor.parse catches its own errors, so a malformed nested anchor still yields an Anchor
        // object.
        if (anchorObj != null) product.setAnchor(Anchor.parse(anchorObj));
        // Runs after all other fields, so getGif returns the unprefixed name until this point. A
        // missing gif stays empty and gets no prefix.
        if (!TextUtils.isEmpty(product.getGif())) {
            product.setGif(String.format("%s%s", "https://m.shop.example/u/imgs/p/", product.getGif()));
        }
        return product;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    public String getGif() {
        return gif;
    }

    public void setGif(String gif) {
        this.gif = gif;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean isTopSale() {
        return topSale;
    }

    public void setTopSale(boolean topSale) {
        this.topSale = topSale;
    }

    public int getTopSale10() {
        return topSale10;
    }

    public void setTopSale10(int topSale10) {
        this.topSale10 = topSale10;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public String getCatIcon() {
        return catIcon;
    }

    public void setCatIcon(String catIcon) {
        this.catIcon = catIcon;
    }

    @Override
    public String toString() {
        return "Product{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", image='" + image + '\'' +
                ", price=" + price +
                ", album=" + Arrays.toString(album) +
                ", sales=" + sales +
                ", cats='" + cats + '\'' +
                ", gif='" + gif + '\'' +
                ", isNew=" + isNew +
                ", topSale=" + topSale +
                ", topSale10=" + topSale10 +
                ", anchor=" + anchor +
                ", createTime=" + createTime +
                ", catName='" + catName + '\'' +
                ", catIcon='" + catIcon + '\'' +
                '}';
    }
}
