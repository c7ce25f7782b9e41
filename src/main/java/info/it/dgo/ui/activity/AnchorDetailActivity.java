/*
 * Shows one streamer's header, follow buttons and a paged product list, starting from the streamer
 * JSON passed in the intent extra "data". onCreate binds the views, the adapter and the Handler
 * before calling init(), because init() and the network callbacks write into all of them. Each
 * NetClient callback turns its reply into a Message for the Handler, and the Handler flips the
 * follow buttons or appends products and ends the pull-to-refresh state. The fields page, limit
 * and at hold the paging position that load() advances and the refresh listener resets. A
 * "dgo.fav.changed" broadcast redraws the list, and the receiver lives from init() until
 * onDestroy.
 */
package info.it.dgo.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.picasso.Picasso;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.adapter.MyProductRecyclerViewAdapter;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.frag.MyFavProductFragment;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.ui.view.CircleTransform;
import info.it.dgo.ui.view.DialogViews;
import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.r.MiuiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主播产品列表界面
 */
public class AnchorDetailActivity extends BaseActivity implements View.OnClickListener, MyFavProductFragment.OnListFragmentInteractionListener {

    /**
     * Log tag used by init() and the network callbacks.
     */
    final String TAG = AnchorDetailActivity.class.getSimpleName();

    LinearLayout ll_btn_back, ll_btn_fav, ll_btn_enter, ll_btn_fav_cancel;
    TextView tv_anchor_info;

    RefreshLayout srl_list;

    RecyclerView rv_list;

    private MyProductRecyclerViewAdapter adapter;

    BroadcastReceiver msg_br;

    NetClient nc;
    App app;

    Anchor anchor;

    ImageView iv_anchor_image, iv_plat_icon;

    /**
     * Handler message codes 3 and 4 tell the Handler whether to end a refresh or a load-more; they
     * must stay distinct from 1 (followed) and 2 (not followed).
     */
    final int MSG_REFRESH = 3;
    final int MSG_LOAD_MORE = 4;
    Handler handler = null;

    int per_dp;

    /**
     * Paging state sent with every anchor_prods call: a full page of 10 moves page forward, and a
     * short non-empty page stores its size in at. Example: page 1 returns 10 items so page becomes
     * 2, then page 2 returns 4 so page stays 2 and at becomes 4.
     */
    int page = 1, limit = 10, at = limit;

