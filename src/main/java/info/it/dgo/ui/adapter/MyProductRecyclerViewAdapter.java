/*
 * Shows a list of anchor products in a RecyclerView, optionally headed by a placeholder row, and
 * lets each row toggle its product as a favourite. When no_data is set, getItemCount,
 * getItemViewType and onBindViewHolder all shift by one, so position 0 is the placeholder and item
 * i sits at position i+1. Each content row is drawn by ContentViewHolder.setValue. That method
 * fills a compact row and, for open items, also appends a detail layout. A single favListener
 * serves every row's favourite icon: it sends the toggle through the app's network client, updates
 * the shared app.fav_prod set and refreshes the list through a main-looper Handler.
 */
package info.it.dgo.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.net.NetClient;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.MyAnchProd;
import info.it.dgo.ui.b.Product;
import info.it.dgo.ui.frag.MyFavProductFragment;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.ui.view.CircleTransform;
import info.it.dgo.ui.view.DialogViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that displays {@link AnchProd} items and reports clicks to the
 * specified {@link MyFavProductFragment.OnListFragmentInteractionListener}.
 */
public class MyProductRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = MyProductRecyclerViewAdapter.class.getSimpleName();
    /**
     * Receives row clicks. It is null when the adapter is built by either two-argument
     * constructor, and then a click opens the product dialog instead.
     */
    private final MyFavProductFragment.OnListFragmentInteractionListener mListener;
    Context mContext;

    /**
     * Held by reference, not copied, so changes the caller makes to its list show up after the
     * next notify call.
     */
    public List<AnchProd> mValues;

    /**
     * When true, an extra placeholder row occupies position 0 and every item moves down one
     * position.
     */
    public boolean no_data = false;
    /**
     * Pixel size of 1dp from ViewCompat.dip2px, used to scale the circular avatar transforms.
     */
    int per_dp;
    App app;
    /**
     * Bound to the main looper. Any message it receives triggers notifyDataSetChanged, and
     * runnables posted to it, such as the favourite dialog, run on the UI thread.
     */
    Handler mh;
    /**
     * One listener is shared by every row's favourite icon. It finds its row through the holder
     * stored as the icon's tag.
     */
    View.OnClickListener favListener;
    private String msgNoData = "暂时没有找到相关商品";

    /**
     * Adds the placeholder row in front of the items and redraws the whole list. For example, with
     * 3 items getItemCount becomes 4 and item 0 moves to position 1.
     */
    public void notifyNoData() {
        no_data = true;
        notifyDataSetChanged();
    }

    /**
     * Delegates to the two-argument constructor with a null list, which gives an empty list and no
     * listener.
     */
    public MyProductRecyclerViewAdapter(Context context) {
        this(context, null);
    }

    public MyProductRecyclerViewAdapter(Context context, List<AnchProd> items, MyFavProductFragment.OnListFragmentInteractionListener listener) {
        // A null list is replaced with a new empty one so later size and get calls stay valid.
        if (items != null)
            mValues = items;
        else {
            mValues = new ArrayList<>();
        }
        mListener = listener;
        mContext = context;
        per_dp = ViewCompat.dip2px(mContext, 1);
        app = App.getInst();

        mh = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notifyDataSetChanged();
            }
        };
        favListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentViewHolder holder = (ContentViewHolder)v.getTag();
                // Products wrapped as MyAnchProd are keyed by their apid and others by their own
                // id. The same key is looked up in, added to and removed from app.fav_prod.
                String pid = (holder.mItem instanceof  MyAnchProd)?((MyAnchProd)holder.mItem).getApid():holder.mItem.getId();
                boolean favd = app.fav_prod.contains(pid);
                // favState is 1 when the product is already a favourite. The request sends
                // favState^1, so 1 asks the server to remove it and 0 asks it to add it.
                int favState = favd?1:0;

                Log.d(TAG, "onClick, pid: " + pid);
                App.getInst().getNcDefault().prod_fav(pid, favState^1, new NetClient.Callback() {
                    @Override
                    public void res(boolean success, JSONObject jo) {
                        // The local set changes only after the server reports success, so a failed
                        // request leaves the favourite state as it was.
                        if(success) {
                            if (favState != 0) {
                                app.fav_prod.remove(pid);
                            } else {
                                app.fav_prod.add(pid);
                                // The confirmation dialog appears only when a favourite is added,
                                // not when one is removed.
                                showFavMsg();
                            }
                            // After the set changes, sync_ap_fav runs. The message to mh then
                            // refreshes all rows on the main looper, whichever thread delivers
                            // this callback.
                            app.sync_ap_fav();
                            mh.sendEmptyMessage(1);
                        }else{
                            // On failure only the response's msg field is logged, and the list is
                            // not refreshed.
                            Log.e(TAG, jo.optString("msg"));
                        }
                    }
                });

            }
        };
    }

    /**
     * Same setup as the three-argument constructor but with no listener, so row clicks fall back
     * to DialogViews.showProduct.
     */
    public MyProductRecyclerViewAdapter(Context context, List<AnchProd> items) {
        if (items != null)
            mValues = items;
        else {
            mValues = new ArrayList<>();
        }
        mListener = null;
        mContext = context;
        per_dp = ViewCompat.dip2px(mContext, 1);
        app = App.getInst();

        mh = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notifyDataSetChanged();
            }
        };
        favListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentViewHolder holder = (ContentViewHolder)v.getTag();
                String pid = (holder.mItem instanceof  MyAnchProd)?((MyAnchProd)holder.mItem).getApid():holder.mItem.getId();
                boolean favd = app.fav_prod.contains(pid);
                int favState = favd?1:0;

                Log.d(TAG, "onClick, pid: " + pid);
                App.getInst().getNcDefault().prod_fav(pid, favState^1, new NetClient.Callback() {
                    @Override
                    public void res(boolean success, JSONObject jo) {
                        if(success) {
                            if (favState != 0) {
                                app.fav_prod.remove(pid);
                            } else {
                                app.fav_prod.add(pid);
                                showFavMsg();
                            }
                            app.sync_ap_fav();
                            mh.sendEmptyMessage(1);
                        }else{
                            Log.e(TAG, jo.optString("msg"));
                        }
                    }
                });

            }
        };
    }

    /**
     * Posts to mh so the dialog is built and shown on the main looper even though it is called
     * from the network callback.
     */
    private void showFavMsg() {
        mh.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("提示");
                builder.setCancelable(true);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage("商品已关注成功，鸭鸭会给您最新的同类商品提醒！");
                builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog ad = builder.create();
                ad.show();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the placeholder row and exists only at position 0 while no_data is set.
        // Every other row is type 1.
        if(no_data && position == 0){
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the not-found layout only for the placeholder type. Every other row gets an
        // item_product layout and a ContentViewHolder.
        if(no_data && viewType == 0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_msg_not_found, parent, false);
            return new NoDataViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new ContentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        Log.d(TAG, "onBindViewHolder: TYPE_CONTENT");
        // The placeholder holder needs no binding here, because its text is set once in its
        // constructor.
        if(viewHolder instanceof ContentViewHolder) {
            final ContentViewHolder holder = (ContentViewHolder) viewHolder;

            // With the placeholder at position 0, adapter position p maps to item p-1. For
            // example, position 1 shows mValues.get(0).
            if (no_data) {
                holder.setValue(mValues.get(position - 1));
            } else {
                holder.setValue(mValues.get(position));
            }

            // position is captured at bind time. A click passes it, with the item and row view, to
            // mListener; without a listener it opens DialogViews.showProduct with 0 as the third
            // argument.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (null != mListener) {
                        mListener.onListFragmentInteraction(holder.mItem, position, holder.mView);
                    } else {
                        DialogViews.showProduct(mContext, holder.mItem, 0);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra row is counted for the placeholder when no_data is set. With an empty list and
        // no_data set, this gives a single placeholder row.
        return no_data?mValues.size()+1:mValues.size();
    }

    /**
     * Holds the views of one item_product row. mItem records the bound item so the shared
     * favListener and the row click handler can read it.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView tv_stat;
        SimpleDraweeView iv_image;
        TextView tv_name;
        TextView tv_price;
        TextView tv_price_front;
        TextView tv_aud;
        TextView tv_audorfan;
        TextView tv_sold;
        TextView tv_order;

        LinearLayout ll_orig;
        LinearLayout ll_root;
        ImageView iv_fav;

        ImageView iv_anchor_image;
        ImageView iv_plat_icon;
        ImageView tv_show_logo;
        AnchProd mItem;

        ContentViewHolder(View view) {
            super(view);
            mView = view;

            iv_image = (SimpleDraweeView) view.findViewById(R.id.iv_image);
            tv_show_logo = (ImageView) view.findViewById(R.id.tv_show_logo);
            iv_anchor_image = (ImageView) view.findViewById(R.id.iv_anchor_image);
            iv_plat_icon = (ImageView) view.findViewById(R.id.iv_plat_icon);

            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_stat = (TextView) view.findViewById(R.id.tv_stat);
            tv_aud = (TextView) view.findViewById(R.id.tv_aud);
            tv_price_front = (TextView) view.findViewById(R.id.tv_price_front);
            tv_price = (TextView) view.findViewById(R.id.tv_price);
            iv_fav = (ImageView) view.findViewById(R.id.iv_fav);

            ll_orig = (LinearLayout) view.findViewById(R.id.ll_orig);
            ll_root = (LinearLayout) view.findViewById(R.id.ll_root);

            // The holder is stored as the icon's tag so the shared favListener can get back the
            // row and its mItem.
            iv_fav.setOnClickListener(favListener);
            iv_fav.setTag(this);

            tv_sold = (TextView) view.findViewById(R.id.tv_sold);
            tv_order = (TextView) view.findViewById(R.id.tv_order);
            tv_audorfan = (TextView) view.findViewById(R.id.tv_audorfan);
        }

        /**
         * Binds one item in order: it picks the product, rebuilds the detail area for open items
         * and sets the status label and logo. It then fills the name, price and image, and the
         * anchor fields when an anchor exists.
         */
        void setValue(AnchProd ap) {
            mItem = ap;
            Product prod;
            // The first entry of the product list is used when the list is non-empty; otherwise
            // getProduct2 supplies the product.
            if (ap.getProduct() != null && ap.getProduct().size() > 0) {
                prod = ap.getProduct().get(0);
            } else {
                prod = ap.getProduct2();
            }
            Anchor anchor = ap.getAnchor();

            // A fresh looping animation of three 300 ms frames (900 ms per cycle) is built on
            // every bind. It is set on the logo only in the viewer cases below.
            AnimationDrawable mDrawableTimeLineA = new AnimationDrawable();
            mDrawableTimeLineA.addFrame(mContext.getResources().getDrawable(R.drawable.start_1), 300);
            mDrawableTimeLineA.addFrame(mContext.getResources().getDrawable(R.drawable.start_2), 300);
            mDrawableTimeLineA.addFrame(mContext.getResources().getDrawable(R.drawable.start_3), 300);
            mDrawableTimeLineA.setOneShot(false);

            // Open items hide the compact ll_orig row and append the detail layout into ll_root.
            // A rebound holder first drops the detail layout of its last item and shows ll_orig.
            ll_root.removeViews(1, ll_root.getChildCount() - 1);
            ll_orig.setVisibility(View.VISIBLE);
            if (mItem.isOpen()) {
                ll_orig.setVisibility(View.GONE);
                View detailView = LayoutInflater.from(mContext).inflate(R.layout.fragment_product_detail, null, false);
                TextView tv = detailView.findViewById(R.id.tv_audorfan);
                TextView tv_btn_enter = detailView.findViewById(R.id.tv_btn_enter);

                String btnText = "前往\n直播间";
                // i_status 2 with status 2 shows viewers and a live-room button. i_status 2 with
                // any other status shows fan count and a short-video button. Any other i_status
                // shows viewers, as does an item without an anchor.
                if (ap.getAnchor() != null && ap.getAnchor().i_status == 2) {

                    if (ap.getAnchor().getStatus() == 2) {
                        tv.setText("  观众");
                    } else {
                        tv.setText("  粉丝数");
                        btnText = "看\n短视频";
                    }
                } else {
                    tv.setText("  观众");
                }
                tv_btn_enter.setText(btnText);
                // The detail view is filled through DialogViews.ProdDialogHolder, which gets its
                // own favourite listener from DialogViews rather than favListener.
                DialogViews.ProdDialogHolder holder = new DialogViews.ProdDialogHolder(mContext, detailView, DialogViews.fav_click_listener(mContext));
                holder.setData(mItem, 0);
                ll_root.addView(detailView);
            }

            // The compact row follows the same rule as the detail labels. A live anchor (i_status
            // and status both 2) gets the viewer label and the running animation, and so does a
            // row with no anchor or another i_status. An anchor with i_status 2 and any other
            // status gets the fan label and the static bai image.
            if(ap.getAnchor() != null && ap.getAnchor().i_status == 2) {
                if (ap.getAnchor().getStatus() == 2) {
                    tv_audorfan.setText(" 观众");
                    tv_show_logo.setImageDrawable(mDrawableTimeLineA);
                    mDrawableTimeLineA.start();
                } else {
                    tv_audorfan.setText(" 粉丝");
                    tv_show_logo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bai));
                }
            }else {
                tv_audorfan.setText(" 观众");
                tv_show_logo.setImageDrawable(mDrawableTimeLineA);
                mDrawableTimeLineA.start();
            }
            tv_name.setText(prod.getName());
            // The price is divided by 100 and formatted with a ¥ prefix. If getPrice returns an
            // integer type, the remainder is dropped: 1999 shows ¥19.
            tv_price.setText(String.format("¥%s", String.valueOf(prod.getPrice() / 100)));

            // Only a non-empty image path is loaded into the Fresco view.
            if (!TextUtils.isEmpty(prod.getImage())) {
                iv_image.setImageURI(prod.getImage());
            }

            // Anchor fields are filled only when an anchor exists. The avatar and platform icon
            // are both cropped by CircleTransform with 18 times per_dp.
            if (null != anchor) {
                Picasso.get().load(anchor.getImage()).transform(new CircleTransform(18 * per_dp)).into(iv_anchor_image);
                Picasso.get().load(anchor.getPlatIcon()).transform(new CircleTransform(18 * per_dp)).into(iv_plat_icon);
                tv_stat.setText(String.format("%s:", anchor.getName()));
                tv_price_front.setText(String.format("%s价 ", ap.getAnchor().getPlat()));
                tv_aud.setText(ap.getAnchor().getAud() + " ");

                tv_sold.setText("");

                // The rank shown is the adapter position plus one, so position 0 shows 1.
                tv_order.setText("" + (getAdapterPosition()+1));
            }
        }
    }

    /**
     * Placeholder row whose message is fixed HTML, set once when the holder is created.
     */
    public class NoDataViewHolder extends RecyclerView.ViewHolder{
        public NoDataViewHolder(View view){
            super(view);
            TextView tv_msg = view.findViewById(R.id.tv_msg_prod_not_found);
            tv_msg.setText(Html.fromHtml("<p>未找到相关的商品!</p>"));
        }
    }


    public void setMsgNoData(String msgNoData) {
        this.msgNoData = msgNoData;
    }
}
