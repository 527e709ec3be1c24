/*
 * Holds the id, icon and title given to its constructor and returns them unchanged; nothing here
 * checks them, so null icon or title passes through to callers.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Immutable drawer menu entry or section header. The id is the index in the caller's icon and
 * title arrays; click handlers switch on it.
 */
public class ActionItem {
    private final int id;
    private final Drawable icon;
    private final String title;

    public ActionItem(int id, Drawable icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
