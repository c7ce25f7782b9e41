package info.it.dgo;

import android.Manifest;
import android.app.Application;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import info.it.dgo.net.NetClient;
import info.it.dgo.utils.AppPreference;
import info.it.dgo.utils.Consts;
import info.it.dgo.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class App extends Application {

    private static final String TAG = App.class.getSimpleName();

    /**
     * Name of the app's SharedPreferences file.
     */
    private static final String AP_NS = "dgo";

    /**
     * Key of the favourite product ids (a JSON array) in ap.
     */
    private static final String AP_FAV_PROD = "AP_FAV_PROD";

    private static App inst;

    public static AppPreference ap;

    /**
     * rol() sends the device id, which needs the phone-state permission.
     */
    public static String[] PERMISSIONS_REQUIRED = {Manifest.permission.READ_PHONE_STATE};

    /**
     * Keys of the favourite products; changed on NetClient worker threads, read on the UI thread.
     * Asking for a null key gives false (DuckNewAssistView asks with a fresh AnchProd's id).
     */
    public final Set<String> fav_prod = new CopyOnWriteArraySet<>();

    /**
     * Background executor for behaviour reports.
     */
    public final ExecutorService es = Executors.newSingleThreadExecutor();

    /**
     * Id of the fixed "明星网红" category; NetClient sends it as "aca":"star".
     */
    public final String mx_cid = "star";
    public volatile String cats_id = mx_cid;

    /**
     * 0 all anchors, 1 the star tab, 2 and up a category (cid). Starts on the star tab, the one
     * the main screen opens with.
     */
    public volatile int main_tab = 1;
    public volatile String cid;
    public volatile int tabIndex;

    /**
     * 0 all, 1 live, 2 short video.
     */
    public volatile int select_anchor = 0;
    public volatile boolean isTureDuan = false;
    public volatile int linkindex = 0;

    /**
     * Screen the floating assistant reopens: 1 Main2Activity, 2 SearchResultActivity, 3 MyIntendsActivity.
     */
    public volatile int return_screen = 1;

    /**
     * Category ids the floating assistant picks from.
     */
    public final List<String> assist_cat_ids = new CopyOnWriteArrayList<>();
    public volatile String pid;
    public volatile String cida;
    public volatile int tabIndexa;

    private volatile NetClient ncDefault;

    public static App getInst() {
        return inst;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        inst = this;
        ap = new AppPreference(this, AP_NS);
        loadFav();
        // Java heap buffers: the build carries Fresco's memory-type-java module only, not the native ones.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }

    /**
     * The shared client, carrying the cached user; rebuilt by setUser.
     */
    public NetClient getNcDefault() {
        NetClient nc = ncDefault;
        if (nc == null) {
            synchronized (this) {
                if (ncDefault == null) {
                    ncDefault = newNetClient();
                }
                nc = ncDefault;
            }
        }
        return nc;
    }

    /**
     * A fresh client whose base request holds the cached user's uid and token (empty when none).
     */
    public NetClient newNetClient() {
        JSONObject base = new JSONObject();
        JSONObject user = ap == null ? null : ap.cachedUser();
        if (user != null) {
            try {
                String uid = user.optString("uid");
                String token = user.optString("token");
                if (!TextUtils.isEmpty(uid)) {
                    base.put("uid", uid);
                }
                if (!TextUtils.isEmpty(token)) {
                    base.put("token", token);
                }
            } catch (Exception e) {
                Logger.logE(TAG, "newNetClient", e);
            }
        }
        return new NetClient(Consts.RES_HOST + "/api/%s", base);
    }

    /**
     * Caches the user (a null user keeps the cached one) and rebuilds the default client.
     */
    public void setUser(JSONObject user) {
        ap.cacheUser(user);
        synchronized (this) {
            ncDefault = newNetClient();
        }
    }

    /**
     * Stores fav_prod in ap.
     */
    public synchronized void sync_ap_fav() {
        ap.put(AP_FAV_PROD, new JSONArray(new ArrayList<>(fav_prod)).toString());
    }

    private void loadFav() {
        String raw = ap.get(AP_FAV_PROD, "");
        if (TextUtils.isEmpty(raw)) {
            return;
        }
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i);
                if (!TextUtils.isEmpty(id)) {
                    fav_prod.add(id);
                }
            }
        } catch (Exception e) {
            Logger.logE(TAG, "loadFav", e);
            ap.remove(AP_FAV_PROD);
        }
    }
}
