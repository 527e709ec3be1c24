/*
 * Builds a toast with a custom view: the shared layout, a subclass icon, a shaped background and a
 * bottom-centre position offset 120 pixels upward. Callers chain setMessage and then show, and
 * subclasses choose only the icon.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wizardprog.mobile.R;

public abstract class ToastBase {

	private Toast toast;

	/**
	 * getIconRes runs here, before the subclass constructor body, so an override must not depend
	 * on subclass fields.
	 */
	ToastBase(Context ctx) {

		toast = new Toast(ctx);
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A missing inflater service is reported as a CodedException rather than a
		// NullPointerException.
		if (inflater == null)
			throw new CodedException(9100);

		View root = inflater.inflate(R.layout.wl99_toast_info, null);
		ImageView icon = (ImageView) root.findViewById(R.id.v99_img_toast_info);
		icon.setImageResource(getIconRes());

		root.setBackgroundResource(R.drawable.toast_shape);

		toast.setView(root);
		toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 120);
	}

	protected abstract int getIconRes();

	/**
	 * Returns this so the message and show calls can be chained.
	 */
	protected ToastBase setMessage(CharSequence message) {
		TextView msgtext = (TextView) toast.getView().findViewById(R.id.v99_txt_toast_info);
		msgtext.setText(message);

		return this;
	}

	/**
	 * duration goes straight to Toast.setDuration, which expects LENGTH_SHORT or LENGTH_LONG.
	 */
	protected void show(int duration) {
		toast.setDuration(duration);
		toast.show();
	}

	void setGravity(int gravity, int offsetX, int offsetY) {
		toast.setGravity(gravity, offsetX, offsetY);
	}
}
