package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.wizardprog.mobile.R;

import su.norlarel.wizardprog.WPA9n;
import su.norlarel.wizardprog.WPAPrefs;

/**
 * Static dialogs utilities
 *
 */
public final class Dialogs {

    @SuppressWarnings("unused")
    private static final String TAG = "jc";

    /** Logging system facade */
    private static LogManager log = WPA9n.getLogger();

    /**
     * Helper method for creating regular dialog
     *
     * @param context
     *            The context
     * @param title
     *            Dialog's message title
     * @param message
     *            Dialog's message body
     * @param iconResId
     *            Dialog's icon resource ID
     * @return DialogBuilder object that can be used to show dialog after
     *         configurations are done
     */
    private static DialogBuilder createDialog(Context context, String title, CharSequence message, int iconResId) {
        // Builds the common dialog: centred title, icon beside the message, message parsed as HTML
        // with web URLs auto-linked. It is not cancelable, so the user has to press a button to
        // leave it. The dialog is returned unshown so callers can add buttons first.
        DialogBuilder builder = new DialogBuilder(context,
                DialogStyle.TITLE_CENTER,
                DialogStyle.MESSAGE_ICONIC
        );
        builder.setTitleString(title)
               .setMessageHtml(message)
               .setMessageLinkMode(Linkify.WEB_URLS)
               .setBodyIconResource(iconResId)
               .setCancelable(false);
        return builder;
    }

    /**
     * Adds a single OK button with no callback and applies the SoundEffects.SUCCESS setting used
     * by informational dialogs.
     */
    private static void addOkButton(DialogBuilder builder) {
        builder.setSoundEffect(SoundEffects.SUCCESS).setPositiveButton(android.R.string.ok, null);
    }

    /**
     * Handy method for showing informational non-cancelable dialog
     *
     * @param context
     *            Current context
     * @param title
     *            The message title
     * @param message
     *            The message body
     */
    public static void showWarning(Context context, String title, String message) {
        // Non-cancelable warning with only an OK button.
        DialogBuilder builder = createDialog(context, title, message, R.drawable.dlg_ic_warning);
        addOkButton(builder);
        builder.showDialog();
    }

