/*
 * Fills one adapter-view row per Product, using the layout resource given to the constructor.
 * getView reuses a recycled row when one is passed in and reads its ViewHolder from the view tag.
 * It inflates and tags a new row only when convertView is null. ViewHolder.setValue then writes
 * the product's name, seller count and price.
 */
package info.it.dgo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import info.it.dgo.R;
import info.it.dgo.ui.b.Product;

import java.util.List;

public class ProdListAdapter extends ArrayAdapter<Product> {
    Context context;
    List<Product> data;
    int view_res_id;

    public ProdListAdapter(Context context, int resource, List<Product> objects) {
        super(context, resource, objects);
        this.context = context;
        this.view_res_id = resource;
        // data holds the same list that was passed to ArrayAdapter, not a copy.
        this.data = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Product item = getItem(position);
        ProdListAdapter.ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(view_res_id, parent, false);
            holder = new ProdListAdapter.ViewHolder().bind(convertView);
            convertView.setTag(holder);
        } else {
            // 通过tag找到缓存布局
            holder = (ViewHolder) convertView.getTag();
        }

        // Name, sellers and price.
        holder.setValue(item);

        return convertView;
    }


    class ViewHolder{
        ImageView iv_image;
        TextView tv_name;
        TextView tv_stat;
        TextView tv_price;
        Button btn_compare;

        /**
         * Looks up only the name, stat and price views, which are the ones setValue fills.
         */
        ViewHolder bind(View view){
            tv_name = view.findViewById(R.id.tv_name);
            tv_stat = view.findViewById(R.id.tv_stat);
            tv_price = view.findViewById(R.id.tv_price);

            return this;
        }

        void setValue(Product prod) {
            tv_name.setText(prod.getName());
            tv_stat.setText("在售主播：" + prod.getSales());

            // The price is divided by 100 and shown without a currency sign. If getPrice returns
            // an integer type, the remainder is dropped: 1999 shows 19.
            tv_price.setText(String.valueOf(prod.getPrice()/100));
        }
    }
}
