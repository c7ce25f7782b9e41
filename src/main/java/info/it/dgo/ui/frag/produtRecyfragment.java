package info.it.dgo.ui.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.adapter.ProductRecyclerViewAdapter;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.utils.NetWorkUtils;
import info.it.dgo.ui.utils.ToastUtils;
import info.it.dgo.ui.view.recyclerviewpa.XRecyclerView;
import info.it.dgo.ui.view.recyclerviewpa.pre.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class produtRecyfragment extends Fragment {
    int num;
    XRecyclerView rcy;
    XRecyclerView.LoadingListener loadingListener;
    ProductRecyclerViewAdapter productRecyclerViewAdapter;
    int all = 1;
    boolean isLoad = false;
    private List<AnchProd> data = new ArrayList<>();
    LinearLayout no_data,ll_showProgress;
    /**
     * Passed to the request as since. Only message 1 resets it to 0.
     */
    private long t_ = 0;
    private int page_size = 8;
    /**
     * Next page to request, starting at 1. Each result message advances it, so page == 2 in the
     * handler means the first page has just arrived.
     */
    private int page = 1;
    /**
     * Main-thread handler for results from the worker thread. Message 2 carries a batch, 3 an
     * empty result, 4 the page about to be requested, 5 a failed request, and 1 clears the list.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        boolean isRefresh = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    data.clear();
                    productRecyclerViewAdapter.notifyDataSetChanged();
                    t_ = 0;
                    isRefresh = true;
                    break;
                case 2:
                    isRefresh = false;
                    List<AnchProd> anchProds = (List<AnchProd>) msg.obj;
                    page++;
                    // Deduplication can leave the batch empty, and page still advances.
                    if (anchProds.size() > 0) {
                        data.addAll(anchProds);
                        productRecyclerViewAdapter.notifyDataSetChanged();
                    }
                    // The first page has arrived, so the progress view is swapped for the list.
                    if (page == 2) {
                        ll_showProgress.setVisibility(View.GONE);
                        pre.setVisibility(View.VISIBLE);
                    }

                    // Clearing isLoad lets the next load() go through.
                    isLoad = false;
                    rcy.stopLoadMore();
                    rcy.stopRefresh();
                    rcy.reset();
                    break;
                case 3:
                    // setNoMore below stops loading more; clearing isLoad lets a refresh through.
                    isLoad = false;
                    page++;

                    // An empty first page shows the no-data view instead of the list.
                    if (page == 2) {
                        pre.setVisibility(View.GONE);
                        no_data.setVisibility(View.VISIBLE);
                        ll_showProgress.setVisibility(View.GONE);
                    }


                    rcy.stopRefresh();
                    rcy.setNoMore();
                    break;
                case 4:
                    int asked_page = (int) msg.obj;
                    // Only the request for page 1 replaces the list with the full progress view.
                    if (asked_page == 1) {
                        ll_showProgress.setVisibility(View.VISIBLE);
                        pre.setVisibility(View.GONE);
                        no_data.setVisibility(View.GONE);
                    }
                    break;
                case 5:
                    // Nothing arrived, so page stays; the list shows again and can ask once more.
                    isLoad = false;
                    ll_showProgress.setVisibility(View.GONE);
                    pre.setVisibility(View.VISIBLE);
                    rcy.stopLoadMore();
                    rcy.stopRefresh();
                    break;
            }
        }
    };


    public produtRecyfragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_rcy, null, false);
        rcy = (XRecyclerView) view.findViewById(R.id.rcy);
        pre = (PtrClassicFrameLayout) view.findViewById(R.id.pre);
        no_data = (LinearLayout) view.findViewById(R.id.no_data);
        ll_showProgress = (LinearLayout) view.findViewById(R.id.ll_showProgress);


        productRecyclerViewAdapter = new ProductRecyclerViewAdapter(getActivity(), data);
        // Two-column staggered grid.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rcy.setLayoutManager(layoutManager);
        rcy.setAdapter(productRecyclerViewAdapter);
        rcy.reset();
        rcy.setPreLoadCount(4);

        rcy.setPullRefreshEnabled(true);
        rcy.setLoadingMoreEnabled(true);

        load(App.getInst().select_anchor);

        loadingListener = new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1. parsetoMore clears the existing list when that
                // page arrives.
                page = 1;
                load(App.getInst().select_anchor);
            }

            @Override
            public void onLoadMore() {
                load(App.getInst().select_anchor);
            }
        };
        rcy.setLoadingListener(loadingListener);
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        intentFilter = new IntentFilter();
        intentFilter.addAction("info.it.dgo.checkanchor");
        checkAnchorReceiver = new CheckAnchorReceiver();
        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // the view.
        localBroadcastManager.registerReceiver(checkAnchorReceiver, intentFilter);
        return view;
    }

    /**
     * Starts a request unless the device is offline or a request is already running. Going offline
     * returns without touching isLoad, but ends the list's load-more or refresh so it can ask again.
     */
    public void load(int num) {
        boolean result = NetWorkUtils.isNetworkConnected(getActivity());
        if (!result) {
            ToastUtils.getInstance(getActivity()).showToastSystem("无网络连接");
            rcy.stopLoadMore();
            rcy.stopRefresh();
            return;
        }
        if (!isLoad) {
            isLoad = true;
            loadmore(num);
        }


    }


    LocalBroadcastManager localBroadcastManager;
    IntentFilter intentFilter;
    CheckAnchorReceiver checkAnchorReceiver;
    PtrClassicFrameLayout pre;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    String kw, cid;

    /**
     * Counts the requests started. Only the latest one's reply is used, because a picker selection
     * starts a request while another may still be running.
     */
    private volatile int requests = 0;

    /**
     * Posts message 4 with the current page, then requests on a worker thread. A response with
     * code 0 posts a result; a null response or any other code posts message 5.
     */
    private void loadmore(final int num) {
        handler.obtainMessage(4, page).sendToTarget();
        final int request = ++requests;

        new Thread() {
            @Override
            public void run() {

                JSONObject prodList = dataRequest(t_, page, page_size, num);
                // A later request has started, so this reply is not used.
                if (request != requests) {
                    return;
                }

                if (prodList != null) {
                    if (prodList.optInt("code") == 0) {
                        JSONArray list = prodList.optJSONArray("data");
                        parsetoMore(list, prodList);
                    }
                }
                if (prodList == null || prodList.optInt("code") != 0) {
                    handler.sendEmptyMessage(5);
                }
            }
        }.start();
    }

    private NetClient netClient = App.getInst().getNcDefault();

    private JSONObject dataRequest(long since, int pageNum, int count, int num) {
        // On tab 0 the previous cid is reused, or null if none was ever set.
        if (App.getInst().tabIndex != 0) {
            cid = App.getInst().cid;
        }
        return netClient.prod(since, pageNum, count, kw, cid, num + "");
    }

    private List<AnchProd> parse(JSONArray list, JSONObject prodList) {
        List<AnchProd> data = new ArrayList<>();
        if (list != null && list.length() > 0) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.optJSONObject(i);
                data.add(AnchProd.parse(obj));
            }
            handler.obtainMessage(2, data).sendToTarget();
        } else {
            handler.obtainMessage(3, data).sendToTarget();
        }
        return data;
    }

    /**
     * Turns a response page into AnchProds and posts message 2 or 3. A product is dropped when its
     * anchor id is already in the accumulated list (on page 1, which replaces it, none is).
     * Products within the same batch are not compared with each other. Every anchor id must be
     * non-null.
     */
    private List<AnchProd> parsetoMore(JSONArray list, JSONObject prodList) {
        List<AnchProd> data = new ArrayList<>();
        // Page 1 replaces the list instead of appending to it; message 1 clears it on the main thread.
        if (page == 1) {
            handler.sendEmptyMessage(1);
        }
        if (list != null && list.length() > 0) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.optJSONObject(i);
                AnchProd anchProd = AnchProd.parse(obj);
                // skip products whose anchor is already listed
                boolean isNew = true;
                for (int j = 0; page != 1 && j < this.data.size(); j++) {
                    AnchProd listed = this.data.get(j);
                    if (anchProd.getAnchor().getId().equals(listed.getAnchor().getId())) {
                        isNew = false;
                        break;
                    }
                }
                if (!isNew) {
                    continue;
                } else {
                    data.add(anchProd);
                }
            }
            handler.obtainMessage(2, data).sendToTarget();
        } else {
            handler.obtainMessage(3, data).sendToTarget();
        }
        return data;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        localBroadcastManager.unregisterReceiver(checkAnchorReceiver);
    }

    public void showLoading() {
    }

    boolean is_hidden;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // is_hidden holds the hidden flag: true while hidden, false when shown.
        is_hidden = hidden;
        // Becoming visible reloads from page 1. If a request is still in flight, isLoad stays set
        // and this load does nothing.
        if (!is_hidden) {
            page = 1;
            rcy.reset();
            load(App.getInst().select_anchor);
        }
    }

    /**
     * Reacts to a picker selection. Only a visible fragment reloads now; hidden ones reload when
     * onHiddenChanged shows them.
     */
    class CheckAnchorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared first so an earlier request cannot block the reload.
            isLoad = false;
            num = intent.getIntExtra("num", 1);
            if (!is_hidden) {
                page = 1;

                all = num;
                // Loads App.select_anchor, which the sender sets before broadcasting, rather than
                // num.
                load(App.getInst().select_anchor);
            }
        }
    }

}
