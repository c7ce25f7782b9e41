/*
 * Feeds a RecyclerView with entries that each pair an anchor with a product list, and can put a
 * message row in front of them. getItemViewType, onCreateViewHolder, onBindViewHolder and
 * getItemCount all read the shared no_data flag. While it is set, position 0 is the message row
 * and the entries start one position later. While it is clear, at most the first three entries are
 * shown. ContentViewHolder fills a row from the anchor and the first product, and wires the enter
 * button to AppUtils.enterLiveRoom; taps on the whole row go to the optional fragment listener.
 */
package info.it.dgo.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import info.it.dgo.R;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.Product;
import info.it.dgo.ui.frag.ProductFragment;
import info.it.dgo.ui.utils.ViewCompat;
import info.it.dgo.ui.view.CircleTransform;
import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.r.MiuiUtils;

import java.util.ArrayList;
import java.util.List;

public class DuckAssistListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = DuckAssistListAdapter.class.getSimpleName();
    /**
     * Optional. The two-argument constructor passes null, and the row click handler then does
     * nothing.
     */
    private final ProductFragment.OnListFragmentInteractionListener mListener;

    //---------------------------------------------------------------------------------
    // 显示数据变量
    public List<AnchProd> mValues;

    Context mContext;
    /**
     * When true, position 0 becomes the message row, every entry index shifts by one, and the
     * three-row cap in getItemCount no longer applies.
     */
    boolean no_data = false;
    /**
     * Read once, when a NoDataViewHolder is constructed. A null value selects the built-in HTML
     * message, and holders already built keep their old text.
     */
    private String msgNoData;

    /**
     * Any message posted here, whatever its contents, triggers notifyDataSetChanged on the looper
     * of the thread that built the adapter.
     */
    Handler mh;
    /**
     * Pixels in one dp, used to scale the CircleTransform argument to the screen density.
     */
    int per_dp;

    // 提供数据时使用此构造函数
    public DuckAssistListAdapter(Context context, List<AnchProd> prods) {
        // Delegates with a null listener, so row taps are ignored.
        this(context, null, prods);
    }

    public DuckAssistListAdapter(Context context, ProductFragment.OnListFragmentInteractionListener listener, List<AnchProd> prods) {
        mListener = listener;
        // A null list is replaced by an empty one, so size and get never see null. A non-null list
        // is kept by reference, so later changes to it show after a notify.
        if (prods != null) {
            mValues = prods;
        } else {
            mValues = new ArrayList<AnchProd>();
        }
        mContext = context;
        per_dp = ViewCompat.dip2px(mContext, 1f);

        mh = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                DuckAssistListAdapter.this.notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with no_data set and two entries, positions 0, 1 and 2 give TYPE_NODATA,
        // TYPE_CONTENT and TYPE_CONTENT.
        return (no_data && position == 0) ? TYPE_NODATA
                : TYPE_CONTENT;

    }

    final int TYPE_NODATA = 0, TYPE_CONTENT = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewpType) {
        // Type 0 inflates the message layout only while no_data is set; every other case gets a
        // product row.
        if (no_data && viewpType == TYPE_NODATA) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.li_msg_not_found, viewGroup, false);
            return new NoDataViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dv_duck_product, viewGroup, false);
            return new ContentViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Log.d(TAG, "onBindViewHolder: TYPE_CONTENT");
        // Message rows need no binding, because their text was fixed when the holder was built.
        if (holder instanceof ContentViewHolder) {
            // Subtract one while the message row occupies position 0.
            if (no_data) {
                ((ContentViewHolder) holder).setValue(mValues.get(position - 1));
            } else {
                ((ContentViewHolder) holder).setValue(mValues.get(position));
            }

            ((ContentViewHolder) holder).mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    if (null != mListener) {
                        // position is the value captured at bind time, passed along with the bound
                        // item and the row view.
                        mListener.onListFragmentInteraction(((ContentViewHolder) holder).mItem, position, ((ContentViewHolder) holder).mView);
                    }
                }
            });
        }
    }


    /**
     * Example: five entries give 3 rows with no_data clear, and 6 rows (the message plus all five)
     * with it set.
     */
    @Override
    public int getItemCount() {
        // 最多显示3个
        return no_data ? (mValues.size() + 1) : Math.min(mValues.size(), 3);
    }


    /**
     * Affects only message holders created after this call.
     */
    public void setMsgNoData(String msg_not_found) {
        this.msgNoData = msg_not_found;
    }


    //---------------------------------------------------------------------------------
    // ViewHolders


    public class ContentViewHolder extends RecyclerView.ViewHolder {

        final View mView;

        ImageView iv_anchor_image;
        TextView tv_name;
        TextView tv_anchor_name;
        TextView tv_aud;
        TextView tv_price;
        TextView tv_btn_enter;

        public AnchProd mItem;

        public ContentViewHolder(View view) {
            super(view);
            mView = view;

            iv_anchor_image = view.findViewById(R.id.iv_anchor_image);
            tv_name = view.findViewById(R.id.tv_name);        // 产品名
            tv_anchor_name = view.findViewById(R.id.tv_anchor_name);
            tv_aud = view.findViewById(R.id.tv_aud);        // 观众/粉丝
            tv_price = view.findViewById(R.id.tv_price);
            tv_btn_enter = view.findViewById(R.id.tv_btn_enter);
        }

        /**
         * Reads only the first element of getProduct(), so the list needs at least one product.
         * The price is shown as getPrice() divided by 100, behind a yuan sign.
         */
        void setValue(final AnchProd ap) {
            // Kept so the row click listener can hand the bound entry back to mListener.
            mItem = ap;

            Product product = ap.getProduct().get(0);
            final Anchor anchor = ap.getAnchor();

            // 显示
            tv_name.setText(product.getName());
            tv_anchor_name.setText(anchor.getName());
            // Appending an empty string turns the audience value into text for setText.
            tv_aud.setText(anchor.getAud() + "");
            tv_price.setText(String.format("¥%s", String.valueOf(product.getPrice() /  100)));

            // Picasso loads the avatar asynchronously and puts it into the view once it arrives.
            if (anchor != null)
                Picasso.get().load(anchor.getImage()).transform(new CircleTransform(18 * per_dp))
                        .into(iv_anchor_image);

            // 进入直播室按钮
            tv_btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On Xiaomi or Redmi devices, entry first needs AppUtils.isAllowed. Without
                    // that, a long toast asks for a background pop-up permission and the MIUI
                    // permission screen opens instead of the room.
                    if(android.os.Build.BRAND.equals("Xiaomi") || android.os.Build.BRAND.equals("Redmi")) {
                        if (AppUtils.isAllowed(mContext)) {
                            AppUtils.enterLiveRoom(mContext, ap);
                        } else {
                            Toast.makeText(mContext, "请打开\"后台弹出界面\"权限开关，以正常返回找货鸭app", Toast.LENGTH_LONG).show();
                            MiuiUtils.goToMiuiPermissionActivity_V8(mContext);
                        }
                    } else
                        AppUtils.enterLiveRoom(mContext, ap);
                }
            });
        }
    }


    /**
     * Sets its text once in the constructor, so rebinding never changes it.
     */
    public class NoDataViewHolder extends RecyclerView.ViewHolder {

        public NoDataViewHolder(View view) {
            super(view);

            TextView tv_msg_prod_not_found = view.findViewById(R.id.tv_msg_prod_not_found);
            String msg = msgNoData;
            // The message set through setMsgNoData, else fixed HTML, rendered through Html.fromHtml.
            tv_msg_prod_not_found.setText(Html.fromHtml(msg != null ? msg : "<p>未找到相关的商品!</p>"));
        }
    }


}
