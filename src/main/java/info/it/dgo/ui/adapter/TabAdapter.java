/*
 * Shows a row of tab icons from a TabBean list, drawing the selected tab larger with a looping
 * three-frame star animation. A tap rebuilds the list so the tapped tab is the one selected and
 * refreshes the row. Tabs other than the first two show a toast and, one second later, the
 * selection snaps back to the first tab.
 */
package info.it.dgo.ui.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import info.it.dgo.R;
import info.it.dgo.ui.b.TabBean;

import java.util.ArrayList;
import java.util.List;

public class TabAdapter extends RecyclerView.Adapter<TabAdapter.ViewHolder> {
    Context mContext;
    /**
     * The caller's list is kept and refilled in place on taps, so the caller sees selection
     * changes.
     */
    List<TabBean> list;
    public TabAdapter(Context mContext, List<TabBean> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return  new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab_image,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.setValue(position);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }
    class ViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout rl_root;
        RelativeLayout rl_bg;
        SimpleDraweeView sm_icon;
        ImageView iv_start;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rl_root = itemView.findViewById(R.id.rl_root);
            rl_bg = itemView.findViewById(R.id.rl_bg);
            sm_icon = itemView.findViewById(R.id.sm_icon);
            iv_start = itemView.findViewById(R.id.iv_start);
        }

        void setValue(final int position){
            // Sizes are raw pixels set on the icon's own params: 140 by 150 when selected, 130 by
            // 130 otherwise; rl_bg is hidden in both cases.
            ViewGroup.LayoutParams params = sm_icon.getLayoutParams();
            if(list.get(position).isSelect()){
                rl_bg.setVisibility(View.GONE);
                iv_start.setVisibility(View.VISIBLE);
                params.width=140;
                params.height=150;
            }else{
                rl_bg.setVisibility(View.GONE);
                params.width=130;
                params.height=130;
                rl_bg.setVisibility(View.GONE);
                iv_start.setVisibility(View.GONE);
            }
            sm_icon.setLayoutParams(params);
            sm_icon.setBackgroundResource(list.get(position).getImage());
            sm_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only positions 0 and 1 count as open; any other tap gets the toast and the
                    // later reset.
                    if(position!=0&&position!=1){
                        Toast.makeText(mContext, "鸭鸭提醒您：板块即将开放，敬请期待！", Toast.LENGTH_SHORT).show();
                    }
                    iv_start.setVisibility(View.VISIBLE);
                    // Fresh beans copy just the image and selection, with exactly one marked
                    // selected, the tapped position.
                    List<TabBean> beans=new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        TabBean tabBean = new TabBean();
                        tabBean.setImage(list.get(i).getImage());
                        if(i==position){
                            tabBean.setSelect(true);
                        }else{
                            tabBean.setSelect(false);
                        }
                        beans.add(tabBean);
                    }
                    // clear plus addAll keeps the same list instance the caller holds.
                    list.clear();
                    list.addAll(beans);
                    notifyDataSetChanged();
                    if(position!=0&&position!=1){
                        // The no-argument Handler posts to the current thread's looper; after 1000
                        // ms the list is rebuilt with position 0 selected.
                        final android.os.Handler handler=new android.os.Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                iv_start.setVisibility(View.VISIBLE);
                                List<TabBean> beans=new ArrayList<>();
                                for (int i = 0; i < list.size(); i++) {
                                    TabBean tabBean = new TabBean();
                                    tabBean.setImage(list.get(i).getImage());
                                    if(i==0){
                                        tabBean.setSelect(true);
                                    }else{
                                        tabBean.setSelect(false);
                                    }
                                    beans.add(tabBean);
                                }
                                list.clear();
                                list.addAll(beans);
                                notifyDataSetChanged();
                            }
                        }, 1000);
                    }



                }
            });
            // Each bind builds a new looping animation of three 300 ms frames and starts it, even
            // when the star view is hidden.
            AnimationDrawable animationDrawable = new AnimationDrawable();
            animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.start_1), 300);
            animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.start_2), 300);
            animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.start_3), 300);
            animationDrawable.setOneShot(false);
            iv_start.setImageDrawable(animationDrawable);
            animationDrawable.start();
        }
    }
}
