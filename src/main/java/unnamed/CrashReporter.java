/*
 * Catches crashes from any thread, writes them to a persistent log and brings up an error screen
 * before passing the crash along the handler chain. logException can also be called alone for
 * handled errors and writes to the same log.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import su.norlarel.wizardprog.ErrorActivity;

/**
 * Default handler of uncaught exceptions: appends the trace to crash_mobile.log in the given
 * folder, marks the crash for the next start, shows ErrorActivity in its own process, then hands
 * the exception on to the given handler, or to the default handler it replaces, and ends this
 * process when there is neither.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final File logFile;
    private final Thread.UncaughtExceptionHandler next;

    public CrashReporter(Context context, String dirPath, Thread.UncaughtExceptionHandler next) {
        // The application context outlives any activity, so holding it does not keep the crashing
        // screen alive.
        this.context = context.getApplicationContext();
        this.logFile = new File(dirPath, "crash_mobile.log");
        // Captured at construction, so the chain ends at whatever default handler was set at that
        // moment.
        this.next = next != null ? next : Thread.getDefaultUncaughtExceptionHandler();
    }

    /** Records a handled exception; the app goes on. */
    public void logException(Throwable e) {
        // The result is ignored; if the folder cannot be made, the failure shows up as the
        // IOException below.
        logFile.getParentFile().mkdirs();
        // Append mode keeps earlier entries; each entry starts with a dashed header line giving
        // the time and the thread name.
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println("--- " + new Date() + " [" + Thread.currentThread().getName() + "]");
            e.printStackTrace(out);
        } catch (IOException ignored) {
            // Nothing more can be done when the log itself cannot be written.
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        logException(e);
        // Written before the activity starts and before the crash is passed on, since control may
        // not come back from the next handler.
        AppPrefs.setLastCrash(true);
        Intent intent = new Intent(context, ErrorActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("ecode", "[" + thread.getName() + "] " + e.getMessage())
                .putExtra("einfo", e.getClass().getName())
                .putExtra("excpt", e);
        context.startActivity(intent);
        if (next != null) {
            next.uncaughtException(thread, e);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
