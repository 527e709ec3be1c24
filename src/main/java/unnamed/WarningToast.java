/*
 * Toast variant supplying the warning icon, kept at the base class's bottom-centre placement.
 */
package unnamed;

import android.content.Context;

import com.wizardprog.mobile.R;

public final class WarningToast extends ToastBase {

	WarningToast(Context ctx) {
		super(ctx);
	}

	@Override
	protected int getIconRes() {
		return R.drawable.ic_toast_warning;
	}
}
