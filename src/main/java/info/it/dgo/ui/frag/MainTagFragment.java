/*
 * Pages a generic list into a RecyclerView with the refresh layout's pull-to-refresh turned off
 * and its load more turned on. load calls the subclass's dataRequest and parse on a worker thread
 * and posts the list to the handler built in onCreate. That handler appends the list to data, or
 * tells the adapter there is no data, and ends the load-more state either way. A refresh queues
 * MSG_REFRESH before the thread starts, so data is cleared and t_ reset before the first page
 * arrives. search replaces kw and cid and reloads from page 1.
 */
package info.it.dgo.ui.frag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.adapter.MyAnchorRecyclerViewAdapter;
import info.it.dgo.ui.adapter.MyProductRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 带RefreshLayout的列表基类
 */

public abstract class MainTagFragment<T> extends Fragment {
    /**
     * 带RefreshLayout的列表基类. onCreateView finds srl_list and rv_list, and onViewCreated loads
     * the first page. Subclasses give the request, the parsing and the adapter.
     */
    final static String TAG=MainTagFragment.class.getSimpleName();

    // 列表的刷新等
    RefreshLayout srl_list;
    // 列表
    RecyclerView rv_list;
    // 列表的adapter
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    String kw;
    String cid;

    // 列表下载刷新的handler
    Handler h;
    final int MSG_REFRESH=1;
    final int MSG_LOAD_MORE=2;

    // adapter的数据
    List<T> data = new ArrayList<>();
    /**
     * Seven items per request; page is the next one to ask for and is reset to 1 by a refresh. t_
     * is passed to dataRequest and reset to 0 by the refresh message.
     */
    int page_size=7;
    int page=1;

    long t_=0;

    NetClient nc = App.getInst().getNcDefault();

    /**
     * Stores the query for dataRequest and reloads from page 1; h must already exist, so this
     * needs onCreate to have run.
     */
    public void search(String kw, String cid) {
        this.kw = kw;
        this.cid = cid;
        load(MSG_REFRESH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with no Looper argument, so it binds to the thread that runs onCreate, the main
        // thread. load relies on it, which is why onCreate must come first.
        h = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case MSG_REFRESH:
                        data.clear();
                        t_=0;
                        // Redraws at once, so the old rows disappear before the first page of the
                        // refresh arrives.
                        adapter.notifyDataSetChanged();
                        break;
                    case MSG_LOAD_MORE:
                        List<T> data = (List<T>) msg.obj;
                        // An empty page leaves data as it is, shows the no-data state and ends
                        // load more unsuccessfully. The adapter must be a
                        // MyProductRecyclerViewAdapter or a MyAnchorRecyclerViewAdapter, or the
                        // cast below throws ClassCastException.
                        if(data.size()>0) {
                            MainTagFragment.this.data.addAll(data);
                            srl_list.finishLoadmore(true);
                            adapter.notifyDataSetChanged();
                        }else {
                            if(adapter instanceof MyProductRecyclerViewAdapter) {
                                ((MyProductRecyclerViewAdapter)adapter).notifyNoData();
                            }else {
                                ((MyAnchorRecyclerViewAdapter)adapter).notifyNoData();
                            }
                            srl_list.finishLoadmore(false);
                        }
                        break;
                }
            }
        };
    }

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
        adapter = getAdapter();

        // 为列表设置adapter数据
        rv_list.setAdapter(adapter);
        // Only load more is enabled, and each load-more gesture fetches the next page.
        srl_list.setEnableRefresh(false);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rv_list.setLayoutManager(mLayoutManager);
        srl_list.setOnLoadmoreListener(refreshLayout -> load(MSG_LOAD_MORE));
        // The first load is a refresh. It comes after the adapter is set because the refresh
        // message calls adapter.notifyDataSetChanged.
        load(MSG_REFRESH);
    }

    public void load(int t){
        if(t==MSG_REFRESH){
            h.sendEmptyMessage(MSG_REFRESH);
            page=1;
        }
        new Thread(){
            @Override
            public void run() {
                JSONObject resp =  dataRequest(t_, page, page_size);

                // The page advances only on code 0. A failed request ends the refresh layout's
                // load more unsuccessfully, so it can be asked again.
                if(resp!=null && resp.optInt("code")==0){
                    JSONArray jsa = resp.optJSONArray("data");
                    List<T> list = parse(jsa,resp);
                    h.obtainMessage(MSG_LOAD_MORE,list).sendToTarget();
                    // Incremented even when the page is empty, so the next load more asks for the
                    // page after it.
                    page++;
                }else {
                    // Posted through h so the refresh layout is only touched on the main thread.
                    h.post(() -> srl_list.finishLoadmore(false));
                }
            }
        }.start();
    }

    /**
     * Runs on the worker thread. A null result, or one whose code is not 0, counts as a failed
     * load.
     */
    abstract JSONObject dataRequest(long t, int page, int pageSize);

    /**
     * Runs on the worker thread and must return a non-null list, because the handler reads its
     * size.
     */
    abstract List<T> parse(JSONArray jsa, JSONObject resp);

    /**
     * Called once from onViewCreated; the result must be one of the two adapter types that the
     * empty-page branch casts to.
     */
    abstract RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter();
}
