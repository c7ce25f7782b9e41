/*
 * Runs a search screen with two rows of keyword tags and a text field, and opens
 * SearchResultActivity for the chosen keyword. onResume fetches history tags through nc.beh_kw and
 * recommended tags for the current tab through nc.kwrec or nc.anc_rec. Each callback builds a
 * string list and posts it to the main looper, where the adapter receives it. The field lastHit
 * holds the selected tab (product or anchor), and every call to search() passes it on. search()
 * sends the keyword and lastHit as the extras "kw" and "type", which SearchResultActivity reads.
 */
package info.it.dgo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.adapter.MyTagAdapter;
import info.it.dgo.ui.view.FlowViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
    /**
     * Client taken from App once; the fetches and search() reports in this class use it.
     */
    private NetClient nc = App.getInst().getNcDefault();
    /**
     * Bound to the main looper; each callback posts its list through this handler so the adapter
     * and view updates run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private MyTagAdapter keywordsAdapter, historyAdapter;
    /**
     * Tab codes: 0 picks product keywords and 1 picks anchor keywords; the same values go to
     * SearchResultActivity as the "type" extra.
     */
    private final int KEY_WORD_PRODUCT = 0;
    private final int KEY_WORD_ANCHOR = 1;
    private TextView tv_product_tab, tv_anchor_tab;
    /**
     * The selected tab starts as product and is not reset by onResume, so returning from a result
     * screen keeps the last tab.
     */
    private int lastHit = KEY_WORD_PRODUCT;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Neither setup step fetches data; onResume does that, after the adapters and tab views
        // exist.
        initHeader();
        initKeyWord();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lists are fetched again on every resume, so coming back from the result screen
        // requests the history anew.
        getHistory();
        getKeyWord(lastHit);
        // The tabs are restyled from lastHit because the search buttons in initHeader change
        // lastHit without touching the tab views.
        tv_anchor_tab.setBackground(lastHit == KEY_WORD_PRODUCT ? null:  getResources().getDrawable(R.drawable.bg_cat_selected));
        tv_product_tab.setBackground(lastHit == KEY_WORD_PRODUCT ? getResources().getDrawable(R.drawable.bg_cat_selected): null);

        tv_anchor_tab.getPaint().setFakeBoldText(lastHit != KEY_WORD_PRODUCT);
        tv_product_tab.getPaint().setFakeBoldText(lastHit == KEY_WORD_PRODUCT);
    }

    private void initKeyWord(){
        FlowViewGroup fvg_keywords = findViewById(R.id.fvg_keywords);
        FlowViewGroup fvg_history = findViewById(R.id.fvg_history);
        // Both tag adapters use the same kind of listener: it reads the tapped tag's text from its
        // R.id.tv child and searches it under the current tab.
        keywordsAdapter = new MyTagAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tv = view.findViewById(R.id.tv);
                search(tv.getText().toString(), lastHit);
            }
        });
        historyAdapter = new MyTagAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tv = view.findViewById(R.id.tv);
                search(tv.getText().toString(), lastHit);
            }
        });
        fvg_keywords.setAdapter(keywordsAdapter);
        fvg_history.setAdapter(historyAdapter);
        tv_product_tab = findViewById(R.id.tv_product_tab);
        tv_anchor_tab = findViewById(R.id.tv_anchor_tab);
        tv_product_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_anchor_tab.setBackground(null);
                tv_product_tab.setBackground(getResources().getDrawable(R.drawable.bg_cat_selected));

                tv_anchor_tab.getPaint().setFakeBoldText(false);
                tv_product_tab.getPaint().setFakeBoldText(true);
                // The fetch is started before lastHit changes. This is harmless because its result
                // reads lastHit on the main looper, after this click has set it.
                getKeyWord(KEY_WORD_PRODUCT);
                lastHit = KEY_WORD_PRODUCT;
            }
        });
        tv_anchor_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_anchor_tab.setBackground(getResources().getDrawable(R.drawable.bg_cat_selected));
                tv_product_tab.setBackground(null);

                tv_anchor_tab.getPaint().setFakeBoldText(true);
                tv_product_tab.getPaint().setFakeBoldText(false);
                getKeyWord(KEY_WORD_ANCHOR);
                lastHit = KEY_WORD_ANCHOR;
            }
        });

        // Fetches again for the current tab and replaces the recommended tags with whatever list
        // comes back.
        TextView tv_change = findViewById(R.id.tv_change);
        tv_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getKeyWord(lastHit);
            }
        });
    }

    /**
     * keywordsAdapter is shared by both tabs, so each result is checked against lastHit before it
     * replaces the tags. For example, if the anchor tab is tapped while a product fetch is
     * pending, lastHit is 1 when the product list arrives, and that list is dropped.
     */
    private void getKeyWord(int type){
        if(type == KEY_WORD_PRODUCT) {
            nc.kwrec(new NetClient.Callback() {
                @Override
                public void res(boolean success, JSONObject jo) {
                    // A response without a "data" array gives an empty list, which clears the tags
                    // rather than keeping the old ones.
                    JSONArray data = jo.optJSONArray("data");
                    List<String> kws = new ArrayList<>();
                    if(data != null)
                        for (int i=0;i<data.length();++i)
                            kws.add(data.optString(i));
                    // The list is built in the callback and only handed to the adapter on the main
                    // looper, where view updates belong, unless the anchor tab is chosen by then.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lastHit != KEY_WORD_PRODUCT) return;
                            keywordsAdapter.setData(kws);
                            keywordsAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }else{
            nc.anc_rec(new NetClient.Callback() {
                @Override
                public void res(boolean success, JSONObject jo) {
                    JSONArray data = jo.optJSONArray("data");
                    List<String> kws = new ArrayList<>();
                    if(data != null)
                        for (int i=0;i<data.length();++i)
                            kws.add(data.optString(i));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lastHit != KEY_WORD_ANCHOR) return;
                            keywordsAdapter.setData(kws);
                            keywordsAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * History does not depend on the tab, so unlike getKeyWord the posted runnable applies the
     * list without checking lastHit.
     */
    private void getHistory(){
        nc.beh_kw(new NetClient.Callback() {
            @Override
            public void res(boolean success, JSONObject jo) {
                JSONArray data = jo.optJSONArray("data");
                List<String> kws = new ArrayList<>();
                if(data != null)
                    for (int i=0;i<data.length();++i)
                        kws.add(data.optString(i));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        historyAdapter.setData(kws);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void initHeader() {
        LinearLayout iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The field takes focus at once, and the SOFT_INPUT_STATE_ALWAYS_VISIBLE mode set further
        // down shows the keyboard with it.
        EditText et_search = findViewById(R.id.et_search);
        //获取焦点
        et_search.setFocusable(true);
        //设置焦点
        et_search.setFocusableInTouchMode(true);
        //请求获取焦点
        et_search.requestFocus();
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action does anything, and an empty field ends it early;
                // false is returned in every case, so the event also gets its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(et_search.getText())) {
                        return false;
                    }
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Focus is cleared and the keyboard hidden before the result screen is
                    // started.
                    v.clearFocus();
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    String kw = v.getText().toString();
                    search(kw, lastHit);
                    // Apart from the report search() makes with code 5, the typed keyword is also
                    // sent with code 3 on App's executor.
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
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing exactly "sys.c" or "sys.n" shows getVersionCode() or getVersionName() in
                // a toast; the text stays in the field and no search starts.
                String q = "" + s;
                if(q.equals("sys.c")){
                    Toast.makeText(SearchActivity.this, "" + getVersionCode(), Toast.LENGTH_SHORT).show();
                }
                if(q.equals("sys.n")){
                    Toast.makeText(SearchActivity.this, "" + getVersionName(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        TextView tv_search_product = findViewById(R.id.tv_search_product);
        TextView tv_search_anchor = findViewById(R.id.tv_search_anchor);

        tv_search_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These buttons set lastHit without restyling the tabs or fetching tags, and they
                // search even an empty field; onResume restyles the tabs on return.
                lastHit = KEY_WORD_PRODUCT;
                search(et_search.getText().toString(), lastHit);
            }
        });

        tv_search_anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastHit = KEY_WORD_ANCHOR;
                search(et_search.getText().toString(), lastHit);
            }
        });
    }

    /**
     * The nc.beh call runs on a new thread so the network call stays off the UI thread, and the
     * result screen is started at once without waiting for it.
     */
    private void search(String kw, int itemType){
        new Thread(new Runnable() {
            @Override
            public void run() {
                nc.beh(5, kw, null);
            }
        }).start();
        Intent it = new Intent(this, SearchResultActivity.class);
        it.putExtra("kw", kw);
        it.putExtra("type", itemType);
        startActivity(it);
    }
}
