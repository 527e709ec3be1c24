/*
 * Single method that hands out an Android Context.
 */
package unnamed;

import android.content.Context;

public interface ContextProvider {
	public Context getContext();
}
