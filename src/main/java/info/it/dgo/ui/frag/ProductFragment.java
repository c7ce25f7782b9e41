/*
 * Builds a product home screen: a header with search and shortcut buttons, an image banner with
 * page dots, a horizontal category bar, and a pager holding one CatProductFragment per category,
 * all inside a scroll view with pull-to-refresh. Categories are fetched on a background thread.
 * When they arrive, the bar, the drawer menu and the pager are filled on the UI thread, so the
 * pager exists only after that load. Choosing a category by tap or by swipe moves a focus flag
 * between NavCat items through last_focused and reports the choice in the background. Refresh and
 * load-more go to the child page for last_focused, which answers through onFinishLoad and
 * onDataChange, while local broadcasts switch a progress view on and off over the pager.
 */
package info.it.dgo.ui.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.picasso.Picasso;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.ui.activity.SearchActivity;
import info.it.dgo.ui.adapter.LeftMenuListAdapter;
import info.it.dgo.ui.adapter.NavCatAdapter;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.NavCat;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.ui.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the callback target for its child category pages, and requires the hosting activity to
 * implement OnListFragmentInteractionListener, otherwise onAttach throws.
 */
public class ProductFragment extends Fragment implements CatProductFragment.OnResizeViewPager {
    private final String TAG = ProductFragment.class.getSimpleName();
    private OnListFragmentInteractionListener mListener;
    private RecyclerView rv_nav_cat, rv_nav_cat_fake;
    private NavCatAdapter navCatAdapter;
    private List<NavCat> navCats;
    private NoScrollViewPager vp_list;
    private ImageView iv_btn_nav_cat;
    private RefreshLayout srl_list;
    /**
     * These codes go out to CatProductFragment.load from the refresh and load-more listeners and
     * come back through onFinishLoad, which branches on them.
     */
    private final int MSG_REFRESH = 1;
    private final int MSG_LOAD_MORE = 2;
    private final int MSG_LOAD_END = 3;
    private NestedScrollView sv_all;
    /**
     * Pixel count that dip2px returns for 1 dp, multiplied by 6 for each banner dot's size and
     * margins.
     */
    private int per_dp = 0;
    private ViewPager vp_prod_imgs;
    private LinearLayout ll_index_wrapper, ll_search_min, ll_search, ll_live;
    private FragmentStatePagerAdapter fragmentPagerAdapter;
    /**
     * banner_page_index is the dot currently drawn dark. last_focused is the focused category
     * index and also the key that picks which child page refreshes or loads more. It starts at 0
     * to match cat0, which is focused at creation.
     */
    private int banner_page_index = 0, last_focused = 0;
    private List<ImageView> index_dot;
    /**
     * Filled by the pager adapter's getItem, keyed by page position, so an entry is overwritten
     * whenever the pager recreates that page. It stays empty until the first page is built, which
     * the refresh listeners check.
     */
    private Map<Integer, CatProductFragment> catProductFragments = new HashMap<>();

    private LocalReceiver localReceiver;
    private HideLocalReceiver hideLocalReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private IntentFilter intentFilter, hideIntentFilter;
    private LinearLayout ll_showProgress;
    private FrameLayout frameLayout;

    /**
     * Page positions that have already shown the progress view once. It is seeded with 0 in
     * initHeader, so HideLocalReceiver never covers the first page.
     */
    List<Integer> Clickindex = new ArrayList<>();

    /**
     * Last page chosen by swipe or tap, read by HideLocalReceiver to decide whether to show the
     * progress view.
     */
    private int viewpageindex;

    public ProductFragment() {
    }

