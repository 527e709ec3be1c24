/*
 * An AlertDialog builder that inflates custom title and body layouts described by DialogStyle
 * values and routes the standard title, icon and message setters to the text and image views found
 * in them. Each constructor calls initViews, which inflates every style, records its views, sizes
 * a title to a fifteenth of the screen height and loads a font from assets. showDialog and
 * showKeyed create a dialog and pass it to present, which plays an optional sound, shows it, calls
 * the show listener, recolours the system title dividers and enlarges the button panel on small
 * screens. onDismiss puts the divider colours back. A static map shared by all builders lets a
 * keyed dialog be replaced or dismissed from anywhere.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Custom AlertDialog.Builder
 */

public final class DialogBuilder extends AlertDialog.Builder implements DialogInterface.OnDismissListener {

    /**
     * Called by present right after dialog.show(), so the listener gets a dialog whose views
     * already exist.
     */
    public interface ShowListener {
        public void onShown(AlertDialog dialog);
    }

    ;

    /**
     * The view fields stay null unless a style with the matching title or body flag and text or
     * icon flag was passed, and the setters use them without checks, so for example setTitleString
     * with no title style throws NullPointerException.
     */
    private TextView titleView = null;
    private ImageView iconView = null;
    private TextView messageView = null;
    /**
     * Set by present and read back by onDismiss; presenting a second dialog before the first is
     * dismissed overwrites the saved colours.
     */
    private View titleDivider;
    private int titleDividerColor; // default color of system's title divider.
    private View titleDividerTop;
    private int titleDividerTopColor; // default color of system's top title divider.
    private ImageView bodyIconView = null;
    private View buttonPanel = null;

    private int soundEffect;
    /**
     * 54 is kept only while no title style is given; a title style replaces it with a screen-based
     * height.
     */
    private int dialogHeight;
    private Typeface typeface;
    private Resources resources;
    private ShowListener showListener = null;
    private Context context;
    /**
     * Static, so keys are shared by every builder; a key can map to null after reserveKey or
     * dismissKeyed.
     */
    private static HashMap<String, AlertDialog> dialogs
            = new HashMap<String, AlertDialog>();

    /**
     * The standard setters are routed to the custom title and body views.
     */

