package info.it.dgo.ui.frag;

import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.ui.adapter.MyAnchorRecyclerViewAdapter;
import info.it.dgo.ui.b.Anchor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MainActivity's anchor page: the anchors of the last search's keywords and category, a page at
 * a time. The first page loads when the view is created.
 */
public class MainTagAnchorFragment extends MainTagFragment<Anchor> {

    @Override
    JSONObject dataRequest(long t, int page, int pageSize) {
        return nc.anchors(t, page, pageSize, kw, cid);
    }

    @Override
    List<Anchor> parse(JSONArray jsa, JSONObject resp) {
        List<Anchor> list = new ArrayList<>();
        for (int i = 0; jsa != null && i < jsa.length(); i++) {
            list.add(Anchor.parse(jsa.optJSONObject(i)));
        }
        return list;
    }

    @Override
    RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return new MyAnchorRecyclerViewAdapter(getContext(), data);
    }
}
