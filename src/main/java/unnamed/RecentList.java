package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import su.norlarel.wizardprog.WPA9n;

/** Utility class for keeping recent device info
 *
 * Represents recently selected devices
 */

public abstract class RecentList {
    /** List capacity */
    private int capacity;
    
    /** IDs of the list members */
    private int[] ids;
    
    /** String representations of device information for presentation */
    private ArrayList<HistoryItem> items;
    
    /** Preferences object */
    private SharedPreferences prefs;
    
    /** Preferences name prefix  */
    private String prefsName;
    
    /** Adapter for presentation of list items in GUI */
    private HistoryAdapter adapter;
    
    private ClearClickListener clickListener;

    /**
     * Creates the list backed by the named preferences and loads saved IDs
     */
    RecentList(Context context, int capacity, String prefsName) {
        // IDs are stored under keys made of prefsName plus the slot index, e.g. "favorites0" to
        // "favorites4" for capacity 5. A value of -1 marks a free slot. Filled slots are
        // contiguous from 0, with the oldest at 0 and the newest at the highest filled slot.
        this.items     = new ArrayList<HistoryItem>();
        this.prefsName = prefsName;
        this.prefs     = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        this.capacity  = capacity;
        this.ids       = new int[capacity];
        this.adapter   = null;
        this.clickListener = null;
        load();
    }
    
    /** Adds device entry */
    @SuppressLint("ApplySharedPref")
    public void addItem(int id) {
        // Free slot 0 means the list is empty, so the id goes straight into slot 0 without a
        // duplicate check.
        int index = findFreeSlot();
        // Check if we already have this device recently used
        if (index != 0) {
            // Moves a repeated id to the newest position. Example with capacity 5 and ids
            // [3,7,9,-1,-1], adding 7: the free slot is 3 and pos is 1. After removeAt(1) the ids
            // are [3,9,-1,-1,-1], and 7 is written at 2.
            int pos = indexOf(id);
            if (pos > -1) {
                // If it is at top, we don't need moving it
                if (index == -1) index = capacity;
                // After the pre-decrement, index is the newest filled slot. Once removeAt shifts
                // the later entries down, it is also the slot freed at the end.
                if (pos == --index)
                    return;
                // Here, it is not top position and not in the free space
                removeAt(pos);
            }
            else if (index == -1) {
                // Obviously, there is no any match between items
                // and current id, and there's no free space,
                // so delete the oldest item (at zero)
                removeOldest(); // After this, index = capacity - 1
                index = capacity - 1;
            }
        }
        // Every slot is rewritten and committed synchronously, so the stored order always matches
        // ids.
        ids[index] = id;
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < capacity; i++) {
            editor.putInt(prefsName + String.valueOf(i), ids[i]);
        }
        editor.commit();
        // Refresh the list
        refresh();
    }
    
    /** Adds the id, or removes it when the list holds it */
    @SuppressLint("ApplySharedPref")
    public void toggleFavorite(int id) {
        int pos = indexOf(id);
        if (pos < 0) {
            addItem(id);
            return;
        }
        removeAt(pos);
        prefs.edit().putInt(prefsName + String.valueOf(capacity - 1), -1).commit();
        for (int i = pos; i < capacity - 1; i++) {
            prefs.edit().putInt(prefsName + String.valueOf(i), ids[i]).commit();
        }
        refresh();
    }

    /** Retrieves saved items */
    private void load() {
        for (int i = 0; i < capacity; i++) {
            // A missing key reads as -1, i.e. a free slot.
            ids[i] = prefs.getInt(prefsName + String.valueOf(i), -1);
        }
    }
    
    /** Finds free space in the items array. Returns -1 when no free space
     * available */
    private int findFreeSlot() {
        for (int i = 0; i < capacity; i++) {
            if (ids[i] == -1)
                return i;
        }
        return -1;
    }
    
    /** Returns object index in items array. Returns -1 if no item is found */
    private int indexOf(int id) {
        for (int i = 0; i < capacity; i++) {
            if (ids[i] == id)
                return i;
        }
        return -1;
    }
    
    /** Removes object with specified index */
    private void removeAt(int index) {
        for (int i = index; i < capacity - 1; i++) {
            ids[i] = ids[i + 1];
        }
        ids[capacity - 1] = -1;
    }
    
    /** Feeds item at zero index out of list */
    private void removeOldest() {
        removeAt(0);
    }
    
    /** Returns number of stored items, or -1 when the list is full */
    public int size() {
        // Because filled slots are contiguous, the first free index equals the count. Note that a
        // full list returns -1, not capacity.
        return findFreeSlot();
    }
    
    /** Returns items array for view generator */
    public ArrayList<HistoryItem> getItems() {
        return items;
    }
    
    /** Clear all entries */
    @SuppressLint("ApplySharedPref")
    public void clear() {
        items.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < capacity; i++) {
            ids[i] = -1;
            editor.remove(prefsName + String.valueOf(i));
        }
        editor.commit();
        refresh();
    }
    
    /** Populate string array with fresh data */
    private void refresh() {
        items.clear();
        int size = size();
        // len is the number of filled slots: size() when there is free space, capacity when full.
        int len  = (size == -1) ? capacity : size();
        
        int[] inputIds = Arrays.copyOf(ids, len);
        
        if (inputIds.length != 0) {
            int colYY, colDD, colEE, colVV;
            Cursor c = WPA9n.getDbHelper().queryDevicesByIds(inputIds);
            
            int colId = c.getColumnIndex("_id");
            colYY = c.getColumnIndex("yy");
            colDD = c.getColumnIndex("dd");
            colEE = c.getColumnIndex("ee");
            colVV = c.getColumnIndex("vv");
            
            // Walks ids in stored order and scans the cursor for the matching row, so the query's
            // row order does not matter. An id with no device row left in the database is skipped.
            for (int i = 0; i < capacity; i++) {
                if (ids[i] == -1) continue;
                if (c.moveToFirst()) {
                    do {
                        int id = c.getInt(colId);
                        if (id == ids[i]) {
                            break;
                        }
                    } while (c.moveToNext());
                }
                if (c.isAfterLast()) continue;
                CheckLevels.SelectionInfo.configure(c.getString(colEE), c.getInt(colVV), 0);
                items.add(new HistoryItem(ids[i], c.getString(colDD) + CheckLevels.SelectionInfo.getSuffix(), c.getString(colYY)));
            }
            // Reverse the list to be inverse chronological
            Collections.reverse(items);
            c.close();
        }
        
        // The adapter is null until attach() has been called.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /** Creates adapter and attaches current items list to it */
    public void attach(Context context) {
        // The adapter wraps the same items list object, so later refreshes reach it through
        // notifyDataSetChanged.
        refresh();
        adapter = new HistoryAdapter(getItems(), context);
        adapter.notifyDataSetChanged();
    }
    
    /** Returns adapter */
    public HistoryAdapter getAdapter() {
        return adapter;
    }
    
    /** Creates listener for clearing button */
    public void bindButton(Context context, ImageButton button, UpdateListener listener) {
        clickListener = new ClearClickListener(context, this);
        clickListener
                .setTitleAndMessage(getClearTitle(), getClearMessage())
                .setListener(listener);
        button.setOnClickListener(clickListener);
    }
    
    /** Returns detection status for specified device ID */
    public boolean contains(int deviceId) {
        for (int id : ids)
            if (id == deviceId) return true;
        return false;
    }

    protected abstract String getClearMessage();
    protected abstract String getClearTitle();
}
