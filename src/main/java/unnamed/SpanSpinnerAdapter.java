/*
 * Spinner adapter over a string array that styles the single entry at selectedIdx with a
 * caller-supplied span, in both the closed spinner and its drop-down list. getView and
 * getDropDownView each inflate their own row layout on first use, keep its TextView in a
 * ViewHolder tag, and pass it to bindText, which builds a new SpannableString on every call.
 */
package unnamed;

import android.content.Context;
import android.text.ParcelableSpan;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.wizardprog.mobile.R;

public class SpanSpinnerAdapter extends ArrayAdapter<String> {

	private String[] items;
	private LayoutInflater inflater;
	/**
	 * Matched against pos in bindText; an index outside the array, such as -1, leaves every row
	 * unstyled.
	 */
	private int selectedIndex;
	private ParcelableSpan selectedSpan;

	public SpanSpinnerAdapter(Context context, String[] dat, ParcelableSpan selected, int selectedIdx) {
		super(context, R.layout.wl99_spinner_dark, dat);
		items = dat;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedIndex = selectedIdx;
		selectedSpan = selected;
	}

	@Override
	public View getView(int pos, View recycled, ViewGroup container) {
		ViewHolder wrapper;
		if(recycled == null) {
			recycled = inflater.inflate(R.layout.wl99_spinner_dark, container, false);
			wrapper = new ViewHolder();
			wrapper.front = recycled.findViewById(R.id.wl99_txt_spinner_front);
			recycled.setTag(wrapper);
		}
		else { wrapper = (ViewHolder)recycled.getTag(); }

		bindText(wrapper.front, pos);

		return recycled;
	}

	@Override
	public View getDropDownView(int pos, View recycled, ViewGroup container) {
		ViewHolder wrapper;
		if(recycled == null) {
			recycled = inflater.inflate(R.layout.wl99_spinner_list_item, container, false);
			wrapper = new ViewHolder();
			wrapper.dropDown = recycled.findViewById(R.id.text);
			recycled.setTag(wrapper);
		}
		else { wrapper = (ViewHolder)recycled.getTag(); }

		bindText(wrapper.dropDown, pos);

		return recycled;
	}

	private void bindText(TextView view, int pos) {
		SpannableString entry = new SpannableString(items[pos]);
		if(pos == selectedIndex) {
			// The whole text, 0 to its length, gets the span, so the selected row is styled in
			// full.
			entry.setSpan(selectedSpan, 0, entry.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(entry);
	}

	static class ViewHolder {
		TextView front;
		/**
		 * Each holder fills one field: getView sets front, getDropDownView sets dropDown.
		 */
		TextView dropDown;

		private ViewHolder() { }
	}
}
