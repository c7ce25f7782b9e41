/*
 * Binds a home-feed list of MainBean rows, each giving its view type through getIndex and its
 * payload through getObject. Header rows get a banner pager of two Picasso-loaded images and a
 * horizontal NavCatAdapter built from the row's NavCat list. Content rows take an AnchProd list
 * from the row and fill one product card with price, sales, tags, rank, anchor avatar and a
 * favourite heart. Tapping the heart toggles the product in the app-wide fav_prod set through a
 * network call and, on success, syncs favourites. One random pick per adapter decides which cards
 * show the seckill strip and the gif play mark, and a static helper resizes a Fresco view once its
 * image arrives.
 */
package info.it.dgo.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.squareup.picasso.Picasso;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.MainBean;
import info.it.dgo.ui.b.MyAnchProd;
import info.it.dgo.ui.b.NavCat;
import info.it.dgo.ui.b.Product;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.ui.view.CircleTransform;
import info.it.dgo.ui.view.DialogViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Rows come from mainBean. View type 1 (TYPE_HEADER) inflates the header layout, which holds a
 * banner pager and a horizontal category list. Every other type inflates the product card.
 */
public class ProductRecyclerViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ProductRecyclerViewAdapter2.class.getSimpleName();
    private final int TYPE_HEADER = 1;
    /** 无数据 **/
    public boolean no_data = false;
    private List<AnchProd> mValues;
    private List<NavCat> navCats;
    /**
     * Multiplied by 18 to get the circle-crop size used for the rank icon and the anchor avatar.
     */
    private int per_dp;//dp对应的px
    private Context mContext;
    private Handler mh;
    /**
     * Fixed for the adapter's life at 0, 1 or 2; for example with pick 2, untagged cards at
     * positions 0, 1, 10, 11 show the seckill strip, and gif cards at positions 2, 6, 10 play.
     */
    private int pick = new Random().nextInt(3);
    /**
     * Shared with the header's pager adapter, which reads its size and entries whenever pages are
     * counted or built.
     */
    List<String> banners = new ArrayList<>();
    private NavCatAdapter navCatAdapter;
    private App app;
    private View.OnClickListener favListener;
    private String msgNoData;

    /**
     * 无数据占位
     */
    public void notifyNoData(){
        // Only sets the flag and does not notify, so just rows bound afterwards read the item one
        // slot back, e.g. position 1 binds element 0.
        no_data = true;
    }

    @Override
    public int getItemViewType(int position) {
        return mainBean.get(position).getIndex();
    }

    private void showFavMsg(){
        // Posting through the main-looper handler keeps the dialog on the UI thread whichever
        // thread calls this.
        mh.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("提示");
                builder.setCancelable(true);
                builder.setIcon(R.drawable.fail);
                builder.setMessage("商品已关注成功，鸭鸭会给您最新的同类商品提醒！");
                builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    List<AnchProd> data;
    List<MainBean> mainBean;

    public ProductRecyclerViewAdapter2(Context context, List<MainBean> data) {
        this.mainBean = data;
        mContext = context;
        per_dp = ViewCompat.dip2px(mContext, 1f);
        app = App.getInst();
        // Bound to the main looper; it runs the follow dialog and receives message 1 after each
        // successful favourite change.
        mh = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
            }
        };
        // One listener serves every card; it finds the tapped card through the holder stored as
        // the heart view's tag.
        favListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentViewHolder holder = (ContentViewHolder) v.getTag();
                // MyAnchProd items are keyed by getApid and all others by getId, the same rule
                // setValue uses when choosing the heart icon.
                final String pid = holder.mItem instanceof MyAnchProd ?
                        ((MyAnchProd) holder.mItem).getApid() : holder.mItem.getId();
                // favFlag ^ 1 sends the opposite state: a followed product (1) is sent 0 to
                // unfollow, an unfollowed one (0) is sent 1.
                final int favFlag = app.fav_prod.contains(pid) ? 1 : 0;
                Log.d(TAG, "onClick, pid: " + pid);
                App.getInst().getNcDefault().prod_fav(pid, favFlag ^ 1, new NetClient.Callback() {
                    @Override
                    public void res(boolean ret, JSONObject data) {
                        // The local set changes only when the call succeeds; on failure the
                        // reply's msg is logged and fav_prod stays as it was.
                        if(ret){
                            // favFlag was read at tap time, so the add or remove matches the state
                            // the request was built from.
                            if(favFlag == 1){
                                app.fav_prod.remove(pid);
                            } else{
                                app.fav_prod.add(pid);
                                showFavMsg();
                            }
                            app.sync_ap_fav();
                            mh.sendEmptyMessage(1);
                        } else{
                            Log.e(TAG, data.optString("msg"));
                        }
                    }
                });
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows use NoDataViewHolder, which holds the banner pager and the category list.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab, parent, false);
            return new NoDataViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_product, parent, false);
        return new ContentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Log.d(TAG, "onBindViewHolder: TYPE_CONTENT");
        if (holder instanceof ContentViewHolder) {
            // Each content row casts its own MainBean payload to a list of AnchProd and then picks
            // the element at the row's adapter position, e.g. row 3 reads element 3 of its own
            // list.
            data = (List<AnchProd>) mainBean.get(position).getObject();
            mValues=data;
            ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            // With no_data set the position is shifted by one.
            if (no_data) {
                contentViewHolder.setValue(mValues.get(position -1));
            } else if (position != -1) {
                contentViewHolder.setValue(mValues.get(position));
            }

            // The row opens the item its holder shows, not one read from the shared list.
            contentViewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogViews.showProduct(mContext, contentViewHolder.mItem, 0);
                }
            });

        } else {
            // Clearing first keeps the list at exactly two entries however many times the header
            // is rebound.
            banners.clear();
            banners.add("https://ss1.bdstatic.com/70cFvXSh_Q1YnxGkpoWK1HF6hhy/it/u=1650808851,593598514&fm=26&gp=0.jpg");
            banners.add("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1585819942473&di=b34c95b5e5c0aca13ce03281a4ca50da&imgtype=0&src=http%3A%2F%2Fpic.616pic.com%2Fbg_w1180%2F00%2F03%2F33%2FYilDiwpC3K.jpg");
            NoDataViewHolder noDataViewHolder = (NoDataViewHolder) holder;
            // A new pager adapter is built on every header bind.
            noDataViewHolder.viewPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return banners.size();
                }

                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                    // Each page is a fresh ImageView stretched with FIT_XY, showing the fail
                    // drawable until Picasso finishes.
                    ImageView imageView = new ImageView(mContext);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    String uri = banners.get(position);
                    Picasso.get().load(uri).placeholder(R.drawable.fail).into(imageView);
                    container.addView(imageView);
                    return imageView;

                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    // Pages are their own keys, so the object handed back is the view to remove,
                    // and identity matches it in isViewFromObject.
                    container.removeView((View) object);
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    return view == object;
                }
            });
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            noDataViewHolder.rcy.setLayoutManager(linearLayoutManager);
            // The header row's payload is read as a NavCat list, and a new NavCatAdapter is
            // created for it on every bind.
            navCats = (List<NavCat>) mainBean.get(position).getObject();
            navCatAdapter = new NavCatAdapter(mContext, navCats, null);
            noDataViewHolder.rcy.setAdapter(navCatAdapter);

        }
    }

    @Override
    public int getItemCount() {
        return mainBean.size();
    }

    public void setMsgNoData(String msg) {
        msgNoData = msg;
    }

    public class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView tv_new;//是否新品标签
        TextView tv_hot;//是否爆品标签
        View mView;
        SimpleDraweeView iv_image;//主图
        ImageView iv_anchor_image;//主播头像
        TextView tv_name;//产品名称
        TextView tv_stat;//主播名称
        TextView tv_price;//价格
        TextView tv_sold;//已售件数
        ImageView iv_fav;//是否关注的标记
        LinearLayout ll_root;//根节点
        ImageView iv_play;//是否有动态图
        TextView tv_rank;//排名
        LinearLayout ll_rank;
        LinearLayout ll_seckill;
        ImageView iv_rank_icon;
        AnchProd mItem;//商品信息

        ContentViewHolder(View view) {
            super(view);
            mView = view;
            iv_image = view.findViewById(R.id.iv_image);
            iv_anchor_image = view.findViewById(R.id.iv_anchor_image);
            tv_name = view.findViewById(R.id.tv_name);
            tv_stat = view.findViewById(R.id.tv_stat);
            tv_price = view.findViewById(R.id.tv_price);
            tv_sold = view.findViewById(R.id.tv_sold);
            iv_fav = view.findViewById(R.id.iv_fav);
            ll_root = view.findViewById(R.id.ll_root);
            iv_play = view.findViewById(R.id.iv_play);
            tv_new = view.findViewById(R.id.tv_new);
            tv_hot = view.findViewById(R.id.tv_hot);
            tv_rank = view.findViewById(R.id.tv_rank);
            ll_seckill = view.findViewById(R.id.ll_seckill);
            iv_rank_icon = view.findViewById(R.id.iv_rank_icon);
            ll_rank = view.findViewById(R.id.ll_rank);
            iv_fav.setOnClickListener(favListener);
            // Storing the holder as the tag is what lets the shared favListener reach mItem.
            iv_fav.setTag(this);
        }

        void setValue(AnchProd item) {
            mItem = item;
            // Only the first Product of the item drives the card.
            Product product = item.getProduct().get(0);
            Anchor anchor = item.getAnchor();
            tv_name.setText(product.getName());
            tv_price.setText(String.format("¥%s", (product.getPrice() / 100) + ""));
            SpannableStringBuilder builder = new SpannableStringBuilder(String.format("已带货：%s件", product.getSales() + ""));
            ForegroundColorSpan orangeSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.colorTextOrange));
            // The prefix 已带货： is 4 characters and the trailing 件 is excluded, so only the number
            // turns orange; sales 25 gives 已带货：25件 of length 7 and a span over 4..6, the digits
            // 25.
            builder.setSpan(orangeSpan, 4, builder.length() - 1, Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_sold.setText(builder);
            // Holders are recycled, so every optional mark is hidden first; otherwise a previous
            // item's tags, rank or play icon would stay visible.
            tv_new.setVisibility(View.GONE);
            tv_hot.setVisibility(View.GONE);
            ll_rank.setVisibility(View.GONE);
            ll_seckill.setVisibility(View.GONE);
            iv_play.setVisibility(View.GONE);
            // flag records whether a new, hot or rank mark is shown; new takes priority over hot.
            int flag = 0;
            if (product.isNew()) {
                tv_new.setVisibility(View.VISIBLE);
                flag = 1;
            } else if (product.isTopSale()) {
                tv_hot.setVisibility(View.VISIBLE);
                flag = 1;
            }
            if (product.getTopSale10() != 0) {
                // Reads as platform, category, 类销量第, rank, 单品; the platform part is empty when the
                // item has no anchor, and topSale10 3 puts 3 after 第.
                tv_rank.setText(String.format("%s%s类销量第%s单品", anchor != null ? anchor.getPlat() : "", product.getCatName(), product.getTopSale10() + ""));
                if (!TextUtils.isEmpty(product.getCatIcon())) {
                    Picasso.get().load(product.getCatIcon()).transform(new CircleTransform(18 * per_dp)).into(iv_rank_icon);
                }
                ll_rank.setVisibility(View.VISIBLE);
                flag = 1;
            }
            // The seckill strip is shown only on cards with no other mark, when adapter position
            // mod 10 is below pick.
            if (flag == 0 && (getAdapterPosition() % 10) < pick) {
                ll_seckill.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(product.getGif())) {
                if (getAdapterPosition() % 4 == pick) {
                    iv_play.setVisibility(View.VISIBLE);
                    // This overwrites the Product's image with the gif URL, so the load below and
                    // any later bind of the same item use the gif.
                    product.setImage(product.getGif());
                } else {
                    iv_play.setVisibility(View.GONE);
                }
            }

            final String pid = item instanceof MyAnchProd ? ((MyAnchProd) item).getApid() :
                    item.getId();

            if (App.getInst().fav_prod.contains(pid)) {
                iv_fav.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.icon_heart_red));
            } else {
                iv_fav.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.icon_heart_e));
            }
            // Fresco loads whatever image the product now holds, which may be the gif set above.
            iv_image.setImageURI(item.getProduct().get(0).getImage());
            // Without an anchor, the avatar and name views are cleared.
            if (anchor != null) {
                Picasso.get().load(anchor.getImage()).placeholder(R.drawable.fail).transform(new CircleTransform(18 * per_dp)).into(iv_anchor_image);
                tv_stat.setText(anchor.getName());
            } else {
                iv_anchor_image.setImageDrawable(null);
                tv_stat.setText("");
            }


        }
    }

    public class NoDataViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ViewPager viewPager;
        RecyclerView rcy;

        public NoDataViewHolder(View view) {
            super(view);
            mView = view;
            viewPager = view.findViewById(R.id.vp_prod_imgs);
            rcy = view.findViewById(R.id.rv_nav_cat);
        }
    }

    public static void setControllerListener(final SimpleDraweeView draweeView,
                                             String imageUrl,final Context mContext) {
        // The same params object is captured and changed inside the callback, then reapplied.
        final ViewGroup.LayoutParams layoutParams = draweeView.getLayoutParams();
        //获取屏幕的宽高
        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                // Without image info the view keeps its current size.
                if (imageInfo == null) {
                    return;
                }
                WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                int screenWidth = manager.getDefaultDisplay().getWidth();
                int height = imageInfo.getHeight();
                //宽度取屏幕宽度的一半减25，高度取图片高度
                layoutParams.width =screenWidth/2-25;
                layoutParams.height = height;
                draweeView.setLayoutParams(layoutParams);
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
        // Auto-play makes animated images such as gifs start as soon as they load.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true) //自动播放gif动画
                .setControllerListener(controllerListener)
                .setUri(Uri.parse(imageUrl))
                .build();
        draweeView.setController(controller);
    }
}
