/*
 * A floating overlay panel that shows an anchor's favourite state and a page of similar products,
 * and sits at the screen's right edge. attachToWindowManager adds it to the WindowManager at 40 dp
 * wide; a tap on the root widens it to 260 dp, and a second tap, the close button or a 10-second
 * Timer narrows it again. Every init rebuilds the child views and sends both network requests
 * again. Network callbacks never touch views directly: they post messages to the main-looper
 * handler, which updates the heart icon, fav_state and the shared product list. Vertical drags
 * move the window through updateSuspend.
 */
package info.it.dgo.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.activity.Main2Activity;
import info.it.dgo.ui.adapter.DuckAssistListAdapter;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Product;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.r.MiuiUtils;
import info.it.dgo.utils.r.RomUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DuckAssistView extends FrameLayout {

    private static final String TAG = DuckAssistView.class.getSimpleName();
    FrameLayout fl_root;
    int screen_width = 0;
    /**
     * True while the panel is collapsed. showOut and hideIn flip it, and the root click uses it to
     * choose between expanding and leaving.
     */
    boolean hide = true;
    ImageView iv_btn_close, iv_anchor, iv_fav;
    TextView tv_more, tv_change, tv_more_product;
    private FrameLayout messageDialog;
    private Context mContext;
    WindowManager myWm;
    /**
     * Pixel widths for the expanded (260 dp) and collapsed (40 dp) states, set in init from the
     * device density.
     */
    int show_view_width, hide_view_width;
    RecyclerView rv_list;
    DuckAssistListAdapter adapter;
    int per_dp;
    /**
     * A Timer cannot schedule again once cancelled, so autoHide replaces it with a new one each
     * time rather than reusing it.
     */
    Timer timer = new Timer();
    /**
     * Set only by attachToWindowManager; hideIn does nothing until it is true.
     */
    boolean visiable = false;
    /**
     * page starts at 1 and advances only after a full page of limit items, so each refresh asks
     * the server for the next slice.
     */
    private int page = 1;
    private int limit = 3;
    private int lastCount;
    private String pid;
    private String image;
    private String aid;
    /**
     * Mirrors the icon shown: 1 when favourited, 0 otherwise. It is set only in the handler, after
     * the server answers.
     */
    private int fav_state;
    private final int FAV_ANCHOR = 1;
    private final int NOT_FAV_ANCHOR = 0;
    private final int MSG_REFRESH = 3;

    /**
     * The only constructor that sets pid, image and aid. The attribute-based constructors leave
     * them null, and loadSimilar then sends an empty pid.
     */
    public DuckAssistView(Context context, String pid, String image, String aid) {
        super(context);
        this.mContext = context;
        this.pid = pid;
        this.image = image;
        this.aid = aid;
        init(false);
    }

    public DuckAssistView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        init(false);
    }

    public DuckAssistView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init(false);
    }

    public DuckAssistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(false);
    }

    /**
     * Called on creation, on "more" (expanded layout) and on every hideIn (compact layout). Each
     * call discards the old subtree and reruns info() and loadSimilar(pid), so the favourite state
     * and product page are fetched again each time.
     */
    void init(boolean isExpand) {
        removeAllViews();
        per_dp = ViewCompat.dip2px(mContext, 1);
        LayoutInflater inflat = LayoutInflater.from(mContext);
        // Inflating with a null root means the view gets its layout params only when addView runs
        // at the end; hideIn and showOut then read those FrameLayout params.
        messageDialog = (FrameLayout) inflat.inflate(isExpand ? R.layout.fl_view_assist_expand : R.layout.fl_view_assist, null, false);
        info();
        loadSimilar(pid);
        iv_anchor = messageDialog.findViewById(R.id.iv_anchor);
        if (iv_anchor != null) {
            // The transform receives 32 dp converted to pixels; on a density-3 screen per_dp is 3,
            // so it gets 96.
            Picasso.get().load(image).transform(new CircleTransform(per_dp * 32)).into(iv_anchor);
        }
        iv_fav = messageDialog.findViewById(R.id.iv_fav);
        ll_fav = messageDialog.findViewById(R.id.ll_fav);
        if (ll_fav != null) {
            ll_fav.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The requested state is the opposite of fav_state. fav_state and the icon
                    // change only when the server confirms.
                    final int target = fav_state == 1 ? NOT_FAV_ANCHOR : FAV_ANCHOR;
                    App.getInst().getNcDefault().anchor_fav(aid, target, new NetClient.Callback() {
                        @Override
                        public void res(boolean success, JSONObject resp) {
                            if (success) {
                                // target is sent as the message code, which works only because
                                // FAV_ANCHOR is 1 and NOT_FAV_ANCHOR is 0.
                                handler.sendEmptyMessage(target);
                            } else {
                                Log.d(TAG, "res: " + resp.optString("msg"));
                            }
                        }
                    });
                }
            });
        }

        // Both layouts must contain iv_btn_close and fl_root, because these two lookups, unlike
        // the others, are used without a null check.
        iv_btn_close = messageDialog.findViewById(R.id.iv_btn_close);
        iv_btn_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideIn();
            }
        });
        fl_root = messageDialog.findViewById(R.id.fl_root);
        // While collapsed, a tap expands the panel; while expanded, it collapses it and then tries
        // to bring Main2Activity forward.
        fl_root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hide) {
                    showOut();
                } else {
                    hideIn();
                    boolean isAllowed = AppUtils.isAllowed(mContext);
                    // On MIUI without the background pop-up permission, the user sees a hint and
                    // the permission page instead, and no activity is started.
                    if (RomUtils.checkIsMiuiRom() && isAllowed == false) {
                        Toast.makeText(mContext, "请打开\"后台弹出界面\"开关，以正常返回找货鸭app", Toast.LENGTH_SHORT).show();
                        MiuiUtils.goToMiuiPermissionActivity_V8(mContext);
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(mContext, Main2Activity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because mContext may not be an Activity;
                    // SINGLE_TOP reuses Main2Activity if it is already on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mContext.startActivity(intent);
                }
            }
        });
        tv_more = messageDialog.findViewById(R.id.tv_more);
        if (tv_more != null) {
            tv_more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps in the expanded layout in place. hide and the window width stay as
                    // they are.
                    init(true);
                }
            });
        }
        tv_change = messageDialog.findViewById(R.id.tv_change);
        if (tv_change != null) {
            tv_change.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        timer.cancel();
                    } catch (Exception e) {
                    }
                    // Stopping the old timer and starting a new one gives the user another full 10
                    // seconds after each "change".
                    autoHide();
                    // Because page moved forward after the last full page, this normally fetches
                    // the next set of similar products.
                    loadSimilar(pid);
                }
            });
        }
        tv_more_product = messageDialog.findViewById(R.id.tv_more_product);
        if (tv_more_product != null) {
            tv_more_product.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideIn();
                    boolean isAllowed = AppUtils.isAllowed(mContext);
                    if (RomUtils.checkIsMiuiRom() && isAllowed == false) {
                        Toast.makeText(mContext, "请打开\"后台弹出界面\"开关，以正常返回找货鸭app", Toast.LENGTH_SHORT).show();
                        MiuiUtils.goToMiuiPermissionActivity_V8(mContext);
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(mContext, Main2Activity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mContext.startActivity(intent);
                }
            });
        }
        rv_list = messageDialog.findViewById(R.id.rv_list);
        if (rv_list != null) {
            // The adapter is built on the anchProds field, and MSG_REFRESH refills that same list
            // in place, so notifyDataSetChanged is enough to redraw.
            adapter = new DuckAssistListAdapter(mContext, anchProds);
            rv_list.setAdapter(adapter);
            LinearLayoutManager llm = new LinearLayoutManager(mContext);
            rv_list.setLayoutManager(llm);
        }
        screen_width = ViewCompat.getScreenWidth(mContext);
        show_view_width = ViewCompat.dip2px(mContext, 260);
        hide_view_width = ViewCompat.dip2px(mContext, 40);
        addView(messageDialog);
    }

    void info() {
        // The reply is turned into FAV_ANCHOR or NOT_FAV_ANCHOR on the handler, so the icon is set
        // on the main thread even though the callback thread is not known here.
        App.getInst().getNcDefault().my_anchor_info(aid, new NetClient.Callback() {
            @Override
            public void res(boolean success, JSONObject resp) {
                if (success) {
                    JSONObject data = resp.optJSONObject("data");
                    if (data.optBoolean("fav")) {
                        handler.sendEmptyMessage(FAV_ANCHOR);
                    } else {
                        handler.sendEmptyMessage(NOT_FAV_ANCHOR);
                    }
                }
            }
        });
    }

    List<AnchProd> anchProds = new ArrayList<AnchProd>();
    /**
     * Runs on the main looper. Message codes 1 and 0 double as favourite states (see the click
     * handler) and 3 carries a parsed product list in obj.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FAV_ANCHOR:
                    if (iv_fav != null) {
                        iv_fav.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.icon_heart_red));
                        fav_state = 1;
                    }
                    break;
                case NOT_FAV_ANCHOR:
                    if (iv_fav != null) {
                        iv_fav.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.icon_heart_e));
                        fav_state = 0;
                    }
                    break;
                case MSG_REFRESH:
                    List<AnchProd> anchProds1 = (List<AnchProd>) msg.obj;
                    // A null or empty result leaves the current list and flipper untouched, so an
                    // empty page keeps the last products on screen.
                    if (anchProds1 != null && anchProds1.size() > 0) {
                        anchProds.clear();
                        anchProds.addAll(anchProds1);
                        for (int i = 0; i < anchProds.size(); i++) {
                            // Each product adds one small black single-line title, taken from its
                            // first Product, to the flipper when the layout has one. Every
                            // AnchProd must therefore hold at least one Product.
                            vf_more = messageDialog.findViewById(R.id.vf_more);
                            if (vf_more != null) {
                                TextView tv_title = new TextView(mContext);
                                tv_title.setText(anchProds.get(i).getProduct().get(0).getName());
                                tv_title.setTextSize(8.f);
                                tv_title.setSingleLine();
                                tv_title.setTextColor(Color.parseColor("#000000"));
                                vf_more.addView(tv_title);
                            }
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };
    LinearLayout ll_fav;
    ViewFlipper vf_more;

    private void loadSimilar(String pid) {
        // A null or empty pid is sent as "", so the request still goes out.
        pid = TextUtils.isEmpty(pid) ? "" : pid;
        Log.d(TAG, "loadSimilar: " + page);
        App.getInst().getNcDefault().prod_similar(pid, page, limit, new NetClient.Callback() {
            @Override
            public void res(boolean success, JSONObject resp) {
                if (success) {
                    JSONArray jsonArray = resp.optJSONArray("data");
                    List<AnchProd> anchProds = new ArrayList<AnchProd>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        AnchProd anchProd = AnchProd.parse(jsonObject);
                        anchProds.add(anchProd);
                    }
                    int length = jsonArray.length();
                    // A full page (3 of 3) moves on to the next page, so the next load fetches
                    // different items. A short page of 2 leaves page unchanged and records lastCount = 2.
                    // An empty page changes neither.
                    if (length == limit) {
                        page++;
                    } else {
                        if (length > 0) {
                            lastCount = length;
                        }
                    }
                    // The parsed list goes to the main thread as msg.obj; the field with the same
                    // name is only changed there.
                    handler.obtainMessage(MSG_REFRESH, anchProds).sendToTarget();
                }
            }
        });
    }

    /**
     * Cancels any pending auto-hide first, so even an early return stops the countdown.
     */
    public void hideIn() {
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        // Does nothing before the view is attached or when it is already collapsed.
        if (!visiable || hide) {
            return;
        }
        hide = true;
        // Rebuilds with the compact layout, which also reloads the favourite state and the next
        // product page.
        init(false);
        FrameLayout.LayoutParams params = (LayoutParams) messageDialog.getLayoutParams();
        params.width = hide_view_width;
        messageDialog.setLayoutParams(params);
        // Both the child and the overlay window shrink to 40 dp; an IllegalArgumentException from
        // updateViewLayout, thrown if the view is not attached, is ignored.
        WindowManager.LayoutParams params2 = (WindowManager.LayoutParams) getLayoutParams();
        params2.width = hide_view_width;
        try {
            myWm.updateViewLayout(this, params2);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Unlike hideIn, this checks neither visiable nor myWm, so it must only run after
     * attachToWindowManager.
     */
    public void showOut() {
        hide = false;
        FrameLayout.LayoutParams params = (LayoutParams) messageDialog.getLayoutParams();
        params.width = show_view_width;
        messageDialog.setLayoutParams(params);
        WindowManager.LayoutParams params2 = (WindowManager.LayoutParams) getLayoutParams();
        params2.width = show_view_width;
        // The window is widened before the timer restarts, so the 10-second countdown begins from
        // the moment the panel opens.
        myWm.updateViewLayout(this, params2);
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        autoHide();
    }

    public void autoHide() {
        // The TimerTask runs on the Timer's own thread, so it posts hideIn to the main-looper
        // handler rather than touching views itself.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideIn();
                    }
                });
            }
        }, 10000);
    }

    /*
    当前依附的view添加到windowManager
     */
    public void attachToWindowManager() {
        // Starts collapsed at 40 dp wide. Type and flags are set below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewCompat.dip2px(mContext, 40), WindowManager.LayoutParams.WRAP_CONTENT, 0, 0, PixelFormat.TRANSPARENT);
        // NOT_TOUCH_MODAL lets touches outside the panel reach the apps below, and NOT_FOCUSABLE
        // keeps it from taking key input.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        int screenHeight = ViewCompat.getScreenHeight(mContext);
        params.gravity = Gravity.LEFT | Gravity.TOP; //调整悬浮窗口至左上角
        Log.d(TAG, "attachToWindowManager: width: " + getMeasuredWidth());
        // With LEFT|TOP gravity, x is measured from the left edge, so x equal to the screen width
        // puts the window at the right edge. y starts one third down; a 1920 px tall screen gives
        // 640.
        params.x = screen_width; //设置x的起始位置
        params.y = screenHeight * 1 / 3;//设置y的起始位置
        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // myWm is assigned only here, so hideIn, showOut, updateSuspend and dismissSuspend all
        // depend on this call happening first.
        myWm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        myWm.addView(this, params);
        visiable = true;
    }

    /**
     * 从windowManager中移除当前悬浮窗口
     */
    public void dismissSuspend() {
        // Leaves visiable unchanged.
        myWm.removeView(this);
    }

    public boolean isVisiable() {
        return visiable;
    }

    /**
     * Only vertical movement is applied: w is ignored and x is reset to the screen width. A drag
     * from y = 500 to 520 gives h = 20 and moves the window down 20 px.
     */
    public void updateSuspend(int w, int h) {
        //设置悬浮窗口位置相关参数
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        params.x = screen_width; //设置x的起始位置
        // h is the change since the previous move event, not since the touch began, so the deltas
        // add up to the full drag.
        params.y += h;
        Log.d("ss", "updateSuspend, x: " + params.x + ", y: " + params.y);
        myWm.updateViewLayout(this, params);
    }

    float mStartX;
    float mStartY;
    float mStopX, mStopY;
    int w, h;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used because the window itself moves during the drag, which
        // would shift view-relative coordinates.
        int ev = event.getAction();
        mStopX = event.getRawX();
        mStopY = event.getRawY();
        switch (ev) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                touchStartTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // mStartX/Y are moved forward after each move, so every event sends only its own
                // small step to updateSuspend.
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
                // Tap versus drag is judged by total travel from the ACTION_DOWN point: staying
                // under 30 px on both axes counts as a tap; a move of 40 px right and 5 px down is
                // a drag.
                boolean isBtnToucher = (Math.abs(mStopX - touchStartX) < 30.f && Math.abs(mStopY - touchStartY) < 30.f);
                if (!isBtnToucher) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        // Always passes the event on, so taps on the children still work while dragging. A drag
        // of 30px or more ends as a cancel, so it neither clicks nor toggles the panel.
        return super.dispatchTouchEvent(event);
    }

    float touchStartX;
    float touchStartY;
    long touchStartTime;
}
