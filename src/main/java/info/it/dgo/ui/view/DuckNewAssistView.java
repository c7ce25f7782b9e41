/*
 * Shows a floating assistant panel in a system overlay window, with buttons to switch to a similar
 * live room, favourite the current anchor, or leave the room. The constructor stores the anchor
 * id, categories and start flag, then builds the panel. The switch buttons call loadSimilar, and
 * its network callback posts results to a main-thread handler, which updates the favourite label,
 * shows toasts or changes the room. aid, pid, htype and count are shared between the click
 * handlers, the network callbacks and that handler. attachToWindowManager must run before
 * updateSuspend or dismissSuspend, because it sets myWm; dragging moves the window only
 * vertically.
 */
package info.it.dgo.ui.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import info.it.dgo.App;
import info.it.dgo.AppService;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.activity.Main2Activity;
import info.it.dgo.ui.activity.MyIntendsActivity;
import info.it.dgo.ui.activity.SearchResultActivity;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.MyAnchProd;
import info.it.dgo.ui.b.Product;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 悬浮air助手
 */
public class DuckNewAssistView extends FrameLayout {

    private static final String TAG = DuckNewAssistView.class.getSimpleName();
    private RelativeLayout messageDialog;
    private RelativeLayout messageDialog2;
    private Context mContext;
    private Boolean start;
    /**
     * Bound to the main looper so network callbacks and Timer threads can change the UI through
     * it. Codes 1 and 2 follow a successful follow or unfollow, MSG_REFRESH carries the
     * similar-anchor list, 4 means an empty result, and 5 removes messageDialog from the window.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The label text set here is what rl_shou's click reads to choose its next action,
                // so cases 1 and 2 flip the button between following and unfollowing.
                case 1:
                    tv_shou.setText("已收藏");
                    Toast.makeText(mContext, "成功收藏该主播", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    tv_shou.setText("收藏主播");
                    Toast.makeText(mContext, "取消收藏成功", Toast.LENGTH_SHORT).show();
                    break;
                // Builds one AnchProd from the first entry with at most one product. The second
                // entry, when there is one, is read whenever the first has no product.
                case MSG_REFRESH:
                    // loadSimilar sends MSG_REFRESH only for a non-empty array, so index 0 always
                    // exists here.
                    anchors = (List<AnchProd>) msg.obj;
                    AnchProd anchProd = new AnchProd();
                    anchProd.setAnchor(anchors.get(0).getAnchor());
                    List<Product> list = new ArrayList<>();
                    // The product choice and label update run only when i_status is 2. Otherwise
                    // anchProd holds the anchor but no product list, and the room still changes if
                    // entry 0 or 1 has products.
                    if ((anchors.get(0).getAnchor().i_status == 2)) {
                        if (anchors.get(0).getAnchor().getStatus() == 2) {
                            if (!(anchors.get(0).getProduct() == null || anchors.get(0).getProduct().size() == 0)) {
                                list.add(anchors.get(0).getProduct().get(0));
                                anchProd.setProduct(list);
                            } else if (anchors.size() < 2 || anchors.get(1).getProduct() == null || anchors.get(1).getProduct().size() == 0) {
                                anchProd.setProduct(list);
                            } else {
                                list.add(anchors.get(1).getProduct().get(0));
                                anchProd.setProduct(list);
                            }
                        } else {
                            // When status is not 2, only the first entry's product is taken.
                            if (!(anchors.get(0).getProduct() == null || anchors.get(0).getProduct().size() == 0)) {
                                try {
                                    list.add(anchors.get(0).getProduct().get(0));
                                } catch (Exception e) {
                                    list.add(anchors.get(1).getProduct().get(0));
                                }
                            }
                            anchProd.setProduct(list);
                        }

                        String id = anchProd instanceof MyAnchProd ? ((MyAnchProd) anchProd).getApid() : anchProd.getId();
                        // The label shows favourited when App's fav_prod holds this id, and
                        // not-favourited otherwise.
                        if (App.getInst().fav_prod.contains(id)) {
                            tv_shou.setText("已收藏");
                        } else {
                            tv_shou.setText("收藏主播");
                        }
                    }
                    // Stops before switching rooms when neither of the first two entries (or the
                    // only one) has products, so pid and aid keep their previous values.
                    if ((anchors.get(0).getProduct() == null || anchors.get(0).getProduct().size() == 0)
                            && (anchors.size() < 2 || anchors.get(1).getProduct() == null || anchors.get(1).getProduct().size() == 0)) {
                        Toast.makeText(mContext, "暂无此条商品信息", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Log.e("TAG", System.currentTimeMillis() + "");
                    // After the switch, pid is cleared and aid moves to the new anchor, so later
                    // refresh, follow and leave actions use the new room.
                    AppUtils.changeLiveRoom(getContext(), anchProd, htype);
                    pid = "";
                    aid = anchors.get(0).getId();
                    break;

                // Empty result. The first time, while count is 1, htype flips between 1 and 2 and
                // the request is retried once (for example 2 becomes 1). count is never reset, so
                // every later empty result only shows the toast.
                case 4:
                    if (count == 1) {
                        count++;
                        if (htype == 2) {
                            htype = 1;
                        } else {
                            htype = 2;
                        }
                        loadSimilar(aid, cats, start);
                    } else {
                        Toast.makeText(mContext, "暂无相似同类", Toast.LENGTH_SHORT).show();

                    }
                    break;
                case 5:
                    myWm.removeView(messageDialog);
                    break;
            }
        }
    };
    LinearLayout ll_back;
    LinearLayout ll_refresh;
    TextView tv_refresh;
    TextView tv_name;
    RelativeLayout tv_back;
    LinearLayout ll_show_time;
    RelativeLayout rl_shou, rl_huan, rl_more;
    /**
     * Anchor of the current room; it starts as the constructor value and is replaced after each
     * room switch.
     */
    private String aid;
    TextView tv_shou;
    /**
     * Category ids passed unchanged to every similar-anchor request.
     */
    private String[] cats;
    /**
     * Set in init; updateSuspend pins the window's x to this value.
     */
    int screen_width = 0;
    int per_dp;
    int show_view_width;
    int hide_view_width;
    private final int MSG_REFRESH = 3;
    /**
     * loadSimilar turns null or empty into "", it is cleared after each switch, and it is sent as
     * the "pid" extra when leaving.
     */
    private String pid;
    /**
     * setUpNotice cancels this timer and makes a new one, because a cancelled Timer accepts no
     * more tasks.
     */
    Timer timer = new Timer();
    int h;
    WindowManager myWm;
    /**
     * Set to 1 or 2 by init and passed to both anchor_similar and changeLiveRoom; case 4 flips it.
     */
    int htype;
    Product product = new Product();
    int index = 0;
    List<AnchProd> anchors = new ArrayList<>();
    /**
     * True between attachToWindowManager and dismissSuspend.
     */
    boolean visiable = false;
    String lastaid = "";
    /**
     * Lets case 4 retry only once.
     */
    int count = 1;

