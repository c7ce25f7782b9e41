/*
 * Shows one category's products in a two-column staggered grid, loading pages of eight from
 * NetClient.prod with the kw and cid arguments each time the fragment becomes visible. load runs
 * the request and parsing on a worker thread and always posts a non-null list to a main-looper
 * handler. The handler appends the list to data, redraws the adapter and reports to the parent
 * through OnResizeViewPager. A refresh first queues MSG_REFRESH, so the list is cleared before the
 * new page lands. A receiver registered on the activity and removed in onDetach redraws the grid
 * when favourites change.
 */
package info.it.dgo.ui.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.adapter.ProductRecyclerViewAdapter;
import info.it.dgo.ui.b.AnchProd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatProductFragment extends Fragment {
    private final String TAG="CatProductFragment";

    private OnResizeViewPager resizeViewPager;

    private RecyclerView rv_list;
    private ProductRecyclerViewAdapter productRecyclerViewAdapter;

    private View view;
    private String kw;
    private String cid;

    /**
     * Taken from the App singleton when the fragment object is constructed; every page request
     * goes through it.
     */
    private NetClient nc = App.getInst().getNcDefault();

    private BroadcastReceiver msg_br=null;

    public CatProductFragment(){
    }

    /**
     * Takes cid first and kw second. Both are kept in the arguments Bundle, so they come back when
     * the fragment is recreated, and setUserVisibleHint copies them into the fields.
     */
    static CatProductFragment newInstance(String cid,String kw) {
        Bundle args = new Bundle();
        args.putString("kw",kw);
        args.putString("cid",cid);

        CatProductFragment productFragment=new CatProductFragment();
        productFragment.setArguments(args);
        return productFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cat_content,container,false);

        initRecycleView(view);

        // The parent fragment must implement OnResizeViewPager, or this cast throws
        // ClassCastException; the handler calls it for every result.
        resizeViewPager = (OnResizeViewPager) getParentFragment();

        this.view = view;

        return view;
    }

    /**
     * Eight items per request; a page with fewer is taken as the last. page is reset to 1 by a
     * refresh, and t_ is reset to 0 when the refresh message is handled.
     */
    private int page_size=8;
    private int page=1;
    private long t_=0;

    private void initRecycleView(View view) {
        rv_list = (RecyclerView) view.findViewById(R.id.rv_list);

        // The adapter is given the data list itself, so rows change only by editing data and then
        // calling notifyDataSetChanged.
        productRecyclerViewAdapter = new ProductRecyclerViewAdapter(getActivity(),data);

        // Two vertical columns. With auto-measure on, the grid can be measured to its content
        // height inside a parent that does not bound it.
        StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mLayoutManager.setAutoMeasureEnabled(true);
        rv_list.setLayoutManager(mLayoutManager);
        // 设置固定大小
        rv_list.setHasFixedSize(true);
        // With nested scrolling off, scroll gestures go to the enclosing scrolling container
        // instead of this grid.
        rv_list.setNestedScrollingEnabled(false);

        rv_list.setAdapter(productRecyclerViewAdapter);

        // 从其他fragment收藏后刷新更新
        msg_br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only redraws the current items from data; nothing is requested
                            // again.
                            productRecyclerViewAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        // Registered on the activity for the dgo.fav.changed action, not with
        // LocalBroadcastManager; onDetach removes it.
        getActivity().registerReceiver(msg_br, new IntentFilter("dgo.fav.changed"));
    }

    // 可见时加载内容
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible, another page is requested as a load more, so
        // data keeps growing across visits.
        if (isVisibleToUser){
            Bundle bundle = getArguments();
            if (bundle != null) {
                this.kw = bundle.getString("kw");
                this.cid = bundle.getString("cid");
            }
            load(MSG_LOAD_MORE);
        }
    }

    private JSONObject dataRequest(long t, int page, int size){
        // The trailing empty string is passed to prod unchanged on every request.
        return nc.prod(t,page,size,kw,cid,"");
    }

    private final int MSG_REFRESH=1;
    private final int MSG_LOAD_MORE=2;
    private final int show_whit=1;
    /**
     * Bound to the main looper, so data, the adapter and the parent callbacks are only touched on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        // Set by MSG_REFRESH so that the next result is reported as a refresh (1) instead of a
        // load more (2); it is then cleared.
        boolean isRefresh=false;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_REFRESH:
                    data.clear();
                    t_=0;
                    isRefresh=true;
                    break;
                case MSG_LOAD_MORE:
                    if(isRefresh) {
                        resizeViewPager.onFinishLoad(MSG_REFRESH);
                    }else {
                        resizeViewPager.onFinishLoad(MSG_LOAD_MORE);
                    }
                    isRefresh=false;
                    List<AnchProd> data = (List<AnchProd>) msg.obj;
                    // Sent for every result with numIndex 1, and paired with the showProgresshide
                    // action sent when load starts.
                    LocalBroadcastManager.getInstance(App.getInst()).sendBroadcast(new Intent("com.ago.showProgress").putExtra("numIndex",1));
                    // No null check here: load always posts a list, an empty one on failure.
                    if(data.size()>0) {
                        // A page shorter than page_size, for example 3 of 8, is taken as the last,
                        // and the parent gets 3 after the 1 or 2 already sent.
                        if(data.size()<page_size){
                            resizeViewPager.onFinishLoad(3);
                        }
                        CatProductFragment.this.data.addAll(data);
                        productRecyclerViewAdapter.notifyDataSetChanged();
                        resizeViewPager.onDataChange(view);
                    }
                    break;
            }
        }
    };

    public void load(int type){
        // Broadcast before the request starts; the handler sends the showProgress action when the
        // result arrives.
        LocalBroadcastManager.getInstance(App.getInst()).sendBroadcast(new Intent("com.ago.showProgresshide"));
        if(productRecyclerViewAdapter != null){
            productRecyclerViewAdapter.no_data=false;
        }
        // The clear is queued before the worker thread starts, so the handler runs it before this
        // load's result. page is reset at once, so the thread asks for page 1.
        if(type==MSG_REFRESH){
            handler.sendEmptyMessage(MSG_REFRESH);
            page=1;
        }
        new Thread(){
            @Override
            public void run() {
                JSONObject resp = dataRequest(t_,page,page_size);
                if(resp!=null && resp.optInt("code")==0){
                    JSONArray jsa = resp.optJSONArray("data");
                    // parse returns an empty list, never null, so the size check below needs no
                    // null test.
                    List<AnchProd> list = parse(jsa,resp);
                    // An empty "data" array falls back to "data2". no_data is set only when that
                    // gives items (an empty page past the end gives none) and cleared at the start
                    // of the next load.
                    if(list.size()==0){
                        jsa = resp.optJSONArray("data2");
                        list = parse(jsa,resp);
                        if(productRecyclerViewAdapter != null){
                            productRecyclerViewAdapter.no_data=list.size()>0;
                        }
                    }
                    // The page only advances on code 0. A failed request sends an empty page, so the
                    // parent still gets onFinishLoad.
                    page++;
                    handler.obtainMessage(MSG_LOAD_MORE,list).sendToTarget();
                }else {
                    handler.obtainMessage(MSG_LOAD_MORE,new ArrayList<AnchProd>()).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * A null or empty array gives an empty list, never null. resp is not read.
     */
    private List<AnchProd> parse(JSONArray jsa, JSONObject resp){
        List<AnchProd> list = new ArrayList<>();
        if (jsa != null && jsa.length() > 0) {
            Log.d(TAG, "data length: " + jsa.length());
            for (int i = 0; i < jsa.length(); i++) {
                // Each element goes through AnchProd.parse. optJSONObject gives null for an
                // element that is not an object, and that null is passed on unchanged.
                list.add(AnchProd.parse(jsa.optJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * Declared below its use, but field initializers run at construction, so the adapter receives
     * this same list.
     */
    private List<AnchProd> data = new ArrayList<>();

    /**
     * The parent's onFinishLoad gets 1 after a refresh or 2 after a load more, plus 3 for a short
     * page; onDataChange gets this fragment's root view after items are added.
     */
    public interface OnResizeViewPager {
        void onDataChange(View view);
        void onFinishLoad(int flag);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the receiver that initRecycleView registered.
        getContext().unregisterReceiver(msg_br);
    }
}
