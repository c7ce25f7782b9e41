package info.it.dgo.ui.pres;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.R;
import info.it.dgo.ui.adapter.NavCatAdapter;
import info.it.dgo.ui.b.NavCat;

import java.util.ArrayList;

/**
 * The category bar of the activity (rv_nav_cat_bar). Its list starts empty and is filled by the
 * screen; clicks on the items go to the listener given here.
 */
public class NavCatPres {
    private NavCatAdapter adapter;

    public NavCatPres(Activity activity, View.OnClickListener l) {
        this.adapter = new NavCatAdapter(activity, new ArrayList<NavCat>(), l);
        RecyclerView rv = activity.findViewById(R.id.rv_nav_cat_bar);
        rv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(adapter);
    }

    public NavCatAdapter getAdapter() {
        return adapter;
    }
}
