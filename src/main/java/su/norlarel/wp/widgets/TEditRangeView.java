/*
 * Adds an on/off switch to an EditText that gates clicks at performClick, and tells start fields
 * apart from end fields by their view id.
 */
package su.norlarel.wp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.wizardprog.mobile.R;

/**
 * Hex address field of a range. It is not typed into: a click opens HexEditDialog, and only while
 * the field is active.
 */
public class TEditRangeView extends EditText {

    /**
     * Starts true, so a field inflated from layout accepts clicks until setActive(false) is
     * called.
     */
    private boolean active = true;

    public TEditRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An inactive field is disabled (greyed) and ignores clicks, even if a click listener is set
     * afterwards.
     */
    public void setActive(boolean active) {
        this.active = active;
        setEnabled(active);
        setClickable(active);
    }

    @Override
    public boolean performClick() {
        // Short-circuit: while inactive, super.performClick is never reached, so no registered
        // click listener runs and false is returned.
        return active && super.performClick();
    }

    /**
     * True for the fields that hold the start of a range; HexEditDialog then sets the range start
     * instead of its end.
     */
    public boolean isStartField() {
        // Only these two ids count as start fields; every other id, View.NO_ID included, gives
        // false.
        int id = getId();
        return id == R.id.w01_edt_range_start || id == R.id.w08_edt_buffer_offset;
    }
}
