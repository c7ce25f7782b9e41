/*
 * Hosts the home screen: a row of platform icons, search and follow buttons, a picker dialog, and
 * a horizontal category bar whose taps switch between one produtRecyfragment per category. The bar
 * starts with a single local row, then a background thread loads the menu, hands the categories to
 * the adapter, gives frags one null slot per row and shows tab 1. A tap on a row stores that
 * category's id in App (cid, cats_id) before setFragment, so the tab being shown requests with
 * that id. The picker writes App.select_anchor and broadcasts the choice, and a produtRecyfragment
 * that is not hidden answers by reloading its first page. The hosting activity must implement
 * ProductFragment.OnListFragmentInteractionListener, or attaching throws.
 */
package info.it.dgo.ui.frag;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.ui.activity.MyIntendsActivity;
import info.it.dgo.ui.activity.SearchActivity;
import info.it.dgo.ui.adapter.DoadingAdapter;
import info.it.dgo.ui.adapter.NavCatAdapter;
import info.it.dgo.ui.adapter.TabAdapter;
import info.it.dgo.ui.b.NavCat;
import info.it.dgo.ui.b.TabBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row index i in the category bar pairs with frags slot i and, for i above 0, with navItems entry
 * i - 1.
 */
public class ProdutAfragment extends Fragment {
    private NavCatAdapter navCatAdapter;
    /**
     * Starts with the single placeholder row built in initTab and is handed to NavCatAdapter.
     */
    private List<NavCat> navCats;
    private RecyclerView rv_nav_cat;
    private ProductFragment.OnListFragmentInteractionListener mListener;
    List<NavCat> anchorCats;//主播列表
    /**
     * One slot per category row, null until that tab is first shown; it stays empty until the menu
     * load fills it, which the tap guard relies on.
     */
    List<Fragment> frags = new ArrayList<>();
    private FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    LocalBroadcastManager localBroadcastManager;
    CheckBox checkBox;
    /**
     * Row index focused by the most recent tap.
     */
    private int last_focused = 0;
    /**
     * Starts at 1, the tab the menu load shows first.
     */
    int tab_index = 1;
    public int check_out = 1;
    LinearLayout ll_search, ll_selelct, ll_collection;
    ImageView iv_select, imageView, iv_search;
    TextView show_out;
    RecyclerView rcy;
    Intent intent;
    private ImageView iv_btn_nav_cat;


    /**
     * Handles a tap on a category row, taking the row's index from the tapped view's tag.
     */
    private View.OnClickListener cat_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Until the menu has loaded there are no tab slots, so a tap changes nothing.
            if (frags.isEmpty()) {
                return;
            }

            // Clears focus on every row before marking the tapped one.
            for (int i = 0; i < navCatAdapter.getData().size(); i++) {
                navCatAdapter.getData().get(i).focused = false;
                navCatAdapter.notifyItemChanged(i);
            }
            // The tag must hold the row's Integer index.
            int tab_index = ((Integer) v.getTag()).intValue();
            ProdutAfragment.this.tab_index = tab_index;
            // Index 0 is the placeholder row, which has no navItems entry, so cid and cats_id keep
            // their previous values; for example index 2 takes both ids from navItems.get(1), the
            // entry that was adapter row 2 when navItems was copied.
            if (tab_index != 0) {
                // produtRecyfragment.dataRequest reads cid whenever App.tabIndex is not 0, so it
                // is set before setFragment for the tab to load with this id.
                App.getInst().cid = navItems.get(tab_index - 1).getId();
            }
            if (tab_index != 0)
            App.getInst().cats_id = navItems.get(tab_index-1).getId();
            setFragment(tab_index);
            App.getInst().main_tab = tab_index;
            if (tab_index >= 0) {
                // Marked after the loop cleared every row, so only this row ends focused.
                final NavCat nc = navCatAdapter.getData().get(tab_index);
                nc.focused = true;

                rv_nav_cat.smoothScrollToPosition(tab_index);
                navCatAdapter.notifyItemChanged(tab_index);
                // The row is captured in nc and the call is handed to App's executor, so it runs
                // outside the click handler.
                App.getInst().es.submit(new Runnable() {
                    @Override
                    public void run() {
                        App.getInst().getNcDefault().beh(4, nc.getId(), null);
                    }
                });

                last_focused = tab_index;
            }
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ProdutAfragment() {
    }

