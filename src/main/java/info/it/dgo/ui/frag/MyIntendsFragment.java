/*
 * Hosts the favourite-products and favourite-anchors lists in a two-page ViewPager, with a tab
 * button for each page. Tapping a tab only moves the pager, and the pager's page-selected callback
 * then moves the highlight, so both paths update the tabs the same way. tabs maps each page index
 * to its button, and last_focused_tab remembers which button to unfocus next.
 */
package info.it.dgo.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import info.it.dgo.R;
import info.it.dgo.ui.view.TabButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyIntendsFragment extends Fragment implements View.OnClickListener {
    private TabButton tab0, tab1;
    private ViewPager vp_list_wrapper;
    Map<Integer, TabButton> tabs = new HashMap<>();
    /**
     * Starts at 0 to match tab0 being focused when the view is built.
     */
    int last_focused_tab = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_intends, container, false);
        tab0 = view.findViewById(R.id.tab0);
        tab1 = view.findViewById(R.id.tab1);

        tab0.setOnClickListener(this);
        tab1.setOnClickListener(this);
        tabs.put(0, tab0);
        tabs.put(1, tab1);
        // Page 0 is shown first, so its tab starts focused.
        tab0.setOnFocused(true);

        vp_list_wrapper = view.findViewById(R.id.vp_list_wrapper);

        // List order sets the page index: 0 is products and 1 is anchors, matching tab0 and tab1.
        // MyFavProductFragment throws in onAttach unless the host activity implements its
        // listener.
        final List<Fragment> frags = new ArrayList<Fragment>();
        frags.add(new MyFavProductFragment());
        frags.add(new MyFavAnchFragment());

        // The single-argument constructor keeps the setUserVisibleHint calls that
        // MyFavProductFragment uses to load a page each time it is shown.
        vp_list_wrapper.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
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
                // The new tab is focused before the previous one is cleared, and last_focused_tab
                // then points at the page now shown.
                tabs.get(position).setOnFocused(true);
                tabs.get(last_focused_tab).setOnFocused(false);
                last_focused_tab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only moves the pager; onPageSelected updates the tab highlight.
        switch (v.getId()) {
            case R.id.tab0:
                vp_list_wrapper.setCurrentItem(0);
                break;
            case R.id.tab1:
                vp_list_wrapper.setCurrentItem(1);
                break;
        }
    }
}
