/*
 * Each constant keeps its own title, text and progress and posts under id ordinal()+1, so ids
 * start at 1 and each constant replaces only its own notification. build() turns these fields into
 * a notification on one shared low-importance channel. setTitle() and setProgress() post it at
 * once, and finish() takes it down. Every member needs the static context that init() sets.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.wizardprog.mobile.R;

/**
 * The app's notifications. SERVICE_STATUS_HOLDER is the foreground service's notification and
 * ATTACHED, CONNECTED and DEMO_MODE are contents posted through it; SERVICE_ERROR and
 * OPERATION_PROGRESS are notifications of their own. init() must run before any other member.
 */
public enum ServiceNotification {
    SERVICE_STATUS_HOLDER(R.string.app_name),
    SERVICE_ERROR(R.string.label_error),
    ATTACHED(R.string.toast_service_prog_on),
    CONNECTED(R.string.toast_service_prog_on),
    DEMO_MODE(R.string.dlg_demo_title),
    OPERATION_PROGRESS(R.string.app_name);

    /**
     * The channel is created in init() only on Android O and later, the versions that require
     * channels.
     */
    private static final String CHANNEL = "wp_service";

    /**
     * Only the application context is stored, so this static field holds no Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    private final int titleRes;
    private String title;
    private String text = "";
    /**
     * -1 means no progress bar; build() adds a bar out of 100 only for values of 0 or more.
     */
    private int progress = -1;

    ServiceNotification(int titleRes) {
        this.titleRes = titleRes;
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager().createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    private static NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public ServiceNotification withText(String text) {
        this.text = text;
        return this;
    }

    public int getId() {
        return ordinal() + 1;
    }

    public Notification build() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.wp)
                .setContentTitle(title != null ? title : context.getString(titleRes))
                .setContentText(text)
                .setOnlyAlertOnce(true);
        // The bar is determinate: progress is a percentage of 100.
        if (progress >= 0) builder.setProgress(100, progress, false);
        return builder.build();
    }

    /** Posts the given notification under this one's id. */
    public void update(Notification notification) {
        // Lets a notification built by another constant, such as ATTACHED, replace the content
        // shown under this constant's id.
        manager().notify(getId(), notification);
    }

    public void show() {
        update(build());
    }

    public void cancel() {
        manager().cancel(getId());
    }

    public void setTitle(String title) {
        this.title = title;
        // A new title starts the bar at 0 and posts the notification at once.
        setProgress(0);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        show();
    }

    /** Removes the progress notification and forgets its title. */
    public void finish() {
        progress = -1;
        title = null;
        cancel();
    }
}
