/*
 * Lays sections out in one position space, where each section takes a header row and then its
 * adapter's rows; a section with 3 rows takes 4 positions. sectionOf() and rowOf() walk the
 * sections, subtracting those sizes, to map a list position back. Every Adapter method goes
 * through that mapping. View types are 0 for headers, and each section's own types are shifted
 * past the types of all earlier sections.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.util.ArrayList;

/**
 * Joins several adapters into one list, each preceded by a disabled header row (icon and title).
 * Row ids are those of the inner adapters; getIdAt tells which section a row belongs to.
 */
public class SectionedAdapter extends BaseAdapter {

    /** View type of header rows; inner adapters' types follow it. */
    private static final int TYPE_HEADER = 0;

    /**
     * headers and sections are parallel lists: index s in one pairs with index s in the other.
     */
    private final ArrayList<ActionItem> headers = new ArrayList<ActionItem>();
    private final ArrayList<Adapter> sections = new ArrayList<Adapter>();
    private final LayoutInflater inflater;
    private final FontSpan headerFont;

    public SectionedAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.headerFont = new FontSpan(context, "wpb.ttf", 0.0F);
    }

    /**
     * Sections must be added before the adapter is given to a list, which reads the view type
     * count only once.
     */
    public void addSection(ActionItem header, Adapter section) {
        headers.add(header);
        sections.add(section);
    }

    /**
     * Returns the section id of the row's section: the SizeProvider id of its adapter, or the
     * section's index for an adapter that is no SizeProvider.
     */
    public int getIdAt(int position) {
        int s = sectionOf(position);
        Adapter section = sections.get(s);
        return section instanceof SizeProvider ? ((SizeProvider) section).getSectionId() : s;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter section : sections) {
            // The 1 counts the section's header, so an empty section still takes one row.
            count += 1 + section.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int s = sectionOf(position);
        int row = rowOf(position);
        // Example: with sections of 2 and 3 rows, position 3 is the second header, so
        // headers.get(1) is returned.
        return row < 0 ? headers.get(s) : sections.get(s).getItem(row);
    }

    /**
     * The inner adapter's id; header rows have none.
     */
    @Override
    public long getItemId(int position) {
        int row = rowOf(position);
        return row < 0 ? AdapterView.INVALID_ROW_ID : sections.get(sectionOf(position)).getItemId(row);
    }

    @Override
    public int getViewTypeCount() {
        // The count starts at 1 for the header type.
        int count = 1;
        for (Adapter section : sections) {
            count += section.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int s = sectionOf(position);
        int row = rowOf(position);
        if (row < 0) {
            return TYPE_HEADER;
        }
        // Example: the first two sections have 2 and 1 view types; a row in section 2 whose own
        // type is 0 gets 1 + 2 + 1 + 0 = 4.
        int type = 1;
        for (int i = 0; i < s; i++) {
            type += sections.get(i).getViewTypeCount();
        }
        return type + sections.get(s).getItemViewType(row);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int row = rowOf(position);
        if (row < 0) {
            return false;
        }
        Adapter section = sections.get(sectionOf(position));
        // Adapters that are not ListAdapters cannot report isEnabled, so their rows count as
        // enabled.
        return !(section instanceof ListAdapter) || ((ListAdapter) section).isEnabled(row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int s = sectionOf(position);
        int row = rowOf(position);
        if (row >= 0) {
            return sections.get(s).getView(row, convertView, parent);
        }
        // A recycled view here is a header view, because the list only hands back views of the
        // same type.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wl01_drawer_list_section, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.v01_img_section_list_item_ic))
                .setImageDrawable(headers.get(s).getIcon());
        ((TextView) convertView.findViewById(R.id.v01_txt_section_list_item_title))
                .setText(headerFont.toSpannable(headers.get(s).getTitle()));
        return convertView;
    }

    /** Index of the section that owns the row. */
    private int sectionOf(int position) {
        for (int s = 0; s < sections.size(); s++) {
            int size = 1 + sections.get(s).getCount();
            if (position < size) {
                return s;
            }
            position -= size;
        }
        // By now position has had every section's size subtracted, so the message shows how far
        // past the last row it was.
        throw new IndexOutOfBoundsException("position " + position);
    }

    /** Row inside the owning section, or -1 for its header. */
    private int rowOf(int position) {
        for (Adapter section : sections) {
            int size = 1 + section.getCount();
            if (position < size) {
                // Position 0 of a section is its header, which gives -1.
                return position - 1;
            }
            position -= size;
        }
        throw new IndexOutOfBoundsException("position " + position);
    }
}
