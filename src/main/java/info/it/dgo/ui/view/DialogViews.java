/*
 * Builds and shows a full-screen product detail dialog and wires up its controls. showProduct
 * reports a view event on a background thread, inflates the layout and hands it to a
 * ProdDialogHolder. The holder's setData fills in the name, price, anchor info, image pager and
 * favourite heart, then requests similar products into a sortable list. The open dialog is kept in
 * the static prod_dialog so that the holder's change and backdrop handlers can dismiss it; each of
 * those dismissals sets it to null. The listener from fav_click_listener finds its product through
 * the clicked view's tag, so the holder must tag the heart and the enter button with itself.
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

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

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
import info.it.dgo.utils.r.MiuiUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogViews {
    /**
     * Holds the dialog most recently created by showProduct. The holder's change and backdrop
     * handlers dismiss this dialog and then null the field.
     */
    private static AlertDialog prod_dialog;

    /**
     * Returns one listener shared by the heart and the enter button. It branches on the clicked
     * view's id and reads the ProdDialogHolder stored in that view's tag.
     */
    public static View.OnClickListener fav_click_listener(final Context context) {
        return new View.OnClickListener() {
            // Toggles the favourite state. The key is the anchor-product id, except for
            // MyAnchProd, which uses getApid. This matches the key setData uses when it draws the
            // heart.
            private void fav(View v) {
                Object tag = v.getTag();
                if (tag instanceof ProdDialogHolder) {
                    final ProdDialogHolder holder = (ProdDialogHolder) tag;
                    String id = holder.value.getId();
                    if (holder.value instanceof MyAnchProd) {
                        id = ((MyAnchProd) holder.value).getApid();
                    }
                    // favFlag is 1 when the item is already a favourite. The heart flips before
                    // the request is sent. For example, an item that is not a favourite gets
                    // favFlag 0, so the red heart is shown and prod_fav is sent 0 ^ 1 = 1.
                    final int favFlag = App.getInst().fav_prod.contains(id) ? 1 : 0;

                    if (favFlag == 0) {
                        holder.iv_fav.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_heart_red));
                    } else {
                        holder.iv_fav.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_heart_e));
                    }
                    Logger.logD("onClick, pid: " + id);
                    final String tar_pid = id;
                    // favFlag ^ 1 asks the server for the opposite of the current state. The local
                    // fav_prod set changes only when the callback reports success.
                    App.getInst().getNcDefault().prod_fav(id, favFlag ^ 1, new NetClient.Callback() {
                        @Override
                        public void res(boolean isSucc, JSONObject resp) {
                            if (isSucc) {
                                if (favFlag != 0) {
                                    App.getInst().fav_prod.remove(tar_pid);
                                } else {
                                    App.getInst().fav_prod.add(tar_pid);
                                    // The toast is posted to the main looper because Toast needs a
                                    // Looper thread, and the callback is not assumed to run on
                                    // one.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "商品已关注成功，鸭鸭会给您最新的同类商品提醒！", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                // After every successful change, whether add or remove, a
                                // dgo.fav.changed broadcast is sent and sync_ap_fav is called.
                                context.sendBroadcast(new Intent("dgo.fav.changed"));
                                App.getInst().sync_ap_fav();
                            } else {
                                // On failure only the server's msg field is logged; resp is
                                // checked for null first.
                                Logger.logE("res: " + (resp != null ? resp.optString("msg") : ""));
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
                    // Entering the room needs an anchor. Without one, the click does nothing.
                    case R.id.tv_btn_enter:
                        ProdDialogHolder holder = (ProdDialogHolder) v.getTag();
                        if (holder.value == null || holder.value.getAnchor() == null) {
                            break;
                        }
                        // On devices of two specific brands, a permission check comes first. If it
                        // fails, a toast asks the user to enable the background pop-up permission,
                        // and the system permission page opens instead of the room. The join_room
                        // analytics event is recorded only on the paths that enter the room.
                        if (Build.BRAND.equals("Xiaomi") || Build.BRAND.equals("Redmi")) {
                            if (AppUtils.isAllowed(context)) {
                                MobclickAgent.onEvent(context, "join_room");
                                AppUtils.enterLiveRoom(context, holder.value);
                            } else {
                                Toast.makeText(context, "请打开\"后台弹出界面\"权限开关，以正常返回找货鸭app", Toast.LENGTH_LONG).show();
                                MiuiUtils.goToMiuiPermissionActivity_V8(context);
                            }
                        } else {
                            MobclickAgent.onEvent(context, "join_room");
                            AppUtils.enterLiveRoom(context, holder.value);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Shows the product dialog for ap. index selects an entry in ap.getProduct(); when that list
     * is null or empty, getProduct2 is used and index is ignored.
     */
    public static void showProduct(Context context, AnchProd ap, int index) {
        // The behaviour report runs on its own thread, so its network call does not delay building
        // the dialog. When a product list exists, the chosen entry is also stored with
        // setProduct2.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Product prod;
                if (ap.getProduct() == null || ap.getProduct().size() <= 0) {
                    prod = ap.getProduct2();
                } else {
                    prod = ap.getProduct().get(index);
                    ap.setProduct2(prod);
                }
                if (ap == null || prod == null || prod.getId() == null) {
                    return;
                }
                App.getInst().getNcDefault().beh(2, prod.getId(), prod.getCats());
            }
        }).start();
        // The holder is created and filled before create(), so its listeners are attached and the
        // similar-products request is under way before the dialog appears.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogProduct));
        View v = LayoutInflater.from(context).inflate(R.layout.dv_product, null, false);
        new ProdDialogHolder(context, v, fav_click_listener(context)).setData(ap, index);
        prod_dialog = builder.setView(v).create();

        // The window gets a transparent background. Its size is set to the full display width and
        // height in pixels only after the first show(), because the dialog's own window setup
        // during show would otherwise replace it. show() is then called again.
        Window win = prod_dialog.getWindow();
        win.setBackgroundDrawableResource(R.drawable.bg_transparent);
        prod_dialog.show();
        WindowManager.LayoutParams params = win.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        params.width = dm.widthPixels;
        params.height = dm.heightPixels;
        win.setAttributes(params);
        prod_dialog.show();
    }


    /**
     * Keeps the view references for one dialog plus its state: the product being shown (value),
     * the current image page, and the similar-products list anchProds that backs the recycler
     * adapter.
     */
    public static class ProdDialogHolder {
        Context context;
        AnchProd value;
        RecyclerView.Adapter adapter;
        ViewPager vp_prod_imgs;
        /**
         * Index of the image page whose dot is drawn filled; setPageChanged moves it.
         */
        int page_index = 0;
        LinearLayout ll_index_wrapper;
        List<ImageView> index_dot;
        TextView tv_name, tv_price, tv_sales, tv_from, tv_aud, tv_price_front, tv_btn_enter, tv_audorfan;
        LinearLayout ll_orig, ll_sort, ll_change;
        ImageView iv_anchor_image, iv_fav, iv_plat_icon;

        NestedScrollView ns_all;
        View v_hold;
        FrameLayout fg_vp;

        TextView tv_sort_by_sell, tv_sort_by_price, tv_sort_by_hot;
        RecyclerView rv_list;
        /**
         * Pixel size of one dp, set in the constructor. It scales the dots and the corner radius
         * of the avatar and platform icon.
         */
        int per_dp;

        /**
         * Stays null until setData creates it just before the similar-products request. The change
         * button treats null or empty as still loading.
         */
        List<AnchProd> anchProds = null;
        /**
         * limit and lastCount are static, so they are shared by every holder. page belongs to this
         * holder, so each dialog's similar list starts at the first page.
         */
        private int page = 1;
        private static int limit = 10;
        private static int lastCount;
        /**
         * h handles only MSG_REFRESH.
         */
        static final int MSG_REFRESH = 3, MSG_LOAD_MORE = 4;

        /**
         * Handles a tap on a similar-product row so that the shown code opens at most one row.
         * Tapping the open row closes it; tapping another row closes the open one and opens the
         * tapped one. For example, with row 1 open, tapping row 3 closes 1 and opens 3. Afterwards
         * the image pager is hidden and the spacer is grown to 86dp, the same collapsed state as
         * scrolling down.
         */
        MyFavProductFragment.OnListFragmentInteractionListener mListener = new MyFavProductFragment.OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(AnchProd item, int index, View v) {
                int openIndex = -1;
                // The scan stops at the first open row.
                for (int i = 0; i < anchProds.size(); i++) {
                    if (anchProds.get(i).isOpen()) {
                        openIndex = i;
                        break;
                    }
                }
                if (openIndex != -1) {
                    anchProds.get(openIndex).setOpen(false);
                    if (openIndex != index) {
                        anchProds.get(index).setOpen(true);
                    }
                } else {
                    anchProds.get(index).setOpen(true);
                }
                adapter.notifyDataSetChanged();
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v_hold.getLayoutParams();

                fg_vp.setVisibility(View.GONE);
                lp.height = (int) SizeUtil.Dp2Px(context, 86);
                v_hold.setLayoutParams(lp);
            }
        };

        /**
         * Draws the old page's dot white and the new page's dot filled, then records the new page.
         * Both indexes must exist in index_dot; the dots and the pager count both come from the
         * album length.
         */
        void setPageChanged(int page) {
            index_dot.get(page_index).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_circle_w));
            index_dot.get(page).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_circle_b));
            page_index = page;
        }

        /**
         * Runs on the main thread, so anchProds and the adapter are changed only there. Each batch
         * of results is appended and re-sorted with sort(0), which also moves the highlight back
         * to the sales button whichever button was chosen before.
         */
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_REFRESH:
                        List<AnchProd> prods = (List<AnchProd>) msg.obj;
                        if (prods != null && prods.size() > 0) {
                            anchProds.addAll(prods);
                            sort(0);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        };

        /**
         * Requests page `page` of products similar to prodId, limit items per page. A full page
         * (count equals limit) advances page; a shorter non-empty page is stored in lastCount and
         * leaves page unchanged. For example, 10 items move page to 2, and 7 items set lastCount
         * to 7. Every successful batch, even an empty one, is posted to h; nothing is posted on
         * failure.
         */
        private void loadSimilar(String prodId) {
            App.getInst().getNcDefault().prod_similar(prodId, page, limit, new NetClient.Callback() {
                @Override
                public void res(boolean isSucc, JSONObject resp) {
                    if (isSucc) {
                        // Each element is parsed with AnchProd.parse, in response order.
                        JSONArray arr = resp.optJSONArray("data");
                        List<AnchProd> prods = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            prods.add(AnchProd.parse(arr.optJSONObject(i)));
                        }
                        int count = arr.length();
                        if (count == limit) {
                            page++;
                        } else if (count > 0) {
                            lastCount = count;
                        }
                        h.obtainMessage(MSG_REFRESH, prods).sendToTarget();
                    }
                }
            });
        }

        /**
         * Looks up every child view of the inflated layout. The shared listener is set on the
         * heart and the enter button, and both are tagged with this holder so the listener can
         * reach the product.
         */
        public ProdDialogHolder(final Context context, View itemView, View.OnClickListener fav_click_listener) {
            this.context = context;
            this.view = itemView;
            ll_index_wrapper = itemView.findViewById(R.id.ll_index_wrapper);
            vp_prod_imgs = itemView.findViewById(R.id.vp_prod_imgs);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_price_front = itemView.findViewById(R.id.tv_price_front);
            tv_sales = itemView.findViewById(R.id.tv_sales);
            tv_from = itemView.findViewById(R.id.tv_from);
            tv_aud = itemView.findViewById(R.id.tv_aud);
            iv_anchor_image = itemView.findViewById(R.id.iv_anchor_image);
            iv_fav = itemView.findViewById(R.id.iv_fav);
            iv_plat_icon = itemView.findViewById(R.id.iv_plat_icon);
            tv_btn_enter = itemView.findViewById(R.id.tv_btn_enter);
            rv_list = itemView.findViewById(R.id.rv_list);
            ll_orig = itemView.findViewById(R.id.ll_orig);
            ll_sort = itemView.findViewById(R.id.ll_sort);
            ll_change = itemView.findViewById(R.id.ll_change);
            tv_audorfan = itemView.findViewById(R.id.tv_audorfan);
            ns_all = itemView.findViewById(R.id.ns_all);
            fg_vp = itemView.findViewById(R.id.fg_vp);
            v_hold = itemView.findViewById(R.id.v_hold);
            tv_btn_enter.setOnClickListener(fav_click_listener);
            tv_btn_enter.setTag(this);
            iv_fav.setOnClickListener(fav_click_listener);
            iv_fav.setTag(this);
            tv_sort_by_sell = itemView.findViewById(R.id.tv_sort_by_sell);
            tv_sort_by_price = itemView.findViewById(R.id.tv_sort_by_price);
            tv_sort_by_hot = itemView.findViewById(R.id.tv_sort_by_hot);
            per_dp = ViewCompat.dip2px(context, 1);
        }

        /**
         * Fills the dialog for value. The product is picked as in showProduct: the entry at index,
         * or getProduct2 when the list is empty.
         */
        public void setData(final AnchProd value, int index) {
            this.value = value;
            final Product prod;
            if (value.getProduct() != null && value.getProduct().size() > 0) {
                prod = value.getProduct().get(index);
            } else {
                prod = value.getProduct2();
            }
            // When main_tab is 0, the last entry of the product's parent-category array is stored
            // in cats_id. Any exception here is swallowed so the dialog still fills.
            if (App.getInst().main_tab == 0) {
                try {
                    if (prod.getPcats() != null && prod.getPcats().length > 0) {
                        App.getInst().cats_id = prod.getPcats()[prod.getPcats().length - 1];
                    }
                } catch (Exception e) {

                }
            }
            tv_name.setText(prod.getName());
            // Anchors with i_status 2 get the fan-count label. The exception is when getStatus is
            // also 2 and select_anchor is not 2; then they get the audience label. All other
            // anchors get the audience label. The enter text below follows the same branches:
            // short-video wording wherever the fan label appears, live-room wording otherwise.
            if (tv_audorfan != null) {
                if (value.getAnchor() != null && value.getAnchor().i_status == 2) {
                    if(value.getAnchor().getStatus() == 2){
                        if(App.getInst().select_anchor == 2){
                            tv_audorfan.setText("  粉丝数");
                        }else{
                            tv_audorfan.setText("  观众");
                        }
                    }else{
                        tv_audorfan.setText("  粉丝数");
                    }
                } else {
                    tv_audorfan.setText("  观众");
                }
            }

            // The prefix names the anchor's platform, or is empty when there is no anchor.
            tv_price_front.setText(String.format("%s价 ", value.getAnchor() != null ? value.getAnchor().getPlat() : ""));
            // The price is stored in hundredths; for example, 12990 is shown as ¥ 129.90.
            tv_price.setText(String.format("¥ %.2f", ((double) prod.getPrice() / 100)));
            tv_sales.setText("");

            String enter;
            if (value.getAnchor() != null && value.getAnchor().i_status == 2) {
                if(value.getAnchor().getStatus() == 2){
                    if(App.getInst().select_anchor == 2){
                        enter = "看\n短视频";
                    }else{
                        enter = "前往\n直播间";
                    }
                }else{
                    enter = "看\n短视频";
                }
            } else {
                enter = "前往\n直播间";
            }
            // The first two characters of the button text are set to 18dp and white. The remaining
            // text keeps the view's own style.
            SpannableString ss = new SpannableString(enter);
            ss.setSpan(new AbsoluteSizeSpan(18, true), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_btn_enter.setText(ss);
            // The heart shows whether the item is a favourite, keyed as the click handler keys it.
            String pid;
            if (value instanceof MyAnchProd)
                pid = ((MyAnchProd) value).getApid();
            else pid = value.getId();
            iv_fav.setImageDrawable(context.getResources().getDrawable(App.getInst().fav_prod.contains(pid) ? R.mipmap.icon_heart_red : R.mipmap.icon_heart_e));
            // The avatar and platform icon load asynchronously through Picasso, each with an 18dp
            // CircleTransform.
            if (value.getAnchor() != null) {
                Anchor anchor = value.getAnchor();
                Picasso.get().load(anchor.getImage())
                        .transform(new CircleTransform(18 * per_dp)).into(iv_anchor_image);
                Picasso.get().load(anchor.getPlatIcon())
                        .transform(new CircleTransform(18 * per_dp)).into(iv_plat_icon);
                tv_from.setText(String.format("%s:", anchor.getName()));
                tv_aud.setText(String.format("%s", anchor.getAud()));
            }

            // Adds one 6dp dot with 6dp margins for each album image; the dot at page_index is
            // drawn filled.
            index_dot = new ArrayList<>();
            for (int i = 0; prod.getAlbum() != null && i < prod.getAlbum().length; i++) {
                ImageView pi = new ImageView(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(per_dp * 6, per_dp * 6);
                lp.setMargins(per_dp * 6, per_dp * 6, per_dp * 6, per_dp * 6);
                pi.setLayoutParams(lp);
                if (i == page_index) {
                    pi.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_circle_b));
                } else {
                    pi.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_circle_w));
                }
                index_dot.add(pi);
                ll_index_wrapper.addView(pi);
            }
            // The pager creates a new ImageView for each page and removes it in destroyItem.
            // isViewFromObject can compare identity because instantiateItem returns the view
            // itself.
            vp_prod_imgs.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return prod.getAlbum() != null ? prod.getAlbum().length : 0;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    ImageView iv = new ImageView(context);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    String imgUrl = prod.getAlbum()[position];
                    Picasso.get().load(imgUrl).placeholder(R.drawable.fail).into(iv);
                    container.addView(iv);
                    return iv;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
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
            // Layouts without the sort bar stop here, so the similar list, the sort buttons and
            // the scroll handling are set up only when ll_sort exists.
            if (ll_sort == null) return;

            // Change picks a random similar product, dismisses the current dialog and opens a new
            // one at product index 0. While the list is empty, it only shows a loading toast.
            ll_change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (anchProds == null || anchProds.size() <= 0) {
                        Toast.makeText(context, "数据加载中，请稍候", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    prod_dialog.dismiss();
                    prod_dialog = null;
                    showProduct(context, anchProds.get(new Random().nextInt(anchProds.size())), 0);
                }
            });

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
            // The list is created before loadSimilar and before the adapter; results arrive later
            // through h, which appends to this same list.
            anchProds = new ArrayList<>();
            loadSimilar(prod.getId());

            adapter = new MyProductRecyclerViewAdapter(context, anchProds, mListener);
            rv_list.setAdapter(adapter);
            // This listener needs API 23. Scrolling back to the top shows the image pager with a
            // 49dp spacer; scrolling down from the top hides it with an 86dp spacer. Each switch
            // records the time, and any switch within 500ms of the last is ignored, so a bounce at
            // the top 300ms later does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ns_all.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    long time = 0;

                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v_hold.getLayoutParams();
                        if (oldScrollY > scrollY && scrollY == 0 && System.currentTimeMillis() - time > 500) {
                            fg_vp.setVisibility(View.VISIBLE);
                            lp.height = (int) SizeUtil.Dp2Px(context, 49);
                            v_hold.setLayoutParams(lp);
                            time = System.currentTimeMillis();
                        } else if (oldScrollY < scrollY && oldScrollY == 0 && fg_vp.getVisibility() == View.VISIBLE && System.currentTimeMillis() - time > 500) {
                            fg_vp.setVisibility(View.GONE);
                            lp.height = (int) SizeUtil.Dp2Px(context, 86);
                            v_hold.setLayoutParams(lp);
                            time = System.currentTimeMillis();
                        }
                    }
                });
            }
            // Tapping the spacer dismisses the dialog and clears prod_dialog.
            v_hold.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prod_dialog.dismiss();
                    prod_dialog = null;
                }
            });
            LinearLayoutManager llm = new LinearLayoutManager(context);
            rv_list.setLayoutManager(llm);
            // This first sort highlights the sales button. The list is still empty here because
            // results arrive later through h.
            sort(0);
        }

        private View view;

        // 0: sales descending, 1: price ascending, 2: order unchanged
        private void sort(final int sortBy) {
            // List.sort needs API 24. Below that, the order stays as it is, but the button
            // highlight still changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                anchProds.sort(new Comparator<AnchProd>() {
                    @Override
                    public int compare(AnchProd o1, AnchProd o2) {
                        // Each item is compared by its first product, or by getProduct2 when its
                        // list is empty. In mode 0 the operands are swapped to sort descending:
                        // sales of 50 and 80 give compare(80, 50) > 0, so the 80 item goes first.
                        // Prices are cast to int before comparing.
                        Product p1 = new Product(), p2 = new Product();
                        if (o1.getProduct() == null || o1.getProduct().size() <= 0) {
                            p1 = o1.getProduct2();
                        } else {
                            p1 = o1.getProduct().get(0);
                        }
                        if (o2.getProduct() == null || o2.getProduct().size() <= 0) {
                            p2 = o2.getProduct2();
                        } else {
                            p2 = o2.getProduct().get(0);
                        }

                        int r1 = 0, r2 = 0;
                        if (sortBy == 0) {
                            r1 = p2.getSales();
                            r2 = p1.getSales();
                        } else if (sortBy == 1) {
                            r1 = (int) p1.getPrice();
                            r2 = (int) p2.getPrice();
                        }
                        return Integer.compare(r1, r2);
                    }
                });
            }
            // Resets all three buttons, then highlights the chosen one. Any sortBy other than 0 or
            // 1 highlights the hot button.
            clearBtn();
            TextView tar = (sortBy == 0 ? tv_sort_by_sell : (sortBy == 1 ? tv_sort_by_price : tv_sort_by_hot));
            tar.setBackground(context.getResources().getDrawable(R.drawable.view_sort_btn_clicked_connor));
            tar.setTextColor(Color.parseColor("#996600"));
            adapter.notifyDataSetChanged();
        }

        /**
         * Gives all three sort buttons the unselected text colour and background.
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
