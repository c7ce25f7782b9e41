/*
 * Hosts the main screen: a two-page ViewPager (products, then anchors) under a bottom bar of three
 * tabs numbered 1 (my), 2 (found) and 3 (anchor). Tab clicks move the pager, page swipes update
 * the tab through onPageSelected, and both paths share currentNum and lastNum and redraw the icons
 * through selectTabAnimView. Page index plus 2 equals the tab number. The "my" tab opens
 * MyIntendsActivity instead of switching page. onCreate also shows YDialog when the flag
 * "data_key" in "sp_dialog" is 1 or missing, logs device info, and onUserLeaveHint stops
 * AppService.
 */
package info.it.dgo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.umeng.commonsdk.statistics.common.DeviceConfig;

import info.it.dgo.App;
import info.it.dgo.AppService;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.frag.AnchorAfragment;
import info.it.dgo.ui.frag.AnchorFragment;
import info.it.dgo.ui.frag.MyFavProductFragment;
import info.it.dgo.ui.frag.ProductFragment;
import info.it.dgo.ui.frag.ProdutAfragment;
import info.it.dgo.ui.view.DialogViews;
import info.it.dgo.ui.view.TabAnimView;
import info.it.dgo.ui.view.YDialog;
import info.it.dgo.ui.view.recyclerviewpa.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the list callbacks of the product, anchor and favourite fragments; only
 * onListFragmentInteraction acts.
 */
