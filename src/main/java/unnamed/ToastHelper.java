/*
 * Static helpers that build a new toast of the matching kind on each call, set its text from a
 * string or a resource id, and show it. The expert text is treated as HTML.
 */
package unnamed;

import android.content.Context;
import android.text.Html;

import com.wizardprog.mobile.R;

public class ToastHelper {

	private static final String TAG = "ln";

	/**
	 * Nothing is cached, so each call inflates a fresh view.
	 */
	public static void showInfo(Context ctx, String text, int duration) {
		new InfoToast(ctx).setMessage(text).show(duration);
	}

	public static void showInfo(Context context, int res, int duration) {
		String text = context.getString(res);

		new InfoToast(context).setMessage(text).show(duration);
	}

	public static void showWarning(Context ctx, String text, int duration) {
		new WarningToast(ctx).setMessage(text).show(duration);
	}

	public static void showWarning(Context ctx, int idx, int duration) {
		String text = ctx.getString(idx);

		new WarningToast(ctx).setMessage(text).show(duration);
	}

	public static void showSystem(Context ctx, int idx, int duration) {
		String text = ctx.getString(idx);

		new SystemToast(ctx).setMessage(text).show(duration);
	}

	public static void showExpert(Context ctx, int duration) {

        if ("mobile".equals("mobile")) {
            // The resource text goes through Html.fromHtml, so its markup shows as formatted text
            // rather than raw tags.
            String text = ctx.getString(R.string.a00_expert_information);

            new ExpertToast(ctx).setMessage(Html.fromHtml(text)).show(duration);
        }
	}
}
