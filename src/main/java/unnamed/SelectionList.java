package unnamed;

import android.content.Context;

import com.wizardprog.mobile.R;

/** Utility class for keeping history of selected MCU classes */
public class SelectionList extends RecentList {
    /** The only instance of the object */
    private static SelectionList instance;
    
    /** Prevents instantiation */
    private SelectionList(Context context, int capacity, String prefsName) {
        super(context, capacity, prefsName);
    }
    
    /** Initializes history list */
    public static void init(Context context, int capacity) {
        // Only the first call creates the list. Later calls, and any different capacity they pass,
        // are ignored.
        if (instance == null)
            instance = new SelectionList(context, capacity, "selection");
    }
    
    /** Returns the instance */
    public static SelectionList load() {
        // Returns null until init has been called.
        return instance;
    }

    @Override
    protected String getClearMessage() {
        return HexFormat.getString(R.string.dlg_history_clean_msg);
    }

    @Override
    protected String getClearTitle() {
        return HexFormat.getString(R.string.dlg_history_clean_title);
    }
}