    /**
     * Needs tv_anchor_info, the image views, per_dp, adapter and handler to be set first, so
     * onCreate calls it last.
     */
    public void init() {
        msg_br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Redraws the list on the UI thread so rows pick up the changed follow state; the
                // intent's extras are not read.
                if (intent != null) {
                    AnchorDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(msg_br, new IntentFilter("dgo.fav.changed"));

        app = App.getInst();
        nc = app.getNcDefault();

        String data = getIntent().getStringExtra("data");
        Log.d(TAG, "init: " + data);
        // If the extra cannot be parsed, the exception is dropped and the header keeps its layout
        // defaults.
        try {
            JSONObject obj = new JSONObject(data);
            anchor = Anchor.parse(obj);
            // Shows name and platform run together, then "直播间：" and the room, e.g. name A,
            // platform B, room 123 gives "AB直播间：123".
            tv_anchor_info.setText(String.format("%s%s直播间：%s", anchor.getName(), anchor.getPlat(), anchor.getRoom()));
            // The avatar is cropped round with a size of per_dp × 60, per_dp being the value
            // ViewCompat.dip2px(this, 1) returned in onCreate.
            Picasso.get().load(anchor.getImage()).transform(new CircleTransform(per_dp * 60)).into(iv_anchor_image);
            // The platform icon is loaded only when a URL is present, otherwise the view keeps its
            // layout image.
            if (!TextUtils.isEmpty(anchor.getPlatIcon())) {
                Picasso.get().load(anchor.getPlatIcon()).transform(new CircleTransform(per_dp * 18)).into(iv_plat_icon);
            }
        } catch (Exception e) {

        }
        // Requests the follow state and the first product page; the first page uses the load-more
        // code, so its reply ends the load-more state rather than the refresh state.
        info();
        load(MSG_LOAD_MORE);
    }

    /**
     * Called from the follow callback; the dialog is built inside runOnUiThread so it is shown on
     * the UI thread.
     */
    private void showFavMsg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AnchorDetailActivity.this);
                builder.setTitle("提示");
                builder.setCancelable(true);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage("主播已关注成功，主播上线后鸭鸭会第一时间提醒您！");
                builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anchor_detail);

        // Must be set before init(), which sizes the round images with it.
        per_dp = ViewCompat.dip2px(this, 1);

        // Created in onCreate without a Looper argument, so it binds to the UI thread and every
        // view change from a network callback runs there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 已关注
                    case 1:
                        ll_btn_fav.setVisibility(View.GONE);
                        ll_btn_fav_cancel.setVisibility(View.VISIBLE);
                        break;
                    // 未关注
                    case 2:
                        ll_btn_fav.setVisibility(View.VISIBLE);
                        ll_btn_fav_cancel.setVisibility(View.GONE);
                        break;
                    case MSG_REFRESH: {
                        // Appends to a list that the refresh listener has already cleared; a null
                        // or empty page ends the refresh as failed and leaves the list empty.
                        List<AnchProd> live = (List<AnchProd>) msg.obj;
                        if (live != null && live.size() > 0) {
                            adapter.mValues.addAll(live);
                            srl_list.finishRefresh(true);
                            adapter.notifyDataSetChanged();
                        } else {
                            srl_list.finishRefresh(false);
                        }
                    }
                    break;
                    case MSG_LOAD_MORE: {
                        // Adds the next page below the rows already shown; a null or empty page
                        // ends the load-more as failed.
                        List<AnchProd> live = (List<AnchProd>) msg.obj;
                        if (live != null && live.size() > 0) {
                            adapter.mValues.addAll(live);
                            srl_list.finishLoadmore(true);
                            adapter.notifyDataSetChanged();
                        } else {
                            srl_list.finishLoadmore(false);
                        }
                    }
                    break;
                }
            }
        };
        iv_anchor_image = findViewById(R.id.iv_anchor_image);
        iv_plat_icon = findViewById(R.id.iv_plat_icon);

        ll_btn_back = findViewById(R.id.ll_btn_back);
        ll_btn_back.setOnClickListener(this);

        ll_btn_fav_cancel = findViewById(R.id.ll_btn_fav_cancel);
        ll_btn_fav_cancel.setOnClickListener(this);

        ll_btn_fav = findViewById(R.id.ll_btn_fav);
        ll_btn_fav.setOnClickListener(this);

        ll_btn_enter = findViewById(R.id.ll_btn_enter);
        ll_btn_enter.setOnClickListener(this);

        tv_anchor_info = findViewById(R.id.tv_anchor_info);

        srl_list = findViewById(R.id.srl_list);
        srl_list.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Asks the footer to close after 2000 ms, so it still closes when no reply
                // arrives; a reply closes it earlier through the Handler.
                refreshlayout.finishLoadmore(2000);
                load(MSG_LOAD_MORE);
            }
        });
        srl_list.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refreshlayout.finishRefresh(2000);
                // Resets paging and empties the list before the request, so the refreshed page 1
                // replaces the old rows instead of adding to them.
                page = 1;
                adapter.mValues.clear();
                adapter.notifyDataSetChanged();
                at = limit;
                load(MSG_REFRESH);
            }
        });

        rv_list = findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyProductRecyclerViewAdapter(this);
        rv_list.setAdapter(adapter);

        init();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in init() before the activity is torn down.
        unregisterReceiver(msg_br);
        super.onDestroy();
    }

    /**
     * Only a successful reply changes the buttons; on failure both keep their layout visibility.
     */
    void info() {
        nc.my_anchor_info(anchor.getId(), new NetClient.Callback() {
            @Override
            public void res(boolean ok, JSONObject obj) {
                if (ok) {
                    boolean isfav = obj.optJSONObject("data").optBoolean("fav");
                    if (isfav) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        });
    }

    /**
     * Parses the "data" array into products, each tied to this anchor, then advances the paging
     * state and posts the list under msg_what. On failure nothing is posted, so only the 2000 ms
     * timeout closes the header or footer.
     */
    void load(final int msg_what) {
        nc.anchor_prods(anchor.getId(), page, limit, at, new NetClient.Callback() {
            @Override
            public void res(boolean ok, JSONObject object) {
                Log.d(TAG, "res: " + object.toString());
                if (ok) {
                    JSONArray arr = object.optJSONArray("data");
                    List<AnchProd> ret = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        AnchProd anchProd = AnchProd.parse(obj);
                        anchProd.setAnchor(anchor);
                        ret.add(anchProd);
                    }
                    // Paging example: limit 10 and 10 items gives page + 1, 3 items leaves page
                    // and sets at to 3, and 0 items changes neither.
                    int count = arr.length();
                    if (count == limit) {
                        page++;
                    } else if (count > 0) {
                        at = count;
                    }
                    handler.obtainMessage(msg_what, ret).sendToTarget();
                }
            }
        });
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ll_btn_back:
                finish();
                break;
            case R.id.ll_btn_fav:
                // Sends 1 to follow; on success it shows the confirmation dialog and switches the
                // buttons through message 1.
                nc.anchor_fav(anchor.getId(), 1, new NetClient.Callback() {
                    @Override
                    public void res(boolean ok, JSONObject obj) {
                        if (ok) {
                            showFavMsg();
                            handler.sendEmptyMessage(1);
                        } else {
                            Log.d(TAG, "res: " + obj.optString("msg"));
                        }
                    }
                });
                break;
            case R.id.ll_btn_fav_cancel:
                // Sends 0 to unfollow; on success message 2 shows the follow button again, and on
                // failure only the server's "msg" is logged.
                nc.anchor_fav(anchor.getId(), 0, new NetClient.Callback() {
                    @Override
                    public void res(boolean ok, JSONObject obj) {
                        if (ok) {
                            handler.sendEmptyMessage(2);
                        } else {
                            Log.d(TAG, "res: " + obj.optString("msg"));
                        }
                    }
                });
                break;
            case R.id.ll_btn_enter:
                // On Xiaomi or Redmi devices the live room is entered only when AppUtils.isAllowed
                // passes; otherwise a toast asks for the "后台弹出界面" permission and the MIUI
                // permission screen opens. Other brands enter directly with an AnchProd that holds
                // this anchor and an empty product list.
                if (Build.BRAND.equals("Xiaomi") || Build.BRAND.equals("Redmi")) {
                    if (AppUtils.isAllowed(this)) {
                        AnchProd anchProd = new AnchProd();
                        anchProd.setAnchor(anchor);
                        anchProd.setProduct(new ArrayList<>());
                        AppUtils.enterLiveRoom(this, anchProd);
                    } else {
                        Toast.makeText(this, "请打开\"后台弹出界面\"权限开关，以正常返回找货鸭app", Toast.LENGTH_LONG).show();
                        MiuiUtils.goToMiuiPermissionActivity_V8(this);
                    }
                } else {
                    AnchProd anchProd = new AnchProd();
                    anchProd.setAnchor(anchor);
                    anchProd.setProduct(new ArrayList<>());
                    AppUtils.enterLiveRoom(this, anchProd);
                }
                break;
        }
    }

    @Override
    public void onListFragmentInteraction(AnchProd item, int pos, View view) {
        // A tapped product opens its detail dialog with mode 0.
        DialogViews.showProduct(this, item, 0);
    }
}
