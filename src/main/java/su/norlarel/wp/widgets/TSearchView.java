/*
 * Extends the platform SearchView with keyboard tracking: once attached to a window, a global
 * layout listener calls checkKeyboard after each layout pass, which measures the root view against
 * the visible display frame. State kept between passes (keyboardShown, keyboardHeight) lets the
 * handler hear only transitions and lets callers read the last keyboard height at any time. Query
 * focus changes are forwarded to the same handler with this view as source. The handler may be
 * null or be replaced at any time; events that arrive while it is null are dropped, not queued.
 */
package su.norlarel.wp.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SearchView;

/**
 * Action-bar search view that also reports the soft keyboard. The keyboard counts as shown when
 * it hides more than a quarter of the window; this is checked on every layout of the window.
 */
public class TSearchView extends SearchView {

    /** Query listener under the name the callers use. */
    public interface QueryTextListener extends SearchView.OnQueryTextListener {
    }

    /** Close listener under the name the callers use. */
    public interface CloseListener extends SearchView.OnCloseListener {
    }

    /** Receives keyboard and query focus changes; the view passed is this TSearchView. */
    public interface KeyboardSwitchingHandler {
        public void onKeyboardSwitch(View view, boolean shown);

        public void onFocusChange(View view, boolean hasFocus);
    }

    private KeyboardSwitchingHandler handler;
    /**
     * Starts false, so a first layout with the keyboard hidden produces no callback.
     */
    private boolean keyboardShown;
    private int keyboardHeight;
    /**
     * Reused by every check, so a layout pass allocates no new Rect.
     */
    private final Rect visibleFrame = new Rect();

    /**
     * Held in a field so the exact same listener object can be removed in onDetachedFromWindow.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    checkKeyboard();
                }
            };

    /**
     * Used by the menu inflater for action views.
     */
    public TSearchView(Context context) {
        super(context);
        // Read at event time rather than capture time, so a handler set after construction still
        // receives focus changes.
        setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (handler != null) {
                    handler.onFocusChange(TSearchView.this, hasFocus);
                }
            }
        });
    }

    public void setKeyboardSwitchingHandler(KeyboardSwitchingHandler handler) {
        this.handler = handler;
    }

    /**
     * Height in pixels of the keyboard when it was last seen shown; 0 before that.
     */
    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and removing on detach keeps the listener on the current window's
        // tree only; a view attached again registers anew.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before super.onDetachedFromWindow so no layout callback reaches this view during
        // or after detach.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    /**
     * The part of the root view below the visible window frame is taken as the keyboard. The
     * handler hears only changes between shown and hidden.
     */
    private void checkKeyboard() {
        View root = getRootView();
        int rootHeight = root.getHeight();
        // The root is 0 high before its first layout; skipping avoids judging the keyboard from an
        // unmeasured window.
        if (rootHeight == 0) {
            return;
        }
        root.getWindowVisibleDisplayFrame(visibleFrame);
        // Example: root 1920 px high and visible bottom 1000 give covered 920, above 1920 / 4 =
        // 480, so the keyboard is shown; a bottom of 1850 gives 70, which counts as hidden (for
        // example a navigation bar).
        int covered = rootHeight - visibleFrame.bottom;
        boolean shown = covered > rootHeight / 4;
        // Only updated while shown, so after the keyboard hides getKeyboardHeight still returns
        // the last shown height.
        if (shown) {
            keyboardHeight = covered;
        }
        // Comparing with the previous state makes repeated layouts with the same result silent.
        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (handler != null) {
                handler.onKeyboardSwitch(this, shown);
            }
        }
    }
}
