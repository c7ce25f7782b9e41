/*
 * Shows a horizontal category bar above a container and swaps one AnchorRecyfragment per tab into
 * that container. initTab builds the bar with a fixed default entry, then loads more categories on
 * a background thread and appends them on the UI thread. Tapping an entry, or the fragment
 * becoming visible, calls setFragment, which hides every created tab fragment and then shows or
 * lazily adds the one for that position. frags, navItems and the adapter's list share one
 * indexing: position 0 is the default entry and position i is navItems entry i - 1.
 */
package info.it.dgo.ui.frag;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.ui.adapter.NavCatAdapter;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.NavCat;
import info.it.dgo.ui.utils.NetWorkUtils;
import info.it.dgo.ui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AnchorAfragment extends Fragment {
    private RecyclerView rv_nav_cat;
    private NavCatAdapter navCatAdapter;
    private ImageView iv_btn_nav_cat;
    LinearLayout ll_search;
    private int viewpageindex;
    private AnchorFragment.OnListFragmentInteractionListener mListener;
    private List<Anchor> data = new ArrayList<>();

    private int last_focused = 0;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Remembers visibility so the menu-load callback knows whether it must open tab 1 itself.
        isFirst=isVisibleToUser;
        if (isVisibleToUser) {
            // Pads frags with one null slot per tab (default plus each loaded category), so
            // setFragment can index by tab position. Tab 1 exists only once categories have
            // loaded; until then the menu-load callback opens it.
            for(int i=0;i<navItems.size()+1;i++){
                frags.add(null);
            }
            if (navItems.size() > 0) {
                setFragment(1);
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=  inflater.inflate(R.layout.activity_main4, container, false);
        // Tab fragments go into the activity's fragment manager, so setFragment needs this value
        // before it can run.
        fragmentManager =getActivity().getSupportFragmentManager();

        initTab(view);

        iv_btn_nav_cat = view.findViewById(R.id.iv_btn_nav_cat);
        iv_btn_nav_cat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is set in onAttach, so the drawer request always reaches the host
                // activity.
                mListener.onClickOpenDrawer();
            }
        });
        return view;
    }

    /**
     * Each item view's tag holds its bar position. For example, tapping position 3 unfocuses the
     * previous entry, sets cida to navItems.get(2).getId(), shows tab 3, focuses and scrolls to
     * it, closes the drawer and reports the category id.
     */
    private View.OnClickListener cat_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // last_focused starts at 0, so the first tap clears the default entry's focus.
            if(last_focused>=0){
                navCatAdapter.getData().get(last_focused).focused=false;
                navCatAdapter.notifyItemChanged(last_focused);
            }
            int pos = (int)v.getTag();
            viewpageindex=pos;
            if(pos!=0){
                // navItems has no entry for the default tab, so tab pos maps to navItems index pos - 1.
                App.getInst().cida=navItems.get(pos-1).getId();
            }
            setFragment(pos);
            if(pos>=0){
                final NavCat nc = navCatAdapter.getData().get(pos);
                nc.focused = true;
                rv_nav_cat.smoothScrollToPosition(pos);

                mListener.onClickCloseDrawer();

                navCatAdapter.notifyItemChanged(pos);

                // The beh call runs on the App executor, off the UI thread; nc is final so the
                // Runnable can capture it.
                App.getInst().es.submit(new Runnable() {
                    @Override
                    public void run() {
                        App.getInst().getNcDefault().beh(4, nc.getId(), null);
                    }
                });
                // Stored so that the next tap can clear this entry's focus.
                last_focused = pos;
            }
        }
    };

    /**
     * Loaded categories without the default entry, so index i belongs to tab i + 1.
     */
    List<NavCat> navItems=new ArrayList<>();

    boolean isFirst;

    /**
     * Builds the bar with only the default entry, then fetches the remaining categories when a
     * network is available.
     */
    private void initTab(View view) {
        rv_nav_cat = view.findViewById(R.id.rv_nav_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_nav_cat.setLayoutManager(layoutManager);
        // The default category goes first, which shifts every loaded category to position pos =
        // index in navItems + 1.
        NavCat default_nc = new NavCat(null, "热门带货主播", null, true);
        default_nc.focused = false;
        navCats = new ArrayList<>();
        navCats.add(default_nc);



        navCatAdapter = new NavCatAdapter(getContext(), navCats, cat_click_listener);
        rv_nav_cat.setAdapter(navCatAdapter);

        if (!NetWorkUtils.isNetworkConnected(getActivity())) {
            // Without a network the bar keeps only the default entry, and no tab is opened here.
            ToastUtils.getInstance(getActivity()).showToastSystem("暂无网络，请连接网络");
        } else {
            new Thread(){
                @Override
                public void run() {
                    try {
                        // Only response code 0 is used; any other code, or an exception, leaves
                        // the bar as it was.
                        JSONObject jObject = App.getInst().getNcDefault().loadMenu(1);
                        int code = jObject.optInt("code");
                        if(code == 0){
                            List<NavCat> cats = NavCat.parse(jObject.optJSONArray("data"));
                            // Fragment and adapter changes, and navItems, must run on the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    navCatAdapter.dataAdd(cats);
                                    // navItems holds what the bar shows after its first entry: the hot ones.
                                    navItems.addAll(navCatAdapter.getData().subList(1, navCatAdapter.getData().size()));
                                    // If the fragment was already visible, setUserVisibleHint saw
                                    // an empty navItems and opened nothing. With 5 categories this
                                    // adds 6 null slots, one per tab from 0 to 5, and then opens
                                    // tab 1.
                                    if(isFirst && navItems.size() > 0) {
                                        for(int i=0;i<navItems.size()+1;i++){
                                            frags.add(null);
                                        }
                                        setFragment(1);
                                    }
                                    navCatAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AnchorFragment.OnListFragmentInteractionListener) {
            mListener = (AnchorFragment.OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }
    private FragmentManager fragmentManager;
    /**
     * One slot per tab position, null until that tab is first shown.
     */
    List<Fragment> frags = new ArrayList<>();
    private List<NavCat>navCats;
    private int page_size = 8;
    private int page = 1;
    private long t_ = 0;

    /**
     * frags must already hold a slot at pos, or get throws. Fragments once added stay added and
     * are only hidden, so returning to a tab shows the same instance.
     */
    private void setFragment(int pos){
        App.getInst().tabIndexa=pos;

        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        hideFragments(fTransaction);
        if (frags.get(pos)   == null) {
            AnchorRecyfragment anchorfragment = new AnchorRecyfragment();
            // Removing and re-inserting at pos keeps the list size, so the other positions keep
            // their indices.
            frags.remove(pos);
            frags.add(pos, anchorfragment);
            fTransaction.add(R.id.fragments_an, frags.get(pos) );
        } else {
            fTransaction.show(frags.get(pos));
        }
        // commit schedules the transaction; the hide and show take effect later on the main
        // thread.
        fTransaction.commit();
    }

    /**
     * 隐藏所有 Fragment
     *
     * @param fragmentTransaction
     */
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        // Null slots are tabs not yet created and are skipped.
        for (int i = 0; i < frags.size(); i++) {
            if (frags.get(i) != null) {
                fragmentTransaction.hide(frags.get(i));
            }
        }
    }
}
