/*
 * Binds a list of Anchor live-stream records to rows built from item_new_anchor: cover image,
 * platform icon, subject, status line, audience count, and up to three product slots. Tapping the
 * cover or the right-hand panel wraps that row's anchor in an AnchProd with an empty product list
 * and passes it to AppUtils.enterLiveRoom. On Xiaomi and Redmi devices AppUtils.isAllowed is
 * checked first. If it fails, a toast asks the user to turn on the background pop-up permission
 * and the MIUI permission screen opens.
 */
package info.it.dgo.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import info.it.dgo.R;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.Product;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.r.MiuiUtils;

import java.util.ArrayList;
import java.util.List;

public class AnchorRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list itself, so a change made by the caller shows once a notify method is
     * called.
     */
    private final List<Anchor> data;
    private final String TAG = AnchorRecyclerViewAdapter.class.getSimpleName();
    private Context mContext;
    private int per_dp;

    public AnchorRecyclerViewAdapter(Context context, List<Anchor> items) {
        mContext = context;
        data = items;

        // One dp converted to pixels for the display density of the given context.
        per_dp = ViewCompat.dip2px(mContext, 1.0F);
    }

    public boolean no_data = false;

    public void notifyNoData() {
        no_data = true;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every view type inflates the same content layout; attachToRoot false leaves adding the
        // view to RecyclerView.
        return new ContentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_anchor, parent, false));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ContentViewHolder) {
            ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            // A position past the end of data leaves the holder with whatever it showed before.
            if (position < data.size()) {
                contentViewHolder.setValue(data.get(position));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type. With 50 anchors there are 50 types, and a holder
        // is only reused within its own type.
        return position;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public List<Anchor> getData() {
        return data;
    }

    private String msgNoData;

    public void setMsgNoData(String msgNoData) {
        this.msgNoData = msgNoData;
    }

    public class NoDataViewHolder extends RecyclerView.ViewHolder {
        public NoDataViewHolder(View v) {
            super(v);
            TextView tv_msg_prod_not_found = v.findViewById(R.id.tv_msg_prod_not_found);
            // Fixed message saying no anchors are online for now, parsed as HTML.
            tv_msg_prod_not_found.setText(Html.fromHtml("<p>暂时还没有在线的主播</p>"));
        }

    }

    public class ContentViewHolder extends RecyclerView.ViewHolder {
        Anchor mItem;
        TextView tv_subject;
        TextView tv_time;
        TextView tv_stat;
        TextView tv_aud;
        SimpleDraweeView iv_anchor_image;
        SimpleDraweeView iv_plat_icon;
        LinearLayout ll_product_one;
        LinearLayout ll_product_two;
        LinearLayout ll_right;
        FrameLayout fl_product_three;
        SimpleDraweeView iv_product_one;
        SimpleDraweeView iv_product_two;
        SimpleDraweeView iv_product_three;
        TextView tv_product_one;
        TextView tv_product_two;
        TextView tv_product_three;

        View mView;

        public ContentViewHolder(View v) {
            super(v);
            mView = v;
            tv_subject = v.findViewById(R.id.tv_subject);
            tv_time = v.findViewById(R.id.tv_time);
            tv_stat = v.findViewById(R.id.tv_stat);
            tv_aud = v.findViewById(R.id.tv_aud);
            iv_anchor_image = v.findViewById(R.id.iv_anchor_image);
            iv_plat_icon= v.findViewById(R.id.iv_plat_icon);
            ll_product_one = v.findViewById(R.id.ll_product_one);
            ll_product_two = v.findViewById(R.id.ll_product_two);
            ll_right = v.findViewById(R.id.ll_right);
            fl_product_three = v.findViewById(R.id.fl_product_three);
            iv_product_one = v.findViewById(R.id.iv_product_one);
            iv_product_two = v.findViewById(R.id.iv_product_two);
            iv_product_three = v.findViewById(R.id.iv_product_three);
            tv_product_one = v.findViewById(R.id.tv_product_one);
            tv_product_two = v.findViewById(R.id.tv_product_two);
            tv_product_three = v.findViewById(R.id.tv_product_three);
        }

        /**
         * The product slots are shown again on every bind before the count hides some. View types
         * are per position, so a holder is rebound only to its own row, which after a refresh may
         * hold another anchor.
         */
        void setValue(Anchor anchor) {
            // The anchor is kept in mItem, but the click handlers below read data at the clicked
            // position instead.
            mItem = anchor;
            // The start time text is a fixed "started ten minutes ago", whatever the anchor.
            tv_time.setText("十分钟前开播");
            tv_subject.setText(mItem.getSubject());
            // Joins name, platform and the "live now" suffix with no separators: name "A" and plat
            // "B" give "AB直播中".
            tv_stat.setText(String.format("%s%s直播中", mItem.getName(), mItem.getPlat()));
            tv_aud.setText(String.valueOf(mItem.getAud()));

            // When the image is empty no controller is set, so the view keeps what it showed
            // before.
            if (!TextUtils.isEmpty(anchor.getImage())) {
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(anchor.getImage())//设置uri
                        .setAutoPlayAnimations(true)
                        .build();
                iv_anchor_image.setController(controller);

            }
            if (!TextUtils.isEmpty(anchor.getPlatIcon())) {
                iv_plat_icon.setImageURI(anchor.getPlatIcon());
            }

            // Two-line summary in slot three: a product count of 12 and 340 sold give
            // "12件带货商品\n已售340件".
            tv_product_three.setText(String.format("%s件带货商品\n已售%s件", String.valueOf(anchor.getProd_count()), String.valueOf(anchor.getSold())));

            List<Product> products = anchor.getProducts();
            ll_product_one.setVisibility(View.VISIBLE);
            ll_product_two.setVisibility(View.VISIBLE);
            fl_product_three.setVisibility(View.VISIBLE);
            // With 0 products only slot three's summary remains. With 1, only slot one shows, an
            // image with no price text. With 2, slot three's image repeats the first product's.
            // With 3 or more, slot three shows the third product. INVISIBLE keeps each hidden
            // slot's space, so the row layout does not shift.
            if (products.size() == 0) {
                ll_product_one.setVisibility(View.INVISIBLE);
                ll_product_two.setVisibility(View.INVISIBLE);
            } else if (products.size() == 1) {
                ll_product_two.setVisibility(View.INVISIBLE);
                fl_product_three.setVisibility(View.INVISIBLE);
                iv_product_one.setImageURI(products.get(0).getImage());
            } else if (products.size() == 2) {
                // The price is divided by 100 before display; for an integral price of 1999 the
                // division truncates to 19, giving "¥19".
                tv_product_one.setText(String.format("¥%s", String.valueOf(products.get(0).getPrice() / 100L)));
                tv_product_two.setText(String.format("¥%s", String.valueOf(products.get(1).getPrice() / 100L)));
                iv_product_three.setImageURI(products.get(0).getImage());
                iv_product_one.setImageURI(products.get(0).getImage());
                iv_product_two.setImageURI(products.get(1).getImage());
            } else {
                tv_product_one.setText(String.format("¥%s", String.valueOf(products.get(0).getPrice() / 100L)));
                tv_product_two.setText(String.format("¥%s", String.valueOf(products.get(1).getPrice() / 100L)));
                iv_product_three.setImageURI(products.get(2).getImage());
                iv_product_one.setImageURI(products.get(0).getImage());
                iv_product_two.setImageURI(products.get(1).getImage());
            }
            // Each bind replaces the listener. The anchor is looked up by getAdapterPosition at
            // click time, so it matches the row's current position in data.
            iv_anchor_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Build.BRAND is compared exactly and case-sensitively with "Xiaomi" and
                    // "Redmi"; any other brand enters the live room without the isAllowed check.
                    String brand = Build.BRAND;
                    if (brand.equals("Xiaomi") || brand.equals("Redmi")) {
                        if (AppUtils.isAllowed(mContext)) {
                            Anchor anchor = data.get(ContentViewHolder.this.getAdapterPosition());
                            AnchProd anchProd = new AnchProd();
                            anchProd.setAnchor(anchor);

                            // The AnchProd carries an empty product list; the anchor's own
                            // products are not passed on.
                            List<Product> productList = new ArrayList<>();

                            anchProd.setProduct(productList);
                            AppUtils.enterLiveRoom(mContext, anchProd);

                        } else {
                            Toast.makeText(mContext, "请打开\"后台弹出界面\"权限开关，以正常返回找货鸭app", Toast.LENGTH_LONG).show();
                            MiuiUtils.goToMiuiPermissionActivity_V8(mContext);
                        }
                    } else {
                        Anchor anchor = data.get(ContentViewHolder.this.getAdapterPosition());
                        AnchProd anchProd = new AnchProd();
                        anchProd.setAnchor(anchor);

                        List<Product> productList = new ArrayList<>();

                        anchProd.setProduct(productList);
                        AppUtils.enterLiveRoom(mContext, anchProd);
                    }
                }
            });
            // Same steps as the cover image's handler, so a tap on the right-hand panel takes the
            // same path.
            ll_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String brand = Build.BRAND;
                    if (brand.equals("Xiaomi") || brand.equals("Redmi")) {
                        if (AppUtils.isAllowed(mContext)) {
                            Anchor anchor = data.get(ContentViewHolder.this.getAdapterPosition());
                            AnchProd anchProd = new AnchProd();
                            anchProd.setAnchor(anchor);

                            List<Product> productList = new ArrayList<>();

                            anchProd.setProduct(productList);
                            AppUtils.enterLiveRoom(mContext, anchProd);

                        } else {
                            Toast.makeText(mContext, "请打开\"后台弹出界面\"权限开关，以正常返回找货鸭app", Toast.LENGTH_LONG).show();
                            MiuiUtils.goToMiuiPermissionActivity_V8(mContext);
                        }
                    } else {
                        Anchor anchor = data.get(ContentViewHolder.this.getAdapterPosition());
                        AnchProd anchProd = new AnchProd();
                        anchProd.setAnchor(anchor);

                        List<Product> productList = new ArrayList<>();

                        anchProd.setProduct(productList);
                        AppUtils.enterLiveRoom(mContext, anchProd);
                    }
                }
            });


        }
    }
}
