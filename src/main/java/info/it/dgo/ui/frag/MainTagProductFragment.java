package info.it.dgo.ui.frag;

import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.ui.adapter.MyProductRecyclerViewAdapter;
import info.it.dgo.ui.b.AnchProd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MainActivity's product page: the products of the last search's keywords and category, a page at
 * a time. The first page loads when the view is created.
 */
public class MainTagProductFragment extends MainTagFragment<AnchProd> {

    @Override
    JSONObject dataRequest(long t, int page, int pageSize) {
        return nc.prod(t, page, pageSize, kw, cid, "");
    }

    @Override
    List<AnchProd> parse(JSONArray jsa, JSONObject resp) {
        List<AnchProd> list = new ArrayList<>();
        for (int i = 0; jsa != null && i < jsa.length(); i++) {
            list.add(AnchProd.parse(jsa.optJSONObject(i)));
        }
        return list;
    }

    @Override
    RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return new MyProductRecyclerViewAdapter(getContext(), data);
    }
}
