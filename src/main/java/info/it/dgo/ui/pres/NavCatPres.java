package info.it.dgo.ui.pres;

import android.app.Activity;
import android.view.View;

import info.it.dgo.ui.adapter.NavCatAdapter;
import info.it.dgo.ui.b.NavCat;

import java.util.ArrayList;

/**
 * Holds the adapter of the category bar. Its list starts empty and is filled by the screen;
 * clicks on the items go to the listener given here.
 */
public class NavCatPres {
    private NavCatAdapter adapter;

    public NavCatPres(Activity activity, View.OnClickListener l) {
        this.adapter = new NavCatAdapter(activity, new ArrayList<NavCat>(), l);
    }

    public NavCatAdapter getAdapter() {
        return adapter;
    }
}
