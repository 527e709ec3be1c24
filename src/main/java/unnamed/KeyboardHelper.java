package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * In-app keyboard that edits whichever view has focus when a key arrives.
 */
public class KeyboardHelper {

	/**
	 * Weak references do not keep the activity or view alive. Every get() is used unchecked, so
	 * the activity must outlive all use of this helper.
	 */
	private WeakReference<Context> activityRef;
	private WeakReference<KeyboardView> keyboardRef;
	/**
	 * Includes the view's padding: a 400 px keyboard with 8 px top and bottom gives 416.
	 */
	private int keyboardHeight;

	/** Establish a new helper
	 * @param activity Context of the current activity
	 * @param id View ID for the keyboard
	 * @param xml Layout ID for the keyboard's XML definition
	 */
	public KeyboardHelper(Context activity, int id, int xml) {
		activityRef = new WeakReference<>(activity);

		// Configure the view
		keyboardRef = new WeakReference<>((KeyboardView)((Activity)activityRef.get()).findViewById(id));
		// The context must be an Activity; the cast fails otherwise.
		Keyboard keyboard = new Keyboard(activityRef.get(), xml);

		// Save the height of the keyboard for UI splitting
		keyboardHeight = keyboard.getHeight() + keyboardRef.get().getPaddingTop() + keyboardRef.get().getPaddingBottom();

		// Finish configuring the keyboard
		keyboardRef.get().setKeyboard(keyboard);
		keyboardRef.get().setPreviewEnabled(false);
		// keyListener is a field initializer, so it is already set when this runs.
		keyboardRef.get().setOnKeyboardActionListener(keyListener);
		((Activity)activityRef.get()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Get the original height of the keyboard, in case it needs to be used in a special presentation.
	 * @return Height of the keyboard.
	 */
	public int getKeyboardHeight() {
		return keyboardHeight; }

	public void showKeyboard(View v) {
		keyboardRef.get().setVisibility(View.VISIBLE);
		keyboardRef.get().setEnabled(true);
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) activityRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

	public void hideKeyboard() {
		keyboardRef.get().setVisibility(View.GONE);
		keyboardRef.get().setEnabled(false);
	}

	private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {

		@SuppressLint("WrongConstant")
		@Override
		public void onKey(int primaryCode, int[] keyCodes) {

			View active = ((Activity)activityRef.get()).getWindow().getCurrentFocus();
			// With nothing focused, or a view other than an EditText, every key is ignored, the hide
			// key included.
			if(!(active instanceof EditText)) { return; }
			EditText et = (EditText)active;
			Editable editable = et.getText();
			int start = et.getSelectionStart();

			// Register hide and backspace
			if(primaryCode == Keyboard.KEYCODE_CANCEL) {
				hideKeyboard();
			}

			else if (primaryCode == Keyboard.KEYCODE_DELETE) {
				if (editable != null && start > 0) {
					// Deletes one character before the cursor. Nothing changes at position 0.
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
				// Stops at the text's end, so the cursor never moves past the length.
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
				View next = et.focusSearch(View.FOCUS_BACKWARD);
				// focusSearch returns null at the ends of the focus order.
				if(next != null) { next.requestFocus(); }
			}
			else if(primaryCode == 55005) {
				View next = et.focusSearch(View.FOCUS_FORWARD);
				if(next != null) { next.requestFocus(); }
			}

			// Other characters pass through for insertion
			else {
				// The cast to char keeps only the low 16 bits of the code.
				editable.insert(start, Character.toString((char)primaryCode));
			}
		}

		@Override
		public void onPress(int primaryCode) {
			AudioManager am = (AudioManager)activityRef.get().getSystemService(Context.AUDIO_SERVICE);
			if(am != null) {
				// Click volume is 0.2 here, twice the calculator keyboard's.
				am.playSoundEffect(AudioManager.FX_KEY_CLICK, .2f);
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

}
