/*
 * Shows the user's followed anchors and products on two pager pages, kept in step with two tab
 * buttons both ways. A tab click sets the page, and a page change moves the focus style. While the
 * screen exists App.return_screen holds 3. Product taps open the product dialog.
 */
package info.it.dgo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.frag.AnchorFragment;
import info.it.dgo.ui.frag.MyFavAnchFragment;
import info.it.dgo.ui.frag.MyFavProductFragment;
import info.it.dgo.ui.view.DialogViews;
import info.it.dgo.ui.view.TabButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen listing the user's saved anchors and products in a pager, with two tab buttons and a back
 * button.
 */
public class MyIntendsActivity extends BaseActivity implements View.OnClickListener, MyFavProductFragment.OnListFragmentInteractionListener,
        AnchorFragment.OnListFragmentInteractionListener {


    final String TAG = MyIntendsActivity.class.getSimpleName();
    LinearLayout ll_btn_back;

    RecyclerView rv_list;
    TabButton tab0, tab1;

    ViewPager vp_list_wrapper;

    /**
     * Maps a page index to its tab button, used by onPageSelected.
     */
    Map<Integer, TabButton> tabs = new HashMap<>();
    /**
     * Starts at 0 to match tab0 being focused below.
     */
    int last_focused_tab = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_intends);
        // App.return_screen holds 3 while this screen exists. onDestroy sets it to 1, whatever it held
        // before onCreate.
        App.getInst().return_screen = 3;

        ll_btn_back = (LinearLayout) findViewById(R.id.ll_btn_back);
        ll_btn_back.setOnClickListener(this);

        rv_list = (RecyclerView) findViewById(R.id.rv_list);

        tab0 = (TabButton) findViewById(R.id.tab0);
        tab1 = (TabButton) findViewById(R.id.tab1);
        tab0.setOnClickListener(this);
        tab1.setOnClickListener(this);
        tabs.put(0, tab0);
        tabs.put(1, tab1);

        tab0.setOnFocused(true);

        vp_list_wrapper = (ViewPager) findViewById(R.id.vp_list_wrapper);
        // Built fresh on each onCreate. The adapter's getItem hands out these instances.
        List<Fragment> frags = new ArrayList<>();

        // Page 0 lists the followed anchors and page 1 the followed products, matching tab0 and tab1.
        frags.add(new MyFavAnchFragment());
        // Page 1, the followed products list.
        frags.add(new MyFavProductFragment());

        // Two pages, one per tab button. The adapter serves the fragments from the local list.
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

        vp_list_wrapper.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For example, swiping to page 1 focuses tab1, unfocuses tab0 and records 1.
                tabs.get(position).setOnFocused(true);
                tabs.get(last_focused_tab).setOnFocused(false);
                last_focused_tab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the superclass teardown and overwrites the 3 set in onCreate.
        App.getInst().return_screen = 1;
    }

    @Override
    public void onClick(View v) {
        // One handler for the back button and both tabs. Tabs only set the page, and the style
        // follows through onPageSelected.
        switch (v.getId()) {
            case R.id.ll_btn_back:
                finish();
                break;
            case R.id.tab0:
                vp_list_wrapper.setCurrentItem(0);
                break;
            case R.id.tab1:
                vp_list_wrapper.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onListFragmentInteraction(AnchProd item, int idx, View view) {
        // Opens the product dialog directly. The tapped item is not stored.
        DialogViews.showProduct(this, item, 0);
    }

    @Override
    public void onChangeTab(int tab) {

    }

    @Override
    public void onClickOpenDrawer() {

    }

    @Override
    public void onClickCloseDrawer() {

    }
}
