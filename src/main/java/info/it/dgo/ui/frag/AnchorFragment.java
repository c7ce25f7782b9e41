/*
 * Builds a screen made of a header with search, live and drawer buttons, an image banner with dot
 * indicators, a horizontal category row, and a pager that holds one CatAnchorFragment per
 * category. The categories come from a menu request on a background thread. Only when that request
 * succeeds are the category adapters and the drawer list filled and the pager built. last_focused
 * is kept in step by page selection and by taps. It sends the outer refresh layout's refresh and
 * load-more to the current page's fragment, which answers through onFinishLoad and onDataChange.
 * Two local broadcasts switch between the progress view and the pager.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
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
import info.it.dgo.ui.b.NavCat;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.ui.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class AnchorFragment extends Fragment implements CatAnchorFragment.OnResizeViewPager {

    /**
     * Shown while the view is created. Local2Receiver hides it, and HideLocal2Receiver can show it
     * again.
     */
    private LinearLayout ll_showProgress;
    /**
     * Position of the most recently chosen page, written by onPageSelected and by
     * cat_click_listener. HideLocal2Receiver reads it.
     */
    private int viewpageindex;
    private HideLocal2Receiver localReceiver1;
    private IntentFilter intentFilter;
    private IntentFilter intentFilter1;

    private OnListFragmentInteractionListener mListener;
    private NestedScrollView sv_all;
    private LinearLayout ll_search;
    private ImageView iv_btn_nav_cat;
    private LinearLayout ll_live;

    private RefreshLayout srl_list;
    private NoScrollViewPager vp_list;
    private FragmentStatePagerAdapter fragmentPagerAdapter;
    private RecyclerView rv_nav_cat;
    private NavCatAdapter navCatAdapter;
    private RecyclerView rv_nav_cat_fake;

    private ViewPager vp_prod_imgs;

    private LocalBroadcastManager localBroadcastManager;
    private Local2Receiver localReceiver;

    private static final String TAG = AnchorFragment.class.getSimpleName();
    /**
     * These codes are passed to CatAnchorFragment.load and come back through onFinishLoad, so
     * their values must match on both sides.
     */
    private final int MSG_REFRESH = 1;
    private final int MSG_LOAD_MORE = 2;
    private final int MSG_LOAD_END = 3;

    /**
     * Pixels per dp, set in initBanner. Each dot is 6 dp square with 6 dp margins; if 1 dp were 3
     * px, a dot would be 18 px with 18 px margins.
     */
    private int per_dp = 0;
    /**
     * Index of the dot that currently has the _b drawable. It starts at 0, which matches the
     * banner's first page.
     */
    private int banner_page_index = 0;

    private List<ImageView> index_dot;
    private LinearLayout ll_index_wrapper;
    private LinearLayout ll_search_min;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AnchorFragment() {
    }

    private List<NavCat> navCats;
    /**
     * Starts at 0 because initCats marks the first category as focused. It also chooses which
     * entry in catAnchorFragments gets refresh and load-more.
     */
    private int last_focused = 0;
    /**
     * Adding 0 to Clickindex means HideLocal2Receiver never brings the progress view back for the
     * first page. Both search views open SearchActivity. The live view asks the host to switch to
     * tab 2, and the category button opens the drawer. These clicks go through mListener, which
     * onAttach sets.
     */
    private void initHeader(View view) {
        Clickindex.add(0);
        ll_search_min = view.findViewById(R.id.ll_search_mini);
        ll_search = view.findViewById(R.id.ll_search);
        ll_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(),SearchActivity.class));
            }
        });
        ll_search_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(),SearchActivity.class));
            }
        });
        iv_btn_nav_cat = view.findViewById(R.id.iv_btn_nav_cat);
        ll_live = view.findViewById(R.id.ll_live);
        ll_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onChangeTab(2);
            }
        });
        iv_btn_nav_cat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickOpenDrawer();
            }
        });
    }

    /**
     * Creates one dot per banner URL and a pager over the same list. The dots and the pages both
     * use the list's index, so index_dot.get(position) always matches the page shown.
     */
    private void initBanner(View view) {
        per_dp = ViewCompat.dip2px(getContext(), 1);
        vp_prod_imgs = view.findViewById(R.id.vp_prod_imgs);
        ll_index_wrapper = view.findViewById(R.id.ll_index_wrapper);
        final List<String> banners = new ArrayList<>();
        banners.add("https://ss1.bdstatic.com/70cFvXSh_Q1YnxGkpoWK1HF6hhy/it/u=1650808851,593598514&fm=26&gp=0.jpg");
        banners.add("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1585819942473&di=b34c95b5e5c0aca13ce03281a4ca50da&imgtype=0&src=http%3A%2F%2Fpic.616pic.com%2Fbg_w1180%2F00%2F03%2F33%2FYilDiwpC3K.jpg");
        index_dot = new ArrayList<>();
        for (int i = 0; i < banners.size(); i++) {
            ImageView iv = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(6 * per_dp, 6 * per_dp);
            params.setMargins(6 * per_dp, 6 * per_dp, 6 * per_dp, 6 * per_dp);
            iv.setLayoutParams(params);
            // Only the dot at banner_page_index gets the _b drawable; every other dot gets _w.
            if (i == banner_page_index) {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.icon_circle_b));
            } else {

                iv.setImageDrawable(getResources().getDrawable(R.drawable.icon_circle_w));
            }
            index_dot.add(iv);
            ll_index_wrapper.addView(iv);
        }
        // Each page is a new ImageView loaded by Picasso, with the fail drawable shown until the
        // image arrives. instantiateItem returns the view itself, so isViewFromObject can compare
        // by identity and destroyItem can remove the object directly.
        vp_prod_imgs.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return banners.size();
            }

            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView iv = new ImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                String img = banners.get(position);
                Picasso.get().load(img).placeholder(R.drawable.fail).into(iv);
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        vp_prod_imgs.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The old dot is cleared before the new one is set, and then the index is updated.
                // Going from page 0 to 1 gives dot 0 _w and dot 1 _b, and banner_page_index
                // becomes 1.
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
     * rv_nav_cat and rv_nav_cat_fake share one adapter, so a focus change shows in both rows. The
     * drawer list is looked up in the host activity's layout, so that view must exist when
     * onCreateView runs. The menu is requested on a new thread. If the code is not 0, the pager is
     * never built and vp_list stays null. Exceptions are only printed.
     */
    private void initCats(final View v) {
        rv_nav_cat = v.findViewById(R.id.rv_nav_cat);
        rv_nav_cat_fake = v.findViewById(R.id.rv_nav_cat_fake);
        LinearLayoutManager ms = new LinearLayoutManager(getContext());
        ms.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_nav_cat.setLayoutManager(ms);

        LinearLayoutManager fake_m = new LinearLayoutManager(getContext());
        fake_m.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_nav_cat_fake.setLayoutManager(fake_m);

        // Before the menu arrives, the row shows this one fixed category, already focused.
        NavCat nc = new NavCat(null, "热门带货主播", null, true);
        nc.focused = true;
        navCats = new ArrayList<>();
        navCats.add(nc);
        navCatAdapter = new NavCatAdapter(getContext(), navCats, cat_click_listener);
        rv_nav_cat.setAdapter(navCatAdapter);
        rv_nav_cat_fake.setAdapter(navCatAdapter);

        final LeftMenuListAdapter leftMenuListAdapter = new LeftMenuListAdapter(getContext(), cat_click_listener);
        RecyclerView rv_menu_list = getActivity().findViewById(R.id.rv_menu_list);
        rv_menu_list.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_menu_list.setAdapter(leftMenuListAdapter);

        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject ret = App.getInst().getNcDefault().loadMenu(1);
                    if (ret.optInt("code") == 0) {
                        JSONArray cts = ret.optJSONArray("data");
                        List<NavCat> cats = NavCat.parse(cts);
                        // The adapters' lists are changed on the UI thread, with their notify calls.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navCatAdapter.dataAdd(cats);
                                leftMenuListAdapter.getData().clear();
                                leftMenuListAdapter.getData().addAll(cats);
                                leftMenuListAdapter.notifyDataSetChanged();
                                navCatAdapter.notifyDataSetChanged();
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
     * Maps pager position to the fragment that getItem last created for it. A page that is created
     * again replaces its entry.
     */
    private Map<Integer, CatAnchorFragment> catAnchorFragments = new HashMap<>();

    /**
     * The pager starts hidden and Local2Receiver shows it. getItem builds each page from the
     * category at that position, using its keywords and id.
     */
    private void initViewPager(View v) {
        vp_list = v.findViewById(R.id.vp_list);
        vp_list.setVisibility(View.GONE);
        vp_list.setScroll(true);
        fragmentPagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {

                final NavCat nc = navCats.get(position);
                CatAnchorFragment cf = CatAnchorFragment.newInstance(nc.getKeywords(), nc.getId());
                catAnchorFragments.put(position, cf);
                return cf;
            }

            @Override
            public int getCount() {
                return navCats.size();
            }
        };
        vp_list.setAdapter(fragmentPagerAdapter);

        vp_list.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Scrolls the outer scroll view back to the top, so the new page is seen from its
                // start.
                sv_all.scrollTo(0, 0);
                // Clears focus on the previous category before the new one is focused, so only one
                // item is marked.
                if (last_focused >= 0) {
                    navCatAdapter.getData().get(last_focused).focused = false;
                    navCatAdapter.notifyItemChanged(last_focused);
                }
                viewpageindex=position;
                if (position >= 0) {
                    final NavCat nc = navCatAdapter.getData().get(position);
                    nc.focused = true;
                    rv_nav_cat.smoothScrollToPosition(position);
                    rv_nav_cat_fake.smoothScrollToPosition(position);
                    mListener.onClickCloseDrawer();
                    navCatAdapter.notifyItemChanged(position);
                    // Reports action 4 with the category id on the app's executor, off the UI
                    // thread.
                    App.getInst().es.submit(new Runnable() {
                        @Override
                        public void run() {
                            App.getInst().getNcDefault().beh(4, nc.getId(), null);
                        }
                    });
                    last_focused = position;
                }


                // Passes the new position to resetHeight, the same call made for page 0 when the
                // pager is built.
                vp_list.resetHeight(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        vp_list.resetHeight(0);
        // ViewPager keeps up to 8 pages on each side of the current one, so their
        // CatAnchorFragments are not created again when the user switches back.
        vp_list.setOffscreenPageLimit(8);
    }

    /**
     * Positions whose progress view HideLocal2Receiver has already shown once. initHeader seeds it
     * with 0.
     */
    List<Integer> Clickindex = new ArrayList<>();
    /**
     * Handles taps in both the category rows and the drawer list. The tapped view's tag must hold
     * its Integer position in navCatAdapter's data; a tag of any other type throws here. The focus
     * handling repeats onPageSelected, and setCurrentItem then moves the pager, once the menu
     * load has built it, to the same position.
     */
    private View.OnClickListener cat_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (last_focused >= 0) {
                navCatAdapter.getData().get(last_focused).focused = false;
                navCatAdapter.notifyItemChanged(last_focused);
            }
            final int pos = (Integer) v.getTag();
            viewpageindex = pos;
            if (pos >= 0) {
                final NavCat nc = navCatAdapter.getData().get(pos);
                nc.focused = true;
                rv_nav_cat.smoothScrollToPosition(pos);
                rv_nav_cat_fake.smoothScrollToPosition(pos);
                mListener.onClickCloseDrawer();
                navCatAdapter.notifyItemChanged(pos);
                App.getInst().es.submit(new Runnable() {
                    @Override
                    public void run() {
                        App.getInst().getNcDefault().beh(4, nc.getId(), null);
                    }
                });
                last_focused = pos;
                if (vp_list != null) {
                    vp_list.setCurrentItem(pos);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Registers both local receivers before the header, banner and categories are built. sv_all is
     * assigned before initCats, because the pager's page listener scrolls it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ll_showProgress=view.findViewById(R.id.ll_showProgress);
        ll_showProgress.setVisibility(View.VISIBLE);
        srl_list = view.findViewById(R.id.srl_list);
        // Auto load-more starts the load-more listener as the list nears its end, without waiting
        // for the user to pull.
        srl_list.setEnableAutoLoadmore(true);
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        intentFilter = new IntentFilter();
        intentFilter1  = new IntentFilter();
        // These action names must match what is sent elsewhere; AnchorRecyfragment sends
        // com.ago.showProgress2 after each page answer.
        intentFilter.addAction("com.ago.showProgress2");
        intentFilter1.addAction("com.ago.showProgress2hide");
        localReceiver = new Local2Receiver();
        localReceiver1=new HideLocal2Receiver();
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
        localBroadcastManager.registerReceiver(localReceiver1,intentFilter1);
        // Load-more and refresh are ended at once until the pager has created at least one
        // category fragment.
        srl_list.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                if (catAnchorFragments.size() == 0) {
                    srl_list.finishLoadmore(false);
                    return;
                }
                // Passes load-more to the focused page's fragment. That fragment ends the footer
                // through onFinishLoad.
                catAnchorFragments.get(last_focused).load(MSG_LOAD_MORE);
            }
        });
        srl_list.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Clears any earlier no-more-data state, so load-more can run again after a
                // refresh.
                srl_list.resetNoMoreData();
                if (catAnchorFragments.size() == 0) {
                    srl_list.finishRefresh(false);
                    return;
                }
                catAnchorFragments.get(last_focused).load(MSG_REFRESH);
            }
        });
        sv_all = view.findViewById(R.id.sv_all);
        initHeader(view);
        initBanner(view);
        initCats(view);
        final LinearLayout ll_header_mini = view.findViewById(R.id.ll_main_header).findViewById(R.id.ll_header_mini);
        sv_all.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // scrollY is in pixels and is not scaled by density. Past 345 px, for example at
                // 400, the row in the content is hidden and the copy row and mini header are
                // shown; below that, the reverse.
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
        return view;
    }

    /**
     * The host activity must implement OnListFragmentInteractionListener; if it does not,
     * attaching throws a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Gives the pager the view that the focused page reported, paired with last_focused as its
     * position.
     */
    @Override
    public void onDataChange(View view) {
        this.vp_list.setViewForPosition(view, this.last_focused);
    }

    /**
     * Ends the matching indicator. MSG_LOAD_END also turns off load-more when the content is not
     * full and marks no more data, until the next refresh calls resetNoMoreData.
     */
    @Override
    public void onFinishLoad(int msg_type) {
        if (msg_type == MSG_REFRESH) {
            this.srl_list.finishRefresh(true);
        } else if (MSG_LOAD_MORE == msg_type) {
            this.srl_list.finishLoadmore(true);
        } else if (MSG_LOAD_END == msg_type) {
            this.srl_list.setEnableLoadmoreWhenContentNotFull(false);
            this.srl_list.finishLoadmoreWithNoMoreData();
        }
    }


    /**
     * Unregisters the two receivers that onCreateView registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(localReceiver);
        localBroadcastManager.unregisterReceiver(localReceiver1);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * The live view calls this with 2.
         */
        void onChangeTab(int tab);
        void onClickCloseDrawer();
        void onClickOpenDrawer();
    }

    /**
     * On com.ago.showProgress2, hides the progress view and shows the pager on the UI thread.
     */
    class Local2Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ll_showProgress.setVisibility(View.GONE);
                    vp_list.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    /**
     * On com.ago.showProgress2hide, shows the progress view again only the first time for the
     * current viewpageindex. For example, after page 3 is chosen, the first broadcast adds 3 to
     * Clickindex and shows progress, and later ones do nothing.
     */
    class HideLocal2Receiver extends  BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Clickindex.contains(viewpageindex)){
                Clickindex.add(viewpageindex);
                ll_showProgress.setVisibility(View.VISIBLE);
                vp_list.setVisibility(View.GONE);
            }
        }
    }
}
