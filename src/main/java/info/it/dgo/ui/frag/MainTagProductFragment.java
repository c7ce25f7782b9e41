package info.it.dgo.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.R;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fav_list, container, false);
        srl_list = view.findViewById(R.id.srl_list);
        rv_list = view.findViewById(R.id.rv_list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        srl_list.setOnLoadmoreListener(refreshLayout -> load(MSG_LOAD_MORE));
        load(MSG_REFRESH);
    }

    @Override
    public void search(String kw, String cid) {
        this.kw = kw;
        this.cid = cid;
        load(MSG_REFRESH);
    }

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
