/*
 * Shows one category's anchors in a vertical list, loading pages of eight from NetClient.anchors
 * with the kw and cid arguments each time the fragment becomes visible. load runs the request and
 * parsing on a worker thread, then hands the parsed list to a main-looper handler. The handler
 * appends the list to data, redraws the adapter and reports to the parent fragment through
 * OnResizeViewPager. A refresh first queues MSG_REFRESH, so data is cleared before the new page
 * arrives. A receiver registered while the view is built and removed in onDetach redraws the rows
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.adapter.AnchorRecyclerViewAdapter;
import info.it.dgo.ui.b.Anchor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatAnchorFragment extends Fragment {
    private final String TAG="CatAnchorFragment";

    private OnResizeViewPager resizeViewPager;

    private RecyclerView rv_list;
    private AnchorRecyclerViewAdapter anchorRecyclerViewAdapter;

    private View view;
    private String kw;
    private String cid;

    /**
     * Taken from the App singleton when the fragment object is constructed; every page request
     * goes through it.
     */
    private NetClient nc = App.getInst().getNcDefault();

    private BroadcastReceiver msg_br=null;

    public CatAnchorFragment(){}

    /**
     * kw and cid are kept in the arguments Bundle rather than in fields, so they come back when
     * the framework recreates the fragment; setUserVisibleHint copies them into the fields before
     * each load.
     */
    static CatAnchorFragment newInstance(String kw,String cid) {
        Bundle args = new Bundle();
        args.putString("kw",kw);
        args.putString("cid",cid);

        CatAnchorFragment anchorFragment=new CatAnchorFragment();
        anchorFragment.setArguments(args);
        return anchorFragment;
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
        // Kept so onDataChange can hand the parent this root view after each appended page.
        this.view = view;
        return view;
    }

    /**
     * page_size is both the request size and the short-page threshold. page is the next page to
     * ask for and is reset to 1 by a refresh. t_ is the first request argument and is reset to 0
     * when the refresh message is handled.
     */
    private int page_size=8;
    private int page=1;
    private long t_=0;

    private void initRecycleView(View view) {
        rv_list = (RecyclerView) view.findViewById(R.id.rv_list);
        // The adapter is given the data list itself, so new rows appear only by appending to data
        // and then calling notifyDataSetChanged.
        anchorRecyclerViewAdapter = new AnchorRecyclerViewAdapter(getContext(),data);

        LinearLayoutManager mLayoutManager =new LinearLayoutManager(getContext());
        // With nested scrolling off, scroll gestures go to the enclosing scrolling container
        // instead of this list.
        rv_list.setNestedScrollingEnabled(false);
        rv_list.setLayoutManager(mLayoutManager);
        rv_list.setAdapter(anchorRecyclerViewAdapter);

        // 从其他fragment收藏后刷新更新
        msg_br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // Only redraws the current rows from data; nothing is requested again.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            anchorRecyclerViewAdapter.notifyDataSetChanged();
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
        // data grows with each visit instead of being replaced.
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
        return nc.anchors(t, page, size, kw, cid);
    }

    private final int MSG_REFRESH=1;
    private final int MSG_LOAD_MORE=2;
    /**
     * Bound to the main looper, so data, the adapter and the parent callbacks are only touched on
     * the UI thread; load's worker thread only builds the list.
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
                    List<Anchor> data = (List<Anchor>) msg.obj;
                    // Sent for every result, empty or not, and paired with the showProgress2hide
                    // action sent when load starts.
                    LocalBroadcastManager.getInstance(App.getInst()).sendBroadcast(new Intent("com.ago.showProgress2"));
                    // An empty page, or none from a failed request, leaves the list untouched and
                    // does not report 3.
                    if(data != null && data.size()>0) {
                        // A page shorter than page_size, for example 5 of 8, is taken as the last
                        // one, and the parent gets 3 after the 1 or 2 already sent.
                        if(data.size()<page_size){
                            resizeViewPager.onFinishLoad(3);
                        }
                        CatAnchorFragment.this.data.addAll(data);
                        anchorRecyclerViewAdapter.notifyDataSetChanged();
                        resizeViewPager.onDataChange(view);
                    }
                    break;
            }
        }
    };

    public void load(int type){
        // Broadcast before the request starts; the handler sends the matching showProgress2 action
        // when the result arrives.
        LocalBroadcastManager.getInstance(App.getInst()).sendBroadcast(new Intent("com.ago.showProgress2hide"));
        if(anchorRecyclerViewAdapter != null){
            anchorRecyclerViewAdapter.no_data=false;
        }
        // The clear is queued on the handler before the thread starts, so it runs before this
        // load's result, which reaches the same queue later. page is reset here at once, so the
        // thread asks for page 1.
        if(type==MSG_REFRESH){
            handler.sendEmptyMessage(MSG_REFRESH);
            page=1;
        }
        new Thread(){
            @Override
            public void run() {
                JSONObject resp =dataRequest(t_,page,page_size);
                List<Anchor> list = null;
                if(resp!=null && resp.optInt("code")==0){
                    JSONArray jsa = resp.optJSONArray("data");
                    // parse returns an empty list, never null, so the size check below needs no
                    // null test.
                    list = parse(jsa,resp);
                    // Falls back to the "data2" array when "data" is missing or empty. no_data is
                    // set only in this case and cleared at the start of the next load.
                    if(list.size()==0){
                        jsa = resp.optJSONArray("data2");
                        list = parse(jsa,resp);
                        if(list.size()>0);
                        if(anchorRecyclerViewAdapter != null){
                            anchorRecyclerViewAdapter.no_data=true;
                        }
                    }
                    // The page only advances on code 0.
                    page++;
                }
                // A failed or null response sends no list, so the parent still gets onFinishLoad.
                handler.obtainMessage(MSG_LOAD_MORE,list).sendToTarget();
            }
        }.start();
    }

    /**
     * A null or empty array gives an empty list, never null. resp is not read.
     */
    private List<Anchor> parse(JSONArray jsa, JSONObject resp){
        List<Anchor> list = new ArrayList<>();
        if (jsa != null && jsa.length() > 0) {
            Log.d(TAG, "data length: " + jsa.length());
            for (int i = 0; i < jsa.length(); i++) {
                // Each element goes through Anchor.parse. optJSONObject gives null for an element
                // that is not an object, and that null is passed on unchanged.
                list.add(Anchor.parse(jsa.optJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * Declared below its use, but field initializers run when the object is constructed, so the
     * adapter built in initRecycleView receives this same list.
     */
    private List<Anchor> data = new ArrayList<>();

    /**
     * The parent's onFinishLoad gets 1 after a refresh or 2 after a load more, plus 3 when the
     * page is short. onDataChange gets this fragment's root view after rows are added.
     */
    public interface OnResizeViewPager {
        void onDataChange(View view);
        void onFinishLoad(int type);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the receiver that initRecycleView registered.
        getContext().unregisterReceiver(msg_br);
    }
}
