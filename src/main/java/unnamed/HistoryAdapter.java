/*
 * Shows history items in drawer rows, each with the item's mfc name and device name. It reads from
 * the list it was given, so whoever changes that list must call notifyDataSetChanged, as
 * RecentList.refresh does. Row views are reused through a holder kept in each view's tag.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {
    /**
     * Both spans are made once in the constructor and reused for every row: wp.ttf for the mfc
     * name and wpb.ttf for the device name.
     */
    private FontSpan primaryFont;
    private FontSpan secondaryFont;
    static class HistoryViewHolder {
        TextView mfcName;
        TextView deviceName;
    }
    private ArrayList<HistoryItem> items;
    private LayoutInflater inflater;
    
    HistoryAdapter(ArrayList<HistoryItem> items, Context context) {
        this.items = items;
        this.inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        this.primaryFont   = new FontSpan(context, "wp.ttf", 0.0f);
        this.secondaryFont = new FontSpan(context, "wpb.ttf", 0.0f);
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's own id, not its position; DrawerNavListener casts it to int to
        // choose the device to launch.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder;
        
        // A new row is inflated and tagged only when there is none to recycle; a recycled row
        // already carries its holder.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.wl99_drawer_list_item_history, parent, false);
            holder = new HistoryViewHolder();
            holder.mfcName    = (TextView) convertView.findViewById(R.id.v99_txt_history_list_item_mfcname);
            holder.deviceName = (TextView) convertView.findViewById(R.id.v99_txt_history_list_item_devname);
            convertView.setTag(holder);
        }
        else {
            holder = (HistoryViewHolder)convertView.getTag();
        }
        holder.mfcName.setText(primaryFont.toSpannable(items.get(position).getMfcName()));
        holder.deviceName.setText(secondaryFont.toSpannable(items.get(position).getDeviceName()));
        return convertView;
    }
}
