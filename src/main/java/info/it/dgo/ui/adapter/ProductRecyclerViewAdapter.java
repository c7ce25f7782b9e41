/*
 * Shows a list of anchor-product entries in a RecyclerView, with an optional leading message row
 * when no_data is set that shifts every item down by one position. onCreateViewHolder builds a
 * NoDataViewHolder for that row and a ContentViewHolderNew for every other row, and
 * onBindViewHolder hands the matching AnchProd to its setValue. setValue picks the product to
 * show, chooses labels and images from App.select_anchor and the anchor's status fields, and loads
 * pictures through setControllerListener, which resizes the view once the image is decoded. Follow
 * state is fetched and changed through NetClient callbacks whose replies reach a per-holder
 * handler, which redraws the heart and stores the state in its tag for the next click. The shared
 * handler mh on the main looper posts dialogs and refreshes the whole list after a product
 * favorite changes.
 */
package info.it.dgo.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.MyAnchProd;
import info.it.dgo.ui.b.Product;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.ui.view.CircleTransform;
import info.it.dgo.ui.view.DialogViews;
import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.r.MiuiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ProductRecyclerViewAdapter.class.getSimpleName();
    private final Context mContext;
    /**
     * Never null after construction: a null list passed in is replaced by an empty one.
     */
    private List<AnchProd> mValues;
    private App app;
    /**
     * Bound to the main looper, so any message sent to it runs notifyDataSetChanged on the UI
     * thread whatever thread sends it; its what value is ignored.
     */
    private Handler mh;

    /**
     * Pixels in one dp, used to size the circular category icon at 18 dp.
     */
    private int per_dp;

    /**
     * When true, the list gets one extra row at position 0 for the not-found message; change it
     * before calling notifyNoData so counts and types agree.
     */
    public boolean no_data = false;
    /**
     * Read only when a NoDataViewHolder is constructed, so set it before that row is created.
     */
    private String msgNoData;

    /**
     * Chosen once per adapter, from 0 to 2. ContentViewHolder uses it for its seckill row and GIF
     * choice. For example, with pick 2, rows whose position ends in 0 or 1 show the seckill row,
     * and rows at positions 2, 6, 10 and so on may show a GIF.
     */
    private int pick = new Random().nextInt(3);

    /**
     * The given list is stored by reference, so later changes to it appear after the next notify
     * call.
     */
    public ProductRecyclerViewAdapter(Context context, List<AnchProd> items) {
        if (items != null) {
            mValues = items;
        } else {
            mValues = new ArrayList<>();
        }
        mContext = context;
        per_dp = ViewCompat.dip2px(mContext, 1f);
        app = App.getInst();
        mh = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Only a full refresh; callers use it after toggling no_data or changing the message.
     */
    public void notifyNoData() {
        notifyDataSetChanged();
    }

    /**
     * Type 0 is given only to position 0 while no_data is set; every other row is type 1.
     */
    public int getItemViewType(int position) {
        if (this.no_data && position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Posted through mh so the dialog is built on the main thread even when called from a network
     * callback. It tells the user the anchor was followed and they will be reminded when it goes
     * live, and is shown after both product favorites and anchor follows.
     */
    private void showFavMsg() {
        mh.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("提示");
                //设置弹出框是否可返回
                builder.setCancelable(true);
                //设置弹出框Icon图标
                builder.setIcon(R.drawable.fail);
                //设置弹出提示
                builder.setMessage("主播已关注成功，主播上线后鸭鸭会给您提醒！");
                //设置弹出框确定按钮
                builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The extra leading row of no_data gets the not-found message.
        if (no_data && viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_msg_not_found, parent, false);
            return new NoDataViewHolder(view);
        }

        // Every row other than the message row uses the content layout.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_new_productnew, parent, false);
        return new ProductRecyclerViewAdapter.ContentViewHolderNew(view);

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: TYPE_CONTENT");
        if(holder instanceof ContentViewHolderNew){
            ContentViewHolderNew cvh = (ContentViewHolderNew) holder;
            // The message row takes position 0, so list index is position minus one: with 3 items
            // the count is 4 and positions 1 to 3 map to indices 0 to 2.
            if(no_data){
                cvh.setValue(mValues.get(position-1),position);
            }else{
                cvh.setValue(mValues.get(position),position);
            }
            cvh.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // One extra row for the message when no_data is set.
        return this.no_data ? mValues.size() + 1 : mValues.size();
    }

    /**
     * Affects only message rows created after this call, since the text is set in the holder's
     * constructor.
     */
    public void setMsgNoData(String msg) {
        msgNoData = msg;
    }

    /**
     * Binds the older product layout. Its heart click goes to the shared favListener, which finds
     * this holder through the view's tag.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView iv_image;
        ImageView iv_anchor_image;
        TextView tv_name;
        TextView tv_stat;
        TextView tv_price;
        TextView tv_sold;
        ImageView iv_fav;
        LinearLayout ll_root;
        ImageView iv_play;
        View mView;
        AnchProd mItem;

        TextView tv_new;
        TextView tv_hot;
        TextView tv_rank;
        LinearLayout ll_seckill;
        ImageView iv_rank_icon;

        LinearLayout ll_rank;

        ContentViewHolder(View view) {
            super(view);
            mView = view;
            iv_image = (SimpleDraweeView) view.findViewById(R.id.iv_image);
            iv_anchor_image = (ImageView) view.findViewById(R.id.iv_anchor_image);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_stat = (TextView) view.findViewById(R.id.tv_stat);
            tv_price = (TextView) view.findViewById(R.id.tv_price);
            tv_sold = (TextView) view.findViewById(R.id.tv_sold);
            iv_fav = (ImageView) view.findViewById(R.id.iv_fav);
            ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
            iv_play = (ImageView) view.findViewById(R.id.iv_play);

            tv_new = (TextView) view.findViewById(R.id.tv_new);
            tv_hot = (TextView) view.findViewById(R.id.tv_hot);
            tv_rank = (TextView) view.findViewById(R.id.tv_rank);
            ll_seckill = (LinearLayout) view.findViewById(R.id.ll_seckill);
            iv_rank_icon = (ImageView) view.findViewById(R.id.iv_rank_icon);

            ll_rank = (LinearLayout) view.findViewById(R.id.ll_rank);

            // The tag lets the one shared listener learn which holder, and so which item, was
            // clicked.
            iv_fav.setOnClickListener(favListener);
            iv_fav.setTag(this);

        }

        /**
         * Shows the first entry of the product list, falling back to getProduct2 when that list is
         * missing or empty.
         */
        void setValue(AnchProd item) {
            mItem = item;
            Product prod = null;
            if (mItem.getProduct() != null && mItem.getProduct().size() > 0) prod = item.getProduct().get(0);
            else prod = item.getProduct2();
            Anchor anchor = item.getAnchor();

            tv_name.setText(prod.getName());
            // The division has no cast, so with an integral price the fraction is dropped: 1999
            // shows as ¥19.
            tv_price.setText(String.format("¥%s", String.valueOf(prod.getPrice() / 100)));
            SpannableStringBuilder builder = new SpannableStringBuilder(String.format("已带货：%s件", String.valueOf(prod.getSales())));
            ForegroundColorSpan orangeSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.colorTextOrange));
            // The span starts after the four-character prefix and stops before the final unit
            // character, so only the number is orange. With 25 sales the text is 7 characters and
            // indices 4 to 6 cover "25".
            builder.setSpan(orangeSpan, 4, builder.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_sold.setText(builder);
            // Every badge is hidden first, because a recycled holder may still show badges from
            // its last item.
            tv_new.setVisibility(View.GONE);
            tv_hot.setVisibility(View.GONE);
            ll_rank.setVisibility(View.GONE);
            ll_seckill.setVisibility(View.GONE);

            iv_play.setVisibility(View.GONE);

            // Records whether any badge is shown; the seckill row appears only when none is.
            boolean has_new = false;

            // New wins over top-sale, so at most one of these two labels shows.
            if (prod.isNew()) {
                has_new = true;
                tv_new.setVisibility(View.VISIBLE);
            } else if (prod.isTopSale()) {
                has_new = true;
                tv_hot.setVisibility(View.VISIBLE);
            }

            // A nonzero rank shows a line built from the anchor's platform (empty if there is no
            // anchor), the category name and the rank number.
            if (prod.getTopSale10() != 0) {
                has_new = true;
                tv_rank.setText(String.format("%s%s类销量第%s单品", anchor != null ? anchor.getPlat() : "", prod.getCatName(), String.valueOf(prod.getTopSale10())));

                if (!TextUtils.isEmpty(prod.getCatIcon())) {
                    Picasso.get().load(prod.getCatIcon()).transform(new CircleTransform(per_dp * 18)).into(iv_rank_icon);
                }

                ll_rank.setVisibility(View.VISIBLE);
            }

            if (!has_new) {
                //秒杀商品
                if (getAdapterPosition() % 10 < pick) {
                    ll_seckill.setVisibility(View.VISIBLE);
                }
            }

            if (!TextUtils.isEmpty(prod.getGif())) {
                // Writing the GIF into the product's image field means later binds of the same
                // product load the GIF even at positions that fail this test.
                if (getAdapterPosition() % 4 == pick) {
                    iv_play.setVisibility(View.VISIBLE);
                    prod.setImage(prod.getGif());
                } else {
                    iv_play.setVisibility(View.GONE);
                }
            }

            // The favorite key is the apid for MyAnchProd and the id otherwise, the same rule
            // favListener uses, so both read the same entry of App.fav_prod.
            String apid = item instanceof MyAnchProd ? ((MyAnchProd) item).getApid() : item.getId();
            if (App.getInst().fav_prod.contains(apid)) {
                iv_fav.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.icon_heart_red));
            } else {
                iv_fav.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.icon_heart_e));
            }

            setControllerListener(iv_image, prod.getImage(), mContext, false);

            if (anchor != null) {
                tv_stat.setText(anchor.getName());
            }

        }
    }

    /**
     * The heart click toggles a product favorite. Membership in app.fav_prod at click time decides
     * the request: 0 removes and 1 adds. On success the local set is updated, the dialog is shown
     * for an add, sync_ap_fav is called and mh redraws the whole list. On failure only the server
     * message is logged.
     */
    private View.OnClickListener favListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final ContentViewHolder vh = (ContentViewHolder) v.getTag();

            final String pid = vh.mItem instanceof MyAnchProd ? ((MyAnchProd) vh.mItem).getApid()
                    : vh.mItem.getId();

            final boolean fav = app.fav_prod.contains(pid);

            Log.d(TAG, "onClick, pid: " + pid);

            App.getInst().getNcDefault().prod_fav(pid, fav ? 0 : 1, new NetClient.Callback() {
                @Override
                public void res(boolean success, JSONObject json) {
                    if (success) {
                        if(fav){
                            app.fav_prod.remove(pid);
                        }else{
                            app.fav_prod.add(pid);
                            showFavMsg();
                        }
                        app.sync_ap_fav();

                        // Redraws every row so each heart reflects the changed set.
                        mh.sendEmptyMessage(1);

                    } else {
                        Log.e(TAG, json.optString("msg"));
                    }
                }
            });
        }
    };

    /**
     * Loads imagePath into the view with Fresco, playing animations automatically. Once the final
     * image arrives, the view is resized through the same LayoutParams object read here. Width is
     * half the screen width minus 25 px. Height is width divided by 0.75 when the path contains
     * "gif", and otherwise the decoded image's own pixel height. For example, on a 1080 px screen
     * the width is 515 and a GIF gets 686. The last parameter does not affect the result.
     */
    public static void  setControllerListener(final SimpleDraweeView simpleDraweeView, final String imagePath, final Context mContext, final Boolean bool){
        final ViewGroup.LayoutParams layoutParams = simpleDraweeView.getLayoutParams();
        BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                // No size is known without image info, so the view keeps its current size.
                if (imageInfo == null) {
                    return;
                }
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                // Screen width in pixels from the default display.
                int width = wm.getDefaultDisplay().getWidth();

                int height = imageInfo.getHeight();
                //重新设置simpleDraweeView的宽高
                layoutParams.width=(width)/2-25;
                if(imagePath.contains("gif")){
                    layoutParams.height = (int) (layoutParams.width/0.75);
                }else{
                    layoutParams.height =  height;
                }

                simpleDraweeView.setLayoutParams(layoutParams);
            }
            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                Log.d("TAG", "Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                throwable.printStackTrace();
            }
        };
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true)
                .setControllerListener(controllerListener)
                .setUri(Uri.parse(imagePath))
                .build();
        simpleDraweeView.setController(controller);
    }

    /**
     * The holder created for every content row. setValue fills it and starts a network query for
     * the anchor's follow state. The reply, like replies to follow clicks, is applied through this
     * holder's handler.
     */
    public class ContentViewHolderNew extends RecyclerView.ViewHolder {
        SimpleDraweeView iv_image;
        TextView tv_title;
        ImageView iv_fav;
        ImageView iv_fav_canner;
        View mView;
        AnchProd mItem;
        TextView tv_hot_num;
        TextView tv_hot;
        TextView tv_hot_pri;
        LinearLayout ll_sales;
        TextView tv_pord_name;
        TextView tv_sales_sad;
        SimpleDraweeView sm_icon_from,sm_icon;
        ImageView iv_show_out,iv_image_in;
        LinearLayout ll_prod_name;
        TextView tv_p_salse;

        /**
         * Set by the handler to mirror the follow state; the click handler decides from the
         * heart's tag instead.
         */
        boolean isSelect = false;

        public ContentViewHolderNew(View view) {
            super(view);
            mView = view;
            iv_image = (SimpleDraweeView)  view.findViewById(R.id.iv_image);
            sm_icon = (SimpleDraweeView)  view.findViewById(R.id.sm_icon);
            sm_icon_from = (SimpleDraweeView)  view.findViewById(R.id.sm_icon_from);
            tv_title = (TextView) view.findViewById(R.id.tv_title);

            tv_hot_num = (TextView) view.findViewById(R.id.tv_hot_num);
            tv_hot = (TextView) view.findViewById(R.id.tv_hot);
            iv_fav = (ImageView) view.findViewById(R.id.iv_fav);
            iv_fav_canner = (ImageView) view.findViewById(R.id.iv_fav_canner);
            iv_show_out = (ImageView) view.findViewById(R.id.iv_show_out);
            iv_image_in = (ImageView) view.findViewById(R.id.iv_image_in);
            tv_hot_pri = (TextView) view.findViewById(R.id.tv_hot_pri);
            ll_sales = (LinearLayout) view.findViewById(R.id.ll_sales);
            tv_p_salse = (TextView) view.findViewById(R.id.tv_p_sales);

            ll_prod_name = (LinearLayout) view.findViewById(R.id.ll_prod_name);
            tv_pord_name = (TextView) view.findViewById(R.id.tv_pord_name);
            tv_sales_sad = (TextView)view.findViewById(R.id.tv_sales_sad);

        }


        /**
         * position is accepted but not read. The anchor is read without a null check throughout,
         * so every item bound here must carry one.
         */
        void setValue(final AnchProd item, int position) {
            mItem = item;
            Product prod = null;
            if (mItem.getProduct() != null && mItem.getProduct().size() > 0){
                prod = item.getProduct().get(0);
            }else {
                prod = item.getProduct2();
            }
            // The price is cast to double before dividing by 100, so fractions are kept. For
            // example, 1999 shows as 19.99. An item with no product shows no price or name.
            double price=prod != null ? (double)prod.getPrice() : 0;
            tv_hot_pri.setText(prod != null ? ""+(price/100) : "");

            // A fresh three-frame indicator, 300 ms per frame and looping, is built on each bind
            // and started only in the branches that show it.
            AnimationDrawable animationDrawable = new AnimationDrawable();
            animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.start_1), 300);
            animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.start_2), 300);
            animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.start_3), 300);
            animationDrawable.setOneShot(false);
            sm_icon.setImageURI(mItem.getAnchor().getImage());

            tv_hot.setText("观众： ");
            // A recycled holder may have hidden this label or shown the sales overlay for its last
            // item.
            tv_hot.setVisibility(View.VISIBLE);
            ll_sales.setVisibility(View.GONE);
            // Mode 2 shows a static icon with a fan label. Mode 1 shows the animated indicator
            // with a viewer label and hides tv_hot. Any other mode decides from the anchor. With
            // i_status 2, the indicator shows only when status is also 2, and the static icon with
            // a fan label otherwise. With any other i_status, the indicator always shows. Every
            // branch displays getAud.
            if(App.getInst().select_anchor == 2){
                iv_show_out.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bai));
                tv_p_salse.setText(""+mItem.getAnchor().getAud());
                tv_sales_sad.setText("粉丝");
            }else if(App.getInst().select_anchor == 1){
                iv_show_out.setImageDrawable(animationDrawable);
                animationDrawable.start();
                tv_hot.setVisibility(View.GONE);
                tv_sales_sad.setText("观众:");
                tv_p_salse.setText(""+mItem.getAnchor().getAud());
            }else {
                if (mItem.getAnchor().i_status == 2) {
                    if (mItem.getAnchor().getStatus() == 2) {
                        iv_show_out.setImageDrawable(animationDrawable);
                        animationDrawable.start();
                        tv_hot.setVisibility(View.GONE);
                        tv_sales_sad.setText("观众:");
                        tv_p_salse.setText(""+mItem.getAnchor().getAud());
                    } else {
                        iv_show_out.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bai));
                        tv_sales_sad.setText("粉丝:");
                        tv_p_salse.setText(""+mItem.getAnchor().getAud());
                    }
                }else{
                    iv_show_out.setImageDrawable(animationDrawable);
                    animationDrawable.start();
                    tv_hot.setVisibility(View.GONE);
                    tv_sales_sad.setText("观众:");
                    tv_p_salse.setText(""+mItem.getAnchor().getAud());
                }
            }

            // The main image is shown and the inner image hidden on each bind, undoing state from
            // a recycled item.
            iv_image.setVisibility(View.VISIBLE);
            iv_image_in.setVisibility(View.GONE);
            tv_pord_name.setText(prod != null ? prod.getName() : "");
            // Title, image and the sales overlay are set only inside this block, so an item
            // without a product keeps the title and picture the holder last showed.
            if(prod != null){
                String imagePath = prod.getImage();
                // With i_status 2 and status 2, mode 2 uses the GIF and shows the sales overlay;
                // other modes use the still image. With i_status 2 and another status, the GIF and
                // overlay are used. With any other i_status, the still image is used and a "live"
                // suffix is added to the title.
                if(mItem.getAnchor().i_status == 2){
                    if(mItem.getAnchor().getStatus() == 2){
                        if(App.getInst().select_anchor == 2) {
                            imagePath = prod.getGif2();
                            tv_title.setText(mItem.getAnchor().getName());
                            ll_sales.setVisibility(View.VISIBLE);
                        }else{
                            imagePath = prod.getImage();
                            tv_title.setText(mItem.getAnchor().getName());
                        }
                    } else{
                        imagePath = prod.getGif2();
                        tv_title.setText(mItem.getAnchor().getName());
                        ll_sales.setVisibility(View.VISIBLE);
                    }
                }else{
                    imagePath = prod.getImage();
                    tv_title.setText(mItem.getAnchor().getName()+"直播中");

                }

                // A started anchor overrides the path just chosen: the GIF when i_status is 2 but
                // status is not, and the anchor's getImage1 otherwise.
                if(mItem.getAnchor().isStart()){
                    if (mItem.getAnchor().i_status == 2 && mItem.getAnchor().getStatus() != 2){
                        setControllerListener(iv_image, prod.getGif2(), mContext, true);
                    }else{
                        setControllerListener(iv_image, mItem.getAnchor().getImage1(), mContext, true);
                    }
                }else{
                    setControllerListener(iv_image, imagePath, mContext, false);
                }
            }

            sm_icon_from.setImageURI(mItem.getAnchor().getPlatIcon());
            // A started anchor opens the live room. Any other anchor opens the product dialog when
            // a product exists, or shows a short "no details" toast.
            iv_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItem.getAnchor().isStart()) {
                        String brand = Build.BRAND;
                        // Brand names are compared exactly and case-sensitively. On these brands
                        // the room opens only if AppUtils.isAllowed passes; otherwise a toast asks
                        // the user to turn on the background pop-up permission and the MIUI
                        // permission screen is opened.
                        if(brand.equals("Xiaomi") || brand.equals("Redmi")){
                            if (AppUtils.isAllowed(mContext)) {
                                MobclickAgent.onEvent(mContext,"join_room");
                                AppUtils.enterLiveRoom(mContext, mItem);
                            } else{
                                Toast.makeText(mContext,"请打开\"后台弹出界面\"权限开关，以正常返回找货鸭app",Toast.LENGTH_LONG).show();
                                MiuiUtils.goToMiuiPermissionActivity_V8(mContext);
                            }
                        }else{
                            MobclickAgent.onEvent(mContext,"join_room");
                            AppUtils.enterLiveRoom(mContext, mItem);
                        }

                    } else {
                        if ((mItem.getProduct() != null && mItem.getProduct().size() > 0)||mItem.getProduct2() != null) {
                            DialogViews.showProduct(mContext, mItem, 0);
                        } else {
                            Toast.makeText(mContext, "暂无详情数据", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            });
            // Queries the follow state on every bind. Until the reply arrives, the heart and its
            // tag keep what the previous item left.
            info(mItem);

            iv_fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = iv_fav.getTag();
                    // No tag means no reply has set one yet, so the click sends a follow. A tag of
                    // 1 sends an unfollow. The tag changes only when a server reply reaches the
                    // handler.
                    if(tag == null || (int)tag==0){
                        SendFollow(mItem,1);
                    }else{
                        SendFollow(mItem,0);
                    }
                }
            });

            iv_fav_canner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        /**
         * Builds a controller that asks Fresco for the image resized to 110 by 110 with
         * progressive rendering, and plays animations automatically.
         */
        public DraweeController getColl(String path){
            Uri uri = Uri.parse(path);
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(110, 110))
                    .setProgressiveRenderingEnabled(true)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()

                    .setImageRequest(imageRequest)
                    .setUri(path)
                    .setAutoPlayAnimations(true)//自动播放gif
                    .build();
            return controller;
        }
        /**
         * This handler is created without a looper, so it binds to the thread that builds the
         * holder. Its replies update the heart there. what 1 means followed and 2 means not
         * followed, and the tag is set to match. A reply for an item the holder no longer shows
         * is dropped.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != mItem) return;
                switch (msg.what) {
                    case 1:
                        isSelect = true;
                        iv_fav.setBackground(mContext.getResources().getDrawable(R.mipmap.icon_heart_red));
                        iv_fav.setTag(1);
                        break;
                    case 2:
                        isSelect = false;
                        iv_fav.setTag(0);
                        iv_fav.setBackground(mContext.getResources().getDrawable(R.mipmap.icon_heart_e));
                        break;
                }
            }
        };
        /**
         * Asks the server whether the user follows this anchor. data.fav selects message 1 or 2,
         * and the item is sent along so the handler can drop the reply if the holder was rebound.
         * A failed request sends nothing, so the heart stays as it was.
         */
        void info(final AnchProd item){
            App.getInst().getNcDefault().my_anchor_info(item.getAnchor().getId(), new NetClient.Callback() {
                @Override
                public void res(boolean success, JSONObject json) {
                    if (success) {
                        JSONObject data = json.optJSONObject("data");
                        boolean fav = data.optBoolean("fav");
                        if(fav){
                            handler.obtainMessage(1, item).sendToTarget();
                        }else{
                            handler.obtainMessage(2, item).sendToTarget();
                        }
                    }
                }
            });
        }

        /**
         * The isSelect parameter shadows the field: 1 requests a follow and 0 an unfollow. On
         * success a follow also shows the dialog before the heart turns red, and an unfollow
         * empties the heart. On failure only the server message is logged.
         */
        private void SendFollow(final AnchProd item, final int isSelect) {
            App.getInst().getNcDefault().anchor_fav(item.getAnchor().getId(), isSelect, new NetClient.Callback() {
                @Override
                public void res(boolean success, JSONObject json) {
                    if (success) {
                        if (isSelect == 1) {
                            showFavMsg();
                            handler.obtainMessage(1, item).sendToTarget();
                        }else{
                            handler.obtainMessage(2, item).sendToTarget();
                        }
                    } else {
                        Log.d(TAG, "res: "+json.optString("msg"));
                    }
                }
            });
        }
    }

    /**
     * Shows msgNoData as HTML as it stood when this holder was created, or a default "no related
     * products found" paragraph when it is null.
     */
    public class NoDataViewHolder extends RecyclerView.ViewHolder {

        public NoDataViewHolder(View view) {
            super(view);

            TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg_prod_not_found);
            String msg = msgNoData;
            tvMsg.setText(Html.fromHtml(msg != null ? msg : "<p>未找到相关的商品!</p>"));

        }
    }
}
