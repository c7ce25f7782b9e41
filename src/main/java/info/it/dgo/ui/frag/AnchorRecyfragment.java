/*
 * Shows a paged list of anchors with pull-to-refresh and load-more. load asks for a page on a new
 * thread and posts the result to a main-looper handler. The handler appends the items, advances
 * page, stops the loading indicators and sends com.ago.showProgress2. A refresh first clears the
 * list through the same handler and sets page back to 1.
 */
package info.it.dgo.ui.frag;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.adapter.AnchorRecyclerViewAdapter;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.view.recyclerviewpa.XRecyclerView;
import info.it.dgo.ui.view.recyclerviewpa.pre.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnchorRecyfragment extends Fragment {
    LinearLayout ll_showProgress;
    PtrClassicFrameLayout pre;
    private final int MSG_REFRESH = 1;
    private final int MSG_LOAD_MORE = 2;
    private List<Anchor> data = new ArrayList<>();
    private AnchorRecyclerViewAdapter anchorRecyclerViewAdapter;
    XRecyclerView rcy;
    /**
     * Uses the main looper, so data, page and the adapter are only touched on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        boolean isRefresh = false;

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // load queues this message before it starts the request thread, so the list is
                // always cleared before the new page-1 answer is handled.
                case MSG_REFRESH:
                    data.clear();
                    t_ = 0;
                    isRefresh = true;
                    break;
                case MSG_LOAD_MORE:
                    isRefresh = false;
                    // arg1 is the page that was asked for. An answer for any other page than the
                    // next one (asked before a refresh, or asked twice) is dropped.
                    if (msg.arg1 != page) {
                        break;
                    }
                    List<Anchor> anchors = (List<Anchor>) msg.obj;
                    // A failed request posts no list: the page stays and only the loading ends.
                    if (anchors != null) {
                        page++;
                    }
                   // The answer for page 1 has arrived, so the progress view is swapped for the
                   // list.
                   if (msg.arg1 == 1){
                       ll_showProgress.setVisibility(View.GONE);
                       pre.setVisibility(View.VISIBLE);
                   }
                    // Sent after every handled answer, including a failed one.
                    LocalBroadcastManager.getInstance(App.getInst()).sendBroadcast(new Intent("com.ago.showProgress2"));
                    // A short page ends paging; with page_size 8, a page of 5 items sets no-more.
                    // An empty list that is not null does the same.
                    if (anchors != null && anchors.size() > 0) {
                        if (anchors.size() < page_size) {
                            rcy.setNoMore();
                        }
                        data.addAll(anchors);
                    } else if (anchors != null) {
                        rcy.setNoMore();
                    }
                    anchorRecyclerViewAdapter.notifyDataSetChanged();
                    rcy.stopLoadMore();
                    rcy.stopRefresh();
                    break;
            }
        }
    };
    /**
     * page is 1-based and always holds the next page to ask for.
     */
    private int page_size = 8;
    private int page = 1;
    /***
     时间参数
     */
    private long t_ = 0l;
    private String kw;
    private String cid;
    private NetClient nc = App.getInst().getNcDefault();
    XRecyclerView.LoadingListener loadingListener;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_rcy, null, false);
        rcy=view.findViewById(R.id.rcy);
        pre=view.findViewById(R.id.pre);
        ll_showProgress=view.findViewById(R.id.ll_showProgress);
        ll_showProgress.setVisibility(View.VISIBLE);
        pre.setVisibility(View.GONE);
        anchorRecyclerViewAdapter = new AnchorRecyclerViewAdapter(getContext(), data);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext());
        rcy.setNestedScrollingEnabled(false);
        rcy.setLayoutManager(linearLayoutManager);
        rcy.setAdapter(anchorRecyclerViewAdapter);
        rcy.setPreLoadCount(4);
        rcy.setPullRefreshEnabled(true);
        rcy.setLoadingMoreEnabled(true);
        load(MSG_LOAD_MORE);
        loadingListener =new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                load(MSG_REFRESH);
            }

            @Override
            public void onLoadMore() {
                load(MSG_LOAD_MORE);
            }
        };
        rcy.setLoadingListener(loadingListener);

        return view;
    }
    /**
     * For a refresh, the clearing message is queued and page is set to 1 before page_from is
     * copied.
     */
    public void load(final int load_type) {
        if (load_type == MSG_REFRESH) {
            handler.sendEmptyMessage(MSG_REFRESH);
            page = 1;
        }
        // page is only read and changed on the UI thread; the request asks for this copy.
        final int page_from = page;
        new Thread() {
            @Override
            public void run() {
                JSONObject ret = dataRequest(t_, page_from, page_size);
                List<Anchor> anchors = null;
                if (ret != null) {
                    if (ret.optInt("code") == 0) {
                        JSONArray data = ret.optJSONArray("data");
                        anchors = parse(data, ret);
                        // fall back to the secondary list when the primary one is empty
                        if(anchors.size()==0){
                           JSONArray data2=ret.optJSONArray("data2");
                            anchors = parse(data2, ret);
                        }
                    }
                }
                // The page advances only on a code 0 response. Otherwise the message carries no
                // list and the same page is requested next time.
                handler.obtainMessage(MSG_LOAD_MORE, page_from, 0, anchors).sendToTarget();
            }
        }.start();
    }

    /**
     * When the app's tabIndexa is not 0, cid is overwritten with the app's cida. The new value
     * also stays in place for later requests.
     */
    private JSONObject dataRequest(long t_, int page_from, int page_size) {
        if (App.getInst().tabIndexa!=0){
            cid=App.getInst().cida;
        }
        return nc.anchors(t_, page_from, page_size, kw, cid);
    }

    /**
     * A null or empty array gives an empty list, which load treats as a reason to try data2.
     */
    private List<Anchor> parse(JSONArray data, JSONObject ret) {
        List<Anchor> data_ = new ArrayList<>();
        if (data != null) {
            if (data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject job = data.optJSONObject(i);
                    data_.add(Anchor.parse(job));
                }
            }
        }
        return data_;
    }
}