    /**
     * Shows informing non-cancelable demo warning with onetime dialog
     *
     * @param context
     *            Current context
     * @param message
     *            Dialog's message body
     */
    public static void showDemo(final Context context, String title, String message) {
        // The key given to showKeyed and the key passed to reserveKey must be the same literal, or
        // the two calls refer to different entries.
        DialogBuilder builder = createDialog(context, title, message, R.drawable.dlg_ic_demo);
        builder.setSoundEffect(SoundEffects.SUCCESS)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // The key is reserved only after the user presses OK. Simply showing the
                       // dialog does not reserve it.
                       dialog.dismiss();
                       DialogBuilder.reserveKey("WarningDemo");
                   }
               });
        builder.showKeyed("WarningDemo");
    }

    /**
     * Helper method for showing choice dialog
     *
     * @param context
     *            Current context
     * @param title
     *            Dialog's title
     * @param message
     *            Dialog's message
     * @param positiveListener
     *            Callback object fired immediately when positive answer event
     *            occurs
     */
    public static void showQuestion(Context context, String title, String message,
                                    DialogInterface.OnClickListener positiveListener) {
        DialogBuilder builder;
        builder = createDialog(context, title, message, R.drawable.dlg_ic_quest);
        // Only the Yes button carries an action. No gets an empty callback, so it does nothing
        // beyond the button press itself.
        builder.setSoundEffect(SoundEffects.SUCCESS)
               .setPositiveButton(R.string.label_yes, positiveListener)
               .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {}
               });
        builder.showDialog();
    }

    /**
     * Helper method for showing choice dialog
     *
     * @param context
     *            Current context
     * @param title
     *            Dialog's title
     * @param message
     *            Dialog's message
     * @param positiveButton
     *            Positive answer button text
     * @param negativeButton
     *            Negative answer button text
     * @param positiveListener
     *            Callback object fired immediately when positive answer event
     *            occurs
     * @param negativeListener
     *            Callback object fired after dialog was closed having
     *            negative answer
     */
    public static void showChoice(Context context, String title, String message,
                                  int positiveButton, int negativeButton,
                                  DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // Always uses the warning icon, whatever the button texts say.
        DialogBuilder builder = createDialog(context, title, message, R.drawable.dlg_ic_warning);
        builder.setSoundEffect(SoundEffects.SUCCESS)
                .setPositiveButton(positiveButton, positiveListener)
                .setNegativeButton(negativeButton, negativeListener);
        builder.showDialog();
    }

    /**
     * Shows warning dialog with '?' link to retry help
     * @param context        Current context
     * @param noHelpListener Callback when no-help button is clicked
     * @param helpListener   Callback for '?' support button click
     * @param info           Support info showing last good support level
     */
    public static void showRetryCheck(Context context,
                                      DialogInterface.OnClickListener noHelpListener,
                                      DialogInterface.OnClickListener helpListener,
                                      CheckLevels.RetryInfo info) {
        DialogBuilder builder;
        // Built directly instead of through createDialog because this builder takes an extra
        // leading argument. The other settings repeat createDialog's.
        builder = new DialogBuilder(context, 3,
                DialogStyle.TITLE_CENTER,
                DialogStyle.MESSAGE_ICONIC
        );
        // Positive is "got it" and calls noHelpListener. Negative is the help button and calls
        // helpListener.
        builder.setSoundEffect(SoundEffects.SUCCESS)
               .setTitleString(context.getString(R.string.dlg_retry_chk_title))
               .setMessageHtml(context.getString(R.string.dlg_retry_chk_msg))
               .setMessageLinkMode(Linkify.WEB_URLS)
               .setBodyIconResource(R.drawable.dlg_ic_retry)
               .setCancelable(false)
               .setPositiveButton(R.string.label_gotit, noHelpListener)
               .setNegativeButton(R.string.label_help, helpListener);
        builder.showDialog();
        // Runs after the dialog is shown. info is read only here, so it may be null only while
        // logging is disabled.
        if (log.isEnabled()) {
            log.logLevel(HexFormat.getString(R.string.logf_lvl_retry_check, new Object[]{info.getLevel()}));
        }
    }

    /**
     * Shows critical error dialog. Used for displaying USB device access errors
     * etc.
     *
     * @param context  Current context
     * @param title    Message title
     * @param message  Message body
     */
    public static void showError(Context context, String title, String message) {
        DialogBuilder builder;
        builder = createDialog(context, title, message, R.drawable.dlg_ic_error);
        // Error-level dialogs use SoundEffects.NOTIFY rather than SUCCESS.
        builder.setSoundEffect(SoundEffects.NOTIFY)
               .setPositiveButton(android.R.string.ok, null);
        builder.showDialog();
    }

    /**
     * Shows dialog with battery reminder message
     * @param context   Current context
     * @param threshold Threshold value for battery low or critical level
     * @param current   Current battery level in percents
     */
    public static void showBatteryWarning(final Context context, int threshold, int current) {
        // Only thresholds 5 and 15 are recognised. Any other value returns without showing
        // anything.
        int imageResId, titleResId, messageResId;
        switch (threshold) {
            case 5:
                // Show critical level warning message
                imageResId = R.drawable.dlg_ic_battery_critical;
                titleResId = R.string.dlg_battery_critical_title;
                messageResId = R.string.dlg_battery_critical_message;
                break;
            case 15:
                // Show low level warning message
                imageResId = R.drawable.dlg_ic_battery_low;
                titleResId = R.string.dlg_battery_low_title;
                messageResId = R.string.dlg_battery_low_message;
                break;
            default:
                return;
        }

        // Format arguments are passed as current, then threshold. For current 4 and threshold 5,
        // the resource's first placeholder receives 4 and the second receives 5.
        DialogBuilder builder = createDialog(
                context,
                context.getString(titleResId),
                context.getString(messageResId, current, threshold),
                imageResId
        );

        builder.setSoundEffect(SoundEffects.NOTIFY)
               .setPositiveButton(android.R.string.ok, null);

        // Only the critical level gets the red title. The low level keeps the default colour.
        if (threshold == 5) {
            builder.setTitleColor(R.color.red_juicy);
        }
        builder.showDialog();
    }

    /**
     * Helper method for showing critical error dialog. Used before application
     * exit
     *
     * @param context
     *            Current context
     * @param title
     *            Message title
     * @param message
     *            Message body
     * @param onOkListener
     *            Callback for OK button
     */
    public static void showCritical(Context context, String title, String message,
                                    DialogInterface.OnClickListener onOkListener) {
        DialogBuilder builder = createDialog(
                context, title, message, R.drawable.dlg_ic_critical);
        
        // The single Exit button runs onOkListener. Since the dialog is not cancelable, that is
        // the only way out.
        builder.setSoundEffect(SoundEffects.NOTIFY).setPositiveButton(
                R.string.label_exit, onOkListener);

        // The exit is logged before the dialog appears, not when the user presses Exit.
        if (log.isEnabled()) {
            log.logSystem(context.getString(R.string.log_ctrl_critical_exit));
        }
        builder.showDialog();
    }

    /**
     * Asks the user to confirm quitting; finishes the activity on confirmation
     * @param context Context object
     */
    public static void showQuitConfirm(final Context context) {
        // Confirms quitting. Either answer is logged.
        DialogBuilder builder = createDialog(
                context,
                context.getString(R.string.dlg_quit_title),
                context.getString(R.string.dlg_quit_message),
                R.drawable.dlg_ic_exit
        );

        builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                log.logPlain(context.getString(R.string.log_ctrl_quit_done));
                // The activity is finished only when the context is an Activity. Otherwise Yes is
                // logged but nothing closes.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        }).setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                log.logPlain(context.getString(R.string.logf_op_cancelled, HexFormat.getString(R.string.label_exit)));
            }
        });

        // The request is logged before the dialog is shown, so it appears ahead of the answer in
        // the log.
        log.logPlain(context.getString(
                R.string.log_ctrl_quit_request) + "...");
        builder.showDialog();
    }

    /**
     * Shows reminder message with option to disable it for future
     * 
     * @param context
     *            Current context
     */
    public static void showServiceReminder(final Context context) {
        DialogBuilder builder = createDialog(
                context,
                context.getString(R.string.dlg_service_reminder_title),
                context.getString(R.string.dlg_service_reminder_message),
                R.drawable.dlg_ic_warning
        );

        // cancel() rather than dismiss() is used so that the cancel listener below runs.
        builder.setPositiveButton(android.R.string.ok,
                                  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setNegativeButton(R.string.label_do_not_show,
                             new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The reminder is disabled before cancelling, so the setting is stored even though
                // the quit confirmation follows.
                WPAPrefs.disableReminder(context);
                dialog.cancel();
            }
        });

        // Both buttons cancel the dialog, so either choice leads on to the quit confirmation.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Dialogs.showQuitConfirm(context);
            }
        });
        builder.showDialog();
    }

    /**
     * Shows picture in dialog
     * @param context    Current context
     * @param msgTitle   Message title
     * @param pictureRef Picture reference. If zero (0), the 'nopic' image is
     *                   shown
     */
    public static void showPicture(Context context, String msgTitle, int pictureRef) {
        // Unlike the other dialogs, this one is cancelable and shows the picture in place of a
        // message.
        DialogBuilder builder = new DialogBuilder(
                context,
                DialogStyle.TITLE_CENTER,
                DialogStyle.PICTURE_CENTER
        );
        // Zero means no picture; the "nopic" drawable is shown instead.
        if (pictureRef == 0) {
            pictureRef = R.drawable.nopic;
        }

        builder.setTitleString(msgTitle)
               .setBodyIconDrawable(ContextCompat.getDrawable(context, pictureRef))
               .setCancelable(true)
               .setPositiveButton(android.R.string.ok, null);
        builder.showDialog();
    }

    /**
     * Shows manufacturer info dialog
     * @param context    Current context
     * @param msgTitle   Message title
     * @param mfrName    Manufacturer name (for reserved manufacturers)
     * @param mfrCode    Manufacturer code
     */
    public static void showManufacturerInfo(Context context, String msgTitle, String mfrName, int mfrCode) {
        // Codes 0xEB and 0xEA replace the caller's name with a string resource. Every other code
        // keeps mfrName as passed.
        switch (mfrCode) {
            case 0xEB:
                mfrName = context.getString(R.string.dlg_mfr_info_logic_link);
                break;
            case 0xEA:
                mfrName = context.getString(R.string.dlg_mfr_info_sram_link);
                break;
        }

        DialogBuilder builder = new DialogBuilder(
                context,
                DialogStyle.TITLE_CENTER,
                DialogStyle.PICTURE_SIGNED
        );

        // Resource names are the prefix plus the decimal code. For example, 0xEB gives
        // "@string/http235".
        String mfrUrl = context.getString(getResourceId(context, "@string/http", mfrCode));
        if (!TextUtils.equals(mfrUrl, "http://")) {
            mfrUrl = "<a href=\"" + mfrUrl + "\">" + mfrName + "</a>";
        }
        else {
            mfrUrl = mfrName;
        }

        // Two line breaks separate the name or link from the description.
        mfrUrl += "<br><br>";

        int logoResId = getResourceId(context, "@drawable/logo", mfrCode);
        builder.setTitleString(msgTitle)
               .setMessageText(TextUtils.concat(
                       Html.fromHtml(mfrUrl), context.getText(getResourceId(context, "@string/desc", mfrCode))
               ))
               .setMessageLinkMode(0)
               .setBodyIconDrawable(ContextCompat.getDrawable(context, (logoResId == 0) ? R.drawable.nologo : logoResId))
               .setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Find resource identifier for dialog
     * @param context Current context
     * @param prefix Name prefix
     * @param code Device class, maker or family
     */
    private static int getResourceId(Context context, String prefix, int code) {
        // Looks up a resource by name in the application's package. getIdentifier returns 0 when
        // nothing matches.
        return context.getResources().getIdentifier(
                prefix + String.valueOf(code), null, context.getApplicationContext().getPackageName()
        );
    }
}
