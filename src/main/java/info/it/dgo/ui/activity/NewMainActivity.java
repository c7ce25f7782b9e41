/*
 * Main screen with a left drawer, a two-page pager of product and anchor lists, and a footer of
 * three animated tab icons numbered 1 to 3. Found (2) and anchor (3) map to pages 0 and 1 by num =
 * page + 2. Both taps and swipes go through selectTabAnimView, which swaps the icons and starts
 * the selected tab's animation. The my tab (1) starts MyIntendsActivity instead. currentNum and
 * lastNum hold the selected number, so a repeat tap on the current tab returns early.
 */
package info.it.dgo.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.frag.AnchorFragment;
import info.it.dgo.ui.frag.MyFavProductFragment;
import info.it.dgo.ui.frag.ProductFragment;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.ui.view.DialogViews;
import info.it.dgo.ui.view.TabAnimView;
import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.Consts;

import java.util.ArrayList;
import java.util.List;

public class NewMainActivity extends FragmentActivity
        implements ProductFragment.OnListFragmentInteractionListener, AnchorFragment.OnListFragmentInteractionListener, MyFavProductFragment.OnListFragmentInteractionListener {

    ViewPager vp_list_wrapper;
    DrawerLayout drawerLayout;
    /**
     * Selected tab number from 1 to 3. It starts at 2, the found tab on page 0.
     */
    private int currentNum = 2;
    /**
     * Number that clickListener compares against to ignore taps on the tab already selected.
     */
    private int lastNum = 2;
    TabAnimView tab_my,tab_found,tab_anchor;
    RelativeLayout rl_tab_my,rl_tab_found,rl_tab_anchor;
    List<Fragment> frags = new ArrayList<>();
    RelativeLayout rl_foot_button;
    SparseArray<LinearLayout> tabs = new SparseArray<>();
    private DialogViewsReceiver testReceiver;
        /**
         * Intent extra key under which a pid string may be passed.
         */
        public  static final String PID = "pid";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        // Builds the drawer, pager and tabs, so the drawer exists before onResume closes it.
        initView();
          String pid = getIntent().getStringExtra(PID);
        if (TextUtils.isEmpty(pid)){
        }
    }
        private void initReceiver() {
        // Uses the in-process LocalBroadcastManager, so only broadcasts with this action sent
        // through it inside the app reach the receiver.
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter mFilter = new IntentFilter("com.android.dialogshow");
        DialogViewsReceiver   mReceiver=new DialogViewsReceiver();
        mLocalBroadcastManager.registerReceiver(mReceiver, mFilter);
    }
    class DialogViewsReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

        class DialogdataReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The fetch runs on a new thread. Its parsed result is written to the anchProd field
            // from that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    anchProd = AnchProd.parse2(App.getInst().getNcDefault().prod(0, 1, 1, App.getInst().pid));
                }
            }).start();

        }
    }

    private void setAnchprod(AnchProd anchprod){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen starts with the drawer closed and the soft keyboard hidden.
        drawerLayout.closeDrawer(Gravity.LEFT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Reenters the live room when the last tapped item has an anchor link and the time under
        // AP_FLOAT_PERM_REQ is positive and less than 10*60*1000 = 600000 ms old.
        if (last_item != null && last_item.getAnchor() != null && !TextUtils.isEmpty(last_item.getAnchor().getLink())) {
            long req_perm_time = App.ap.get(Consts.AP_FLOAT_PERM_REQ, 0L);
            if (req_perm_time > 0 && System.currentTimeMillis() - req_perm_time < 10*60*1000) {
                AppUtils.enterLiveRoom(this, last_item);
            }
        }
    }

    private void initHeaderAndDrawer() {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Gray scrim over the content while the drawer is out.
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
    }

    private void initVpAndTabs() {

        // Page 0 is products and page 1 is anchors. The tab numbers below are these positions plus
        // 2.
        frags.add(new ProductFragment());
        frags.add(new AnchorFragment());
        vp_list_wrapper = (ViewPager) findViewById(R.id.vp_list_wrapper);
        // The listener and adapter are set before the tab views are looked up, so the null check
        // in selectTabAnimView covers any early call.
        vp_list_wrapper.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tab_my.resetAnim();
                tab_anchor.resetAnim();
                tab_found.resetAnim();
                // keep the tab state in step with swipes
                currentNum = position + 2;
                // lastNum follows as well. For example, swiping to page 1 sets both to 3, so a
                // later anchor tap returns early.
                lastNum = currentNum;
                selectTabAnimView( position+2,true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        vp_list_wrapper.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return frags.get(position);
            }

            @Override
            public int getCount() {
                return frags.size();
            }
        });

        rl_foot_button = (RelativeLayout) findViewById(R.id.rl_foot_button);
        tab_my = (TabAnimView) findViewById(R.id.iv_tab_my);
        tab_found = (TabAnimView) findViewById(R.id.iv_tab_found);
        tab_anchor = (TabAnimView) findViewById(R.id.iv_tab_anchor);
        rl_tab_my = (RelativeLayout) findViewById(R.id.rl_tab_my);
        rl_tab_found = (RelativeLayout) findViewById(R.id.rl_tab_found);
        rl_tab_anchor = (RelativeLayout) findViewById(R.id.rl_tab_anchor);
        rl_tab_my.setOnClickListener(clickListener);
        rl_tab_found.setOnClickListener(clickListener);
        rl_tab_anchor.setOnClickListener(clickListener);
        currentNum = 2;
        // The found tab starts selected, with its animation.
        selectTabAnimView(currentNum,true);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            Boolean isAnimator = true;
            switch (id){
                case R.id.rl_tab_my:
                    // This tab opens MyIntendsActivity on top and leaves the page, the numbers and
                    // the icons as they are.
                    if (lastNum ==1){
                        return;
                    }
                    startActivity(new Intent(NewMainActivity.this,MyIntendsActivity.class));
                    break;
                case R.id.rl_tab_found:
                    if (lastNum ==2){
                        return;
                    }

                        // Resets the other two icons before the page changes. setCurrentItem(0)
                        // also fires onPageSelected when the page changes, so selection then runs
                        // there as well as two lines down.
                        tab_my.resetAnim();
                        tab_anchor.resetAnim();
                        currentNum = 2;
                        lastNum = 2;
                        vp_list_wrapper.setCurrentItem(0);
                    selectTabAnimView(currentNum,isAnimator);
                    break;

                case R.id.rl_tab_anchor:
                    if (lastNum ==3){
                        return;
                    }

                        tab_my.resetAnim();
                        tab_found.resetAnim();

                        // Same steps as the found tab, but with number 3 and page 1.
                        currentNum = 3;
                        lastNum = 3;
                        vp_list_wrapper.setCurrentItem(1);
                        selectTabAnimView(currentNum,isAnimator);
                    break;

            }
        }
    };

    int per_dp = 0;
    /**
     * Computes per_dp, the pixel size of 1dp, then builds the drawer, then the pager and tabs.
     */
    private void initView(){
        per_dp = ViewCompat.dip2px(this, 1);
        initHeaderAndDrawer();
        initVpAndTabs();
    }

    /**
     * Sets the three icons for num. With 1 all are unselected, with 2 found is highlighted and
     * with 3 anchor is highlighted. For 2 or 3 the animation also starts when isAnimator is true.
     * Other values change nothing. For example, num 3 sets anchor_selected and animates
     * tab_anchor.
     */
    private void selectTabAnimView(int num, Boolean isAnimator) {
        // Returns without change until initVpAndTabs has found all three views.
        if (tab_my==null||tab_found==null||tab_anchor==null){
            return;
        }
        if (num ==1){
            tab_my.setBitmapRes(R.mipmap.my1);
            tab_found.setBitmapRes(R.mipmap.product1);
            tab_anchor.setBitmapRes(R.mipmap.anchor1);
        }else if (num==2){
            tab_my.setBitmapRes(R.mipmap.my1);
            tab_found.setBitmapRes(R.mipmap.product_selected1);
            tab_anchor.setBitmapRes(R.mipmap.anchor1);
            if (isAnimator){
                tab_found.startAnim();
            }
        }else if (num==3){
            tab_my.setBitmapRes(R.mipmap.my1);
            tab_found.setBitmapRes(R.mipmap.product1);
            tab_anchor.setBitmapRes(R.mipmap.anchor_selected);
            if (isAnimator){
                tab_anchor.startAnim();
            }
        }

    }

    /**
     * Last product tapped in a list, checked by onResume.
     */
    private AnchProd last_item = null;

    AnchProd anchProd;
    @Override
    public void onListFragmentInteraction(AnchProd item, int idx, View view) {
        last_item = item;
        DialogViews.showProduct(this, item, 0);
    }

    @Override
    public void onClickOpenDrawer() {
        // Called by list fragments to slide the drawer in from the left.
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void onClickCloseDrawer() {
        // Called by list fragments to close the left drawer.
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onChangeTab(int tab) {
        vp_list_wrapper.setCurrentItem(2);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
