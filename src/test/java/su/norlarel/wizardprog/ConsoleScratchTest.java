package su.norlarel.wizardprog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConsoleScratchTest extends AppTest {
    @Test
    public void openAll() {
        WPAMainList a = AppHost.launch(true).get();
        StringBuilder sb = new StringBuilder();
        for (int id = 1; id <= Integer.getInteger("chips", 8); id++) {
            try {
                WPA9n.launchActivity(a, id);
                Intent i = shadowOf(a).getNextStartedActivity();
                while (i != null && !i.getComponent().getClassName().contains("Console") && !i.getComponent().getClassName().contains("Test")) i = shadowOf(a).getNextStartedActivity();
                org.robolectric.android.controller.ActivityController<?> cc = Robolectric.buildActivity((Class<? extends android.app.Activity>) Class.forName(i.getComponent().getClassName()), i).setup();
                AppHost.idle();
                if (System.getProperty("shot") != null && Integer.getInteger("shot") == id) {
                    android.view.View root = cc.get().getWindow().getDecorView().getRootView();
                    android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                    root.draw(new android.graphics.Canvas(bmp));
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream("/tmp/console.png")) { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos); }
                }
                cc.pause().stop().destroy();
                sb.append("\nOK ").append(id).append(' ').append(unnamed.ByteReader.getVariantC()).append(' ').append(i.getComponent().getShortClassName());
            } catch (Throwable t) {
                java.io.StringWriter w = new java.io.StringWriter();
                t.printStackTrace(new java.io.PrintWriter(w));
                String[] lines = w.toString().split("\n");
                sb.append("\nFAIL ").append(id).append(' ');
                for (int k = 0, n = 0; k < lines.length && n < 6; k++) {
                    if (k == 0 || lines[k].contains("su.norlarel") || lines[k].contains("unnamed.") || lines[k].startsWith("Caused")) { sb.append(lines[k].trim()).append(" | "); n++; }
                }
            }
        }
        System.out.println("RESULT" + sb);
    }
}
