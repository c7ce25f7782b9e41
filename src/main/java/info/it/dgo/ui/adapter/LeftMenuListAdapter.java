/*
 * Builds an accordion menu of categories. Each row shows a main category with its icon and, below
 * it, its sub-categories laid out four per horizontal line. Callers fill the list returned by
 * getData and then notify the adapter. Tapping a main row's button flips the category's hide flag
 * and shows or hides its sub-category container. The flag is reapplied on every bind, so the
 * expanded state survives recycling. Tapping a sub-category opens SearchResultActivity with its
 * name and id.
 */
package info.it.dgo.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import info.it.dgo.R;
import info.it.dgo.ui.activity.SearchResultActivity;
import info.it.dgo.ui.b.NavCat;
import info.it.dgo.ui.utils.ViewCompat;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuListAdapter extends RecyclerView.Adapter<LeftMenuListAdapter.ViewHolder> {
    private static final String TAG = LeftMenuListAdapter.class.getSimpleName();
    /**
     * Starts empty and is filled through getData. Rows appear only after the caller calls a notify
     * method.
     */
    private List<NavCat> data = new ArrayList<>();

    /**
     * Pixels in one dp; scales the 10 dp top and bottom margins of each sub-category line.
     */
    int per_dp;

    private View.OnClickListener clickListener;

    private Context context;

    public LeftMenuListAdapter(Context ctx, View.OnClickListener clickListener) {
        context = ctx;
        this.clickListener = clickListener;
        per_dp = ViewCompat.dip2px(context, 1f);
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<NavCat> getData() {
        return data;
    }

    @Override
    public LeftMenuListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_cat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LeftMenuListAdapter.ViewHolder holder, int position) {
        // The position is passed so each sub-category label can carry its main row's index as a
        // tag.
        holder.setValue(data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ImageView iv_cat_icon;
        TextView main_cat_name;
        LinearLayout ll_sub_cats;     // 二级分类
        LinearLayout ll_btn_cat_main;       // 主分类手风琴按钮

        /**
         * The bound category. main_cat_click_listener reaches it through the button's tag to read
         * and flip its hide flag.
         */
        NavCat mValue;
        /**
         * Cells per line. The last line is padded with empty cells up to this count.
         */
        int SUB_CAT_LINE_SIZE = 4;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mView = itemView;
            iv_cat_icon = itemView.findViewById(R.id.iv_cat_icon);
            main_cat_name = itemView.findViewById(R.id.main_cat_name);
            ll_sub_cats = itemView.findViewById(R.id.ll_sub_cats);
            ll_btn_cat_main = itemView.findViewById(R.id.ll_btn_cat_main);
        }

        public void setValue(NavCat nc, final int position) {
            mValue = nc;

            // set content
            main_cat_name.setText(mValue.getName());
            // The icon is loaded only when getIcon is non-empty, using the address from iconUrl. A
            // failed load shows R.drawable.fail.
            if (!TextUtils.isEmpty(mValue.getIcon())) {
                String url = mValue.iconUrl();
                Picasso.get().load(Uri.parse(url)).placeholder(R.drawable.fail).into(iv_cat_icon);
            }

            // set expand button
            ll_sub_cats.removeAllViews();
            // The container was just emptied because recycled holders still carry the previous
            // item's sub-category lines. Each row is expanded or collapsed as its item's hide flag
            // says.
            ll_sub_cats.setVisibility(mValue.isHide() ? View.GONE : View.VISIBLE);

            // Only categories with at least one sub-category get the toggle listener and the
            // sub-category lines.
            if (mValue.getSub() != null && mValue.getSub().size() > 0) {
                // The tag holds this holder, so the shared listener can find the right container
                // and category.
                ll_btn_cat_main.setTag(this);
                ll_btn_cat_main.setOnClickListener(main_cat_click_listener);
                List<NavCat> sub_cats = mValue.getSub();

                int lineSize = SUB_CAT_LINE_SIZE;

                LinearLayout ll_one_line = null;
                for (int i = 0; i < sub_cats.size(); i++) {
                    final NavCat sncat = sub_cats.get(i);

                    // A new line starts at indexes 0, 4, 8 and so on. For example, 6
                    // sub-categories give two lines: indexes 0 to 3 in the first and 4 to 5 in the
                    // second.
                    if (i % lineSize == 0) {    // 每行4个
                        ll_one_line = new LinearLayout(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 10 * per_dp, 0, 10 * per_dp);
                        ll_one_line.setLayoutParams(params);
                        ll_one_line.setOrientation(LinearLayout.HORIZONTAL);
                        ll_sub_cats.addView(ll_one_line);
                    }

                    // Each cell has weight 1, so the cells in a line split the line's spare width
                    // evenly.
                    final TextView tv_i = new TextView(context);
                    tv_i.setText(sncat.getName());
                    tv_i.setTag(sncat.getId());
                    tv_i.setTextColor(Color.WHITE);
                    tv_i.setGravity(Gravity.CENTER_VERTICAL);
                    tv_i.setTextSize(13.33f);
                    LinearLayout.LayoutParams params_item = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    tv_i.setLayoutParams(params_item);
                    ll_one_line.addView(tv_i);

                    // 进入2级分类内容页
                    tv_i.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the search screen with extras kw (the label text), cid (the
                            // sub-category id) and type 0.
                            Intent intent = new Intent(context, SearchResultActivity.class);
                            intent.putExtra("kw", tv_i.getText().toString());
                            intent.putExtra("cid", sncat.getId());
                            intent.putExtra("type", 0);
                            context.startActivity(intent);
                        }
                    });
                    // Replaces the id tag set above, so the label's tag ends up as the main row's
                    // position. The click handler reads the id from sncat instead.
                    tv_i.setTag(position);

                }

                // 填充剩余空间
                int layout_cnt = ll_one_line.getChildCount();
                // Pads only the last line. With 6 sub-categories that line holds 2 cells, so 2
                // empty weighted cells are added and its real cells are spaced as in a full line.
                for(int i=0; i < lineSize - layout_cnt; i++) {
                    TextView tv_dummy = new TextView(context);
                    tv_dummy.setText("");
                    LinearLayout.LayoutParams params_item_dum = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    tv_dummy.setLayoutParams(params_item_dum);
                    ll_one_line.addView(tv_dummy);
                }

            }
        }


    }


    /**
     * Shared by every row. It reads the holder from the view's tag, shows or hides that row's
     * sub-category container, and stores the new state in the category so the next bind restores
     * it.
     */
    View.OnClickListener main_cat_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewHolder vh = (ViewHolder) view.getTag();
            // A view without a holder tag is ignored.
            if (vh != null) {
                if (vh.mValue.isHide()) {
                    vh.ll_sub_cats.setVisibility(View.VISIBLE);
                    vh.mValue.setHide(false);

                } else {
                    vh.ll_sub_cats.setVisibility(View.GONE);
                    vh.mValue.setHide(true);

                }
            }
        }
    };

}
