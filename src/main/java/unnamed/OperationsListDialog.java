/*
 * Shows a cancelable list of operations backed by a caller-supplied adapter, with a centered blue
 * title and a cancel button. The constructor hands the adapter to the listener at once, so the
 * listener holds it before any list click arrives. show() builds the dialog through DialogBuilder,
 * creates it so that its ListView exists, restyles that list's scrollbar, and only then presents
 * it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.wizardprog.mobile.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import su.norlarel.wizardprog.WPA9n;

public class OperationsListDialog {

    private Activity activity;
    private BaseAdapter adapter;
    private AdapterDialogListener adapterHolder;

    public OperationsListDialog(Activity activity,
            BaseAdapter adapter, AdapterDialogListener adapterHolder) {
        this.activity = activity;
        this.adapter = adapter;
        this.adapterHolder = adapterHolder;
        // The listener receives the adapter here, before show() registers that same listener for
        // clicks on that same adapter.
        this.adapterHolder.setAdapter(this.adapter);
    }

    public void show() {

        DialogBuilder alert = new DialogBuilder(
                activity,
                AlertDialog.THEME_HOLO_DARK,
                DialogStyle.TITLE_CENTER);

        alert.setTitleColor(R.color.bright_blue)
             .setTitleString(activity.getString(R.string.menu_section_title_operations))
             .setCancelable(true)
             .setNegativeButton(android.R.string.cancel, null)
             .setAdapter(adapter, adapterHolder);

        // create() must come before present() because getListView() and the scrollbar styling
        // below need the built dialog's list.
        AlertDialog dialog = alert.create();

        ListView listView = dialog.getListView();

        // Keeps the scrollbar on screen all the time, so the tinted thumb and track set below do
        // not fade out.
        listView.setScrollbarFadingEnabled(false);

        styleScrollBar(listView);

        alert.present(dialog);
    }

    // Tints the vertical scrollbar thumb and track via reflection on hidden View fields
    private void styleScrollBar(ListView view) {
        // Walks View.mScrollCache to its scrollBar object and calls its setters by name. A missing
        // field or method, or a null cache, throws and ends in WPA9n.handleCrash; any step already
        // done before the failure keeps its effect.
        try {
            Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
            mScrollCacheField.setAccessible(true);
            Object mScrollCache = mScrollCacheField.get(view);
            Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
            scrollBarField.setAccessible(true);
            Object mScrollBar = scrollBarField.get(mScrollCache);
            Method thumbMethod = mScrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
            thumbMethod.setAccessible(true);
            // A color resource is passed to getDrawable, which yields a solid color drawable for
            // the thumb; the track gets the semi-transparent gray the same way.
            thumbMethod.invoke(mScrollBar, ContextCompat.getDrawable(activity, R.color.bright_blue));
            Method trackMethod = mScrollBar.getClass().getDeclaredMethod("setVerticalTrackDrawable", Drawable.class);
            trackMethod.setAccessible(true);
            trackMethod.invoke(mScrollBar, ContextCompat.getDrawable(activity, R.color.gray_50_transparent));
        } catch (Exception e) {
            WPA9n.handleCrash(e);
        }
    }
}