    /**
     * aStart must not be null, because rl_huan's click unboxes start in an if test.
     */
    public DuckNewAssistView(Context context, String aUid, String[] aCats, Boolean aStart) {
        super(context);
        mContext = context;
        aid = aUid;
        cats = aCats;
        start = aStart;

        init();
    }

    /**
     * When select_anchor is 1 or 2, htype copies it. When it is 0, htype becomes 2 if isTureDuan
     * is set and 1 otherwise. Any other value leaves htype at 0.
     */
    void init() {
        // 创建内容

        if (App.getInst().select_anchor == 2) {
            htype = App.getInst().select_anchor;
        } else if (App.getInst().select_anchor == 1) {
            htype = App.getInst().select_anchor;
        } else if (App.getInst().select_anchor == 0) {
            if (App.getInst().isTureDuan) {
                htype = 2;
            } else {
                htype = 1;
            }
        }
        // On the "dgo.assist.closed" broadcast the panel's children are removed, so it empties
        // while the window itself stays added. A receiver is registered on every construction.
        final BroadcastReceiver btReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                removeAllViews();
            }
        };
        mContext.registerReceiver(btReceiver, new IntentFilter("dgo.assist.closed"));

        removeAllViews();
        // Pixel count of one dp.
        per_dp = ViewCompat.dip2px(mContext, 1);
        // 信息
        messageDialog = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.fl_view_assist_new, null, false);
        ll_refresh = (LinearLayout) messageDialog.findViewById(R.id.ll_refresh);
        ll_back = (LinearLayout) messageDialog.findViewById(R.id.ll_back);
        tv_refresh = (TextView) messageDialog.findViewById(R.id.tv_refresh);
        tv_name = (TextView) messageDialog.findViewById(R.id.tv_name);
        tv_back = (RelativeLayout) messageDialog.findViewById(R.id.tv_back);
        rl_shou = messageDialog.findViewById(R.id.rl_shou);
        rl_huan = messageDialog.findViewById(R.id.rl_huan);
        tv_shou = messageDialog.findViewById(R.id.tv_shou);
        rl_more = messageDialog.findViewById(R.id.rl_more);

        // Requests anchors similar to the current aid and shows the leave button.
        ll_refresh.setOnClickListener(v -> {
            Log.e("TAG", System.currentTimeMillis() + "");
            loadSimilar(aid, cats, start);
            tv_back.setVisibility(VISIBLE);
        });
        // Shows the switch and favourite buttons; tapping either one hides both again.
        rl_more.setOnClickListener(v -> {
            rl_huan.setVisibility(VISIBLE);
            rl_shou.setVisibility(VISIBLE);
        });
        // Leaving the room reports behaviour 9 off the main thread, opens the screen chosen by
        // return_screen, and stops AppService.
        tv_back.setOnClickListener(v -> {
            index = 0;
            MobclickAgent.onEvent(mContext, "out_room");
            new Thread(new Runnable() {
                @Override
                public void run() {

                    App.getInst().getNcDefault().beh(9, aid, null);
                }
            }).start();

            startActivityMain("qita");

            Intent intent = new Intent(mContext, AppService.class);
            mContext.stopService(intent);
        });
        // Only the first tap can send start as true to the category switch, since start is cleared
        // to false first and never set back.
        rl_huan.setOnClickListener(v -> {
            rl_huan.setVisibility(GONE);
            rl_shou.setVisibility(GONE);
            if (start) {
                start = false;
            }
            setNetProd();
        });


        // The action depends on the current label text; a label matching neither string sends
        // nothing.
        rl_shou.setOnClickListener(v -> {
            rl_huan.setVisibility(GONE);
            rl_shou.setVisibility(GONE);
            if (tv_shou.getText().equals("收藏主播")) {
                SendFollow(aid, 1);
            } else if (tv_shou.getText().equals("已收藏")) {
                SendFollow(aid, 0);
            }
        });


        screen_width = ViewCompat.getScreenWidth(mContext);

        show_view_width = ViewCompat.dip2px(mContext, 260);
        hide_view_width = ViewCompat.dip2px(mContext, 40);

        addView(messageDialog);
    }

    /**
     * Picks a random category from assist_cat_ids that differs from the current cats_id, retrying by
     * recursion. assist_cat_ids must be non-empty, because nextInt(0) throws, and it must hold a
     * different value, or the recursion never ends.
     */
    private void setNetProd() {
        Random random = new Random();
        int max = App.getInst().assist_cat_ids.size();//最大值

        // nextInt(max) returns 0 to max-1, e.g. a size of 4 gives 0 to 3.
        int i = random.nextInt(max);//生成比最大值小的随机数,包括0

        if (App.getInst().cats_id.equals(App.getInst().assist_cat_ids.get(i))) {
            setNetProd();
        } else {
            App.getInst().cats_id = App.getInst().assist_cat_ids.get(i);
            loadSimilar(aid, cats, start);
        }


    }

    /**
     * 跳转到主界面
     */
    private void startActivityMain(String types) {
        // return_screen values 1, 2 and 3 choose the activity; any other value leaves the intent
        // without a target class.
        Intent intent = new Intent();
        if (App.getInst().return_screen == 1) {
            intent.setClass(mContext, Main2Activity.class);
        } else if (App.getInst().return_screen == 2) {
            intent.setClass(mContext, SearchResultActivity.class);
        } else if (App.getInst().return_screen == 3) {
            intent.setClass(mContext, MyIntendsActivity.class);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed when mContext is not an Activity; SINGLE_TOP reuses the
        // target activity if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("pid", pid);
        intent.putExtra("type", "1");
        mContext.startActivity(intent);
        AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Mutes the music stream once the room is left.
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    /**
     * After 10s it hides the refresh text and the leave button on the main thread, then schedules
     * a second task on the same timer that shows the leave button again 5s later. Calling it again
     * cancels any pending tasks.
     */
    private void setUpNotice() {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_refresh.setVisibility(GONE);
                        tv_back.setVisibility(GONE);

                    }
                });
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tv_back.setVisibility(VISIBLE);
                            }
                        });
                    }
                }, 5000);
            }
        }, 10000);
    }

    /**
     * 获取相关信息
     *
     * @param id id
     */
    private void loadSimilar(String id, String[] cats, Boolean start) {

        // Ensures pid is never null from here on.
        if (TextUtils.isEmpty(pid)) {
            pid = "";
        }
        final NetClient ncDefault = App.getInst().getNcDefault();
        Log.d(TAG, "loadSimilar: " + 1);
        // Records the anchor id of the most recent request.
        lastaid = id;
        ncDefault.anchor_similar(id, 1, 1, htype, cats, mContext, start, new NetClient.Callback() {
            @Override
            public void res(boolean succ, JSONObject jo) {
                // A failed request does nothing: no toast and no retry.
                if (succ) {

                    JSONArray jsonArray = jo.optJSONArray("data");

                    if (jsonArray != null && jsonArray.length() > 0) {
                        List<AnchProd> proList = new ArrayList<>();

                        // Each entry is parsed twice from the same object, once as an Anchor and
                        // once as an AnchProd, and the anchor is attached to the product.
                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            Anchor anchor = Anchor.parse(jsonObject);
                            AnchProd anchProd = AnchProd.parse3(jsonObject);
                            anchProd.setAnchor(anchor);
                            proList.add(anchProd);
                        }
                        Log.e("TAG", System.currentTimeMillis() + "");
                        // The list goes through the handler because this callback may not run on
                        // the main thread.
                        handler.obtainMessage(MSG_REFRESH, proList).sendToTarget();
                    } else {
                        // A missing or empty data array leads to case 4's one-time retry with the
                        // other htype.
                        handler.obtainMessage(4).sendToTarget();

                    }
                }
            }
        });


    }

    /**
     * 添加到window p
     */
    public void attachToWindowManager() {
        // The window is 140dp wide and as tall as its content.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                //小悬浮窗的宽
                ViewCompat.dip2px(mContext, 140),
                //小悬浮窗的高
                WindowManager.LayoutParams.WRAP_CONTENT,
                0, 0,
                //透明
                PixelFormat.TRANSPARENT);
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        int screenHeight = ViewCompat.getScreenHeight(mContext);

        // 初始位置
        params.gravity = Gravity.LEFT | Gravity.TOP;
        Log.d(TAG, "attachToWindowManager: width: " + getMeasuredWidth());
        // 获取window的管理者
        WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        // 获取屏幕大小
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        // The window starts 100px in from the right edge, with y set to the full display height;
        // for example, a 1080x2340 display gives x = 980 and y = 2340.
        params.x = dm.widthPixels - 100;
        params.y = dm.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        myWm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        myWm.addView(this, params);
        visiable = true;
    }

    /**
     *  @description 删除悬浮组件
     *         */
    public void dismissSuspend() {
        // visiable is cleared before removal; removal needs myWm, which attachToWindowManager
        // sets.
        visiable = false;
        myWm.removeView(this);
    }


    /**
     * 发送关注

     */
    private void SendFollow(String aid, int code) {

        App.getInst().getNcDefault().anchor_fav(aid, code, new NetClient.Callback() {
            @Override
            public void res(boolean succ, JSONObject jo) {
                if (succ) {
                    if (code == 1) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                } else {
                    Log.d(TAG, "res: " + jo.optString("msg"));
                }
            }

        });
    }

    /**
     * x is set to screen_width on every call and addX is ignored, so dragging only moves the
     * window up and down. For example, a 40px drag downward adds 40 to y.
     */
    public void updateSuspend(int addX, int addY) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        params.x = screen_width;
        params.y += addY;
        myWm.updateViewLayout(this, params);
    }

    float mStartX;
    float mStartY;

    float mStopX;
    float mStopY;
    int w;

    long touchStartTime;//触摸时间
    float touchStartX;//触摸X坐标
    float touchStartY;//触摸Y坐标

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        mStopX = event.getRawX();
        mStopY = event.getRawY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getRawX();
                mStartY = event.getRawY();

                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                touchStartTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:

                w = (int) (mStopX - mStartX);
                h = (int) (mStopY - mStartY);
                mStartX = mStopX;
                mStartY = mStopY;
                updateSuspend(w, h);

                break;
            case MotionEvent.ACTION_UP:

                w = (int) (mStopX - mStartX);
                h = (int) (mStopY - mStartY);

                WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

                // A release within 30px of the touch start on both axes counts as a tap, e.g. a
                // finger moving 12px right and 20px down.
                if (Math.abs(mStopX - touchStartX) < 30 && Math.abs(mStopY - touchStartY) < 30) {
                    long currentTime = System.currentTimeMillis();
                } else {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        // Unlike returning true, this passes events on to the children, so the buttons still get
        // taps while the drag is tracked. A drag of 30px or more ends as a cancel, not a click.
        return super.dispatchTouchEvent(event);
    }

    /**
     * 当前是否展示
     */
    public boolean isVisiable() {
        // Reports whether the panel is attached to the window manager, not the View's own
        // visibility.
        return visiable;
    }

    /**
     * 展示
     */
    public void showOut() {

    }
}
