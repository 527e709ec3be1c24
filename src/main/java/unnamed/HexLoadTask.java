/*
 * Base class for background file loads built on Android's AsyncTask. onPreExecute checks the
 * progress bar and disables the bound views. doInBackground takes the file from the first
 * parameter and runs the subclass's compute. onPostExecute re-enables the views and passes the
 * result, message and results array to the result listener on the UI thread. Callers set the task
 * up with bindViews, setTarget and the listeners before executing it. compute reads mode and bank
 * through getMode and getBankIndex and reports steps with setScale and notifyProgress.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.wizardprog.mobile.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class HexLoadTask extends AsyncTask<Object, Integer, Long> {
    private boolean cancelled;
    private int mode;
    private String message;
    private long[] results;
    private WeakReference<Activity> activityRef;
    private List<View> views;
    private float scale;
    private int bankIndex;
    File file;
    private ResultListener resultListener;
    private ProgressListener progressListener;
    private WeakReference<ProgressBar> progressBarRef;

    HexLoadTask(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.views = new ArrayList<>();
        this.message = "";
        // Results default to four zeros and are reported unchanged unless setResults replaces
        // them.
        this.results = new long[]{0, 0, 0, 0};
        this.cancelled = false;
    }

    /**
     * This must be called before execution, or onPreExecute throws CodedException 9103. Views are
     * appended, so repeated calls add to the list.
     */
    public final void bindViews(ProgressBar progressBar, View... views) {
        progressBarRef = new WeakReference<>(progressBar);
        Collections.addAll(this.views, views);
    }

    public final void setTarget(int mode, int bankIndex) {
        this.mode = mode;
        this.bankIndex = bankIndex;
    }

    public final void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public final void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    final void setMessage(String message) {
        // The preamble is added only when needsWarning is true, and the cancelled flag picks the
        // warning text over the error text. It is formatted with file's name, so this works only
        // after doInBackground has set file.
        this.message = (needsWarning() ? HexFormat.getString(cancelled ? R.string.dlg_hex_loader_warning_preamble : R.string.dlg_hex_loader_error_preamble, file.getName()) : "") + message;
    }

    final void setResults(long[] results) {
        this.results = results;
    }

    protected abstract boolean needsWarning();

    final int getMode() {
        return mode;
    }

    final int getBankIndex() {
        return bankIndex;
    }

    final long capacityOf(int bankIndex) {
        final long bufSize = ImageBuffers.buffers[bankIndex].limit();
        // On CNF08, the usable size is 0x20000 below the buffer's limit.
        return ChipConfig.findByCurrentId().equals(ChipConfig.CNF08) ? bufSize - 0x20000 : bufSize;
    }

    /**
     * This only sets the flag that setMessage reads. It does not call AsyncTask's own cancel.
     */
    void cancel() {
        cancelled = true;
    }

    @Override
    protected void onPreExecute() {
        if (progressBarRef == null) {
            throw new CodedException(9103);
        }
        progressBarRef.get().setMax(100);
        progressBarRef.get().setIndeterminate(false);
        if (!views.isEmpty()) {
            for (View view : views) {
                view.setEnabled(false);
            }
        }
    }

    @Override
    protected Long doInBackground(Object... params) {
        // params[0] must be a File. It stays set for compute and for later setMessage calls.
        file = (File) params[0];
        return compute();
    }

    protected abstract Long compute();

    @Override
    protected void onProgressUpdate(Integer... progress) {
        progressBarRef.get().setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(final Long result) {
        // compute must return a non-null value, because unboxing here would throw on null.
        final long value = result;
        if (!views.isEmpty()) {
            for (View view : views) {
                view.setEnabled(true);
            }
        }
        // Needs a result listener set; an activity that is gone gets no result.
        if (activityRef.get() == null) return;
        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultListener.onResult(value, message, results);
            }
        });
    }

    final void setScale(int scale) {
        this.scale = scale;
    }

    private int toPercent(int value) {
        // scale is a float, so the division keeps fractions: with scale 4, step 1 gives 25 and
        // step 4 gives 100.
        return (int) ((value / scale) * 100);
    }

    final void notifyProgress(int progress) {
        super.publishProgress(toPercent(progress));
    }

    /**
     * Unlike notifyProgress, this bypasses the progress bar and needs progressListener to be set.
     * It does nothing once the activity is gone.
     */
    final void postProgress(int progress) {
        if (activityRef.get() == null) return;
        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressListener.onProgress(progress);
            }
        });
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

    public interface ResultListener {
        void onResult(long result, String message, long[] results);
    }
}
