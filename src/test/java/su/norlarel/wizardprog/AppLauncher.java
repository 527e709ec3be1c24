/*
 * Runs the app's start-up under Robolectric with native graphics on a 360x640dp xhdpi screen, then
 * attaches ProgrammerStandIn and reports what a user would see. The launch test drives the whole
 * path: AppHost starts the main list, the programmer is attached, pending main-looper work is
 * drained, and the decor view is walked for its texts and then drawn into a bitmap. main lets the
 * same test run as a plain program, and its exit status tells whether it passed.
 */
package su.norlarel.wizardprog;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: boots the app as the launcher does (the manifest's Application, then
 * WPAMainList), plugs the programmer stand-in in, prints the texts on the screen and renders it
 * to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ActivityController<WPAMainList> c = AppHost.launch(true);
        // the programmer stand-in of stubs/programmer is plugged in, as a user plugs the device in
        // with a W25Q32 in its socket for the 25-series detect
        standin.ProgrammerStandIn.current().jedecId = 0x1640EF;
        standin.ProgrammerStandIn.current().attach();
        // idle() runs the queued work first. The main looper is then advanced 500 ms of virtual
        // time, so delayed posts from the attach also run before the status is read.
        AppHost.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("PROGRAMMER " + unnamed.ProgrammerManager.getInstance().getStatus());
        View root = c.get().getWindow().getDecorView().getRootView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("SCREEN " + c.get().getClass().getSimpleName() + ":" + texts);
        // The decor view must already be laid out, because its width and height size the ARGB
        // bitmap at one pixel per view pixel.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The "app.png" system property picks the output path. The absolute form is taken so that
        // a bare file name still has a parent directory to create.
        File out = new File(System.getProperty("app.png", "target/app.png"));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("PNG " + out.getAbsolutePath());
    }

    private static void collectTexts(View v, StringBuilder sb) {
        // A view that is not VISIBLE is skipped with its whole subtree, so text inside a hidden
        // container is never printed. Buttons are TextViews, so they are listed too, and empty
        // texts add nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    public static void main(String[] args) {
        // Robolectric is told to instrument the Android jars itself, and JUnitCore runs the class
        // directly. Any failure's trace goes to stderr and the exit code is 1.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = JUnitCore.runClasses(AppLauncher.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
