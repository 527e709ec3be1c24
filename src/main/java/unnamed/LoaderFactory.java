/*
 * Hands out configured HexLoadTask instances from one shared instance. Because of that, attach,
 * bindProgress and setSources change state seen by every caller, and all three must happen before
 * create. create picks the task from the file type and whether the bank is 4, then binds the
 * stored progress bar, views, mode and bank.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

public class LoaderFactory {
    private static final LoaderFactory INSTANCE = new LoaderFactory();
    private final String TAG;
    private WeakReference<Activity> activityRef;
    private WeakReference<ProgressBar> progressBarRef;
    private AddressRange fileRange;
    private AddressRange bufferRange;
    private View[] views;

    private LoaderFactory() {
        this.TAG = LoaderFactory.class.getSimpleName();
    }

    public static LoaderFactory attach(Activity context) {
        INSTANCE.activityRef = new WeakReference<>(context);
        return INSTANCE;
    }

    public HexLoadTask create(int fileType, int mode, int bank) {
        HexLoadTask w;
        switch (fileType) {
            case 0:
                // File type 0 picks the load tasks and 1 the checksum tasks, and bank 4 selects
                // the config variant in both. Any other type returns null with nothing bound.
                w = (bank == 4) ? new ConfigLoadTask(activityRef.get()) : new FileHexLoadTask(activityRef.get(), fileRange, bufferRange);
                break;
            case 1:
                w = (bank == 4) ? new ConfigLoadTask2(activityRef.get()) : new FileChecksumTask(activityRef.get(), fileRange, bufferRange);
                break;
            default:
                return null;
        }
        w.bindViews(progressBarRef.get(), views);
        w.setTarget(mode, bank);
        return w;
    }

    public void bindProgress(ProgressBar progressBar, View... views) {
        progressBarRef = new WeakReference<>(progressBar);
        this.views = views;
    }

    public void setSources(AddressRange a, AddressRange b) {
        fileRange = a;
        bufferRange = b;
    }
}
