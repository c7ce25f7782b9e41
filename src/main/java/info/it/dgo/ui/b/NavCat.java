package info.it.dgo.ui.b;

import android.text.TextUtils;

import info.it.dgo.utils.Consts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 导航分类, one node of the cat/l/tree category tree.
 */
public class NavCat {
    private String id;//分类ID
    private String name;//名称
    private String icon;//图标, relative to Consts.IMG_HOST unless absolute
    private String keywords;//搜索关键词
    private boolean hot;//热门, only hot ones go into the category bars
    private List<NavCat> sub = new ArrayList<>();//二级分类
    /**
     * Collapsed state of the drawer row; every row starts collapsed.
     */
    private boolean hide = true;
    /**
     * UI selection flag, read by the adapters to style the row.
     */
    public boolean focused = false;

    public NavCat(String id, String name, String keywords, boolean hot) {
        this.id = id;
        this.name = name;
        this.keywords = keywords;
        this.hot = hot;
    }

    /**
     * Reads every object of the array, with its "sub" array parsed the same way. A null array
     * gives an empty list, and non-object elements are skipped.
     */
    public static List<NavCat> parse(JSONArray array) {
        List<NavCat> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            NavCat cat = new NavCat(obj.optString("_id"), obj.optString("name"),
                    obj.optString("keywords"), obj.optBoolean("hot"));
            cat.icon = obj.optString("icon");
            cat.sub = parse(obj.optJSONArray("sub"));
            list.add(cat);
        }
        return list;
    }

    /**
     * The icon as a full URL: an absolute icon is kept, a relative one gets Consts.IMG_HOST and a
     * slash prepended. An empty icon stays as it is.
     */
    public String iconUrl() {
        if (TextUtils.isEmpty(icon) || icon.startsWith("http")) {
            return icon;
        }
        return String.format("%s/%s", Consts.IMG_HOST, icon);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getKeywords() {
        return keywords;
    }

    public boolean isHot() {
        return hot;
    }

    public List<NavCat> getSub() {
        return sub;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
