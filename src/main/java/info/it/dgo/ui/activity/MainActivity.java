/*
 * Main screen with a row of fixed category labels, a left drawer of categories from NavCatPres,
 * and a two-page pager of list fragments switched by two tab buttons. A category click, from the
 * fixed row or the drawer, moves the highlight and then calls search, which relabels the tabs and
 * passes keywords and a category id to the page fragments. A product tap opens a product dialog
 * and stores the item, which onResume may use to reenter a live room. An anchor tap opens
 * AnchorDetailActivity. Back-key handling goes first to a shared exit helper.
 */
package info.it.dgo.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.LeftMenuPres;
import info.it.dgo.ui.b.NavCat;
import info.it.dgo.ui.frag.AnchorFragment;
import info.it.dgo.ui.frag.MainTagAnchorFragment;
import info.it.dgo.ui.frag.MainTagFragment;
import info.it.dgo.ui.frag.MainTagProductFragment;
import info.it.dgo.ui.frag.ProductFragment;
import info.it.dgo.ui.pres.NavCatPres;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.ui.view.DialogViews;
import info.it.dgo.ui.view.TabButton;
import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity
        implements ProductFragment.OnListFragmentInteractionListener, AnchorFragment.OnListFragmentInteractionListener {
    final String TAG = MainActivity.class.getSimpleName();

    /**
     * Fixed category labels. A click on either searches with cid "hot" or "rec" and no keywords.
     */
    TextView tv_cat_hot_fixed;
    TextView tv_cat_rec_fixed;

    DrawerLayout drawerLayout;
    ImageView iv_mp_logo;
    LinearLayout ll_search;

    TabButton tab0, tab1;
    ViewPager vp_list_wrapper;

    ImageView iv_btn_nav_cat;

    /**
     * Maps a page index to its tab button. onPageSelected reads it to move the focus style.
     */
    Map<Integer, TabButton> tabs = new HashMap<>();
    /**
     * Page whose tab is styled as focused. It starts at 0 because onCreate focuses tab0.
     */
    int last_focused_tab = 0;
    /**
     * Pixel size of one dp. onCreate sets it before the first setFocusedStyle call, since while it
     * is 0 the focused padding would also be 0.
     */
    int per_dp = 0;
    /**
     * Page fragments in page order. search casts both entries to MainTagFragment.
     */
    final List<Fragment> frags = new ArrayList<>();

    LeftMenuPres lMenuPres;

    /**
     * Tab buttons only move the pager. The focus style follows in onPageSelected.
     */
    View.OnClickListener click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tab0:
                    vp_list_wrapper.setCurrentItem(0);
                    break;
                case R.id.tab1:
                    vp_list_wrapper.setCurrentItem(1);
                    break;
            }
        }
    };

    public static final int MSG_MENU_DATA_LOADED = 10;

    Handler handler = null;
    /**
     * Category label that is highlighted now. Its tag tells the click listener how to clear it: a
     * null tag means a fixed label, and an Integer tag means a drawer row.
     */
    View last_focused = null;

    /**
     * Highlights a label with the selected background, white text and padding of 8dp across and
     * 1dp down, for example 24px by 3px at 3px per dp. It then records the label as last_focused.
     */
    public void setFocusedStyle(TextView view) {
        view.setBackground(getResources().getDrawable(R.drawable.bg_cat_selected));
        view.setTextColor(Color.parseColor("#FFFFFF"));
        view.setPadding(
                per_dp * 8, per_dp * 1, per_dp * 8, per_dp * 1
        );
        last_focused = view;
    }

    /**
     * Undoes setFocusedStyle but leaves last_focused as it is. The click listener replaces
     * last_focused right after calling this.
     */
    public void clearFocusedStyle(TextView view) {
        view.setBackground(null);
        view.setTextColor(Color.parseColor("#000000"));
        view.setPadding(0,0,0,0);
    }

    /**
     * Handles clicks on the two fixed categories and on the drawer entries. Untagged views are the
     * fixed TextViews and are styled directly. Views tagged with their position in ncp's adapter
     * are styled by it from their NavCat's focused flag, so the flag is changed and the adapter
     * refreshed instead.
     */
    private View.OnClickListener cat_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (last_focused != null) {
                Object tag = last_focused.getTag();
                if (tag != null) {
                    // The bar rebinds its views, so the view's tag may name another position now.
                    for (NavCat c : ncp.getAdapter().getData()) c.focused = false;
                    ncp.getAdapter().notifyDataSetChanged();
                }
                else
                    clearFocusedStyle((TextView) last_focused);
            }
            Object tag = view.getTag();
            // Both stay null unless set below. search treats an empty cid with keywords as a
            // keyword search.
            String keywords = null, cid = null;
            if (tag == null) {
                setFocusedStyle((TextView) view);
                switch (view.getId()) {
                    // Fixed labels carry only these ids and no keywords. The non-null cid keeps
                    // search from refreshing page 1.
                    case R.id.tv_cat_hot_fixed:
                        cid = "hot";
                        break;
                    case R.id.tv_cat_rec_fixed:
                        cid = "rec";
                        break;
                }
            } else if (tag instanceof Integer) {
                // The tag is the row's position in the adapter data, so it must be in range when
                // the click happens.
                NavCat navCat = ncp.getAdapter().getData().get((Integer) tag);
                keywords = navCat.getKeywords();
                cid = navCat.getId();
                navCat.focused = true;
                // last_focused now holds a tagged view, so the next click clears it through the
                // adapter rather than through clearFocusedStyle.
                last_focused = view;
                drawerLayout.closeDrawers();
                ncp.getAdapter().notifyDataSetChanged();

                // The choice is reported on the App executor so the click does not wait for it. navCat
                // is captured because the task runs later.
                App.getInst().es.submit(new Runnable() {
                    @Override
                    public void run() {
                        App.getInst().getNcDefault().beh(4, navCat.getId(), null);
                    }
                });
            }
            // Runs on every click. For a view whose tag is neither null nor an Integer, both
            // arguments stay null.
            search(keywords, cid);
        }
    };

    /**
     * Drawer category presenter. It is created in onCreate, after the listener that uses it, and
     * the listener only reads it when a click happens.
     */
    private NavCatPres ncp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tv_cat_hot_fixed = (TextView) findViewById(R.id.tv_cat_hot_fixed);
        tv_cat_hot_fixed.setOnClickListener(cat_click_listener);

        tv_cat_rec_fixed = (TextView) findViewById(R.id.tv_cat_rec_fixed);
        tv_cat_rec_fixed.setOnClickListener(cat_click_listener);

        // Must come before the setFocusedStyle call below, which pads by multiples of per_dp.
        per_dp = ViewCompat.dip2px(this, 1);

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_MENU_DATA_LOADED:
                        break;
                }
            }
        };

        // Both presenters get cat_click_listener. The drawer menu is bound to ncp's adapter, and
        // bind is called before init.
        lMenuPres = new LeftMenuPres(this, cat_click_listener);
        ncp = new NavCatPres(this, cat_click_listener);
        lMenuPres.bind(ncp.getAdapter(), null);

        lMenuPres.init();


        // The rec label starts highlighted. This also sets last_focused, so the first category
        // click clears it.
        setFocusedStyle(tv_cat_rec_fixed);

        tab0 = (TabButton) findViewById(R.id.tab0);
        tab1 = (TabButton) findViewById(R.id.tab1);
        tab0.setOnClickListener(click_listener);
        tab1.setOnClickListener(click_listener);
        tabs.put(0, tab0);
        tabs.put(1, tab1);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(getResources().getColor(R.color.colorGray));

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // shift the content along with the drawer
                drawerLayout.getChildAt(0).setTranslationX(drawerView.getMeasuredWidth() * slideOffset);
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

        iv_btn_nav_cat = (ImageView) findViewById(R.id.iv_btn_nav_cat);
        iv_btn_nav_cat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        vp_list_wrapper = (ViewPager) findViewById(R.id.vp_list_wrapper);

        vp_list_wrapper.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return false;
            }
        });

        // Matches the starting value 0 of last_focused_tab.
        tab0.setOnFocused(true);

        // Page 0 is the product list and page 1 the anchor list, in step with tab0 and tab1.
        frags.add(new MainTagProductFragment());
        frags.add(new MainTagAnchorFragment());

        // The adapter returns the stored instances rather than new ones, and after a recreation
        // puts the pages it restored in their place, so references in frags stay the shown fragments.
        vp_list_wrapper.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return frags.get(position);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                Fragment f = (Fragment) super.instantiateItem(container, position);
                frags.set(position, f);
                return f;
            }

            @Override
            public int getCount() {
                return frags.size();
            }
        });

        vp_list_wrapper.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For example, tapping tab1 on page 0 focuses tab1, unfocuses tab0 and stores 1.
                tabs.get(position).setOnFocused(true);
                tabs.get(last_focused_tab).setOnFocused(false);
                last_focused_tab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Relabels the tabs and passes the query to the pages. With keywords and no cid the tabs get
     * the search pair of labels, and any other case gives the live pair. Page 0 always searches,
     * but page 1 searches only when cid is empty, so a category click refreshes only page 0.
     */
    public void search(String keywords, String cid) {
        if (TextUtils.isEmpty(cid) && !TextUtils.isEmpty(keywords)) {
            tab0.setText("搜索的商品");
            tab1.setText("相关主播");
        }
        else {
            tab0.setText("直播中的商品");
            tab1.setText("直播中的主播");
        }
        ((MainTagFragment)frags.get(0)).search(keywords, cid);
        if (TextUtils.isEmpty(cid)) {
            ((MainTagFragment) frags.get(1)).search(keywords, cid);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reenters the live room for the last tapped item when its anchor has a link and a time
        // stored under AP_FLOAT_PERM_REQ is positive and less than 10*60*1000 = 600000 ms old.
        if (last_item != null && last_item.getAnchor() != null && !TextUtils.isEmpty(last_item.getAnchor().getLink())) {
            long req_perm_time = App.ap.get(Consts.AP_FLOAT_PERM_REQ, 0L);
            if (req_perm_time > 0 && System.currentTimeMillis() - req_perm_time < 10*60*1000) {
                AppUtils.enterLiveRoom(this, last_item);
            }
        }
    }

    private AnchProd last_item = null;

    @Override
    public void onListFragmentInteraction(AnchProd item, int idx, View view) {
        // Kept for the live room check in onResume.
        last_item = item;
        DialogViews.showProduct(this, item, 0);
    }

    @Override
    public void onClickOpenDrawer() {

    }

    @Override
    public void onClickCloseDrawer() {

    }

    public void onListFragmentInteraction(Anchor anchor) {
        Intent i = new Intent(this, AnchorDetailActivity.class);
        // The anchor's raw data is passed as a string extra under "data".
        i.putExtra("data", anchor.getRaw().toString());
        startActivity(i);
    }

    @Override
    public void onChangeTab(int tab) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The helper returns null for keys it does not handle. Those keys fall through to the
        // default handling.
        Boolean handled = info.it.dgo.ui.utils.AppUtils.exit(this, keyCode);
        if (handled != null) {
            return handled;
        }
        return super.onKeyDown(keyCode, event);
    }
}