    private void initHeader(View view) {
        Clickindex.add(0);
        //搜索
        ll_search_min = view.findViewById(R.id.ll_search_mini);
        ll_search = view.findViewById(R.id.ll_search);
        // The full search bar and the mini one shown after scrolling both open the same
        // SearchActivity.
        ll_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });
        ll_search_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });
        iv_btn_nav_cat = view.findViewById(R.id.iv_btn_nav_cat);
        ll_live = view.findViewById(R.id.ll_live);
        ll_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the host to switch to tab index 2; the index is interpreted by the host.
                mListener.onChangeTab(2);
            }
        });
        // Opens the drawer that holds rv_menu_list, which initCats fills with the fetched
        // categories.
        iv_btn_nav_cat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClickOpenDrawer();
            }
        });
    }

    /**
     * Creates one dot per banner URL, then a pager whose image pages are made on demand and
     * removed when destroyed. Its page listener moves the dark dot: going from page 0 to page 1
     * turns dot 0 to icon_circle_w, dot 1 to icon_circle_b, and sets banner_page_index to 1.
     */
    private void initBanner(View view) {
        vp_prod_imgs = view.findViewById(R.id.vp_prod_imgs);
        ll_index_wrapper = view.findViewById(R.id.ll_index_wrapper);
        List<String> banners = new ArrayList<>();
        banners.add("https://ss1.bdstatic.com/70cFvXSh_Q1YnxGkpoWK1HF6hhy/it/u=1650808851,593598514&fm=26&gp=0.jpg");
        banners.add("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1585819942473&di=b34c95b5e5c0aca13ce03281a4ca50da&imgtype=0&src=http%3A%2F%2Fpic.616pic.com%2Fbg_w1180%2F00%2F03%2F33%2FYilDiwpC3K.jpg");
        index_dot = new ArrayList<>();
        per_dp = ViewCompat.dip2px(getContext(), 1);

        for (int i = 0; i < banners.size(); i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(per_dp * 6, per_dp * 6);
            params.setMargins(per_dp * 6, per_dp * 6, per_dp * 6, per_dp * 6);
            dot.setLayoutParams(params);

            // Only the dot at banner_page_index, which is 0 at first, starts dark.
            if (i == banner_page_index) {
                dot.setImageDrawable(getResources().getDrawable(R.drawable.icon_circle_b));
            } else {
                dot.setImageDrawable(getResources().getDrawable(R.drawable.icon_circle_w));
            }
            index_dot.add(dot);
            ll_index_wrapper.addView(dot);
        }

        vp_prod_imgs.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return banners.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                String url = banners.get(position);
                // The placeholder drawable shows while the image loads.
                Picasso.get().load(url).placeholder(R.drawable.fail).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the ImageView itself as the page key, so an identity
                // check is enough.
                return view == object;
            }

        });

        vp_prod_imgs.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                index_dot.get(banner_page_index).setImageDrawable(getResources().getDrawable(R.drawable.icon_circle_w));
                index_dot.get(position).setImageDrawable(getResources().getDrawable(R.drawable.icon_circle_b));
                banner_page_index = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Both category bars get the same adapter, so a focus change shows in both, and the drawer
     * menu shares the same click listener. A fixed first entry, cat0, is focused from the start,
     * and fetched categories are passed to dataAdd after it.
     */
    private void initCats(View v) {
        rv_nav_cat = v.findViewById(R.id.rv_nav_cat);
        rv_nav_cat_fake = v.findViewById(R.id.rv_nav_cat_fake);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_nav_cat.setLayoutManager(linearLayoutManager);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getContext());
        linearLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_nav_cat_fake.setLayoutManager(linearLayoutManager2);
        NavCat cat0 = new NavCat(null, "主播带货宝贝", null, true);
        cat0.focused = true;
        navCats = new ArrayList<>();
        navCats.add(cat0);
        navCatAdapter = new NavCatAdapter(getContext(), navCats, cat_click_listener);
        rv_nav_cat.setAdapter(navCatAdapter);
        rv_nav_cat_fake.setAdapter(navCatAdapter);
        LeftMenuListAdapter leftMenuListAdapter = new LeftMenuListAdapter(getContext(), cat_click_listener);
        // rv_menu_list is found in the activity's layout, not this fragment's, so the activity's
        // content must already contain it when onCreateView runs.
        RecyclerView rv_menu_list = getActivity().findViewById(R.id.rv_menu_list);
        rv_menu_list.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_menu_list.setAdapter(leftMenuListAdapter);
        // The menu request runs on a plain thread, and its result is applied back on the UI thread
        // with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject resp = App.getInst().getNcDefault().loadMenu(1);
                    int code = resp.optInt("code");
                    // On any other code, or an exception, nothing is applied. The pager is never
                    // built, and catProductFragments stays empty, so refresh and load-more return
                    // at once.
                    if (code == 0) {
                        List<NavCat> _navCats = NavCat.parse(resp.optJSONArray("data"));
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navCatAdapter.dataAdd(_navCats);
                                // The drawer list is cleared and refilled, so it holds only the
                                // fetched categories, without cat0.
                                leftMenuListAdapter.getData().clear();
                                leftMenuListAdapter.getData().addAll(_navCats);
                                leftMenuListAdapter.notifyDataSetChanged();
                                navCatAdapter.notifyDataSetChanged();
                                // The pager is created only here, after data arrives, which is why
                                // vp_list is null before this point.
                                initViewPager(v);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds one page per navCats entry. getItem makes a CatProductFragment from that category's
     * id and keywords and records it in catProductFragments under its position.
     */
    private void initViewPager(View view) {
        vp_list = view.findViewById(R.id.vp_list);
        vp_list.setScroll(true);
        // Uses the child fragment manager, so the category pages are owned by this fragment.
        fragmentPagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return navCats.size();
            }

            @Override
            public Fragment getItem(int position) {
                NavCat curr = navCats.get(position);
                CatProductFragment catProductFragment = CatProductFragment.newInstance(curr.getId(), curr.getKeywords());
                catProductFragments.put(position, catProductFragment);
                return catProductFragment;
            }
        };

        vp_list.setAdapter(fragmentPagerAdapter);

        vp_list.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Scrolls the outer view back to the top, so a newly selected page is seen from
                // its start.
                sv_all.scrollTo(0, 0);
                viewpageindex = position;
                // The page shown now may have more to load, whatever the last one reported.
                srl_list.resetNoMoreData();

                // Moves focus the same way cat_click_listener does: it clears the flag on
                // last_focused, sets it on the new position and redraws both items.
                if (last_focused >= 0) {
                    navCatAdapter.getData().get(last_focused).focused = false;
                    navCatAdapter.notifyItemChanged(last_focused);
                }

                if (position >= 0) {
                    NavCat catData = navCatAdapter.getData().get(position);
                    catData.focused = true;
                    rv_nav_cat.smoothScrollToPosition(position);
                    mListener.onClickCloseDrawer();
                    navCatAdapter.notifyItemChanged(position);
                    // The report runs on App's executor, keeping the network call off the UI
                    // thread.
                    App.getInst().es.submit(new Runnable() {
                        @Override
                        public void run() {
                            App.getInst().getNcDefault().beh(4, catData.getId(), null);
                        }
                    });
                    last_focused = position;
                }
                // Tells the pager which position is now shown, together with setViewForPosition
                // called in onDataChange.
                vp_list.resetHeight(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Covers page 0 at setup, because onPageSelected does not fire for the initial page.
        vp_list.resetHeight(0);
        // Keeps up to 8 pages on each side of the current one alive, so their fragments and map
        // entries persist while the user swipes nearby.
        vp_list.setOffscreenPageLimit(8);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The progress view starts visible and is hidden by LocalReceiver or by the first
        // load-more result.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ll_showProgress = (LinearLayout) view.findViewById(R.id.ll_showProgress);
        ll_showProgress.setVisibility(View.VISIBLE);
        srl_list = view.findViewById(R.id.srl_list);
        srl_list.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                if (catProductFragments.size() == 0) {
                    return;
                }
                // Refresh always targets the page for last_focused, which both the swipe and tap
                // paths keep in step with the shown page.
                catProductFragments.get(last_focused).load(MSG_REFRESH);
            }
        });
        srl_list.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(@NonNull RefreshLayout refreshLayout) {
                if (catProductFragments.size() == 0) {
                    return;
                }
                catProductFragments.get(last_focused).load(MSG_LOAD_MORE);
            }
        });

        // Both receivers are registered on each view creation and unregistered in onDestroy.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        intentFilter = new IntentFilter();
        hideIntentFilter = new IntentFilter();
        intentFilter.addAction("com.ago.showProgress");
        hideIntentFilter.addAction("com.ago.showProgresshide");


        localReceiver = new LocalReceiver();
        hideLocalReceiver = new HideLocalReceiver();
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
        localBroadcastManager.registerReceiver(hideLocalReceiver, hideIntentFilter);
        srl_list.setFooterTriggerRate(3);
        sv_all = view.findViewById(R.id.sv_all);
        frameLayout = view.findViewById(R.id.fg_vp);
        frameLayout.setBackground(getResources().getDrawable(R.drawable.bg_jb_main));

        initHeader(view);
        initBanner(view);
        initCats(view);
        // The mini header is nested inside ll_main_header, so it is looked up through that view.
        LinearLayout ll_header_mini = view.findViewById(R.id.ll_main_header).findViewById(R.id.ll_header_mini);
        // View.setOnScrollChangeListener needs API 23, so on older devices the bars never swap and
        // the mini header stays as laid out.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Past the header, show the pinned category bar and the mini header instead of the inline bar
            sv_all.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // scrollY is in pixels, so this threshold covers a different amount of layout
                    // depending on screen density.
                    if (scrollY >= 345) {
                        rv_nav_cat.setVisibility(View.GONE);
                        rv_nav_cat_fake.setVisibility(View.VISIBLE);
                        ll_header_mini.setVisibility(View.VISIBLE);
                    } else {
                        rv_nav_cat.setVisibility(View.VISIBLE);
                        rv_nav_cat_fake.setVisibility(View.GONE);
                        ll_header_mini.setVisibility(View.GONE);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Shared by both category bars and the drawer menu, with each item's tag as an index into
     * navCatAdapter's data. Tapping tag 3 while last_focused is 1 clears item 1, focuses item 3,
     * scrolls both bars to 3, closes the drawer, sets last_focused to 3 and moves the pager.
     * onPageSelected then repeats the focus steps for item 3.
     */
    private View.OnClickListener cat_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (last_focused >= 0) {
                navCatAdapter.getData().get(last_focused).focused = false;
                navCatAdapter.notifyItemChanged(last_focused);
            }
            // The tag must be an Integer set by the item adapter; a null or other type makes this
            // cast throw.
            int tag = (int) v.getTag();
            viewpageindex = tag;

            if (tag >= 0) {
                NavCat catData = navCatAdapter.getData().get(tag);
                catData.focused = true;
                rv_nav_cat.smoothScrollToPosition(tag);
                rv_nav_cat_fake.smoothScrollToPosition(tag);
                mListener.onClickCloseDrawer();
                navCatAdapter.notifyItemChanged(tag);
                App.getInst().es.submit(new Runnable() {
                    @Override
                    public void run() {
                        App.getInst().getNcDefault().beh(4, catData.getId(), null);
                    }
                });
                last_focused = tag;

                // When the pager is already on this page no page change fires, and the focus set
                // above is all that happens; before the menu has loaded there is no pager yet.
                if (vp_list != null) {
                    vp_list.setCurrentItem(tag);
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is captured here as mListener, which the header buttons, the category
        // selection and the drawer calls all use.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * A child page passes its root view here, and the pager stores it under the focused position.
     */
    @Override
    public void onDataChange(View parentView) {
        vp_list.setViewForPosition(parentView, last_focused);
    }

    /**
     * Closes whichever refresh-layout action the child page finished. A load-more result also
     * hides the progress view and shows the pager, the same as LocalReceiver.
     */
    @Override
    public void onFinishLoad(int msg_type) {
        if (msg_type == MSG_REFRESH) {
            srl_list.finishRefresh(true);
        } else if (msg_type == MSG_LOAD_MORE) {
            ll_showProgress.setVisibility(View.GONE);
            vp_list.setVisibility(View.VISIBLE);
            srl_list.finishLoadmore(true);
        } else if (MSG_LOAD_END == msg_type) {
            // Once a page reports it has no more data, load-more is turned off on the shared
            // layout until another page is selected.
            srl_list.setEnableLoadmoreWhenContentNotFull(false);
            srl_list.finishLoadmoreWithNoMoreData();
        }
    }

    /**
     * Implemented by the host activity: it handles item taps, drawer open and close, and tab
     * switches.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(AnchProd item, int menu_id, View parentView);

        void onClickOpenDrawer();

        void onClickCloseDrawer();

        void onChangeTab(int tabPos);
    }

    /**
     * On the com.ago.showProgress action, hides the progress view and reveals the pager.
     */
    class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ll_showProgress.setVisibility(View.GONE);
            vp_list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Covers the pager with the progress view only the first time a position receives this
     * broadcast. For example, if viewpageindex 2 is not yet listed, it is added and the progress
     * view shows; later broadcasts for 2 do nothing.
     */
    class HideLocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Clickindex.contains(viewpageindex)) {
                Clickindex.add(viewpageindex);
                ll_showProgress.setVisibility(View.VISIBLE);
                vp_list.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters both receivers so that no broadcast reaches views of a destroyed fragment.
        localBroadcastManager.unregisterReceiver(localReceiver);
        localBroadcastManager.unregisterReceiver(hideLocalReceiver);
    }

}
