/*
 * Lists the layouts a dialog builder can inflate for its title or body, with the view ids it must
 * fill in each. A zero id means that view is absent, and hasText or hasIcon then returns false.
 */
package unnamed;

import com.wizardprog.mobile.R;

/**
 * Custom title and body views of DialogBuilder: the layout, its root id and the text and icon
 * views it holds (0 = none).
 */
public enum DialogStyle {
    /**
     * The only title style; it shows text and no icon.
     */
    TITLE_CENTER(R.layout.dl00_title_center, R.id.rv00_dialog_title_center, true, R.id.v00_txt_dialog_title, 0),
    MESSAGE_ICONIC(R.layout.dl00_message_iconic, R.id.rv00_dialog_message_iconic, false, R.id.v00_txt_dialog_message, R.id.v00_img_dialog_icon),
    /**
     * The only style without a text view, so hasText is false.
     */
    PICTURE_CENTER(R.layout.dl00_picture_center, R.id.rv00_dialog_picture_center, false, 0, R.id.v00_img_dialog_picture),
    PICTURE_SIGNED(R.layout.dl00_picture_signed, R.id.rv00_dialog_picture_signed, false, R.id.v00_txt_dialog_sign, R.id.v00_img_dialog_signed);

    private final int layoutId;
    private final int rootId;
    /**
     * True for a style meant for the dialog title rather than its body.
     */
    private final boolean title;
    private final int textId;
    private final int iconId;

    DialogStyle(int layoutId, int rootId, boolean title, int textId, int iconId) {
        this.layoutId = layoutId;
        this.rootId = rootId;
        this.title = title;
        this.textId = textId;
        this.iconId = iconId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getRootId() {
        return rootId;
    }

    public boolean isTitle() {
        return title;
    }

    public boolean hasText() {
        return textId != 0;
    }

    public int getTextId() {
        return textId;
    }

    public boolean hasIcon() {
        return iconId != 0;
    }

    public int getIconId() {
        return iconId;
    }
}
