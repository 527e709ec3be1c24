package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** A controller for an in-app keyboard that edits the attached EditText last focused or touched.
 */
public final class CalcKeyboardController {

	private Activity activity;
	private KeyboardView keyboardView;
	private EditText editText;

	/**
	 * Null until setCalculator; keys 55007 and 55008 then use the focused field's range tag, or their
	 * fallback text when it has none.
	 */
	private AddressRange calculator;

	/** Establish a new controller
	 * @param activity Context of the current activity
	 * @param root Root view containing the keyboard layout
	 * @param id View ID for the keyboard
	 * @param xml Layout ID for the keyboard's XML definition
	 */
	public CalcKeyboardController(Activity activity, View root, int id, int xml) {
		this.activity = activity;

		// Configure the view
		keyboardView = (KeyboardView)root.findViewById(id);
		keyboardView.setKeyboard(new Keyboard(this.activity, xml));
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(keyListener);
		// Keeps the system keyboard hidden when the window gains focus.
		this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Establish the initial calculator instance
		calculator = null;
	}

	/* Translate wrapped value to hex and remove leading zeroes.
	 */
	private String getDisplayText(AddressRange calculator) {
		// The regex strips leading zeroes but keeps one: "000A1" becomes "A1", "0000" becomes "0".
		return calculator.isStepped()
			? HexFormat.toHex(calculator.getStep(), "", true)
			: calculator.format(AddressRange.Marker.TRUE_START).replaceFirst("^0+(?!$)","");
	}

	// Hide the soft keyboard when the internal view shows up
	private void showKeyboard(View v) {
		keyboardView.setVisibility(View.VISIBLE);
		keyboardView.setEnabled(true);
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// Dismisses the system keyboard so it does not open alongside this one.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
}

	private void hideKeyboard() {
		keyboardView.setVisibility(View.GONE);
		keyboardView.setEnabled(false);
	}

	@SuppressLint("ClickableViewAccessibility")
	public void attachTo(EditText editText) {
		this.editText = editText;
		// With several fields attached, the keys go to the one that last took focus.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) CalcKeyboardController.this.editText = (EditText) v;
			}
		});
		this.editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showKeyboard(v);
			}
		});
		this.editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				EditText editText = (EditText)v;
				CalcKeyboardController.this.editText = editText;
				int inputType = editText.getInputType();
				// With the input type set to TYPE_NULL, the EditText handles the touch (cursor,
				// focus) without raising the system keyboard. The type is restored right after.
				editText.setRawInputType(InputType.TYPE_NULL);
				editText.onTouchEvent(me);
				editText.setRawInputType(inputType);
				editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
				editText.setTextIsSelectable(true);
				// The cursor always ends up at the end of the text, wherever the touch landed.
				editText.setSelection(editText.getText().length());
				return true;
			}
		});
		// OR keeps the existing flags and adds only no-suggestions. Raw types leave the layout's key
		// listener, so a hardware keyboard types only the digits that the layout allows.
		this.editText.setRawInputType(this.editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	/**
	 * Field initializers run before the constructor body, so this is non-null when the
	 * constructor registers it.
	 */
	private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {

@SuppressLint("WrongConstant")
		@Override
		public void onKey(int primaryCode, int[] keyCodes) {

			// attachTo must run before any key press, or this is null.
			EditText et = editText;
			Editable editable = et.getText();
			int start = et.getSelectionStart();
			// Without a calculator, the range start and end keys use the field's own range tag.
			AddressRange calculator = CalcKeyboardController.this.calculator != null
				|| !(et.getTag() instanceof AddressRange)
				? CalcKeyboardController.this.calculator : (AddressRange) et.getTag();

			// Register hide and backspace
			if(primaryCode == Keyboard.KEYCODE_CANCEL) {
				hideKeyboard();
			}

			else if (primaryCode == Keyboard.KEYCODE_DELETE) {
				if (editable != null && start > 0) {
					// Deletes one character before the cursor. At position 0 nothing changes.
					editable.delete(start - 1, start);
				}
			}
			else if (primaryCode == 55006){
				if(editable != null) {
					editable.clear();
				}
			}

			// Register cursor controls
			else if(primaryCode == 55002) {
				if(start > 0) { et.setSelection(start - 1); }
			}
			else if(primaryCode == 55003) {
				if(start < et.length()) { et.setSelection(start + 1); }
			}
			else if(primaryCode == 55001) {
				et.setSelection(0);
			}
			else if(primaryCode == 55004) {
				et.setSelection(et.length());
			}

			// Register navigation links
			else if(primaryCode == 55000) {
				// focusSearch returns null at the end of the focus order; the key then does
				// nothing.
				View next = et.focusSearch(View.FOCUS_BACKWARD);
				if(next != null) { next.requestFocus(); }
			}
			else if(primaryCode == 55005) {
				View next = et.focusSearch(View.FOCUS_FORWARD);
				if(next != null) { next.requestFocus(); }
			}

			// Fill in the range start or end
			else if(primaryCode == 55007) {
				editable.clear();
				// A stepped range fills in its step in hex, otherwise the true start.
				editable.append(calculator == null ? "0" : getDisplayText(calculator));
			}
			else if(primaryCode == 55008) {
				editable.clear();
				editable.append(
					calculator == null ? "FFFFFFFFFFFFFFFF"
					: calculator.format(AddressRange.Marker.TRUE_END).replaceFirst("^0+(?!$)","") // Remove all zeroes from the left, except last one
				);
			}


			// Other characters pass through for insertion
			else {
				// Only codes not matched above are inserted. The cast keeps the low 16 bits.
				editable.insert(start, Character.toString((char)primaryCode));
			}
		}

		@Override
		public void onPress(int primaryCode) {
			AudioManager am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
			if(am != null) {
				// Click volume is 0.1 here.
				am.playSoundEffect(AudioManager.FX_KEY_CLICK, .1f);
			}
		}

		@Override
		public void onRelease(int primaryCode) { }
		@Override
		public void onText(CharSequence text) { }
		@Override
		public void swipeLeft() { }
		@Override
		public void swipeRight() { }
		@Override
		public void swipeUp() { }
		@Override
		public void swipeDown() { }
	};

	/**
	 * Set the calculator associated with the controller's EditText.
	 * @param range AddressRange from which to generate display values
	 */
	public void setCalculator(AddressRange range) { calculator = range; }

}
