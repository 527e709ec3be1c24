/*
 * Toast with the expert icon, shown in the screen centre instead of the base class's bottom
 * position.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;

import com.wizardprog.mobile.R;

public final class ExpertToast extends ToastBase {

	ExpertToast(Context ctx) {
		super(ctx);
		setGravity(Gravity.CENTER, 0, 0);
	}

	@Override
	protected int getIconRes() {
		return R.drawable.ic_toast_expert;
	}
}
