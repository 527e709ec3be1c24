/*
 * Toast variant supplying the info icon, kept at the base class's bottom-centre placement.
 */
package unnamed;

import android.content.Context;

import com.wizardprog.mobile.R;

public final class InfoToast extends ToastBase {

	InfoToast(Context ctx) {
		super(ctx);
	}

	@Override
	protected int getIconRes() {
		return R.drawable.ic_toast_info;
	}
}
