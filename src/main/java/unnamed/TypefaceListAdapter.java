package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.wizardprog.mobile.R;

import su.norlarel.wp.struct.ztc;

/**
 * Base adapter for paged rows drawn with the hex typeface.
 *
 */
public abstract class TypefaceListAdapter extends ArrayAdapter<Object> {

	// Logging tag
	private static final String TAG = "mn";

	/* Cache the context for later operations */
	protected Context context;

	/* Current offset of the displayed page */
	private int offset;

	/* Symbol count, so that the adapter can track the number of extra
	 * entries. Default zero.
	 */
	private int symbolCount;

	/* The base (non-symbol) number of elements */
	private int baseCount;

	/* Flags for loading and display status */
	private boolean loaded;
	private boolean showSymbols;

	/* Wire up the inflater, font, etc */
	LayoutInflater inflater;

	/**
	 * Establish a new instance
	 * @param context Context of the calling GUI element
	 * @param layoutId Row item layout Id
	 */
	TypefaceListAdapter(Context context, int layoutId) {
		// No backing list is passed; getCount reads the count field instead.
		super(context, layoutId);

		// Cache and go
		this.context = context;

		// Defaults
		offset = 0;
		symbolCount = 0;
		baseCount = 0;
		loaded = false;
		showSymbols = false;

		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Loaded from the application's assets. createFromAsset throws RuntimeException if the
		// font file is missing.
		typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format("fonts/%s", "hex.ttf"));
		accentColor = ContextCompat.getColor(this.context, R.color.android_red);
		highlightColor = Color.YELLOW;
	}

	/**
	 * count is set by subclasses and is independent of baseCount and symbolCount. Until it is set,
	 * the list is empty.
	 */
	@Override
	public int getCount() { return count; }

	/* Display mode */
	DeviceMode mode;

	/* Counts and colors */
	int count;
	int accentColor;
	int highlightColor;

	/* Typeface for the classes */
	Typeface typeface;

	/**
	 * Sets the current base count for the item pages and updates the offset
	 * from it.
	 * @param count The base (non-symbol) count.
	 */
	public final void setBaseCount(int count) {
		baseCount = count;
		// mode must be set first, or this throws NullPointerException. For the first DeviceMode
		// constant with flag 31 set, baseCount 100 gives offset 50; every other case gives 100.
		if(mode.ordinal() == 0) {
			boolean is31 = ztc.b(31);
			setOffset(is31 ? baseCount / 2 : baseCount);
		}
		else { setOffset(count); }
	}

	/**
	 * Sets the offset of the page and marks the adapter as loaded.
	 * @param offset The offset where the requested page begins.
	 */
	public final void setOffset(int offset) {
		this.offset = offset;
		// Any offset marks the adapter loaded, then redraws.
		loaded = true;
		notifyDataSetChanged();
	}

	public final void reset() {
		// Leaves symbolCount and showSymbols as they are.
		offset = 0;
		baseCount = 0;
		loaded = false;
		notifyDataSetChanged();
	}

	/**
	 * Set to true if pages should include symbols.
	 * @param b Should symbol substitutions be included?
	 */
	public final void setShowSymbols(boolean b) {
		showSymbols = b;
		try {
			// Counts the symbols at call time; later changes count only after another call.
			// NoPatternException yields zero.
			symbolCount = showSymbols ? ImageBuffers.store.getPattern().length : 0;
		}
		catch (PatternSearch.NoPatternException npe) {
			symbolCount = 0;
		}
	}

	/**
	 * Return the size of the pages using the current settings.
	 * @return Page size.
	 */
	public abstract int getPageSize();

	final int getOffset() { return offset; }

	/**
	 * Every row reports a null item and ID 0.
	 */
	@Override
	public Object getItem(int i) { return null; }

	@Override
	public long getItemId(int i) { return 0; }

	/**
	 * Integer division, so getPageSize must be nonzero: offset 250 with page size 100 gives page
	 * 2.
	 */
	protected final int getCurrentPage() { return offset / getPageSize(); }

	/**
	 * 100 base entries with 12 symbols give 112.
	 */
	final int getTotalCount() { return baseCount + symbolCount; }

	final boolean isLoaded() { return loaded; }

	final boolean isShowingSymbols() { return showSymbols; }

}
