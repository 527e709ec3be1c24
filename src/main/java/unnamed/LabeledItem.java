/*
 * Action item with a fixed second line. Id, icon and title are handled by ActionItem; this class
 * only adds the subtitle.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Drawer entry with a second line of text (operations list).
 */
public class LabeledItem extends ActionItem {
    private final String subtitle;

    public LabeledItem(int id, Drawable icon, String title, String subtitle) {
        super(id, icon, title);
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
