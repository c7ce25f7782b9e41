/*
 * Wraps a JSON-over-HTTP API in which every call copies the shared base request, adds its own
 * fields, formats an endpoint path into the host pattern and posts the body through
 * HttpUtils.post. Methods that take a Callback do the post on a newly started thread and report
 * success as a reply code of 0. The other methods block the calling thread and return the parsed
 * reply, or null after logging any exception. Some requests also read shared state from
 * App.getInst(), such as the selected main tab or category, and rol writes the returned user back
 * there.
 */
package info.it.dgo.net;

import android.content.Context;
import android.util.Log;

import info.it.dgo.App;
import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.Logger;
import info.it.dgo.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetClient {

    /**
     * Receives the parsed reply on the worker thread that made the request, not on the caller's
     * thread. success is true when the reply's code field is 0. If the post, the parsing or any
     * step before it throws, the exception is caught and logged and the callback is not invoked at
     * all, so callers must not wait on it.
     */
    public interface Callback{
        void res(boolean success,JSONObject res);
    }

    /**
     * Format pattern with a %s slot; String.format substitutes each endpoint path, such as
     * "anchor/p", into that slot to build the URL.
     */
    private String host_ptn = "";
    private static final String TAG = NetClient.class.getSimpleName();
    /**
     * Holds fields shared by every request. It is never sent directly, only copied by newRequest,
     * so per-call puts do not leak into later requests.
     */
    private JSONObject baseReq;

    public NetClient(String host_ptn, JSONObject baseReq) {
        this.host_ptn = host_ptn;
        // A null base is replaced by an empty object so that newRequest can always serialise it.
        this.baseReq = baseReq == null ? new JSONObject() : baseReq;
    }

    /**
     * Deep-copies the base request by serialising it and parsing the text back, giving each call
     * its own object. Parsing can throw, and every caller catches that.
     */
    public JSONObject newRequest() throws Exception {
        return new JSONObject(this.baseReq.toString());
    }

    /**
     * Posts the anchor id as aid to user/anchor/i on a new thread. Like the other callback methods
     * it returns at once, before the reply arrives.
     */
    public void my_anchor_info(String aid,Callback callback){
        new Thread(){public void run(){
            try{
                JSONObject req = newRequest();
                req.put("aid", aid);
                String url = String.format(host_ptn, "user/anchor/i");
                String res = HttpUtils.post(url, req.toString(), null, 0L);
                Log.d(TAG, "anchor q: " + res);
                JSONObject j = new JSONObject(res);
                // optInt yields 0 when code is missing or not numeric, so such a reply is reported
                // to the callback as success.
                int code = j.optInt("code");
                callback.res(code==0,j);
            }catch (Exception e){
                Logger.logE("anchor p", e);
            }
        }}.start();
    }

    /**
     * Pages through an anchor's products at anchor/p. page, limit and at are sent exactly as
     * given, with no range checks.
     */
    public void anchor_prods(String aid,int page,int limit,int at,Callback callback){
        new Thread(){public void run(){
            try{
                JSONObject req = newRequest();
                req.put("aid", aid);
                req.put("page", page);
                req.put("limit", limit);
                req.put("at", at);
                String url = String.format(host_ptn, "anchor/p");
                String res = HttpUtils.post(url, req.toString(), null, 0L);
                Log.d(TAG, "anchor q: " + res);
                JSONObject j = new JSONObject(res);
                int code = j.optInt("code");
                callback.res(code==0,j);
            }catch (Exception e){
                Logger.logE("anchor p", e);
            }
        }}.start();
    }

    /**
     * Sends val unchanged alongside the anchor id to user/fav/anchor, without interpreting it.
     */
    public void anchor_fav(String aid,int val,Callback callback){
        new Thread(){public void run(){
            try{
                JSONObject req = newRequest();
                req.put("aid", aid);
                req.put("val", val);
                String url = String.format(host_ptn, "user/fav/anchor");
                String res = HttpUtils.post(url, req.toString(), null, 0L);
                Log.d(TAG, "anchor q: " + res);
                JSONObject j = new JSONObject(res);
                int code = j.optInt("code");
                callback.res(code==0,j);
            }catch (Exception e){
                Logger.logE("anchor fav", e);
            }
        }}.start();
    }

    /**
     * Follows the same flow as anchor_fav, but the request is keyed by product id under pid and
     * posted to user/fav/prod.
     */
    public void prod_fav(String pid,int val,Callback callback){
        new Thread(){public void run(){
            try{
                JSONObject req = newRequest();
                req.put("pid", pid);
                req.put("val", val);
                String url = String.format(host_ptn, "user/fav/prod");
                String res = HttpUtils.post(url, req.toString(), null, 0L);
                Log.d(TAG, "prod q: " + res);
                JSONObject j = new JSONObject(res);
                int code = j.optInt("code");
                callback.res(code==0,j);
            }catch (Exception e){
                Logger.logE("prod_fav", e);
            }
        }}.start();
    }

    /**
     * Blocking variant that sends the anchor id under the key id rather than aid. It returns the
     * whole parsed reply without checking code, or null on any exception.
     */
    public JSONObject anchor_stat(String aid) {
        try {
            JSONObject req = newRequest();
            req.put("id", aid);
            String url = String.format(host_ptn, "anchor/stat");
            String res = HttpUtils.post(url, req.toString(), null, 0L);
            Log.d(TAG, "anchor stat: " + res);
            return new JSONObject(res);
        } catch (Exception e) {
            Logger.logE("loadProductRecommend", e);
        }
        return null;
    }

    /**
     * Asks prod/similar for products like pid, one page at a time, and reports the reply through
     * the callback.
     */
    public void prod_similar(final String pid,final int page,final int limit,final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject req = newRequest();
                    req.put("pid", pid);
                    req.put("page", page);
                    req.put("limit", limit);
                    String url = String.format(host_ptn, "prod/similar");
                    String res = HttpUtils.post(url, req.toString(), null, 0L);
                    Log.d(TAG, "similar q: " + res);
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.optInt("code");
                    callback.res(code==0,jsonObject);
                } catch (Exception e) {
                    Logger.logE("loadProductRecommend", e);
                }
            }
        }).start();
    }

    /**
     * Posts to anchor/similar on a new thread. The category filter comes from App state rather
     * than from the arguments, and only mode 2 adds type 1 to the request; every other mode leaves
     * type out.
     */
    public void anchor_similar(final String aid,final int page,final int limit,final int mode,final String[] cat_ids,Context context,Boolean localPriority,final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject req = newRequest();
                    req.put("aid", aid);
                    req.put("page", page);
                    req.put("limit", limit);
                    JSONArray cats = new JSONArray();
                    // When the app's cats_id differs from mx_cid, that single id is sent as a
                    // one-element cats array; otherwise aca is set to star instead. A null cats_id
                    // throws here, so the callback is never called.
                    if (!App.getInst().cats_id.equals(App.getInst().mx_cid)) {
                        cats.put(App.getInst().cats_id);
                        req.put("cats", cats);
                    } else {
                        req.put("aca", "star");
                    }
                    if(mode==2)
                        req.put("type",1);
                    String url = String.format(host_ptn, "anchor/similar");
                    String res = HttpUtils.post(url, req.toString(), null, 0L);
                    Log.d(TAG, "similar q: " + res);
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.optInt("code");
                    callback.res(code==0,jsonObject);
                } catch (Exception e) {
                    Logger.logE("loadProductRecommend", e);
                }
            }
        }).start();
    }

    /**
     * kwrec, anc_rec and beh_kw send only the base fields and differ only in their endpoint and
     * log label.
     */
    public void kwrec(Callback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject req = newRequest();
                    String url = String.format(host_ptn, "user/kwrec");
                    String res = HttpUtils.post(url, req.toString(), null, 0L);
                    Log.d(TAG, "kwrec q: " + res);
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.optInt("code");
                    callback.res(code==0,jsonObject);
                } catch (Exception e) {
                    Logger.logE("loadProductRecommend", e);
                }
            }
        }).start();
    }

    /**
     * Fetches user/anc_rec with just the base fields and passes the reply to the callback.
     */
    public void anc_rec(Callback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject req = newRequest();
                    String url = String.format(host_ptn, "user/anc_rec");
                    String res = HttpUtils.post(url, req.toString(), null, 0L);
                    Log.d(TAG, "anc_rec q: " + res);
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.optInt("code");
                    callback.res(code==0,jsonObject);
                } catch (Exception e) {
                    Logger.logE("loadProductRecommend", e);
                }
            }
        }).start();
    }

    /**
     * Fetches user/beh_kw with just the base fields and passes the reply to the callback.
     */
    public void beh_kw(Callback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject req = newRequest();
                    String url = String.format(host_ptn, "user/beh_kw");
                    String res = HttpUtils.post(url, req.toString(), null, 0L);
                    Log.d(TAG, "beh_kw q: " + res);
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.optInt("code");
                    callback.res(code==0,jsonObject);
                } catch (Exception e) {
                    Logger.logE("loadProductRecommend", e);
                }
            }
        }).start();
    }


    /**
     * Sends page and limit to user/fav/p and returns the parsed reply. On any exception it prints
     * the stack trace and returns null.
     */
    public JSONObject my_fav_prod(int page,int limit,int flag) {
         try {
            JSONObject req = newRequest();
            req.put("limit", limit);
            req.put("page",page);
            String url = String.format(host_ptn, "user/fav/p");
            String res = HttpUtils.post(url, req.toString(), null, 0L);
            Log.d(TAG, "my_fav_prod q: " + res);
            return new JSONObject(res);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mirrors my_fav_prod but posts to user/fav/a.
     */
    public JSONObject my_fav_anchor(int page,int limit,int flag){
        try {
            JSONObject req = newRequest();
            req.put("limit", limit);
            req.put("page",page);
            String url = String.format(host_ptn, "user/fav/a");
            String res = HttpUtils.post(url, req.toString(), null, 0L);
            Log.d(TAG, "my_fav_anchor q: " + res);
            return new JSONObject(res);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * withstar "0" sends st all and "2" sends st video, while any other value sends no st at all.
     * A null withstar or kw throws inside the try, so the method returns null.
     */
    public JSONObject prod(long t, int page, int limit, String kw, String cid,String withstar) {
        try {
            JSONObject req = newRequest();
            req.put("t_", t);
            req.put("page", page);
            req.put("limit", limit);
            if (withstar.equals("0")){
                req.put("st", "all");
            }else {
                if (withstar.equals("2"))
                    req.put("st","video");
            }
            req.put("kw",kw);

            // main_tab 0 adds no filter, 1 adds aca star, and any other tab restricts the list to
            // cid, so cid is only sent on tabs other than 0 and 1.
            if(App.getInst().main_tab==0){

            }else if(App.getInst().main_tab==1){
                req.put("aca","star");
            }else {
                req.put("cid", cid);
            }

            String url = String.format(host_ptn, "prod/l");
            String res = HttpUtils.post(url, req.toString(), null, 0L);
            Log.d(TAG, "prod q: " + res);
            return new JSONObject(res);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * sort_method 1 sorts by sales with -1, 2 by price with 1 and 3 by anchor_aud with 1. Any
     * other value, such as 0, leaves needSort false and sends no sort object.
     */
    public JSONObject prod(long t, int page, int limit, String kw, String cid, int sort_method) {
        try {
            boolean needSort = false;
            JSONObject sortingTypeJson = new JSONObject();
            if (sort_method == 1) {
                needSort = true;
                sortingTypeJson.put("sales", -1);
            } else if (sort_method == 2) {
                needSort = true;
                sortingTypeJson.put("price", 1);
            } else if (sort_method == 3) {
                needSort = true;
                sortingTypeJson.put("anchor_aud", 1);
            }
            JSONObject req = newRequest();
            req.put("t_", t);
            req.put("page", page);
            req.put("limit", limit);
            // Trimming means "  shoes " is queried as "shoes". A null kw throws here, and the
            // method then returns null.
            kw = kw.trim();
            req.put("kw", kw);
            req.put("cid", cid);
            // Unlike the withstar overload, this one always sends st as all and always sends cid.
            req.put("st", "all");
            if (needSort) {
                req.put("sort", sortingTypeJson);
            }
            String url = String.format(host_ptn, "prod/l");
            String res = HttpUtils.post(url, req.toString(), null, 0L);
            Log.d(TAG, "prod q: " + res);
            return new JSONObject(res);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Queries prod/q with a product id. prod2 sends the same body but returns the raw reply text.
     */
    public JSONObject prod(long t, int page, int limit, String pid) {
        try {
            JSONObject req = newRequest();
            req.put("t_", t);
            req.put("page", page);
            req.put("limit", limit);
            req.put("pid", pid);
            String url = String.format(host_ptn, "prod/q");
            String res = HttpUtils.post(url, req.toString(), null, 0L);
            Log.d(TAG, "prod q: " + res);
            return new JSONObject(res);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the unparsed reply, so a body that is not valid JSON reaches the caller instead of
     * turning into null; null is returned only when building or posting the request throws.
     */
    public String prod2(long t, int page, int limit, String pid) {
        try {
            JSONObject req = newRequest();
            req.put("t_", t);
            req.put("page", page);
            req.put("limit", limit);
            req.put("pid", pid);
            String url = String.format(host_ptn, "prod/q");
            String str = HttpUtils.post(url, req.toString(), null, 0L);
            Log.d(TAG, "prod q: " + str);
            return str;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Searches anchor/q by keyword and category id, passing both through untrimmed and unchecked.
     */
    public JSONObject anchors(long t, int page, int limit, String kw, String cid) {
        try {
            JSONObject req = newRequest();
            req.put("t_", t);
            req.put("page", page);
            req.put("limit", limit);
            req.put("kw", kw);
            req.put("cid", cid);
            String url = String.format(host_ptn, "anchor/q");
            String res = HttpUtils.post(url, req.toString(), null, 0L);
            Log.d(TAG, "anchor q: " + res);
            return new JSONObject(res);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same prod/q endpoint as the pid overload, but sends only the paging fields, with no
     * t_ or pid.
     */
    public JSONObject prod(int page, int limit) {
        try {
            JSONObject req = newRequest();

            req.put("page", page);
            req.put("limit", limit);

            String url = String.format(host_ptn, "prod/q");
            String res = HttpUtils.post(url, req.toString(), null, 0L);
            Log.d(TAG, "prod q: " + res);
            return new JSONObject(res);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject loadMenu(int cls) {
        String path;
        // cls 0 loads cat/l/m; any other value, including negatives, loads cat/l/tree.
        if (cls == 0) {
            path = "cat/l/m";
        } else {
            path = "cat/l/tree";
        }
        try {
            JSONObject req = newRequest();

            String url = String.format(host_ptn, path);
            String res = HttpUtils.post(url, req.toString(), null, 0L);
            Log.d(TAG, "menu tree: " + res);
            return new JSONObject(res);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Posts a fixed v value to app/c and returns the parsed reply, or null after logging any
     * exception.
     */
    public JSONObject versionInfo() {
        try {
            JSONObject req = newRequest();
            req.put("v",24);

            String res = HttpUtils.post(String.format(host_ptn, "app/c"), req.toString(), null, 0L);
            Logger.logD(TAG, "checkVersion: " + res);

            return new JSONObject(res);
        } catch (Exception e) {
            Logger.logE(TAG, "checkVersion", e);
        }
        return null;
    }

    /**
     * Posts the device id to user/rol. On code 0 it stores the data object as the current user in
     * App and returns true; if data is absent, optJSONObject gives null and that null is stored.
     * Any other code, or any exception, returns false and leaves the stored user unchanged.
     */
    public boolean rol() {
        try {
            JSONObject req = newRequest();
            req.put("i", AppUtils.getDeviceID(App.getInst()));
            Logger.logD("rol", req.toString());
            String res = HttpUtils.post(String.format(host_ptn, "user/rol"), req.toString(), null,0L);
            Logger.logD("rol", res);
            JSONObject js = new JSONObject(res);
            int code = js.optInt("code");
            if (code == 0) {
                JSONObject user = js.optJSONObject("data");
                App.getInst().setUser(user);

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            Logger.logE("rol", e);
        }
        return false;
    }
    /**
     * Reports a behaviour event synchronously, on the calling thread, and only logs the reply.
     */
    public void beh(int type, String anchor_or_key, String pci) {
        try {
            JSONObject req = newRequest();
            // All four target keys start empty so every request has the same shape, and type then
            // picks which one to fill. For example, type 2 sets pid to anchor_or_key and pci to
            // pci, while type 4 puts anchor_or_key into pci. pci is read only for type 2, and
            // types other than 1 to 9 send all four keys empty.
            req.put("evt", type);
            req.put("aid", "");
            req.put("pid", "");
            req.put("key", "");
            req.put("pci", "");

            if (type == 1 || type == 7 || type == 8 ||type == 9) {
                req.put("aid", anchor_or_key);
            } else if (type == 2) {
                req.put("pid", anchor_or_key);
                req.put("pci", pci);
            } else if (type == 3 || type == 5 || type == 6) {
                req.put("key", anchor_or_key);
            }else if(type == 4){
                req.put("pci",anchor_or_key);
            }

            Logger.logD("beh", req.toString());
            String res = HttpUtils.post(String.format(host_ptn, "user/beh"), req.toString(), null, 0L);
            Logger.logD("beh", res);
        } catch (Exception e) {
            Logger.logE("beh", e);
        }
    }
}
