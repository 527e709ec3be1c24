/*
 * Shows a dark dialog that lets the user browse folders and pick one file to load, starting in the
 * storage's firmware directory. The constructor builds the title and fixes the dialog height.
 * show() then inflates the layout, or falls back to bare widgets if inflation fails, wires the
 * back button and list taps, and presents the dialog. Navigation and selection share the mutable
 * currentPath, files and selectedIndex fields, and refreshList refills files in place so the
 * single FileListAdapter shows the new listing. The listener set by setListener receives the
 * chosen File on Load, or -1 on cancel or when nothing is selected; while it is null nothing is
 * reported.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wizardprog.mobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import su.norlarel.wizardprog.WPA9n;

public final class FileLoadDialog {
    
    /**
     * Passed back unchanged as the first argument of every onResult call, so one listener can tell
     * several dialogs apart.
     */
    private int dialogId;
    private Context context;
    private TextView pathText;
    private ImageButton backButton;
    private ListView fileList;
    /**
     * Position in files of the highlighted file, or -1 when none; reset on every folder change
     * because positions refer to the old listing.
     */
    private int selectedIndex = -1;
    /**
     * Backing list shared with the adapter; it is cleared and refilled, never replaced, so the
     * adapter keeps seeing the current listing.
     */
    private List<File> files = new ArrayList<>();
    private ValueCallback listener;
    private String title;
    private String currentPath;
    private Drawable folderIcon;
    private Drawable fileIcon;
    private int dialogHeight;
    
    public FileLoadDialog(final int id, final Context ctx, final DeviceMode mode) {
        dialogId = id;
        context = ctx;
        listener = null;
        // The title is the base title, a space, then either the config label or the buffer
        // template filled with the mode's label.
        final StringBuilder titleBuilder = new StringBuilder(context.getString(R.string.dlg_file_load_title));
        titleBuilder.append(" ");
        if (mode.equals(DeviceMode.CONFIG)) {
            titleBuilder.append(context.getString(R.string.dlg_file_load_config));
        } else {
            titleBuilder.append(context.getString(R.string.mem_buffer_tpl, mode.getLabel()));
        }
        title = titleBuilder.toString();
        currentPath = WPA9n.getStorage().getFirmwareDir().getPath();
        folderIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_folder);
        fileIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_binary);
        // On screens matching the small test size the dialog takes 85% of the screen height,
        // otherwise 70%; for example a 1280 px screen with 0.7 gives 896 px. The cast requires ctx
        // to be an Activity.
        final float sizeRatio = ScreenSize.SW320DP.isMatchingTestSize() ? 0.85F : 0.7F;
        final int scrHeight = ScreenSize.getHeight((Activity) context);
        dialogHeight = (int) (scrHeight * sizeRatio);
    }
    
    public void show() {
        View content = null;
        boolean useStub = false;
        try {
            // If inflation throws, a bare TextView becomes the whole content and the other views
            // are plain widgets not shown, so show() still completes without the layout.
            content = View.inflate(context, R.layout.dl104_file_load, (ViewGroup) ((Activity) context).findViewById(R.id.rv104_dialog_fileload));
            pathText = content.findViewById(R.id.v104_txt_fileload_path);
        } catch (InflateException ex) {
            useStub = true;
            pathText = new TextView(context);
            content = pathText;
        }
        // Keeps the content at least as tall as the window height set once the dialog is shown.
        content.setMinimumHeight(dialogHeight);
        updatePathText();
        backButton = useStub ? new ImageButton(context) : content.findViewById(R.id.v104_btn_back_path);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // At the filesystem root getParentFile returns null and the tap does nothing.
                File parentFile = new File(currentPath).getParentFile();
                if (parentFile != null) {
                    currentPath = parentFile.getPath();
                    // Upward navigation is disabled once the path name ends in "firmwares".
                    if (currentPath.endsWith("firmwares")) {
                        backButton.setEnabled(false);
                    }
                    // The adapter is attached in show() before the dialog appears, so it is
                    // present whenever this runs.
                    FileListAdapter listAdapter = (FileListAdapter) fileList.getAdapter();
                    refreshList(listAdapter);
                }
            }
        });
        // Browsing begins at the starting folder, so there is nothing to go back to yet.
        backButton.setEnabled(false);
        fileList = useStub ? new ListView(context) : content.findViewById(R.id.v104_lst_file_list);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                FileListAdapter adapter = (FileListAdapter) parent.getAdapter();
                File selFile = (File) adapter.getItem(position);
                if (selFile == null) {
                    return;
                }
                if (selFile.isDirectory()) {
                    // Entering a folder enables back; refreshList clears the selection because
                    // positions change.
                    currentPath = selFile.getPath();
                    backButton.setEnabled(true);
                    refreshList(adapter);
                } else {
                    // Tapping a new file highlights it; tapping the highlighted file again clears
                    // the selection. notifyDataSetChanged makes getView repaint the highlight.
                    if (position != selectedIndex) {
                        selectedIndex = position;
                    } else {
                        selectedIndex = -1;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        DialogBuilder dialogBuilder = new DialogBuilder(context, AlertDialog.THEME_HOLO_DARK, DialogStyle.TITLE_CENTER);
        dialogBuilder.setTitleColor(R.color.bright_blue)
        .setTitleString(title)
        .setCancelable(true)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                if (listener != null) {
                    listener.onResult(dialogId, -1);
                }
            }
        })
        .setPositiveButton(R.string.label_load, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                if (listener != null) {
                    if (selectedIndex > -1) {
                        // selectedIndex is reset to -1 on every refresh, so a non-negative value
                        // always refers to a row of the current listing.
                        File selected = (File) fileList.getItemAtPosition(selectedIndex);
                        listener.onResult(dialogId, selected);
                    } else {
                        // The same callback gets -1 instead of a File when Load is pressed with
                        // nothing highlighted.
                        listener.onResult(dialogId, -1);
                    }
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                if (listener != null) {
                    listener.onResult(dialogId, -1);
                }
            }
        })
        .setView(content);
        // The first listing is loaded before the adapter is created so the list is filled when the
        // dialog opens.
        files.addAll(loadFiles(currentPath));
        fileList.setAdapter(new FileListAdapter(context, files));
        dialogBuilder.setShowListener(new DialogBuilder.ShowListener() {
            public void onShown(final AlertDialog dialog) {
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    // The window size is set after showing, since the layout parameters take
                    // effect only once the dialog has a window: full width and the height computed
                    // in the constructor.
                    dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, dialogHeight);
                }
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialogBuilder.present(dialog);
    }
    
    public void setListener(final ValueCallback callback) {
        listener = callback;
    }
    
    /**
     * Shows the path from the first occurrence of the firmware-directory marker; for example, if
     * the marker starts at index 7, the text is "../" plus the path from index 7 plus a separator,
     * and a path without the marker shows "../unknown/".
     */
    private void updatePathText() {
        final String cp = currentPath;
        final int fwLeaf = cp.indexOf(HexFormat.FIRMWARE_DIR);
        String subPath = "unknown";
        if (fwLeaf >= 0) {
            subPath = cp.substring(fwLeaf);
        }
        StringBuilder pathBuilder = new StringBuilder("..");
        pathBuilder.append(File.separator);
        pathBuilder.append(subPath);
        pathBuilder.append(File.separator);
        pathText.setText(pathBuilder.toString());
    }
    
    /**
     * The folder is listed before anything is cleared, so if listing throws, the old files,
     * selection and path text stay as they were and only a short toast appears.
     */
    private void refreshList(final ArrayAdapter<File> adapter) {
        try {
            List<File> folderList = loadFiles(currentPath);
            files.clear();
            selectedIndex = -1;
            files.addAll(folderList);
            adapter.notifyDataSetChanged();
            updatePathText();
        } catch (NullPointerException ex) {
            final CharSequence text = context.getString(android.R.string.unknownName);
            final int duration = Toast.LENGTH_SHORT;
            Toast.makeText(context, text, duration).show();
        }
    }
    
    private List<File> loadFiles(final String folder) {
        // listFiles returns null when the path is not a readable directory, and Arrays.asList then
        // throws NullPointerException, which refreshList catches. The fixed-size list still allows
        // sorting in place.
        List<File> fileList = Arrays.asList(new File(folder).listFiles());
        Collections.sort(fileList, new Comparator() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(final Object o1, final Object o2) {
                return compareFiles((File) o1, (File) o2);
            }
            
            public int compareFiles(final File dir1, final File dir2) {
                // Directories sort before files; within each group, ordering is by the full path
                // string, which is case-sensitive, so "B.bin" comes before "a.bin".
                if (dir1.isDirectory() && dir2.isFile()) {
                    return -1;
                }
                if (dir1.isFile() && dir2.isDirectory()) {
                    return 1;
                }
                return dir1.getPath().compareTo(dir2.getPath());
            }
        });
        return fileList;
    }
    
    /**
     * Renders each File as a row with icon, date, size and name; getView inflates its own row
     * layout rather than the simple layout given to super.
     */
    class FileListAdapter extends ArrayAdapter<File> {
        
        private LayoutInflater inflater;
        private String sizeUnit;
        
        FileListAdapter(final Context context, final List<File> objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
            // Assigns the outer dialog's context field from the argument; show() passes that same
            // context.
            FileLoadDialog.this.context = context;
            inflater = (LayoutInflater) FileLoadDialog.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Suffix appended to file byte counts in the size column.
            sizeUnit = HexFormat.unitSuffix(HexFormat.SizeUnit.BYTES);
        }
        
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            File fileItem = (File) getItem(position);
            if (fileItem == null) {
                return convertView;
            }
            Date date = new Date(fileItem.lastModified());
            // Formats the last-modified time as ISO year-month-day followed by 24-hour hours and
            // minutes.
            final String time = String.format("%tF %tR", date, date);
            View itemView = convertView;
            FileItemViewHolder holder;
            // View holder pattern: a new row caches its child views in a tag, and a recycled row
            // reuses them.
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.wl104_file_list_item, parent, false);
                holder = new FileItemViewHolder();
                holder.icon = itemView.findViewById(R.id.v104_img_file_list_item_ic);
                holder.timeText = itemView.findViewById(R.id.v104_txt_file_list_item_time);
                holder.sizeText = itemView.findViewById(R.id.v104_txt_file_list_item_size);
                holder.nameText = itemView.findViewById(R.id.v104_txt_file_list_item_name);
                itemView.setTag(holder);
            } else {
                holder = (FileItemViewHolder) itemView.getTag();
            }
            holder.timeText.setText(new FontSpan(context, "wp.ttf", 0.0F).toSpannable(time));
            FontSpan monoFontSpan;
            StringBuilder nameBuilder;
            // Directory rows keep this true; file rows are true only when highlighted, and the
            // flag is applied to the name view below.
            boolean selected = true;
            if (fileItem.isDirectory()) {
                // Inserting at index 1 wraps the name in brackets, e.g. "pic" becomes "[pic]".
                nameBuilder = new StringBuilder("[]");
                nameBuilder.insert(1, fileItem.getName());
                monoFontSpan = new FontSpan(context, "wp.ttf", 0.0F);
                holder.sizeText.setText(monoFontSpan.toSpannable("<DIR>"));
                holder.icon.setImageDrawable(folderIcon);
                // The background is set explicitly on every bind because a recycled row may still
                // carry the highlight colour.
                itemView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            } else {
                nameBuilder = new StringBuilder(fileItem.getName());
                monoFontSpan = new FontSpan(context, "wp.ttf", 0.0F);
                holder.sizeText.setText(monoFontSpan.toSpannable(fileItem.length() + sizeUnit));
                holder.icon.setImageDrawable(fileIcon);
                if (selectedIndex == position) {
                    itemView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark));
                    selected = true;
                } else {
                    itemView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                    selected = false;
                }
            }
            // Names of both kinds use a different font file from the time and size columns.
            monoFontSpan = new FontSpan(context, "wpb.ttf", 0.0F);
            holder.nameText.setText(monoFontSpan.toSpannable(nameBuilder.toString()));
            holder.nameText.setSelected(selected);
            return itemView;
        }
    }
    
    /**
     * Caches one row's child views so getView avoids repeated lookups on recycled rows.
     */
    static class FileItemViewHolder {
        
        ImageView icon;
        TextView timeText;
        TextView sizeText;
        TextView nameText;
        
        private FileItemViewHolder() {
        }
    }
    
}
