package unnamed;

import android.content.Context;

import com.wizardprog.mobile.R;

/** Utility class for keeping short list of MCU classes */
public class FavoritesList extends RecentList {
    /** The only instance of the object */
    private static FavoritesList instance;
    
    /** Prevents instantiation */
    private FavoritesList(Context context, int capacity, String prefsName) {
        super(context, capacity, prefsName);
    }
    
    /** Initializes favorites list */
    public static void init(Context context, int capacity) {
        // Only the first call creates the list. Later calls, and any different capacity they pass,
        // are ignored.
        if (instance == null)
            instance = new FavoritesList(context, capacity, "favorites");
    }
    
    /** Returns the instance */
    public static FavoritesList load() {
        // Returns null until init has been called.
        return instance;
    }

    @Override
    protected String getClearMessage() {
        return HexFormat.getString(R.string.dlg_shortlist_clean_msg);
    }

    @Override
    protected String getClearTitle() {
        return HexFormat.getString(R.string.dlg_shortlist_clean_title);
    }
}
