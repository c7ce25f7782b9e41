/*
 * Shows the user's favourite anchors as a paged list with pull-to-refresh and load-more. load
 * fetches one page on a background thread through the App's network client and parses it into
 * Anchor objects. It then posts them to a main-looper Handler, which appends them to the data list
 * given to the adapter and closes the refresh or load-more animation. page, limit and offset are
 * shared between the UI callbacks and the worker thread, and a refresh resets them and clears data
 * before loading. A "dgo.fav.changed" broadcast only redraws the list; its receiver is registered
 * in onViewCreated and unregistered in onDetach.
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
import info.it.dgo.ui.adapter.MyAnchorRecyclerViewAdapter;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.MyAnchor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavAnchFragment extends Fragment {
    private static final String TAG = MyFavAnchFragment.class.getSimpleName();
    private OnListFragmentInteractionListener mListener;
    private RecyclerView rv_list;
    private RefreshLayout srl_list;
    /**
     * Rows shown by the adapter: handleMessage appends each fetched page and a refresh clears it,
     * so it holds every anchor loaded since the last refresh.
     */
    private List<Anchor> data = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;


    /**
     * Passed to load and returned as Message.what, so handleMessage knows which layout animation
     * to finish; any other code returns before the finish step.
     */
    private final int MSG_REFRESH = 1;
    private final int MSG_LOAD_MORE = 2;
    /**
     * page is the next page to request, starting at 1 and advanced after each successful response;
     * offset is only ever set to limit (10), so every request sends limit 10 and offset 10.
     */
    private int page = 1, limit = 10, offset = limit;
    private long lastTime = 0;

    private BroadcastReceiver msg_br = null;
    /**
     * Set only by a refresh message inside handleMessage and cleared at its end, so it tells the
     * finish step whether to end the refresh or the load-more.
     */
    private boolean isRefresh = false;


    /**
     * Bound to the main looper, so the list and the adapter change on the UI thread even though
     * the request ran on a worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            List<Anchor> list = (List<Anchor>) msg.obj;
            // A null or empty page, which load sends after a failed request, adds nothing but
            // still goes on to finish the layout.
            if (list != null && list.size() > 0) {
                data.addAll(list);
            }
            // MSG_REFRESH has no break and falls into the MSG_LOAD_MORE case, so both reach the
            // finish step below.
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
            // Both branches report success even after a failed request, so the spinner stops
            // whenever load replies.
            if (isRefresh) {
                srl_list.finishRefresh(true);
            } else {
                srl_list.finishLoadmore(true);
            }
            isRefresh = false;

            adapter.notifyDataSetChanged();
        }
    };

    public MyFavAnchFragment() {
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

        // Built here because it needs getContext(); it is handed the same data list that the
        // handler appends to.
        adapter = getAdapter();
        rv_list.setAdapter(adapter);
        ((MyAnchorRecyclerViewAdapter) adapter).setMsgNoData("<p>还没有关注商品哦！</p>");
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());

        rv_list.setLayoutManager(llm);

        // A change to favourites elsewhere only redraws the rows already loaded; no new request is
        // made.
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
        srl_list.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Paging is reset and the list cleared (and redrawn empty) before the request, so
                // the pages appended afterwards replace the old content instead of extending it.
                page = 1;
                data.clear();
                adapter.notifyDataSetChanged();
                offset = limit;
                load(MSG_REFRESH);
            }
        });
        // Load-more requests the current page, which the previous successful load has already
        // advanced.
        srl_list.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                load(MSG_LOAD_MORE);
            }
        });
        // The first page loads as soon as the view exists, whether or not the fragment is visible;
        // MSG_LOAD_MORE makes the handler finish the load-more state rather than a refresh.
        load(MSG_LOAD_MORE);

        // Registered on the host activity and removed again in onDetach.
        getActivity().registerReceiver(msg_br, new IntentFilter("dgo.fav.changed"));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return new MyAnchorRecyclerViewAdapter(getContext(), data);
    }

    /**
     * Returns an empty list, never null, for a missing or empty array; otherwise one Anchor per
     * element, built by MyAnchor.parse.
     */
    private List<Anchor> parse(JSONArray dat, JSONObject resp) {
        List<Anchor> list = new ArrayList<>();

        if (dat == null || dat.length() <= 0) {
            return list;
        }
        Log.d(TAG, "data length: " + dat.length());
        for (int i = 0; i < dat.length(); i++) {
            list.add(MyAnchor.parse(dat.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Sends the requested page together with the shared limit and offset; load handles a null
     * result like a non-zero code.
     */
    private JSONObject dataRequest(int page) {
        return App.getInst().getNcDefault().my_fav_anchor(page, limit, offset);
    }

    /**
     * Each call starts its own thread, and the result reaches the list only through handler,
     * tagged with msg_code.
     */
    public void load(final int msg_code) {
        new Thread() {
            @Override
            public void run() {
                JSONObject resp = dataRequest(page);
                // With no response, or a code other than 0, an empty message only finishes the
                // refresh or load-more, and page stays unchanged.
                if(resp == null) {
                    handler.sendEmptyMessage(msg_code);
                    return ;
                }
                Log.d(TAG, "my fav prod load: " + resp.toString());

                // Only code 0 advances page, so after a failure the next load-more asks for the
                // same page again. Example: a success on page 1 makes page 2, and a later failure
                // leaves it at 2.
                if (resp.optInt("code") == 0) {
                    JSONArray dat = resp.optJSONArray("data");
                    page++;

                    List<Anchor> list = parse(dat, resp);
                    // An empty page turns on the adapter's no-data state only when nothing has
                    // been loaded at all, so the empty message shows for an empty list but not at
                    // the end of a filled one.
                    if (list == null || list.size() == 0) {
                        if(data.size()==0) {
                            ((MyAnchorRecyclerViewAdapter) adapter).no_data = true;
                        }
                        else {
                            ((MyAnchorRecyclerViewAdapter) adapter).no_data = false;
                        }

                    }
                    else {
                        ((MyAnchorRecyclerViewAdapter) adapter).no_data = false;
                    }

                    // The parsed list travels as msg.obj and is appended on the main thread.
                    handler.obtainMessage(msg_code, list).sendToTarget();
                } else {
                    handler.sendEmptyMessage(msg_code);
                }
            }
        }.start();


    }

    /**
     * Clears the listener and unregisters the receiver that onViewCreated registered.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        getContext().unregisterReceiver(msg_br);
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Anchor item);
    }
}