public class Main2Activity extends BaseActivity implements
        ProductFragment.OnListFragmentInteractionListener,
        AnchorFragment.OnListFragmentInteractionListener,
        MyFavProductFragment.OnListFragmentInteractionListener {

    XRecyclerView.LoadingListener loadingListener;
    FrameLayout frameLayout;
    ViewPager vp_list_wrapper;
    private String kw;
    private String cid;
    private List<AnchProd> data = new ArrayList<>();
    TabAnimView tab_my, tab_found, tab_anchor;
    LinearLayout ll_tab;
    RelativeLayout rl_tab_anchor, rl_tab_found, rl_tab_my, rl_foot_button;
    List<Fragment> frags = new ArrayList<>();
    /**
     * Both start at 2, the found tab; lastNum lets a click on the tab already shown return early.
     */
    private int currentNum = 2;
    private int lastNum = 2;
    DrawerLayout drawerLayout;
    /**
     * Found switches to page 0 and anchor to page 1, resetting the other tabs' animations before
     * the chosen tab's animation starts.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_tab_found:
                    if (lastNum == 2) {
                        break;
                    }
                    tab_my.resetAnim();
                    tab_anchor.resetAnim();
                    currentNum = 2;
                    lastNum = 2;
                    vp_list_wrapper.setCurrentItem(0);
                    selectTabAnimView(currentNum, true);
                    break;
                case R.id.rl_tab_my:
                    if (lastNum == 1) {
                        break;
                    }
                    // Opens a separate screen and leaves currentNum, lastNum and the pager
                    // unchanged.
                    Intent intent = new Intent(Main2Activity.this, MyIntendsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rl_tab_anchor:
                    if (lastNum == 3) {
                        break;
                    }
                    tab_my.resetAnim();
                    tab_found.resetAnim();
                    currentNum = 3;
                    lastNum = 3;
                    vp_list_wrapper.setCurrentItem(1);
                    selectTabAnimView(currentNum, true);
                    break;
            }
        }
    };
    private int per_dp = 0;

    private List<ImageView> index_dot;
    private int banner_page_index = 0;
    private int page_size = 8;
    private int page = 1;
    private long t_ = 0;
    /**
     * Taken from the App singleton when the activity object is constructed.
     */
    private NetClient nc = App.getInst().getNcDefault();
    public static final String PID = "pid";

    float x_down = 0;
    float x_up = 0;
    float y_down = 0;
    float y_up = 0;
    /**
     * Holds the product most recently tapped in any list fragment.
     */
    private AnchProd last_item = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        vp_list_wrapper = findViewById(R.id.vp_list_wrapper);
        rl_foot_button = findViewById(R.id.rl_foot_button);

        tab_my = findViewById(R.id.iv_tab_my);
        tab_found = findViewById(R.id.iv_tab_found);
        tab_anchor = findViewById(R.id.iv_tab_anchor);
        rl_tab_my = findViewById(R.id.rl_tab_my);
        rl_tab_found = findViewById(R.id.rl_tab_found);
        rl_tab_anchor = findViewById(R.id.rl_tab_anchor);
        rl_tab_my.setOnClickListener(clickListener);
        rl_tab_found.setOnClickListener(clickListener);
        rl_tab_anchor.setOnClickListener(clickListener);

        /**
         * fragment初始化构建
         */
        frags.add(new ProdutAfragment());
        // The list order fixes the page index: 0 for products (tab 2) and 1 for anchors (tab 3).
        frags.add(new AnchorAfragment());

        /**
         * 弹窗，标志为1时显示
         */
        SharedPreferences sp = this.getSharedPreferences("sp_dialog", android.content.Context.MODE_PRIVATE);
        // A missing key reads as 1, so the dialog shows unless some other code has stored a
        // different value.
        int sp_num = sp.getInt("data_key", 1);
        if (sp_num == 1) {
            YDialog yDialog = new YDialog(Main2Activity.this, this);
            yDialog.setCanceledOnTouchOutside(false);
            yDialog.show();
        }


        vp_list_wrapper.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                tab_my.resetAnim();
                tab_anchor.resetAnim();
                tab_found.resetAnim();
                // Page position plus 2 gives the tab number: page 0 gives 2 (found) and page 1
                // gives 3 (anchor). A swipe moves the current tab too.
                currentNum = position + 2;
                lastNum = currentNum;
                selectTabAnimView(position + 2, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Returns the prebuilt fragments from frags, so the page count is always the size of that
        // list.
        vp_list_wrapper.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return frags.get(position);
            }

            @Override
            public int getCount() {
                return frags.size();
            }
        });

        // The icons are set here because adding the pager adapter does not call onPageSelected for
        // the first page.
        currentNum = 2;
        selectTabAnimView(currentNum, true);


        frameLayout = findViewById(R.id.fg_vp);
        initHeadView();

        // Logs the device id and MAC returned by getTestDeviceInfo.
        String[] info = getTestDeviceInfo(this);
        Log.e("TAG", info[0] + "--" + info[1]);
        initViewPage();
    }

    /**
     * 设备信息
     */

    public static String[] getTestDeviceInfo(Context context) {
        // Two slots: the device id, then the MAC; both stay null when context is null or
        // DeviceConfig throws.
        String[] deviceInfo = new String[2];
        if (context != null) {
            try {
                deviceInfo[0] = DeviceConfig.getDeviceIdForGeneral(context);
                deviceInfo[1] = DeviceConfig.getMac(context);
            } catch (Exception e) {
            }
        }
        return deviceInfo;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Slides the main content (the drawer's first child) right as the drawer opens, by drawer
     * width × slide offset, e.g. width 600 px at offset 0.5 moves it 300 px.
     */
    private void initHeaderAndDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(getResources().getColor(R.color.colorGray));
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                View mContent = drawerLayout.getChildAt(0);
                mContent.setTranslationX(drawerView.getMeasuredWidth() * slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }


    /**
     * The inflated item_tab view is neither attached nor kept.
     */
    private void initHeadView() {
        LayoutInflater.from(this).inflate(R.layout.item_tab, null, false);
    }

    /**
     * Builds one indicator dot per banner URL, filled (icon_circle_b) for banner_page_index and
     * hollow (icon_circle_w) for the others, each per_dp × 6 in size with per_dp × 6 margins; the
     * dots are kept in index_dot only.
     */
    private void initViewPage() {
        List<String> mImgs = new ArrayList<>();
        mImgs.add("https://ss1.bdstatic.com/70cFvXSh_Q1YnxGkpoWK1HF6hhy/it/u=1650808851,593598514&fm=26&gp=0.jpg");
        mImgs.add("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1585819942473&di=b34c95b5e5c0aca13ce03281a4ca50da&imgtype=0&src=http%3A%2F%2Fpic.616pic.com%2Fbg_w1180%2F00%2F03%2F33%2FYilDiwpC3K.jpg");
        index_dot = new ArrayList<>();
        for (int i = 0; i < mImgs.size(); i++) {
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(per_dp * 6, per_dp * 6);
            ly.setMargins(per_dp * 6, per_dp * 6, per_dp * 6, per_dp * 6);
            iv.setLayoutParams(ly);
            if (i == banner_page_index) {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.icon_circle_b));
            } else {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.icon_circle_w));
            }
            index_dot.add(iv);
        }
    }


    /**
     * Calls NetClient.prod with the kw and cid filters and returns its JSON directly.
     */
    private JSONObject dataRequest(long t, int page, int page_size) {
        return nc.prod(t, page, page_size, kw, cid, "");
    }


    /**
     * A null or empty array gives an empty list; obj2 is not read.
     */
    private List<AnchProd> parse(JSONArray live_arr, JSONObject obj2) {
        List<AnchProd> ret = new ArrayList<>();
        if (live_arr != null && live_arr.length() > 0) {
            for (int i = 0; i < live_arr.length(); i++) {
                ret.add(AnchProd.parse(live_arr.optJSONObject(i)));
            }
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns early while the tab views are not yet bound. Tab 2 or 3 selects that icon and, when
     * needStart is true, starts its animation. Tab 1 resets all icons and starts nothing, and any
     * other number changes nothing.
     */
    private void selectTabAnimView(int num, Boolean needStart) {
        if (tab_my == null || tab_found == null || tab_anchor == null) {
            return;
        }
        if (num == 2) {
            tab_my.setBitmapRes(R.mipmap.my1);
            tab_found.setBitmapRes(R.mipmap.product_selected1);
            tab_anchor.setBitmapRes(R.mipmap.anchor1);
            if (needStart) {
                tab_found.startAnim();
            }
        } else if (num == 3) {
            tab_my.setBitmapRes(R.mipmap.my1);
            tab_found.setBitmapRes(R.mipmap.product1);
            tab_anchor.setBitmapRes(R.mipmap.anchor_selected);
            if (needStart) {
                tab_anchor.startAnim();
            }
        } else if (num == 1) {
            tab_my.setBitmapRes(R.mipmap.my1);
            tab_found.setBitmapRes(R.mipmap.product1);
            tab_anchor.setBitmapRes(R.mipmap.anchor1);
        }
    }

    /**
     * Runs when the user leaves the screen, e.g. with Home, and stops AppService.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.e("TAG", "HOME");
        stopService(new Intent(this, AppService.class));
    }

    /**
     * Empty callbacks required by the fragment interfaces.
     */
    @Override
    public void onChangeTab(int tabpos) {

    }

    @Override
    public void onClickOpenDrawer() {
    }

    @Override
    public void onClickCloseDrawer() {
    }

    /**
     * Remembers the tapped product and opens its detail dialog; clicktype and v are not used.
     */
    @Override
    public void onListFragmentInteraction(AnchProd item, int clicktype, View v) {
        last_item = item;
        DialogViews.showProduct(this, item, 0);
    }

}
