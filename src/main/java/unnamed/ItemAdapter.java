/*
 * Adapts a list of drawer actions to list rows, inflating each row view once and reusing it
 * through a view holder. getSectionId tells the drawer which section the rows belong to. Titles
 * are drawn with a font span that is built once per adapter.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.util.ArrayList;

/**
 * One section of a drawer menu: icon and title rows. The item id is the ActionItem's own id.
 */
public class ItemAdapter extends BaseAdapter implements SizeProvider {

    private final int sectionId;
    private final ArrayList<ActionItem> items;
    private final LayoutInflater inflater;
    private final FontSpan titleFont;

    /**
     * Keeps the caller's list, so later changes show after notifyDataSetChanged.
     */
    public ItemAdapter(int sectionId, ArrayList<ActionItem> items, Context context) {
        this.sectionId = sectionId;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.titleFont = new FontSpan(context, "wpb.ttf", 0.0F);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions are not used as ids, so an id stays with its action when the list changes.
        return items.get(i).getId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated without being attached to the parent, because the list attaches it
        // itself. Its child views are looked up once and kept in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wl01_drawer_list_item_action, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.v01_img_action_list_item_ic);
            holder.title = (TextView) convertView.findViewById(R.id.v01_txt_action_list_item_title);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses the stored holder, so findViewById is not called on every
            // bind.
            holder = (ViewHolder) convertView.getTag();
        }
        // Both icon and title are set on every bind, so a recycled row never shows stale content.
        holder.icon.setImageDrawable(items.get(i).getIcon());
        holder.title.setText(titleFont.toSpannable(items.get(i).getTitle()));
        return convertView;
    }

    @Override
    public int getSectionId() {
        return sectionId;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
    }
}