    @Override
    public AlertDialog.Builder setIcon(int iconId) {
        // Like the other overrides here, this returns the custom setter's result, so it needs the
        // matching view to have been inflated.
        return setIconResource(iconId);
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable icon) {
        return setIconDrawable(icon);
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        return setMessageId(messageId);
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        return setMessageText(message);
    }

    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        return setTitleId(titleId);
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        return setTitleText(title);
    }

    /**
     * Pass a context and DialogStyles.
     *
     * @param context
     * @param style   (Each style inflates either the custom title or the body view.)
     */

    public DialogBuilder(Context context, int theme, DialogStyle... style) {
        super(context, theme);
        initViews(context, style);
    }

    public DialogBuilder(Context context, DialogStyle... style) {
        super(context);
        initViews(context, style);
    }

    /**
     * The context is cast to Activity, so any other context makes construction throw
     * ClassCastException.
     */
    private void initViews(Context context, DialogStyle... style) {
        this.context = context;
        resources = context.getResources();
        soundEffect = -1;
        dialogHeight = 54;

        // Later styles of the same kind overwrite the fields and the custom title or body set by
        // earlier ones.
        for (DialogStyle s : style) {
            // When the activity has a view with the style's root id, View.inflate attaches the
            // layout to that root and returns the root, whose subtree is then searched for the
            // text and icon ids.
            View view = View.inflate(this.context, s.getLayoutId(), (ViewGroup)
                    ((Activity) this.context).findViewById(s.getRootId()));

            if (s.isTitle()) {
                if (s.hasText()) {
                    titleView = (TextView) view.findViewById(s.getTextId());
                }
                if (s.hasIcon()) {
                    iconView = (ImageView) view.findViewById(s.getIconId());
                }

                // Integer division: a height of 1920 from ScreenSize.getHeight gives a title 128
                // pixels high.
                dialogHeight = ScreenSize.getHeight((Activity) this.context) / 15;
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // A freshly inflated view with no parent has no layout params, so new ones are
                // made with the computed height.
                if (layoutParams == null) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight));
                } else {
                    layoutParams.height = dialogHeight;
                }

                setCustomTitle(view);
            } else {
                if (s.hasText()) {
                    messageView = (TextView) view.findViewById(s.getTextId());
                }

                if (s.hasIcon()) {
                    bodyIconView = (ImageView) view.findViewById(s.getIconId());
                }
                setView(view);
            }
        }

        // The font is loaded on every construction and is only applied by setTitleString.
        typeface = Typeface.createFromAsset(
                this.context.getApplicationContext().getAssets(),
                String.format("fonts/%s", "wpb.ttf")
        );
    }

    public DialogBuilder setTitleId(int titleId) {
        String title = resources.getString(titleId);
        return this.setTitleString(title);
    }

    public DialogBuilder setTitleText(CharSequence title) {
        // The CharSequence is turned into a String, so any spans are dropped and a null title
        // throws NullPointerException.
        return this.setTitleString(title.toString());
    }

    public DialogBuilder setTitleString(String title) {
        // The asset font is applied each time a title is set, including through setTitleId and
        // setTitleText.
        titleView.setTypeface(typeface);
        titleView.setText(title);
        return this;
    }

    public DialogBuilder setTitleColor(int colorId) {
        // colorId is a colour resource id, resolved through ContextCompat, not a packed colour
        // value.
        titleView.setTextColor(ContextCompat.getColor(context, colorId));
        return this;
    }

    public DialogBuilder setIconResource(int iconId) {
        iconView.setImageResource(iconId);
        return this;
    }

    public DialogBuilder setIconDrawable(Drawable icon) {
        iconView.setImageDrawable(icon);
        return this;
    }

    public DialogBuilder setBodyIconDrawable(Drawable icon) {
        bodyIconView.setImageDrawable(icon);
        return this;
    }

    public DialogBuilder setBodyIconResource(int iconId) {
        bodyIconView.setImageResource(iconId);
        return this;
    }

    public DialogBuilder setMessageId(int messageId) {
        messageView.setText(messageId);
        return this;
    }

    public DialogBuilder setMessageText(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    public DialogBuilder setMessageHtml(CharSequence message) {
        // Html.fromHtml turns the markup into styled text with URL spans; pair with
        // setMessageLinkMode(0) to make those links clickable.
        messageView.setText(Html.fromHtml(message.toString()));
        return this;
    }

    /**
     * Mode 0 makes existing link spans respond to taps; mode 1 adds links by pattern; any other
     * value changes nothing.
     */
    public DialogBuilder setMessageLinkMode(int mode) {
        if (mode == 0) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (mode == 1) {

            // disable auto-linking so it does not interfere with Linkify
            messageView.setAutoLinkMask(0);

            // add links that have been matched by regex
            String httpRegex = "www\\.\\S+";
            Pattern pattern = Pattern.compile(httpRegex);
            String replacementText = "http://";

            Linkify.addLinks(
                    messageView,
                    pattern,
                    replacementText
            );
        }

        return this;
    }

    /**
     * Sets the value passed to SoundEffects.play when the dialog is shown.
     * A negative value disables it.
     *
     * @param soundEffect The value to pass.
     * @return this builder
     */
    public DialogBuilder setSoundEffect(int soundEffect) {
        this.soundEffect = soundEffect;
        return this;
    }

    /**
     * Display the dialog
     */
    public void showDialog() {
        // Dialogs shown this way are not stored in the map, so dismissKeyed cannot reach them.
        AlertDialog dialog = create();
        present(dialog);
    }

    /**
     * Show a dialog with this identifying key. Replaces any existing dialog with the same key.
     *
     * @param key
     */

    public void showKeyed(String key) {
        // A null value from reserveKey or dismissKeyed is treated like a missing key.
        AlertDialog dialog = dialogs.get(key);
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = create();
        // The entry stays after the user closes the dialog, because onDismiss does not remove it.
        dialogs.put(key, dialog);
        present(dialog);
    }

    /**
     * Stores a null dialog for the given key in the dialog HashMap.
     */
    public static void reserveKey(String key) {
        // The key stays in the map with a null value until showKeyed fills it.
        dialogs.put(key, null);
    }

    /**
     * Dismisses a dialog with the given key in the HashMap.
     * Also sets the key's value to null in the HashMap.
     *
     * @param key The key.
     */
    public static void dismissKeyed(String key) {
        // Absent and null keys are ignored; otherwise the dialog is closed and the key kept with a
        // null value.
        AlertDialog dialog = dialogs.get(key);
        if (dialog != null) {
            dialog.dismiss();
            dialogs.put(key, null);
        }
    }

    private void playSoundEffect() {
        // initViews sets -1, so nothing is played unless setSoundEffect was given zero or more.
        if (soundEffect < 0) return;

        SoundEffects.play(soundEffect);
    }

    public void present(AlertDialog dialog) {
        // The builder becomes the dialog's only dismiss listener so it can restore the divider
        // colours, replacing any listener set through the builder.
        dialog.setOnDismissListener(this);
        playSoundEffect();
        // The lookups below come after show(), because the alert's own views are only built once
        // it is shown.
        dialog.show();

        if (null != showListener) {
            showListener.onShown(dialog);
        }

        // remember the system divider color so it can be restored on dismiss
        titleDivider = dialog.findViewById(
                resources.getIdentifier(
                        "android:id/titleDivider",
                        null,
                        null
                )
        );

        if (null != titleDivider) {
            // The background is assumed to be a ColorDrawable; any other drawable makes this cast
            // throw ClassCastException.
            titleDividerColor = ((ColorDrawable) titleDivider.getBackground()).getColor();
            titleDivider.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.dialog_title_divider)
            );
        }

        // same for the top title divider
        titleDividerTop = dialog.findViewById(
                resources.getIdentifier(
                        "android:id/titleDividerTop",
                        null,
                        null
                )
        );

        if (null != titleDividerTop) {
            titleDividerTopColor = ((ColorDrawable) titleDividerTop.getBackground()).getColor();
            titleDividerTop.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.dialog_title_divider)
            );
        }

        buttonPanel = dialog.findViewById(
                resources.getIdentifier(
                        "android:id/buttonPanel",
                        null,
                        null
                )
        );

        /**
         *  For SW320dp use 1.3 for btn height
         */

        if (null != buttonPanel &&
                ScreenSize.SW320DP.isMatchingTestSize()) {

            ViewGroup.LayoutParams layoutParams = buttonPanel.getLayoutParams();
            if (layoutParams == null) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (1.3 * resources.getDimensionPixelSize(R.dimen.opr_btn_min_height))
                );
                buttonPanel.setLayoutParams(params);
            } else {
                layoutParams.height = (int) (1.3 * resources.getDimensionPixelSize(R.dimen.opr_btn_min_height));
            }
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Restores the colours saved by the last present call on this builder.
        if (null != titleDivider) {
            titleDivider.setBackgroundColor(titleDividerColor);
        }

        if (null != titleDividerTop) {
            titleDividerTop.setBackgroundColor(titleDividerTopColor);
        }
    }

    /**
     * Takes effect only for dialogs presented after it is set.
     */
    public void setShowListener(ShowListener listener) {
        this.showListener = listener;
    }
}
