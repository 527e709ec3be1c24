/*
 * Makes each Robolectric test behave like a fresh app process and plays the host's part.
 * newProcess() clears the static singletons and listener lists an earlier test's Application left
 * behind, and resets ProgrammerManager's fields. processStarted() then points static loggers at
 * the new Application's logger. launch() starts the launcher activity. idle() runs pending service
 * starts and then the main looper, and waitFor() repeats it until a condition holds or 20 seconds
 * pass.
 */
package su.norlarel.wizardprog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import su.norlarel.wizardprog.usb.USBConnectionService;

/**
 * The host's part around the app under Robolectric: the launcher start, started services run as
 * the system runs them, and the permission dialog answered as the user answers it.
 */
public final class AppHost {
    /**
     * One controller per Application; runServices() builds a new one when the Application changes.
     */
    private static ServiceController<USBConnectionService> service;
    private static Application serviceApp;
    /**
     * The request already answered, so a later call does not answer the same request twice.
     */
    private static ShadowActivity.PermissionsRequest answered;

    /**
     * The runtime's last handler of uncaught exceptions, which the app's crash handler hands on to.
     * Android's ends the process; here the trace is printed and the test goes on.
     */
    public static final Thread.UncaughtExceptionHandler RUNTIME = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Printing instead of ending the process keeps a crash on a worker thread from
            // stopping the test run.
            e.printStackTrace();
        }
    };

    private AppHost() {
    }

    /**
     * A new process: the app's singletons made by an earlier test's Application are dropped, as
     * Robolectric keeps class state from test to test.
     */
    public static void newProcess() {
        try {
            Field context = Class.forName("unnamed.HexFormat").getDeclaredField("context");
            context.setAccessible(true);
            // A null context means no Application has run since the class loaded, so there is
            // nothing to clear.
            if (context.get(null) == null) return;
            for (String name : new String[] {"FavoritesList", "SelectionList", "AppPrefs", "SysCounter",
                    "SoundEffects", "LogManager", "StorageManager", "FileScanner", "RecentFileScanner"}) {
                // Each listed class must have a static field named instance; if one is missing, an
                // AssertionError is thrown.
                setStatic(Class.forName("unnamed." + name), "instance", null);
            }
            setStatic(WPA9n.class, "listeners", null);
            Field handlers = Class.forName("unnamed.OperationHandler").getDeclaredField("listeners");
            handlers.setAccessible(true);
            ((java.util.List<?>) handlers.get(null)).clear();
            setStatic(Class.forName("unnamed.LockscreenMode"), "enabled", null);
            Object programmer = unnamed.ProgrammerManager.getInstance();
            // The singleton is created once per class load and cannot be replaced, so its fields
            // are reset one by one instead.
            for (String f : new String[] {"usbManager", "device", "connection", "usbInterface", "session", "specs"}) {
                Field field = programmer.getClass().getDeclaredField(f);
                field.setAccessible(true);
                field.set(programmer, null);
            }
            Field state = programmer.getClass().getDeclaredField("state");
            state.setAccessible(true);
            // Set directly rather than through setState(), so no listener post is queued.
            state.set(programmer, unnamed.ProgrammerManager.State.DISCONNECTED);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        service = null;
        answered = null;
        standin.ProgrammerStandIn.reset();
        // Set for every test, so the app's crash handler, when it hands an exception on, reaches
        // RUNTIME.
        Thread.setDefaultUncaughtExceptionHandler(RUNTIME);
    }

    /**
     * The new process's classes load anew: those that keep the Application's logger in a static
     * field take the new Application's, not an earlier test's.
     */
    public static void processStarted() {
        try {
            setStatic(Class.forName("unnamed.Dialogs"), "log", WPA9n.getLogger());
            setStatic(Class.forName("unnamed.ProgrammerOperation"), "sLogger", WPA9n.getLogger());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts WPAMainList from the launcher, runs the services and answers the permission dialog. */
    public static ActivityController<WPAMainList> launch(boolean allowStorage) {
        ActivityController<WPAMainList> c = Robolectric.buildActivity(WPAMainList.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        answerPermissions(c, allowStorage);
        return c;
    }

    /** Runs the services the app started, each intent through onStartCommand. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Reused within one Application, so onCreate runs once, as it does for a started
            // service on a device.
            if (service == null || serviceApp != app) {
                service = Robolectric.buildService(USBConnectionService.class, intent).create();
                serviceApp = app;
            }
            // Every intent is delivered with flags 0 and startId 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Answers the app's pending permission request, then the screen comes back to the front. */
    public static void answerPermissions(ActivityController<? extends android.app.Activity> c, boolean allow) {
        ShadowActivity.PermissionsRequest req = shadowOf(c.get()).getLastRequestedPermission();
        // With no request, or one already answered, there is nothing to do.
        if (req == null || req == answered) return;
        answered = req;
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // When allowing, the permissions are granted before the callback, so permission checks
        // made inside it succeed.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        // Pausing and resuming stand for the dialog closing and the screen coming back to the
        // front.
        c.pause().resume();
        idle();
    }

    /** Lets the app's worker threads and the main looper run until the condition holds. */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        // The 20-second limit ends a wait that never succeeds; the 5 ms sleep between rounds gives
        // worker threads time to run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public static void idle() {
        // Services run first, so work they post to the main looper runs in the same idle.
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
