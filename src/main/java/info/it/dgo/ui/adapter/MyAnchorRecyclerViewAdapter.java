/*
 * Feeds a RecyclerView with anchor rows. Each row shows the stream subject, a status line, the
 * audience, a cover image, a platform icon and up to three product images with prices. Calling
 * notifyNoData sets no_data and refreshes, which puts a message row at position 0 and moves every
 * anchor down one position. getItemViewType, onBindViewHolder, getItemCount and the cover click
 * handler all apply that offset. Tapping the cover sets a category id on the App singleton, and
 * for started anchors also the main tab, then enters the live room through AppUtils.enterLiveRoom,
 * with an extra permission check on Xiaomi and Redmi devices.
 */
package info.it.dgo.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.Product;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.ui.view.CircleTransform;
import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.r.MiuiUtils;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Anchor}.
 */
public class MyAnchorRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    int na;
    private final String TAG = MyAnchorRecyclerViewAdapter.class.getSimpleName();

    /**
     * The caller's list, kept by reference and never replaced. getData returns this same object,
     * and it must be non-null because getItemCount calls size on it.
     */
    private final List<Anchor> data;
    private boolean r = false;
    /**
     * Within this class, only notifyNoData sets this to true. While it is true, position 0 is the
     * message row.
     */
    public boolean no_data = false;
    /**
     * Rendered as HTML when a NoDataViewHolder is built, so setMsgNoData affects only holders
     * created afterwards.
     */
    private String msgNoData = "暂时没有找到相关主播";
    private Context mContext;

    /**
     * Pixels in one dp, used to scale the CircleTransform argument for the platform icon.
     */
    int per_dp;

    public MyAnchorRecyclerViewAdapter(Context context, List<Anchor> items) {
        mContext = context;
        data = items;

        per_dp = ViewCompat.dip2px(mContext, 1f);
    }

    /**
     * The flag is set before notifyDataSetChanged so that the refresh recomputes the count and
     * view types with the message row in place.
     */
    public void notifyNoData() {
        no_data = true;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates the message layout only while no_data is set; every other case gets an
        // anchor row.
        if (no_data && viewType == TYPE_NODATA) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_msg_not_found, parent, false);
            return new NoDataViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_anchor, parent, false);
            return new ContentViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, final int position) {
        // Message rows need no binding, because their text was set in the holder's constructor.
        if(vh instanceof ContentViewHolder) {
            ContentViewHolder holder = (ContentViewHolder) vh;
            // The message row takes position 0 while no_data is set, so anchors start at 1.
            holder.setValue(data.get(no_data ? position - 1 : position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with no_data set and three anchors, the count is 4. Position 0 is TYPE_NODATA,
        // and positions 1 to 3 bind anchors 0 to 2.
        return (no_data && position == 0) ? TYPE_NODATA
                : TYPE_CONTENT;

    }


    final int TYPE_NODATA = 0, TYPE_CONTENT = 1;

    /**
     * There is no cap on rows. An empty list with no_data set still yields one row, the message.
     */
    @Override
    public int getItemCount() {
        return no_data ? data.size() + 1 : data.size();
    }


    public class ContentViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        Anchor mItem;

        TextView tv_subject;
        TextView tv_time;
        TextView tv_stat;
        TextView tv_aud;
        ImageView iv_anchor_image;
        TextView tv_fanandaud;
        ImageView iv_plat_icon;

        LinearLayout ll_product_one;
        LinearLayout ll_product_two;
        LinearLayout ll_right;
        ImageView iv_product_one;
        ImageView iv_product_two;
        ImageView iv_product_three;
        TextView tv_product_one;
        TextView tv_product_two;
        TextView tv_product_three;
        TextView tv_product_three_1;

        public ContentViewHolder(View view) {
            super(view);
            mView = view;

            tv_subject = view.findViewById(R.id.tv_subject);
            tv_time = view.findViewById(R.id.tv_time);
            tv_stat = view.findViewById(R.id.tv_stat);
            tv_aud = view.findViewById(R.id.tv_aud);
            iv_anchor_image = view.findViewById(R.id.iv_anchor_image);

            tv_fanandaud = view.findViewById(R.id.tv_fanandaud);
            iv_plat_icon = view.findViewById(R.id.iv_plat_icon);

            ll_product_one = view.findViewById(R.id.ll_product_one);
            ll_product_two = view.findViewById(R.id.ll_product_two);
            ll_right = view.findViewById(R.id.ll_right);
            iv_product_one = view.findViewById(R.id.iv_product_one);
            iv_product_two = view.findViewById(R.id.iv_product_two);
            iv_product_three = view.findViewById(R.id.iv_product_three);
            tv_product_one = view.findViewById(R.id.tv_product_one);
            tv_product_two = view.findViewById(R.id.tv_product_two);
            tv_product_three = view.findViewById(R.id.tv_product_three);
            tv_product_three_1 = view.findViewById(R.id.tv_product_three_1);
        }

        /**
         * Refills every view on each bind, because a recycled holder still shows the previous
         * anchor.
         */
        void setValue(Anchor anchor) {
            mItem = anchor;

            // Fixed text; nothing from the anchor feeds it.
            tv_time.setText("十分钟前开播");
            tv_subject.setText(mItem.getSubject());
            // Puts the name and the platform back to back, followed by fixed text.
            tv_stat.setText(String.format("%s%s直播中", mItem.getName(), mItem.getPlat()));
            tv_aud.setText(String.valueOf(mItem.getAud()));

            // The cover and the platform icon load only when their URLs are non-empty.
            if (!TextUtils.isEmpty(anchor.getImage()))
                Picasso.get().load(anchor.getImage()).into(iv_anchor_image); // 小封面

            if (!TextUtils.isEmpty(anchor.getPlatIcon()))
                Picasso.get().load(anchor.getPlatIcon()).transform(new CircleTransform(18 * per_dp)).into(iv_plat_icon);

            // 粉丝or观众
            if(mItem.i_status == 2) {
                // With i_status 2, the label is the fan-count text unless getStatus() is 2 and
                // both rs and rs_time are true. Any other i_status gives the audience label.
                if(mItem.getStatus() != 2 || !mItem.rs
                        || !mItem.rs_time)
                    tv_fanandaud.setText("粉丝数");
                else
                    tv_fanandaud.setText("观众");
            } else {
                tv_fanandaud.setText("观众");
            }


            // Shows the product count and the sold count on two lines.
            tv_product_three.setText(String.format("%s件带货商品\n已售%s件", String.valueOf(mItem.getProd_count()), String.valueOf(mItem.getSold())));
            List<Product> products = mItem.getProducts();

            // Images by product count: 0 hides both side slots and leaves the main image as it
            // was. 1 shows product 0 in the main slot only. 2 shows product 0 in both the main and
            // first slots. 3 or more show products 0, 1 and 2, with product 2 in the main slot.
            // The side slots are shown first, since the holder may have hidden them for another anchor.
            ll_product_one.setVisibility(View.VISIBLE);
            ll_product_two.setVisibility(View.VISIBLE);
            if(products.size() == 0) {
                ll_product_one.setVisibility(View.INVISIBLE);
                ll_product_two.setVisibility(View.INVISIBLE);

            } else if (products.size() == 1) {
                ll_product_one.setVisibility(View.INVISIBLE);
                ll_product_two.setVisibility(View.INVISIBLE);
                Picasso.get().load(products.get(0).getImage()).into(iv_product_three);

            } else if (products.size() == 2) {
                // Each price is getPrice() divided by 100, behind a yuan sign.
                tv_product_one.setText(String.format("¥%s", String.valueOf(products.get(0).getPrice() / 100)));
                tv_product_two.setText(String.format("¥%s", String.valueOf(products.get(1).getPrice() / 100)));

                Picasso.get().load(products.get(0).getImage()).into(iv_product_three);
                Picasso.get().load(products.get(0).getImage()).into(iv_product_one);
                Picasso.get().load(products.get(1).getImage()).into(iv_product_two);

            } else {
                tv_product_one.setText(String.format("¥%s", String.valueOf(products.get(0).getPrice() / 100)));
                tv_product_two.setText(String.format("¥%s", String.valueOf(products.get(1).getPrice() / 100)));
                // With more than three products, only the first three are shown.
                tv_product_three_1.setText(String.format("¥%s", String.valueOf(products.get(2).getPrice() / 100)));

                Picasso.get().load(products.get(2).getImage()).into(iv_product_three);
                Picasso.get().load(products.get(0).getImage()).into(iv_product_one);
                Picasso.get().load(products.get(1).getImage()).into(iv_product_two);

            }

            ll_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // The cover tap first picks a category, then enters the live room.
            iv_anchor_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The anchor is looked up by the holder's adapter position at click time, not
                    // the position captured at bind, less the message row while no_data is set.
                    Anchor anchor = data.get(no_data ? getAdapterPosition() - 1 : getAdapterPosition());
                    // Any exception while picking the category, such as null products, an empty
                    // list or an empty pcats array, shows a short toast and returns before the
                    // room is entered.
                    try {
                        // A started anchor uses mx_cid and switches main_tab to 1. Otherwise the
                        // category is the last entry of the first product's pcats; for example, a
                        // length of 3 gives index 2.
                        if (anchor.isStart()) {
                            App.getInst().cats_id = App.getInst().mx_cid;
                            App.getInst().main_tab = 1;
                        } else {
                            App.getInst().cats_id = anchor.getProducts().get(0).getPcats()[anchor.getProducts().get(0).getPcats().length - 1];
                        }
                    } catch (Exception e) {
                        Toast.makeText(mContext, "暂无详细分类", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // On Xiaomi or Redmi devices, AppUtils.isAllowed must pass first. Otherwise a
                    // long toast asks for a background pop-up permission and the MIUI permission
                    // screen opens.
                    if(android.os.Build.BRAND.equals("Xiaomi") || android.os.Build.BRAND.equals("Redmi")) {
                        if (AppUtils.isAllowed(mContext)) {
                            // This branch checks only for null products before entering.
                            if(anchor.getProducts() == null)
                                Toast.makeText(mContext, "主播暂时不在线", Toast.LENGTH_LONG).show();
                            else {
                                // Wraps the anchor and its full product list in a new AnchProd,
                                // the form enterLiveRoom takes.
                                AnchProd ap = new AnchProd(); ap.setAnchor(anchor); ap.setProduct(anchor.getProducts());
                                AppUtils.enterLiveRoom(mContext, ap);
                            }
                        } else {
                            Toast.makeText(mContext, "请打开\"后台弹出界面\"权限开关，以正常返回找货鸭app", Toast.LENGTH_LONG).show();
                            MiuiUtils.goToMiuiPermissionActivity_V8(mContext);
                        }
                    } else {
                        // Null or empty products are treated as the anchor being offline: a long
                        // toast shows and nothing opens.
                        if(anchor.getProducts() == null || anchor.getProducts().size() == 0) {
                            Toast.makeText(mContext, "主播暂时不在线", Toast.LENGTH_LONG).show();
                            return;
                        }

                        AnchProd ap = new AnchProd(); ap.setAnchor(anchor); ap.setProduct(anchor.getProducts());
                        AppUtils.enterLiveRoom(mContext, ap);
                    }
                }
            });
        }
    }

    /**
     * Returns the same list that was passed to the constructor.
     */
    public List<Anchor> getData() {
        return data;
    }

    /**
     * Affects only message holders created after this call.
     */
    public void setMsgNoData(String msgNoData) {
        this.msgNoData = msgNoData;
    }


    //  提示无数据给用户
    public class NoDataViewHolder extends RecyclerView.ViewHolder {
        /**
         * The text is set once, here, from msgNoData, and Html.fromHtml interprets it as HTML.
         */
        public NoDataViewHolder(View view) {
            super(view);
            TextView tv_msg_prod_not_found = view.findViewById(R.id.tv_msg_prod_not_found);
            tv_msg_prod_not_found.setText(Html.fromHtml(msgNoData));
        }
    }
}
