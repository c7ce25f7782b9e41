/*
 * Loads the navigation menu tree from the network and shows it in a side-menu list and a category
 * adapter. The constructor wires the RecyclerView to a LeftMenuListAdapter, and bind supplies the
 * other two adapters. init then fetches on a background thread and applies the parsed NavCat list
 * on the UI thread.
 */
package info.it.dgo.ui.b;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.adapter.LeftMenuListAdapter;
import info.it.dgo.ui.adapter.NavCatAdapter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeftMenuPres {
    private Activity activity;
    NetClient nc;
    LeftMenuListAdapter adapter;
    RecyclerView rv_menu_list;
    /**
     * Last menu data received with code 0; it is written from the background thread.
     */
    JSONArray treeData;
    private FragmentPagerAdapter fragmentPagerAdapter;

    /**
     * The activity's layout must already contain rv_menu_list, since it is looked up here. The
     * click listener is handed to the list adapter.
     */
    public LeftMenuPres(Activity activity, View.OnClickListener l) {
        this.activity = activity;
        nc = App.getInst().getNcDefault();
        adapter = new LeftMenuListAdapter(activity, l);
        rv_menu_list = activity.findViewById(R.id.rv_menu_list);
        rv_menu_list.setLayoutManager(new LinearLayoutManager(activity));
        rv_menu_list.setAdapter(adapter);
    }

    NavCatAdapter ncp;

    /**
     * Must run before init, whose load fills and notifies both adapters given here.
     */
    public void bind(NavCatAdapter ncp, FragmentPagerAdapter fragmentPagerAdapter) {
        this.fragmentPagerAdapter = fragmentPagerAdapter;
        this.ncp = ncp;
    }

    public void init() {
        // The network call runs off the main thread. A non-zero code or any exception leaves all
        // adapters unchanged; the exception is only printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject obj = nc.loadMenu(1);
                    int code = obj.optInt("code");
                    if (code == 0) {
                        treeData = obj.optJSONArray("data");
                        final List<NavCat> navCats = NavCat.parse(treeData);
                        // Adapter data may only change on the UI thread, so the lists are filled and
                        // the three notifications sent through the activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ncp.dataAdd(navCats);
                                // The list adapter is cleared before refilling, so repeated init
                                // calls replace its entries instead of appending.
                                adapter.getData().clear();
                                adapter.getData().addAll(navCats);
                                adapter.notifyDataSetChanged();
                                ncp.notifyDataSetChanged();
                                // The pager adapter is optional and is skipped when null.
                                if (fragmentPagerAdapter != null)
                                    fragmentPagerAdapter.notifyDataSetChanged();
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
