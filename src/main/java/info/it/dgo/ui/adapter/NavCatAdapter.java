/*
 * Shows a list of NavCat categories as text tabs and highlights the ones marked focused. Every tab
 * shares one click listener supplied by the caller, which can read the tab's position from the
 * TextView's tag. The caller's list is kept by reference, and setData and dataAdd change it
 * without notifying. The caller must therefore call a notify method afterwards to redraw.
 */
package info.it.dgo.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.R;
import info.it.dgo.ui.b.NavCat;

import java.util.List;

public class NavCatAdapter extends RecyclerView.Adapter<NavCatAdapter.ViewHolder> {
    private final String TAG = "NavCatAdapter";
    private Context context;
    View.OnClickListener listener;
    List<NavCat> data;

    public NavCatAdapter(Context context, List<NavCat> data, View.OnClickListener listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    public List<NavCat> getData() {
        return data;
    }

    public void setData(List<NavCat> data) {
        this.data = data;
    }

    /**
     * Appends to the end of the current list only the categories whose isHot is true and drops the
     * rest. For example, three new entries of which one is hot add one row.
     */
    public void dataAdd(List<NavCat> newList){
        for(NavCat cat : newList){
            if(cat.isHot()){
                getData().add(cat);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        TextView cat_name;
        ViewHolder(View itemView) {
            super(itemView);
            cat_name = itemView.findViewById(R.id.cat_name);
        }

        /**
         * Both style branches are needed because views are recycled. A tab that was focused must
         * have its style cleared when it is rebound to an unfocused category.
         */
        void setValue(int position){
            NavCat navCat = data.get(position);
            cat_name.setText(navCat.getName());
            // The position tag lets the shared listener tell which tab was clicked.
            cat_name.setTag(position);
            if(navCat.focused){
                setFocusedStyle(cat_name);
            }else {
                clearFocusedStyle(cat_name);
            }
            cat_name.setOnClickListener(listener);
        }
    }

    @Override
    public NavCatAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_cat, parent, false);
        return new NavCatAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NavCatAdapter.ViewHolder holder, int position) {
        // 将数据和控件绑定
        holder.setValue(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private void setFocusedStyle(TextView focusItem){
        focusItem.setBackground(context.getResources().getDrawable(R.drawable.bg_cat_selected));
        TextPaint paint = focusItem.getPaint();
        paint.setFakeBoldText(true);
    }

    /**
     * Undoes the focused look fully: no background, black text, zero padding and normal weight.
     */
    private void clearFocusedStyle(TextView lastFocusedItem){
        lastFocusedItem.setBackground(null);
        int color = Color.parseColor("#000000");
        lastFocusedItem.setTextColor(color);
        lastFocusedItem.setPadding(0, 0, 0, 0);
        TextPaint paint = lastFocusedItem.getPaint();
        paint.setFakeBoldText(false);
    }
}
