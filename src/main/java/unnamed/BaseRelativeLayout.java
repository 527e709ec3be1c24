/*
 * Abstract RelativeLayout base whose subclasses must supply refresh and initAttributes, built only
 * from a Context.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class BaseRelativeLayout extends RelativeLayout {

	public BaseRelativeLayout(Context context) { super(context); }

	public abstract void refresh();

	protected abstract void initAttributes(Context context, AttributeSet attrs);

}
