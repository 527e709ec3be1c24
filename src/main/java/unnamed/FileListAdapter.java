/*
 * Binds a list of file entries to drawer rows, showing each entry's modification time, its size in
 * bytes with a unit suffix, its location and its name. The adapter keeps the list it was given and
 * reads from it on every call, so getCount and getView follow later changes to that list. Rows are
 * recycled through a view holder stored in each row's tag.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.util.ArrayList;

/** Connects files entry list with view */
public class FileListAdapter extends ArrayAdapter<Object> {
    /**
     * Caches the four text views of one row so that a recycled row skips findViewById.
     */
    static class FileViewHolder {
        TextView attrView;
        TextView sizeView;
        TextView pathView;
        TextView nameView;
    }

    private Context context;
    private ArrayList<FileEntry> files;
    private String sizeUnit;
    private LayoutInflater inflater;

    /**
     * The superclass is given no items; counting and lookup are overridden to read files instead.
     */
    public FileListAdapter(ArrayList<FileEntry> files, Context c) {
        super(c, R.layout.wl02_drawer_list_item_files);
        this.files     = files;
        this.context   = c;
        this.inflater  = (LayoutInflater)this.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        );
        this.sizeUnit  = HexFormat.unitSuffix(HexFormat.SizeUnit.BYTES);
    }

    @Override
    public int getCount() {
        return this.files.size();
    }

    @Override
    public Object getItem(int position) {
        return this.files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an entry's id changes when entries before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;

        // A null convertView means there is no row to reuse, so one is inflated and a new holder
        // is set as its tag; otherwise the holder set here earlier is read back.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.wl02_drawer_list_item_files, parent, false);
            holder = new FileViewHolder();
            holder.attrView = (TextView)convertView.findViewById(R.id.v02_txt_files_list_item_attr);
            holder.sizeView = (TextView)convertView.findViewById(R.id.v02_txt_files_list_item_size);
            holder.pathView = (TextView)convertView.findViewById(R.id.v02_txt_files_list_item_path);
            holder.nameView = (TextView)convertView.findViewById(R.id.v02_txt_files_list_item_name);
            convertView.setTag(holder);
        }
        else {
            holder = (FileViewHolder)convertView.getTag();
        }
        // A new FontSpan is built for each field on every bind: the name uses wpb.ttf and the
        // other fields use wp.ttf. Size is the raw byte count with the suffix appended, for
        // example 2048 followed by the byte unit.
        holder.attrView.setText(new FontSpan(this.context, "wp.ttf", 0.0f)
                .toSpannable(this.files.get(position).getModifiedText()));
        holder.sizeView.setText(new FontSpan(this.context, "wp.ttf", 0.0f)
                .toSpannable(this.files.get(position).getSize() + this.sizeUnit));
        holder.pathView.setText(new FontSpan(this.context, "wp.ttf", 0.0f)
                .toSpannable(this.files.get(position).getLocation()));
        holder.nameView.setText(new FontSpan(this.context, "wpb.ttf", 0.0f)
                .toSpannable(this.files.get(position).getName()));
        return convertView;
    }
}
