package info.it.dgo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.it.dgo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keyword tags for a FlowViewGroup. Each tag is an item_tag view whose TextView tv holds the
 * keyword; a tap passes the tag view to the listener given here.
 */
public class MyTagAdapter extends BaseAdapter {

    private Context context;
    private View.OnClickListener listener;
    private List<String> data = new ArrayList<>();

    public MyTagAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the keywords; null clears them. Call notifyDataSetChanged afterwards.
     */
    public void setData(List<String> data) {
        this.data = data == null ? new ArrayList<String>() : data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_tag, parent, false);
        }
        // findViewById also matches the root itself when the root is the tv TextView.
        TextView tv = view.findViewById(R.id.tv);
        tv.setText(data.get(position));
        view.setOnClickListener(listener);
        return view;
    }
}
