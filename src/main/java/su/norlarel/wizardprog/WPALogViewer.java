/*
 * Shows the shared session log and the operation counters. onCreate fetches the logger from WPA9n
 * before bindViews, which fills each view as soon as it is found and loads the log through
 * doRefresh. doRefresh reads the log with openReader, readLogLine until null, and closeReader,
 * keeping the view scrolled to the end. doCleanCounters resets SysCounter, redraws the three
 * counters and reloads the log, and updateStatus shows whether the dev_counter preference is on.
 */
package su.norlarel.wizardprog;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import android.support.v4.content.ContextCompat;
import unnamed.LogManager;
import unnamed.ScreenSize;
import unnamed.HexFormat;
import unnamed.FontSpan;
import unnamed.SysCounter;

/**
 * Allows to view the session log.
 */
public final class WPALogViewer extends Activity {

    private TextView logOutput;
    private TextView totalCounter;
    private TextView failCounter;
    private TextView successCounter;

    private ScrollView scrollView;

    private LogManager logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger = WPA9n.getLogger();

        ScreenSize.applyTheme(this, R.style.Fullscreen320Theme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.al04_logger);

        configureWindow();
        setTitle(buildTitle(R.string.a04_title));

        bindViews();

        updateStatus();
    }

    /**
     * Reads the boolean dev_counter preference, false when absent. It fills the status template
     * with the emphasized enabled or disabled label and renders the result as HTML.
     */
    private void updateStatus() {
        String status = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getBoolean("dev_counter", false)
                                ? getString(R.string.label_enabled)
                                : getString(R.string.label_disabled);
        ((TextView)findViewById(R.id.v04_txt_logger_counter_status))
            .setText(Html.fromHtml(getString(R.string.a04_proc_status_tpl, HexFormat.emphasize(status))));
    }


    /**
     * Each view is assigned just before the call that writes into it, since those methods use the
     * fields directly.
     */
    private void bindViews() {
        scrollView = (ScrollView) findViewById(R.id.v04_scrollv_logger);

        logOutput = (TextView) findViewById(R.id.v04_txt_log_output);
        doRefresh(null);

        successCounter = (TextView) findViewById(R.id.v04_txt_logger_success);
        updateSuccessful();

        failCounter = (TextView) findViewById(R.id.v04_txt_logger_fail);
        updateFailed();

        totalCounter = (TextView) findViewById(R.id.v04_txt_logger_total);
        updateTotal();
    }

    /**
     * Applies only where isNotSw320dp holds. The height is log_window_height_percent of the screen
     * height (80 with 1000 px gives 800), the title is centered, and outside touches do not close
     * the window.
     */
    private void configureWindow() {
        if (ScreenSize.isNotSw320dp()) {
            int height = ScreenSize.getHeight(this);

            ((TextView) getWindow().getDecorView().findViewById(
                    android.R.id.title)).setGravity(Gravity.CENTER);

            float parts = getResources().getInteger(R.integer.log_window_height_percent) / 100f;

            getWindow().setLayout(
                    LayoutParams.WRAP_CONTENT,
                    (int) (parts * height));

            setFinishOnTouchOutside(false);
        }
    }

    private CharSequence buildTitle(final int id) {
        return new FontSpan( this,
                "wpb.ttf", getResources().getInteger(R.integer.dialog_themed_window_title_size))
            .setColor(ContextCompat.getColor(this,
                    (ScreenSize.isNotSw320dp()
                        ? R.color.main_blue
                        : android.R.color.white)))
            .toSpannable(getString(id));
    }


    // handlers
    public void doClose(View v) {
        finish();
    }

    /**
     * Always rebuilds from the start: the header text replaces the old content, then each line is
     * appended on a new line until readLogLine returns null. The reader is closed after the loop.
     */
    public void doRefresh(View v) {
        logOutput.setText(getString(R.string.a04_init_txt));

        logger.openReader();

        String line;
        while (null != (line = logger.readLogLine())) {
            logOutput.append("\n" + line);

            scrollToBottom();
        }

        logger.closeReader();
    }

    /**
     * Resets all counters through SysCounter, redraws them, then reloads the log.
     */
    public void doCleanCounters(View v) {
        SysCounter.resetCounters();

        updateSuccessful();
        updateFailed();
        updateTotal();

        doRefresh(null);
    }


    private void updateTotal() {
        totalCounter.setText(
                HexFormat.labeled(
                        getString(R.string.label_total),
                        String.valueOf(SysCounter.getTotalCount())
                        ));
    }
    /**
     * Failed shows SysCounter's secondary count, and the successful view below shows its primary
     * count.
     */
    private void updateFailed() {
        failCounter.setText(
                HexFormat.labeled(
                        getString(R.string.label_failed),
                        String.valueOf(SysCounter.getSecondaryCount())
                        ));
    }
    private void updateSuccessful() {
        successCounter.setText(
                HexFormat.labeled(
                        getString(R.string.label_successful),
                        String.valueOf(SysCounter.getPrimaryCount())
                        ));
    }

    /**
     * Each call queues one scroll to the text view's bottom with post, so it runs later on the UI
     * thread once the appended text has been handled.
     */
    private void scrollToBottom() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, logOutput.getBottom());
            }
        });
    }

} /* class */
