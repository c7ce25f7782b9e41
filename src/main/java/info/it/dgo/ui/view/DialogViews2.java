/*
 * Shows a product detail dialog that fills the screen and wires up its controls. showProduct
 * inflates the layout, has a ProdDialogHolder bind the product, stores the dialog in a static
 * field and sizes its window after showing it. The holder fills in the name, price, sales, anchor
 * and an image pager with index dots. It then requests similar products; the network callback
 * hands them to a main-looper handler, which appends them to the list behind the recycler adapter.
 * The listener from fav_click_listener finds the holder through each button's tag, and the
 * "change" and backdrop controls dismiss the dialog through the static field.
 */
package info.it.dgo.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.adapter.MyProductRecyclerViewAdapter;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.MyAnchProd;
import info.it.dgo.ui.b.Product;
import info.it.dgo.ui.frag.MyFavProductFragment;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.ui.view.sm.util.SizeUtil;
import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogViews2 {
    /**
     * Each showProduct call overwrites this. "change" dismisses the earlier dialog before it opens
     * a new one.
     */
    private static AlertDialog prod_dialog;

    /**
     * Builds one listener for both the favourite heart and the enter button. The holder
     * constructor sets each button's tag to its ProdDialogHolder, which is how the listener
     * reaches the shown product.
     */
    public static View.OnClickListener fav_click_listener(final Context context) {
        return new View.OnClickListener() {
            // Toggles the favourite state of the holder's product. The icon flips at once, before
            // the server answers, and the shared fav_prod set changes only when the request
            // succeeds.
            private void fav(final View v) {
                Object tag = v.getTag();
                if (tag instanceof ProdDialogHolder) {
                    ProdDialogHolder holder = (ProdDialogHolder) tag;
                    // The key matches the one setData uses to pick the starting icon: the apid for
                    // MyAnchProd entries, the plain id otherwise.
                    final String pid = holder.value instanceof MyAnchProd ? ((MyAnchProd) holder.value).getApid() : holder.value.getId();
                    boolean curr_fav = App.getInst().fav_prod.contains(pid);
                    // The heart is set to the state the tap asks for, so a product that is not yet
                    // a favourite turns red.
                    if (!curr_fav)
                        holder.iv_fav.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_heart_red));
                    else
                        holder.iv_fav.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_heart_e));
                    Logger.logD("onClick, pid: " + pid);
                    final boolean tar_curr_fav = curr_fav;
                    final String tar_pid = pid;
                    // The second argument is the target state: 1 adds a favourite and 0 removes
                    // one. The captured tar_curr_fav says which branch to apply once the callback
                    // runs.
                    App.getInst().getNcDefault().prod_fav(pid, tar_curr_fav ? 0 : 1, new NetClient.Callback() {
                        @Override
                        public void res(boolean success, JSONObject data) {
                            if (success) {
                                if (tar_curr_fav) {
                                    App.getInst().fav_prod.remove(tar_pid);
                                } else {
                                    // Only a new favourite gets a confirmation toast. Removing one
                                    // updates the set silently.
                                    App.getInst().fav_prod.add(tar_pid);
                                    // The toast is posted to the main looper so it appears on the
                                    // UI thread, whichever thread runs the callback.
                                    Handler mainThread = new Handler(Looper.getMainLooper());
                                    mainThread.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "商品已关注成功，鸭鸭会给您最新的同类商品提醒！", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                // The broadcast and sync run after fav_prod has changed, so
                                // receivers see the new set.
                                context.sendBroadcast(new Intent("dgo.fav.changed"));
                                App.getInst().sync_ap_fav();
                            } else {
                                // On failure only the server message is logged, and fav_prod is
                                // left as it was.
                                Logger.logE("res: " + (data != null ? data.optString("msg") : ""));
                            }
                        }
                    });
                }
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_fav:
                        fav(v);
                        break;
                    case R.id.tv_btn_enter:
                        ProdDialogHolder holder = (ProdDialogHolder) v.getTag();
                        // The live room is entered only when the product has an anchor. Without
                        // one the tap does nothing.
                        if (holder.value != null && holder.value.getAnchor() != null) {
                            AppUtils.enterLiveRoom(context, holder.value);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Opens the detail dialog for one entry. The dialog is kept in prod_dialog so that holder
     * callbacks can dismiss it later.
     */
    public static void showProduct(Context context, AnchProd value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialogProduct));
        // The view is inflated without a parent because the dialog's window becomes its container
        // through setView.
        View v = LayoutInflater.from(context).inflate(R.layout.dv_product, null, false);

        ProdDialogHolder holder = new ProdDialogHolder(context, v, fav_click_listener(context));
        holder.setData(value);
        prod_dialog = builder.setView(v).create();
        Window window = prod_dialog.getWindow();
        // The transparent window background leaves only the layout's own drawing visible.
        window.setBackgroundDrawableResource(R.drawable.bg_transparent);
        prod_dialog.show();
        Log.e("TAG", "---------");
        // Size changes are applied after show(), once the window exists and is shown. They stretch
        // it to the display's full pixel width and height.
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        params.width = dm.widthPixels;
        params.height = dm.heightPixels;

        window.setAttributes(params);
    }


    /**
     * Holds the views of one product dialog and binds an AnchProd to them. It also owns the
     * similar-products list, its adapter and the handler that fills that list.
     */
    public static class ProdDialogHolder {
        static final int MSG_REFRESH = 3;
        static final int MSG_LOAD_MORE = 4;

        Context context;

        TextView tv_name;
        TextView tv_price_front, tv_price;
        TextView tv_sales;
        TextView tv_from, tv_aud;
        ImageView iv_anchor_image, iv_fav, iv_plat_icon;
        TextView tv_btn_enter;
        ViewPager vp_prod_imgs;
        LinearLayout ll_index_wrapper, ll_orig;
        RecyclerView rv_list;
        AnchProd value;

        TextView tv_sort_by_sell;
        TextView tv_sort_by_price;
        TextView tv_sort_by_hot;

        LinearLayout ll_sort, ll_change;

        /**
         * Pixel size of 1dp. Dot sizes, margins and the anchor image transform are computed as
         * multiples of it.
         */
        int per_dp;
        /**
         * limit and lastCount are static, so they are shared by every holder. page belongs to this holder,
         * so each dialog's similar list starts at the first page.
         */
        private int page = 1;
        private static int limit = 10;
        private static int lastCount;

        View view;
        FrameLayout fg_vp;
        NestedScrollView ns_all;
        View v_hold;

        /**
         * Stays null until setData reaches the similar-products section. The click listener and
         * the handler both work on it, and the adapter shares the same list object.
         */
        List<AnchProd> anchProds = null;
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
        /**
         * Keeps at most one row open. Tapping the open row closes it; tapping another row closes
         * the open one and opens the tapped one. For example, with row 2 open, a tap on row 5
         * leaves only 5 open, while a tap on row 2 leaves none open.
         */
        MyFavProductFragment.OnListFragmentInteractionListener mListener = new MyFavProductFragment.OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(AnchProd item, int pos, final View v) {
                // Finds the first row whose open flag is set, or -1 when none is.
                int openPos = -1;
                for (int i = 0; i < anchProds.size(); i++) {
                    AnchProd prod = anchProds.get(i);
                    if (prod.isOpen()) {
                        openPos = i;
                        break;
                    }
                }
                if (openPos != -1) {
                    anchProds.get(openPos).setOpen(false);
                    if (openPos != pos) {
                        anchProds.get(pos).setOpen(true);
                    }
                } else {
                    anchProds.get(pos).setOpen(true);
                }
                adapter.notifyDataSetChanged();

                // Any tap in the list hides the image pager and sets the spacer to 86dp, the same
                // collapsed state the scroll listener uses.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v_hold.getLayoutParams();
                fg_vp.setVisibility(View.GONE);
                params.height = (int) SizeUtil.Dp2Px(context, 86);
                v_hold.setLayoutParams(params);
            }
        };
        /**
         * Bound to the main looper so the network results touch the list and the adapter on the UI
         * thread.
         */
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_REFRESH) {
                    List<AnchProd> list = (List<AnchProd>) msg.obj;
                    if (list != null && list.size() > 0) {
                        // Results are appended, never replacing earlier ones. Empty or null lists
                        // are ignored, so the "change" button keeps waiting.
                        anchProds.addAll(list);
                        // sort(0) re-highlights the sales button and then notifies the adapter,
                        // which redraws the added rows.
                        sort(0);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        /**
         * One dot per album image, rebuilt in setData. Its indexes line up with the pager
         * positions.
         */
        List<ImageView> index_dot;

        /**
         * Pager position whose dot is currently filled. It starts at 0, so the first dot is filled
         * when the dots are built.
         */
        int page_index = 0;

        /**
         * Only looks up views and attaches listeners. setData must be called afterwards before
         * anything else, because it creates index_dot, anchProds and the adapter.
         */
        public ProdDialogHolder(Context context, View v, View.OnClickListener click) {
            this.context = context;
            this.view = v;

            ll_index_wrapper = v.findViewById(R.id.ll_index_wrapper);
            vp_prod_imgs = v.findViewById(R.id.vp_prod_imgs);
            tv_name = v.findViewById(R.id.tv_name);
            tv_price = v.findViewById(R.id.tv_price);
            tv_price_front = v.findViewById(R.id.tv_price_front);
            tv_sales = v.findViewById(R.id.tv_sales);
            tv_from = v.findViewById(R.id.tv_from);
            tv_aud = v.findViewById(R.id.tv_aud);
            iv_anchor_image = v.findViewById(R.id.iv_anchor_image);
            iv_fav = v.findViewById(R.id.iv_fav);
            iv_plat_icon = v.findViewById(R.id.iv_plat_icon);
            tv_btn_enter = v.findViewById(R.id.tv_btn_enter);
            rv_list = v.findViewById(R.id.rv_list);
            ll_orig = v.findViewById(R.id.ll_orig);
            ll_sort = v.findViewById(R.id.ll_sort);
            ll_change = v.findViewById(R.id.ll_change);
            ns_all = v.findViewById(R.id.ns_all);
            fg_vp = v.findViewById(R.id.fg_vp);
            v_hold = v.findViewById(R.id.v_hold);

            // The holder is stored as the tag so the shared listener can read value and iv_fav
            // from the tapped view.
            tv_btn_enter.setOnClickListener(click);
            tv_btn_enter.setTag(this);
            iv_fav.setOnClickListener(click);
            iv_fav.setTag(this);

            tv_sort_by_sell = v.findViewById(R.id.tv_sort_by_sell);
            tv_sort_by_price = v.findViewById(R.id.tv_sort_by_price);
            tv_sort_by_hot = v.findViewById(R.id.tv_sort_by_hot);

            per_dp = ViewCompat.dip2px(context, 1);
        }

        /**
         * Moves the filled dot: the old position turns white, the new one black, and page_index is
         * updated for the next change.
         */
        void setPageChanged(int position) {
            index_dot.get(page_index).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_circle_w));
            index_dot.get(position).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_circle_b));
            page_index = position;
        }

        /**
         * Requests one page of products similar to pid, using this holder's page and the shared
         * limit. The results go to the handler as a MSG_REFRESH message.
         */
        private void loadSimilar(String pid) {
            App.getInst().getNcDefault().prod_similar(pid, page, limit, new NetClient.Callback() {
                @Override
                public void res(boolean success, JSONObject data) {
                    if (!success)
                        return;
                    // Each array element is parsed into an AnchProd in order, before the paging
                    // counters are updated.
                    JSONArray jsonArray = data.optJSONArray("data");
                    List<AnchProd> tmp = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        tmp.add(AnchProd.parse(jsonArray.optJSONObject(i)));
                    }
                    int len = jsonArray.length();
                    // A full page (10 items) moves page on, so the next call fetches the following
                    // page. A shorter, non-empty page leaves page unchanged and stores its size in
                    // lastCount, e.g. 7 results gives lastCount = 7.
                    if (len == limit)
                        page++;
                    else if (len > 0)
                        lastCount = len;
                    // The parsed list, even when empty, is sent to the main thread; the handler
                    // skips it there if it is empty.
                    handler.obtainMessage(MSG_REFRESH, tmp).sendToTarget();
                }
            });
        }

        /**
         * Binds the product to every view and starts loading similar products. The steps after the
         * ll_sort check run only when the layout has a sort row.
         */
        public void setData(final AnchProd value) {
            this.value = value;
            // Only the first product of the entry is shown, else product2. The price is divided by
            // 100, so 1999 is shown as "¥ 19.99".
            final Product prod = value.getProduct() != null && value.getProduct().size() > 0 ? value.getProduct().get(0) : value.getProduct2();
            tv_name.setText(prod.getName());
            // The label is the anchor's platform name followed by "价 ", or just "价 " when the
            // entry has no anchor.
            tv_price_front.setText(String.format("%s价 ", value.getAnchor() != null ? value.getAnchor().getPlat() : ""));
            tv_price.setText(String.format("¥ %.2f", (prod.getPrice() + 0.0) / 100));
            tv_sales.setText(String.format("已带货：%d 件", prod.getSales()));

            // Only the first two characters, the line before the break, get the 18dp size and
            // white colour. The second line keeps the TextView's style.
            SpannableString ss_dialog_a = new SpannableString("前往\n直播间");
            ss_dialog_a.setSpan(new AbsoluteSizeSpan(18, true), 0, 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss_dialog_a.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_btn_enter.setText(ss_dialog_a);

            String pid = value instanceof MyAnchProd ? ((MyAnchProd) value).getApid() : value.getId();
            boolean curr_fav = App.getInst().fav_prod.contains(pid);
            if (curr_fav) {
                iv_fav.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_heart_red));
            } else {
                iv_fav.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_heart_e));
            }

            // Both the anchor avatar and the platform icon go through CircleTransform with 18dp in
            // pixels. Without an anchor these views keep their previous content.
            if (value.getAnchor() != null) {
                Anchor anchor = value.getAnchor();
                Picasso.get().load(anchor.getImage()).transform(new CircleTransform(per_dp * 18)).into(iv_anchor_image);
                Picasso.get().load(anchor.getPlatIcon()).transform(new CircleTransform(per_dp * 18)).into(iv_plat_icon);
                tv_from.setText(String.format("%s:", anchor.getName()));
                tv_aud.setText(String.format("%s", anchor.getAud()));
            }
            // Dots are 6dp square with 6dp margins. With no album, no dots are added and the pager
            // below has zero pages.
            index_dot = new ArrayList<>();
            for (int i = 0; prod.getAlbum() != null && i < prod.getAlbum().length; i++) {
                ImageView dot = new ImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(per_dp * 6, per_dp * 6);
                params.setMargins(per_dp * 6, per_dp * 6, per_dp * 6, per_dp * 6);
                dot.setLayoutParams(params);
                if (i == page_index) {
                    dot.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_circle_b));
                } else {
                    dot.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_circle_w));
                }
                index_dot.add(dot);
                ll_index_wrapper.addView(dot);
            }
            // The adapter reads the album each time it is asked, so the page count and URLs come
            // straight from prod.
            vp_prod_imgs.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return prod.getAlbum() != null ? prod.getAlbum().length : 0;
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                    // Each page is a new ImageView showing the logo placeholder until Picasso
                    // loads the album URL.
                    ImageView iv = new ImageView(context);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    String url = prod.getAlbum()[position];
                    Picasso.get().load(url).placeholder(R.mipmap.wel_logo).into(iv);
                    container.addView(iv);
                    return iv;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    container.removeView((View) object);
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                    // instantiateItem returns the view itself as the key, so a plain identity
                    // check matches page and view.
                    return view == o;
                }
            });
            // Only selection matters here. It keeps the dot row in step with the pager.
            vp_prod_imgs.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    setPageChanged(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Layouts without a sort row stop here, so they get no similar list, no "change" or
            // sort handlers, no scroll handling and no backdrop dismiss.
            if (ll_sort == null)
                return;

            ll_change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses this dialog, then shows a randomly chosen similar product in a new
                    // one, once at least one result has arrived.
                    if (anchProds.size() <= 0) {
                        Toast.makeText(context, "数据加载中，请稍候", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    prod_dialog.dismiss();
                    showProduct(context, anchProds.get(new Random().nextInt(anchProds.size())));
                }
            });

            // Each button passes its index to sort: 0 for sales, 1 for price, 2 for popularity.
            tv_sort_by_sell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sort(0);
                }
            });

            tv_sort_by_price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sort(1);
                }
            });
            tv_sort_by_hot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sort(2);
                }
            });

            // The list is created before loadSimilar, because the handler appends to it when the
            // results arrive.
            anchProds = new ArrayList<>();
            loadSimilar(prod.getId());
            // The adapter gets the same list object, so notifyDataSetChanged shows rows that the
            // handler added to anchProds.
            adapter = new MyProductRecyclerViewAdapter(context, anchProds, mListener);
            rv_list.setAdapter(adapter);

            // View.OnScrollChangeListener needs API 23. On older versions the pager stays as it is
            // while the content scrolls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ns_all.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    // Time of the last toggle. Both branches ignore changes that come within 500ms
                    // of it, so rapid scrolling near the top doesn't make the pager flicker.
                    long time = 0;

                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v_hold.getLayoutParams();
                        // Returning to the top, with the scroll moving upward and ending at 0,
                        // shows the pager again and shrinks the spacer to 49dp.
                        if (oldScrollY > scrollY && scrollY == 0) {
                            if (System.currentTimeMillis() - time > 500) {
                                fg_vp.setVisibility(View.VISIBLE);
                                params.height = (int) SizeUtil.Dp2Px(context, 49);
                                v_hold.setLayoutParams(params);
                                time = System.currentTimeMillis();
                            }
                        } else if (oldScrollY < scrollY && oldScrollY == 0 && fg_vp.getVisibility() == View.VISIBLE) {
                            if (System.currentTimeMillis() - time > 500) {
                                fg_vp.setVisibility(View.GONE);
                                params.height = (int) SizeUtil.Dp2Px(context, 86);
                                v_hold.setLayoutParams(params);
                                time = System.currentTimeMillis();
                            }
                        }
                    }
                });
            }
            // A tap on the spacer closes the dialog through the static prod_dialog.
            v_hold.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prod_dialog.dismiss();
                }
            });
            LinearLayoutManager layout = new LinearLayoutManager(context);
            rv_list.setLayoutManager(layout);
            // Runs last, after the adapter exists, because sort notifies the adapter. It also
            // marks sales as the starting selection.
            sort(0);
        }

        /**
         * Resets all three buttons, then highlights the chosen one. Any value other than 0 or 1
         * selects the popularity button. It then redraws the list but does not reorder anchProds.
         */
        private void sort(int sortBy) {
            clearBtn();
            switch (sortBy) {
                case 0:
                    tv_sort_by_sell.setBackground(context.getResources().getDrawable(R.drawable.view_sort_btn_clicked_connor));
                    tv_sort_by_sell.setTextColor(Color.parseColor("#996600"));
                    break;
                case 1:
                    tv_sort_by_price.setBackground(context.getResources().getDrawable(R.drawable.view_sort_btn_clicked_connor));
                    tv_sort_by_price.setTextColor(Color.parseColor("#996600"));
                    break;
                default:
                    tv_sort_by_hot.setBackground(context.getResources().getDrawable(R.drawable.view_sort_btn_clicked_connor));
                    tv_sort_by_hot.setTextColor(Color.parseColor("#996600"));
                    break;
            }
            adapter.notifyDataSetChanged();
        }

        /**
         * Puts every sort button back to grey text and the unselected background, so exactly one
         * ends up highlighted after sort.
         */
        private void clearBtn() {
            tv_sort_by_sell.setTextColor(Color.parseColor("#666666"));
            tv_sort_by_sell.setBackground(context.getResources().getDrawable(R.drawable.view_sort_btn_connor));
            tv_sort_by_price.setTextColor(Color.parseColor("#666666"));
            tv_sort_by_price.setBackground(context.getResources().getDrawable(R.drawable.view_sort_btn_connor));
            tv_sort_by_hot.setTextColor(Color.parseColor("#666666"));
            tv_sort_by_hot.setBackground(context.getResources().getDrawable(R.drawable.view_sort_btn_connor));
        }
    }

}