    boolean is_Select = true;
    /**
     * Icons for the horizontal icon row, one TabBean each in setData; with seven entries the last
     * position is 6.
     */
    int[] image = new int[]{R.drawable.quan, R.drawable.douyin, R.drawable.taobao, R.drawable.kuaishou, R.drawable.jingdong, R.drawable.pindd,
            R.drawable.suning};
    List<TabBean> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main3, container, false);
        iv_btn_nav_cat = (ImageView) view.findViewById(R.id.iv_btn_nav_cat);
        rcy = (RecyclerView) view.findViewById(R.id.rcy_tab);
        iv_search = (ImageView) view.findViewById(R.id.iv_search);
        imageView = (ImageView) view.findViewById(R.id.iv_right);

        ll_selelct = (LinearLayout) view.findViewById(R.id.ll_selelct);
        ll_collection = (LinearLayout) view.findViewById(R.id.ll_collection);
        ll_search = (LinearLayout) view.findViewById(R.id.ll_search_mini);
        show_out = (TextView) view.findViewById(R.id.tv_show_anchor);
        iv_select = (ImageView) view.findViewById(R.id.iv_select);
        ll_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });
        iv_btn_nav_cat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), MyIntendsActivity.class));
            }
        });
        iv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });
        // setData uses rcy and imageView, so it must run after they are looked up above.
        setData();
        ll_collection.setOnClickListener(new View.OnClickListener() {//我的关注
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), MyIntendsActivity.class));
            }
        });
        // Builds the category bar and starts the menu load.
        initTab(view);
        ll_selelct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(show_out, getResources().getStringArray(R.array.str_home));
            }
        });
        // Assigned after the picker listener is set, but only read when a picker item is tapped,
        // by which time it holds a value.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        return view;
    }

    /**
     * Shows a one-column picker of the given labels sized to the whole screen; the current text of
     * show_out goes to DoadingAdapter, and a tap writes the chosen label back into it.
     */
    private void showDialog(TextView show_out, String[] list) {
        final String[] strlist = list;

        final TextView anchorText = show_out;

        final Dialog dialog = new Dialog(getActivity(), R.style.myDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View root = inflater.inflate(R.layout.screen_doading, null);  // 绑定布局
        GridView gv = (GridView) root.findViewById(R.id.list);
        View emptyView = root.findViewById(R.id.ic_end);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        DoadingAdapter mAdapter = new DoadingAdapter(strlist, getActivity(), anchorText.getText().toString());
        gv.setAdapter(mAdapter);
        gv.setNumColumns(1);  // 设置每行列数
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position is kept in App.select_anchor, which produtRecyfragment passes to
                // every load, and is also sent as the num extra on the local broadcast.
                dialog.dismiss();
                anchorText.setText(strlist[position]);
                App.getInst().select_anchor = position;

                Intent intent = new Intent("info.it.dgo.checkanchor");
                intent.putExtra("num", position);
                localBroadcastManager.sendBroadcast(intent);
            }

        });
        Display display = ProdutAfragment.this.getActivity().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(display
                .getWidth(), display.getHeight());

        dialog.setContentView(root, layoutParams);
        dialog.setCancelable(true);  // 用户可以点击后退键关闭dialog
        dialog.show();

    }

    /**
     * Fills the icon row with one TabBean per image, selecting only the first, and binds it to rcy
     * with a horizontal layout.
     */
    private void setData() {
        for (int i = 0; i < image.length; i++) {
            TabBean tabBean = new TabBean();
            if (i == 0) {
                tabBean.setSelect(true);
            } else {
                tabBean.setSelect(false);
            }
            tabBean.setImage(image[i]);
            list.add(tabBean);
        }
        TabAdapter adapter = new TabAdapter(getActivity(), list);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rcy.setLayoutManager(manager);
        rcy.setAdapter(adapter);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 6 is the last of the seven icons.
                rcy.smoothScrollToPosition(6);
            }
        });
    }

    /**
     * Builds the category bar with one placeholder row, then loads the menu on a new thread and
     * applies it on the main thread.
     */
    private void initTab(View v) {

        rv_nav_cat = (RecyclerView) v.findViewById(R.id.rv_nav_cat);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_nav_cat.setLayoutManager(manager);

        // Placeholder row at index 0; tapping it leaves cid and cats_id unchanged.
        NavCat nc = new NavCat(null, "全部主播", null, true);
        nc.focused = false;

        fragmentManager = getActivity().getSupportFragmentManager();
        navCats = new ArrayList<>();
        navCats.add(nc);

        navCatAdapter = new NavCatAdapter(getActivity(), navCats, cat_click_listener);
        rv_nav_cat.setAdapter(navCatAdapter);


        // The network load runs here, while the adapter, navItems and frags are changed only
        // inside runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject obj = App.getInst().getNcDefault().loadMenu(1);

                    // Any other code, or an exception, leaves frags empty, so taps on the bar are
                    // ignored.
                    if (obj.optInt("code") == 0) {
                        JSONArray array = obj.optJSONArray("data");
                        anchorCats = new ArrayList<>();
                        // The first loaded entry uses App.mx_cid and starts focused, matching the
                        // cats_id set below.
                        anchorCats.add(new NavCat(App.getInst().mx_cid, "明星网红", null, true));

                        anchorCats.get(0).focused = true;
                        List<NavCat> cats = NavCat.parse(array);
                        for (int i = 0; i < cats.size(); i++) {
                            anchorCats.add(cats.get(i));
                        }
                        for (int i = 0; i < anchorCats.size(); i++) {
                            App.getInst().assist_cat_ids.add(anchorCats.get(i).getId());
                        }
                        // mx_cid is added again after the loop, so it appears twice in assist_cat_ids.
                        // For example, 3 parsed categories add 5 ids.
                        App.getInst().assist_cat_ids.add(App.getInst().mx_cid);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navCatAdapter.dataAdd(anchorCats);
                                // navItems holds what the bar shows after its first entry: the hot ones.
                                navItems.addAll(navCatAdapter.getData().subList(1, navCatAdapter.getData().size()));
                                navCatAdapter.notifyDataSetChanged();
                                // One slot per row, the navItems plus the placeholder; for example
                                // 4 navItems give slots 0 to 4.
                                for (int i = 0; i < navItems.size() + 1; i++) {
                                    frags.add(null);
                                }
                                App.getInst().cats_id = App.getInst().mx_cid;
                                // Shows tab 1, the value tab_index starts with.
                                setFragment(1);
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
     * Rows of the bar after the placeholder, copied once when the menu loads; navItems.get(i - 1)
     * is the row at index i.
     */
    List<NavCat> navItems = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the context as mListener; any context that does not implement the listener makes
        // attaching fail with a RuntimeException.
        if (context instanceof ProductFragment.OnListFragmentInteractionListener) {
            mListener = (ProductFragment.OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Hides every existing tab fragment, then shows the one at index, creating and adding it on
     * first use. index must be within frags. The menu load may call it after the activity's state
     * is saved, so the commit allows losing that state.
     */
    private void setFragment(int index) {
        App.getInst().tabIndex = index;
        fragmentTransaction = fragmentManager.beginTransaction();

        hideFragments(fragmentTransaction);

        // A null slot means the tab was never shown; the new produtRecyfragment requests its first
        // page from onCreateView.
        if (frags.get(index) == null) {
            //如果这个fragment没有实例
            produtRecyfragment produtRecyfragment = new produtRecyfragment();
            // Removing and then inserting at index replaces the null slot while keeping the list
            // size and every other index.
            frags.remove(index);
            frags.add(index, produtRecyfragment);
            fragmentTransaction.add(R.id.fragments, frags.get(index));
        } else {
            //如果这个frament已经实例，显示
            fragmentTransaction.show(frags.get(index));
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Hides each tab fragment already created; null slots have nothing to hide.
     */
    private void hideFragments(FragmentTransaction fragmentTransaction) {

        for (int i = 0; i < frags.size(); i++) {
            if (frags.get(i) != null)
                fragmentTransaction.hide(frags.get(i));
        }
    }


}
