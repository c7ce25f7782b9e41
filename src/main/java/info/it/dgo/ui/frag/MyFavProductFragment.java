/*
 * Shows the user's favourite products as a paged list with pull-to-refresh and load-more,
 * following the same request, parse and Handler path as the anchor list but with AnchProd items
 * and my_fav_prod requests. load fetches a page on a background thread, and the main-looper
 * Handler appends it to the adapter's data and finishes the refresh or load-more. Loading also
 * follows visibility: onViewCreated loads if the page is already visible, and setUserVisibleHint
 * loads one more page each time the page becomes visible once the adapter exists. onAttach
 * requires the host to implement OnListFragmentInteractionListener, and a "dgo.fav.changed"
 * broadcast redraws the list.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.ui.adapter.MyProductRecyclerViewAdapter;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.MyAnchProd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavProductFragment extends Fragment{
    private final String TAG = MyFavProductFragment.class.getSimpleName();
    private OnListFragmentInteractionListener mListener;
    private RecyclerView rv_list;
    private RefreshLayout srl_list;

    /**
     * page is the next page to fetch, starting at 1; offset is only ever set to limit (10), so
     * each request sends limit 10 and offset 10.
     */
    private int page = 1, limit = 10, offset = limit;
    /**
     * Passed to load and returned as Message.what, so handleMessage finishes the matching
     * animation; other codes skip the finish step.
     */
    private final int MSG_REFRESH = 1;
    private final int MSG_LOAD_MORE = 2;
    private long lastTime = 0;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private BroadcastReceiver msg_br = null;
    /**
     * Rows for the adapter; only the main-thread handler appends to it, and onRefresh clears it.
     */
    private List<AnchProd> data = new ArrayList<AnchProd>();
    /**
     * True only while handleMessage handles a refresh message, so the finish step knows which
     * animation to end.
     */
    private boolean isRefresh = false;

    /**
     * Runs on the main looper, so appends and adapter notifications happen on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            List<AnchProd> list = (List<AnchProd>) msg.obj;
            // A null or empty list, sent after a failed request, adds no rows but still finishes
            // the layout.
            if (list != null && list.size() > 0) {
                data.addAll(list);
            }
            // The refresh case has no break and falls into the load-more case, so both reach the
            // finish step.
            switch (msg.what) {
                case MSG_REFRESH:
                    isRefresh = true;
                    if (list == null || list.size() <= 0) {
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                case MSG_LOAD_MORE:
                    break;
                default:
                    return;
            }
            // Success is reported even after a failed request, so the spinner stops whenever load
            // replies.
            if (isRefresh) {
                srl_list.finishRefresh(true);
            }
            else {
                srl_list.finishLoadmore(true);
            }
            isRefresh = false;

            adapter.notifyDataSetChanged();
        }
    };

    public MyFavProductFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        srl_list.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Refresh resets paging and clears data but leaves the redraw to handleMessage
                // once the reply arrives.
                page = 1;
                data.clear();
                offset = limit;
                load(MSG_REFRESH);
            }
        });
        srl_list.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // Requests the current page, which the last successful load has already advanced.
                load(MSG_LOAD_MORE);
            }
        });
        // Built here because it needs getContext(); it is handed the data list that the handler
        // appends to.
        adapter = getAdapter();
        rv_list.setAdapter(adapter);
        ((MyProductRecyclerViewAdapter) adapter).setMsgNoData("<p>还没有关注商品哦！</p>");
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());

        rv_list.setLayoutManager(llm);
        // A page made visible before its view existed loads now.
        if (getUserVisibleHint()) {
            load(MSG_LOAD_MORE);
        }

        // A change to favourites only redraws the loaded rows and does not fetch again.
        msg_br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        };
        // Registered on the host activity; onDetach removes it.
        getActivity().registerReceiver(msg_br, new IntentFilter("dgo.fav.changed"));
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Here, unlike the anchor list, loading is driven by visibility. Each time the page
        // becomes visible, one more page is requested and appended; before the view and adapter
        // exist, onViewCreated loads instead.
        if(isVisibleToUser && adapter != null) {
            load(MSG_LOAD_MORE);
        }
        else {
            // Reached both when the page is hidden and when it becomes visible before
            // onViewCreated has built the adapter.
            Log.d(TAG, "setUserVisibleHint: 1111111");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails with a RuntimeException unless the host context implements the listener;
        // inside a pager that context is the host activity.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Requests the given page of favourite products with the shared limit and offset.
     */
    private JSONObject dataRequest(long ts, int page) {
        return App.getInst().getNcDefault().my_fav_prod(page, limit, offset);
    }

    RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return new MyProductRecyclerViewAdapter(getContext(), data);
    }

    /**
     * Each call starts its own thread, and the result reaches the list only through handler,
     * tagged with msg_code.
     */
    public void load(final int msg_code) {
        new Thread() {
            @Override
            public void run() {
                JSONObject resp = dataRequest(lastTime, page);
                // With no response or a code other than 0, an empty message still finishes the
                // layout, and page stays unchanged.
                if(resp == null) {
                    handler.sendEmptyMessage(msg_code);
                    return;
                }
                // Only code 0 advances page. Example: a success on page 1 makes page 2, so a later
                // failure leaves the next request on page 2.
                if (resp.optInt("code") == 0) {
                    JSONArray dat = resp.optJSONArray("data");
                    page++;
                    List<AnchProd> list = parse(dat, resp);
                    // The no-data state is turned on only when this page is empty and nothing has
                    // been loaded yet, so a finished non-empty list keeps its rows.
                    if (list == null || list.size() == 0) {
                        if(data.size()==0) {
                            ((MyProductRecyclerViewAdapter) adapter).no_data = true;
                        }
                        else {
                            ((MyProductRecyclerViewAdapter) adapter).no_data = false;
                        }

                    }
                    else {
                        ((MyProductRecyclerViewAdapter) adapter).no_data = false;
                    }

                    // The parsed list rides in msg.obj and is appended on the main thread.
                    handler.obtainMessage(msg_code, list).sendToTarget();
                } else {
                    handler.sendEmptyMessage(msg_code);
                }
            }
        }.start();


    }

    /**
     * Clears the listener set in onAttach and unregisters the receiver set up in onViewCreated.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        getContext().unregisterReceiver(msg_br);
    }

    /**
     * Returns an empty list, never null, for a missing or empty array; otherwise one AnchProd per
     * element, built by MyAnchProd.parse.
     */
    List<AnchProd> parse(JSONArray dat, JSONObject resp) {
        List<AnchProd> list = new ArrayList<>();

        if (dat == null || dat.length() <= 0) {
            return list;
        }
        Log.d(TAG, "data length: " + dat.length());
        for (int i = 0; i < dat.length(); i++) {
            list.add(MyAnchProd.parse(dat.optJSONObject(i)));
        }
        return list;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(AnchProd item, int act_code, View view);
    }
}
