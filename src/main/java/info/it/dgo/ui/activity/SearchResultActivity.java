/*
 * Shows paged search results for one keyword as product rows or anchor rows in one RecyclerView
 * inside a SmartRefreshLayout. load() starts a worker thread that fetches a page through
 * dataRequest and parses the JSON into AnchProd or Anchor objects. The worker sends the page to a
 * main-looper handler, which appends it and stops the refresh or load-more indicator. A refresh
 * raises load_id, resets page to 1 and queues a clear message before the worker starts, so the
 * list is emptied first and pages from a replaced sort, type or keyword are dropped. The sort
 * tabs, pull-to-refresh, the search field and the two type buttons all reload through
 * load(MSG_REFRESH).
 */
package info.it.dgo.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.adapter.MyAnchorRecyclerViewAdapter;
import info.it.dgo.ui.adapter.MyProductRecyclerViewAdapter;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity {
    private NetClient nc = App.getInst().getNcDefault();

    private MyProductRecyclerViewAdapter myProductRecyclerViewAdapter;
    private MyAnchorRecyclerViewAdapter myAnchorRecyclerViewAdapter;
    private RecyclerView rv_search_list;

    /**
     * Handler message codes: MSG_REFRESH empties the current list, and MSG_LOAD_MORE carries a
     * finished page, including the page of a refresh.
     */
    private final int MSG_REFRESH = 1;
    private final int MSG_LOAD_MORE = 2;

    /**
     * Result types, matching the values SearchActivity sends in the "type" extra.
     */
    private final int KEY_WORD_PRODUCT = 0;
    private final int KEY_WORD_ANCHOR = 1;

    /**
     * The next page to request. The handler advances it after each page that brings rows, and a
     * refresh resets it to 1. With size 10, the second load after a refresh asks for page 2.
     */
    private int page = 1;
    /**
     * Counts the refreshes. Each page carries the count its load started under, and the handler
     * drops a page that a later refresh (a new sort, type or keyword) has replaced.
     */
    private int load_id = 0;
    /**
     * Rows asked for per page; it is never changed, so each request asks for 10.
     */
    private int size = 10;
    /**
     * Passed first to nc.prod or nc.anchors; this class only sets it to 0, again on each refresh.
     */
    private int t_ = 0;
    /**
     * Chooses the adapter, the request and the parser, and the worker thread reads it again inside
     * dataRequest.
     */
    private int type = KEY_WORD_PRODUCT;
    /**
     * cid comes from the "cid" extra and is null when the intent has none, as with the one
     * SearchActivity builds.
     */
    private String kw, cid = null;
    private List<AnchProd> dataProduct = new ArrayList<>();
    private List<Anchor> dataAnchor = new ArrayList<>();
    private SmartRefreshLayout srl_list;
    /**
     * Set by the clear message and read by the next current page, which then calls finishRefresh
     * instead of finishLoadmore.
     */
    private boolean isRefresh = false;
    TextView tv_result, tv_sort_by_sell, tv_sort_by_price, tv_sort_by_hot;

    /**
     * Sort codes sent to nc.prod; the anchor request takes no sort.
     */
    private final int SORT_DEFAULT = 0;
    private final int SORT_BY_SELL = 1;
    private final int SORT_BY_PRICE = 2;
    private final int SORT_BY_HOT = 3;
    private int sort_type = SORT_DEFAULT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        // type falls back to products when the intent carries no "type" extra.
        kw = getIntent().getStringExtra("kw");
        type = getIntent().getIntExtra("type", KEY_WORD_PRODUCT);
        cid = getIntent().getStringExtra("cid");
        // App.return_screen is 2 while this screen exists and set back to 1 in onDestroy.
        App.getInst().return_screen = 2;
        // kw and type must be read before this point, because intiRecycleView picks the adapter
        // and starts the first load from them.
        initHeader();
        intiRecycleView();
    }

    private void initHeader() {
        tv_result = findViewById(R.id.tv_result);
        tv_sort_by_sell = findViewById(R.id.tv_sort_by_sell);
        tv_sort_by_price = findViewById(R.id.tv_sort_by_price);
        tv_sort_by_hot = findViewById(R.id.tv_sort_by_hot);
        // Each sort tab stores its code, reloads from page 1, and then moves the selected style to
        // itself through clearBtnStyle.
        tv_result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sort_type = SORT_DEFAULT;
                // load(MSG_REFRESH) clears the current list and restarts at page 1 with the new
                // sort_type.
                load(MSG_REFRESH);
                clearBtnStyle();
                tv_result.setBackground(getResources().getDrawable(R.drawable.bg_cat_selected));
                tv_result.getPaint().setFakeBoldText(true);
            }
        });
        tv_sort_by_sell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sort_type = SORT_BY_SELL;
                load(MSG_REFRESH);
                clearBtnStyle();
                tv_sort_by_sell.setBackground(getResources().getDrawable(R.drawable.bg_cat_selected));
                tv_sort_by_sell.getPaint().setFakeBoldText(true);
            }
        });
        tv_sort_by_price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sort_type = SORT_BY_PRICE;
                load(MSG_REFRESH);
                clearBtnStyle();
                tv_sort_by_price.setBackground(getResources().getDrawable(R.drawable.bg_cat_selected));
                tv_sort_by_price.getPaint().setFakeBoldText(true);
            }
        });
        tv_sort_by_hot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sort_type = SORT_BY_HOT;
                load(MSG_REFRESH);
                clearBtnStyle();
                tv_sort_by_hot.setBackground(getResources().getDrawable(R.drawable.bg_cat_selected));
                tv_sort_by_hot.getPaint().setFakeBoldText(true);
            }
        });
        // The default sort tab starts out selected, matching the initial sort_type.
        tv_result.setBackground(getResources().getDrawable(R.drawable.bg_cat_selected));
        tv_result.getPaint().setFakeBoldText(true);

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        EditText et_search = findViewById(R.id.et_search);
        et_search.setFocusable(true);
        et_search.setFocusableInTouchMode(true);
        // Same IME handling as in SearchActivity, but the keyword replaces kw and reloads this
        // screen in place under the current type instead of opening another one.
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(et_search.getText())) {
                        return false;
                    }
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    v.clearFocus();
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    kw = v.getText().toString();
                    search();
                    App.getInst().es.submit(new Runnable() {
                        @Override
                        public void run() {
                            App.getInst().getNcDefault().beh(3, kw, null);
                        }
                    });
                }
                return false;
            }
        });

        TextView tv_search_product = findViewById(R.id.tv_search_product);
        TextView tv_search_anchor = findViewById(R.id.tv_search_anchor);

        // The type buttons set type and kw together before search(), which swaps the adapter;
        // sort_type and the sort tab styling stay as they are.
        tv_search_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = KEY_WORD_PRODUCT;
                kw = et_search.getText().toString();
                search();
            }
        });

        tv_search_anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = KEY_WORD_ANCHOR;
                kw = et_search.getText().toString();
                search();
            }
        });
        // Setting the text fills the field with the incoming keyword; it does not start a search.
        et_search.setText(kw);
    }

    /**
     * Clears the selected background and bold text on all four sort tabs, so the caller can mark
     * exactly one.
     */
    private void clearBtnStyle() {
        tv_result.setBackground(null);
        tv_result.getPaint().setFakeBoldText(false);
        tv_sort_by_sell.setBackground(null);
        tv_sort_by_sell.getPaint().setFakeBoldText(false);
        tv_sort_by_price.setBackground(null);
        tv_sort_by_price.getPaint().setFakeBoldText(false);
        tv_sort_by_hot.setBackground(null);
        tv_sort_by_hot.getPaint().setFakeBoldText(false);
    }

    /**
     * Both adapters are built once over dataProduct and dataAnchor, and later pages change those
     * lists in place, so the adapters see every change.
     */
    private void intiRecycleView() {
        rv_search_list = findViewById(R.id.rv_search_list);
        myProductRecyclerViewAdapter = new MyProductRecyclerViewAdapter(this, dataProduct);
        myAnchorRecyclerViewAdapter = new MyAnchorRecyclerViewAdapter(this, dataAnchor);
        // The adapter is picked from the type given at creation; search() picks it again.
        if(type == KEY_WORD_PRODUCT) {
            rv_search_list.setAdapter(myProductRecyclerViewAdapter);
        }else {
            rv_search_list.setAdapter(myAnchorRecyclerViewAdapter);
        }
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rv_search_list.setLayoutManager(manager);

        srl_list = findViewById(R.id.srl_list);
        srl_list.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                load(MSG_REFRESH);
            }
        });
        srl_list.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                load(MSG_LOAD_MORE);
            }
        });

        // The first page is requested as a load-more: load_id stays 0, page 1 is asked for, no
        // clear message is sent, and isRefresh is false, so finishLoadmore ends it.
        load(MSG_LOAD_MORE);
    }

    /**
     * Runs on the main looper, so the lists, page and isRefresh change only on the UI thread,
     * while worker threads read page, type, kw and sort_type.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only the list of the current type is emptied; the other list keeps its rows.
                case MSG_REFRESH:
                    if(type == KEY_WORD_PRODUCT) {
                        dataProduct.clear();
                        myProductRecyclerViewAdapter.notifyDataSetChanged();
                    } else {
                        dataAnchor.clear();
                        myAnchorRecyclerViewAdapter.notifyDataSetChanged();
                    }
                    t_ = 0;
                    isRefresh = true;
                    break;
                case MSG_LOAD_MORE:
                    // A replaced load's page adds nothing; only the load-more it ran for is stopped.
                    if (msg.arg1 != load_id) {
                        srl_list.finishLoadmore(true);
                        break;
                    }
                    // isRefresh decides which indicator the first current page after a clear
                    // stops.
                    if(isRefresh)
                        srl_list.finishRefresh(true);
                    else
                        srl_list.finishLoadmore(true);
                    if(type == KEY_WORD_PRODUCT) {
                        // The unchecked cast relies on the type still matching the one the worker
                        // parsed for, which a current load_id ensures.
                        List<AnchProd> apl = (List<AnchProd>) msg.obj;
                        // Example: two pages of 10 products followed by an empty one leave 20 rows
                        // and page at 3, and a further load asks for page 3 again. notifyNoData is
                        // called only when an empty page arrives and nothing has loaded yet.
                        if (apl.size() > 0) {
                            page++;
                            dataProduct.addAll(apl);
                            myProductRecyclerViewAdapter.notifyDataSetChanged();
                        } else {
                            //无更多数据
                            if (dataProduct.size() == 0)
                                myProductRecyclerViewAdapter.notifyNoData();
                        }
                    }else {
                        List<Anchor> al = (List<Anchor>) msg.obj;
                        if (al.size() > 0) {
                            page++;
                            dataAnchor.addAll(al);
                            myAnchorRecyclerViewAdapter.notifyDataSetChanged();
                        } else {
                            //无更多数据
                            if (dataAnchor.size() == 0)
                                myAnchorRecyclerViewAdapter.notifyNoData();
                        }
                    }
                    isRefresh = false;
                    break;
            }
        }
    };

    /**
     * The load_id captured here travels with the page as arg1, so the handler can tell whether a
     * newer refresh has replaced this load. On a refresh, page is set to 1 before the thread
     * starts, so the worker asks for page 1; on a load-more it asks for the page the handler last
     * advanced to.
     */
    public void load(int msgWhat) {
        //msgWhat  refresh add
        if (msgWhat == MSG_REFRESH)
            load_id++;
        final int id = load_id;
        if(type == KEY_WORD_PRODUCT) {
            // The adapter's no_data flag is cleared before every load of this type.
            if (myProductRecyclerViewAdapter != null)
                myProductRecyclerViewAdapter.no_data = false;

            if (msgWhat == MSG_REFRESH) {
                handler.sendEmptyMessage(MSG_REFRESH);
                page = 1;
            }
            new Thread() {
                @Override
                public void run() {
                    JSONObject jo = dataRequest(t_, page, size);
                    // Only a non-null response with code 0 delivers its rows. Otherwise an empty
                    // page is sent, so the indicator still stops, and page stays the same.
                    if (jo != null && jo.optInt("code") == 0) {
                        JSONArray data = jo.optJSONArray("data");
                        List<AnchProd> apl = parseProduct(data, jo);
                        handler.obtainMessage(MSG_LOAD_MORE, id, 0, apl).sendToTarget();
                    } else {
                        handler.obtainMessage(MSG_LOAD_MORE, id, 0, new ArrayList<AnchProd>()).sendToTarget();
                    }
                }
            }.start();
        }else{
            if (myAnchorRecyclerViewAdapter != null)
                myAnchorRecyclerViewAdapter.no_data = false;

            if (msgWhat == MSG_REFRESH) {
                handler.sendEmptyMessage(MSG_REFRESH);
                page = 1;
            }
            new Thread() {
                @Override
                public void run() {
                    JSONObject jo = dataRequest(t_, page, size);
                    if (jo != null && jo.optInt("code") == 0) {
                        JSONArray data = jo.optJSONArray("data");
                        List<Anchor> al = parseAnchor(data, jo);
                        handler.obtainMessage(MSG_LOAD_MORE, id, 0, al).sendToTarget();
                    } else {
                        handler.obtainMessage(MSG_LOAD_MORE, id, 0, new ArrayList<Anchor>()).sendToTarget();
                    }
                }
            }.start();
        }
    }

    /**
     * Blocks the calling worker thread until nc returns; load() treats a null result or a "code"
     * other than 0 as an empty page.
     */
    private JSONObject dataRequest(long t_, int page, int size) {
        if(type == KEY_WORD_PRODUCT) {
            return nc.prod(t_, page, size, kw, cid, sort_type);
        }else{
            return nc.anchors(t_, page, size, kw, cid);
        }
    }

    /**
     * Parses each entry of data with AnchProd.parse, in order; a null or empty array gives an
     * empty list, which the handler treats as no more results.
     */
    private List<AnchProd> parseProduct(JSONArray data, JSONObject jo) {
        List<AnchProd> apl = new ArrayList<>();
        if (data != null && data.length() > 0) {
            for (int i = 0; i < data.length(); i++) {
                AnchProd ap = AnchProd.parse(data.optJSONObject(i));
                apl.add(ap);
            }
        }
        return apl;
    }

    /**
     * Same as parseProduct, but builds Anchor objects with Anchor.parse.
     */
    private List<Anchor> parseAnchor(JSONArray data, JSONObject jo) {
        List<Anchor> al = new ArrayList<>();
        if (data != null && data.length() > 0) {
            for (int i = 0; i < data.length(); i++) {
                Anchor a = Anchor.parse(data.optJSONObject(i));
                al.add(a);
            }
        }
        return al;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets App.return_screen back to 1 when the screen is destroyed.
        App.getInst().return_screen = 1;
    }

    /**
     * Sends kw to nc.beh with code 5 on a new thread, sets the adapter that matches type, and
     * reloads from page 1. Only the new type's list is cleared, so the other type's rows stay in
     * their list but are no longer shown.
     */
    private void search() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                nc.beh(5, kw, null);
            }
        }).start();
        rv_search_list.setAdapter(type == KEY_WORD_PRODUCT ? myProductRecyclerViewAdapter : myAnchorRecyclerViewAdapter);
        load(MSG_REFRESH);
    }
}
