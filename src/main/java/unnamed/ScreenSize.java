/*
 * Records which screen-width bucket matches a size token from resources, and caches the default
 * display's width and height in pixels. init must run before the matching checks. It also clears
 * the cache, so the next getWidth or getHeight measures again. Theme switching and the non-320dp
 * check both depend on whether SW320DP matched.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

import com.wizardprog.mobile.R;

import java.util.Locale;

public enum ScreenSize {
    SW320DP,
    SW480DP,
    SW600DP,
    SW720DP;

    private static int cachedWidth, cachedHeight;

    private boolean matchesTestSize = false;

    public static void init(Context ctx) {
        final String tokenTestSize = ctx.getString(R.string.token_test_size);

        // Mark the value whose name matches the size token from the resources
        for (ScreenSize sz : ScreenSize.values()) {
            sz.matchesTestSize = tokenTestSize.equals(sz.name().toLowerCase(Locale.US));
        }

        // Reset metrics
        cachedWidth = cachedHeight = 0;
    }

    public boolean isMatchingTestSize() {
        return matchesTestSize;
    }

    public static int getWidth(Activity act) {
        // Zero marks the value as not yet measured, so a display that reports zero is queried on
        // every call.
        if (cachedWidth == 0) {
            cachedWidth = getSize(act, true);
        }

        return cachedWidth;
    }

    public static int getHeight(Activity act) {
        if (cachedHeight == 0) {
            cachedHeight = getSize(act, false);
        }

        return cachedHeight;
    }

    private static int getSize(Activity act, boolean x) {
        final Display disp = act.getWindowManager().getDefaultDisplay();
        final Point pt = new Point();
        disp.getSize(pt);

        return x ? pt.x : pt.y;
    }

    /**
     * The theme is applied only in the 320dp bucket; otherwise the activity keeps its current
     * theme.
     */
    public static void applyTheme(Activity ctx, int resid) {
        if (ScreenSize.SW320DP.isMatchingTestSize()) {
            ctx.setTheme(resid);
        }
    }

    public static boolean isNotSw320dp() {
        return !ScreenSize.SW320DP.isMatchingTestSize();
    }
}
