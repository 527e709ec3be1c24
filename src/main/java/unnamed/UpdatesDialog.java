/*
 * Shows a non-cancelable dialog about the device database in one of two forms chosen by mode. Mode
 * 1 reports an update from the installed version to the current one, shows a warning and plays the
 * success sound; any other mode shows the current version with a clickable link to a page named
 * after that version, plus a blue title. The constructor works out maxHeight as a share of the
 * screen height, and the dialog uses it both as the view's minimum height and as the window height
 * once shown.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import su.norlarel.wizardprog.WPA9n;

public class UpdatesDialog {

    private Activity activity;
    private int maxHeight;
    private int mode;

    public UpdatesDialog(Activity activity, int mode) {
        this.activity = activity;
        // When ScreenSize.SW320DP.isMatchingTestSize() is true the dialog takes 85% of the height,
        // otherwise 70%; a height of 1000 gives 850 or 700.
        float heightFactor = (ScreenSize.SW320DP.isMatchingTestSize())
                            ? 0.85f : 0.7f;
        int height = ScreenSize.getHeight(activity);
        this.maxHeight = (int) (height * heightFactor);
        this.mode = mode;
    }

    @SuppressLint("DefaultLocale")
    public void show() {

        View view;
        TextView verNotes;
        TextView warning;

        DialogBuilder alert = new DialogBuilder(activity,
                        DialogStyle.TITLE_CENTER);

        try {
            view = View.inflate(activity, R.layout.dl107_updates,
                    (ViewGroup) activity.findViewById(R.id.rv107_dialog_updates));

            verNotes = (TextView) view.findViewById(R.id.v107_txt_notes);
            warning = (TextView) view.findViewById(R.id.v107_txt_warning);

            TextView content = (TextView) view.findViewById(R.id.v107_txt_content);
            content.setText(activity.getString(R.string.update_note));
        } catch (InflateException e) {
            // With the layout unavailable, one TextView stands for both verNotes and warning, so
            // the warning text set later replaces the notes text in both modes.
            view = new TextView(activity);
            verNotes = (TextView) view;
            warning = (TextView) view;
        }

        view.setMinimumHeight(maxHeight);

        int currentDbVersion = AppPrefs.getDbVersion(0);
        // Versions are shown with a ".0" suffix, so stored version 12 reads as "12.0".
        String updateDbVersion = String.valueOf(currentDbVersion) + ".0";

        if (mode == 1) {
            String installedDbVersion = String.valueOf(WPA9n.getDbHelper().getOldVersion()) + ".0";
            verNotes.setText(Html.fromHtml(activity.getString(
                    R.string.dlg_db_update_message, installedDbVersion, updateDbVersion)));

            warning.setText(Html.fromHtml(activity.getString(R.string.dlg_db_update_warning)));
        } else {
            verNotes.setText(Html.fromHtml(activity.getString(
                    R.string.dlg_db_about_message, updateDbVersion)));

            // The version is zero-padded to four digits and followed by "00.htm"; version 12 gives
            // "001200.htm".
            String weblist = String.format("%04d00.htm", currentDbVersion);

            warning.setText(Html.fromHtml(activity.getString(
                    R.string.dlg_db_link_to_weblist, weblist)));

            // Without LinkMovementMethod the link produced by Html.fromHtml would be displayed but
            // would not respond to taps.
            warning.setMovementMethod(LinkMovementMethod.getInstance());

            alert.setTitleColor(android.R.color.holo_blue_bright);
        }

        alert.setTitleString(activity.getString(
                    (mode == 1)
                        ? R.string.dlg_db_update_title
                        : R.string.dlg_db_about_title))
             .setSoundEffect(
                    (mode == 1)
                        ? SoundEffects.SUCCESS
                        : -1)
             .setCancelable(false)
             .setPositiveButton(android.R.string.ok, null)
             .setView(view);

        // The window size is applied in the show listener, after the dialog is on screen: full
        // width and maxHeight tall.
        alert.setShowListener(new DialogBuilder.ShowListener() {
            @Override
            public void onShown(AlertDialog dialog) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
                }
            }
        });

        AlertDialog dialog = alert.create();

        alert.present(dialog);
    }
}
