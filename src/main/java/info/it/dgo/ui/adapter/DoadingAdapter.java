/*
 * ListView adapter that shows an array of strings as check boxes, ticking every row whose text
 * equals tag. A null array yields zero rows. Views are recycled through a holder stored in the
 * view's tag.
 */
package info.it.dgo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import info.it.dgo.R;

public class DoadingAdapter extends BaseAdapter {

    private String[] list;
    private Context context;
    String tag ;



    /**
     * Leaves list null, so getCount returns 0 and no rows are requested.
     */
    public DoadingAdapter() {
    }

    public DoadingAdapter(String[] list, Context context, String tag) {
        this.list= list;
        this.context= context;
        this.tag= tag;
    }

    public int getCount() {
        if(list == null) {
            return 0;
        }
        return list.length;
    }

    public Object getItem(int position) {
        return list[position];
    }

    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        String str= list[position];
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with no parent, so the item root's layout parameters are not applied.
            convertView= LayoutInflater.from(context).inflate( R.layout.list_item_doading, null );
            viewHolder.text= convertView.findViewById(R.id.text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.text.setText(str);
        // Every branch sets the checked state, so a recycled view never keeps the previous row's
        // tick. An empty tag, as isEmpty defines it, leaves all rows unchecked.
        if(isEmpty(tag)) {
            viewHolder.text.setChecked(false);
        }else{
            if(str.equals(tag)){
                viewHolder.text.setChecked(true);
            }else{
                viewHolder.text.setChecked(false);
            }
        }
        return convertView;
    }

    // Treats null, blank and the literal "null" as empty
    public static boolean isEmpty(String s) {
        // Trimming makes "   " count as empty, and the exact text "null" also counts, while " x"
        // does not.
        return s == null || s.length() <= 0 || s.trim().equals("") || s.trim().equals(" ") || s.equals("null");
    }

    class ViewHolder{

        CheckBox text;
    }
}
