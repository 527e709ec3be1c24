/*
 * Shows a serializer setup dialog in which three mode radio buttons each reveal their own settings
 * pane and four buffer buttons are shown or hidden by device support. OK and Cancel only end the
 * activity with RESULT_OK or RESULT_CANCELED; no values are read from the views. The first mode is
 * checked before any listener is registered and the panes are bound last, so no callback runs
 * before the panes exist.
 */
package su.norlarel.wizardprog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.util.Locale;

import su.norlarel.wp.struct.ztc;

import android.support.v4.content.ContextCompat;
import unnamed.DeviceMode;
import unnamed.MemoryType;
import unnamed.ScreenSize;
import unnamed.FontSpan;

public final class WPASerializer extends Activity implements CompoundButton.OnCheckedChangeListener
{
	private static final String TAG = "WPASerializer";
	private static final int[] modeButtonIds = new int[] {
		R.id.v13_rbt_mode_inc,
		R.id.v13_rbt_mode_time,
		R.id.v13_rbt_mode_random,
	};
	private static final int[] paneTitleIds = new int[] {
		R.id.v13_txt_inc_pane_title,
		R.id.v13_txt_time_pane_title,
		R.id.v13_txt_random_pane_title,
	};
	private static final int[] bufferButtonIds = new int[] {
		R.id.v13_rbt_buffer_base,
		R.id.v13_rbt_buffer_data,
		R.id.v13_rbt_buffer_extra,
		R.id.v13_rbt_buffer_userid,
	};
	private static final int modeCount = modeButtonIds.length;
	private static final int paneCount = paneTitleIds.length;
	private static final int bufferCount = bufferButtonIds.length;
	private RadioButton[] bufferButtons = new RadioButton[bufferCount];
	private LinearLayout incrementPane, randomPane, timestampPane;

	@Override
	protected void onCreate(Bundle bundle)
	{
		ScreenSize.applyTheme(this, R.style.Fullscreen320Theme);
		super.onCreate(bundle);
		this.setContentView(R.layout.al13_serializer);
		adjustWindow();
		this.setTitle(buildTitle(R.string.a13_title));
		setupModeSelector();
		setupBufferButtons();
		bindPanes();
	}

	private void bindPanes()
	{
		incrementPane = (LinearLayout) findViewById(R.id.v13_increment_pane);
		randomPane = (LinearLayout) findViewById(R.id.v13_random_pane);
		timestampPane = (LinearLayout) findViewById(R.id.v13_timestamp_pane);
	}

	private void setupBufferButtons()
	{
		int n = 0;
		for(int bufId: bufferButtonIds)
		{
			bufferButtons[n] = (RadioButton) findViewById(bufId);
			// The first three buttons take their visibility and label from DeviceMode 0..2; the
			// fourth (index 3) uses ztc.b(15) and the upper-cased USERID name. Hidden buttons use
			// GONE, so they take no space.
			boolean enabled = n < 3 ? DeviceMode.ofIndex(n).isEnabled() : ztc.b(15);
			bufferButtons[n].setVisibility(enabled ? View.VISIBLE : View.GONE);
			bufferButtons[n].setText(n < 3 ? DeviceMode.ofIndex(n).getLabel() : MemoryType.USERID.toString().toUpperCase(Locale.US));
			bufferButtons[n].setOnCheckedChangeListener(this);
			n++;
		}
	}

	private void setupModeSelector()
	{
		RadioGroup selectModeGroup = (RadioGroup) findViewById(R.id.v13_rgr_mode_selector);
		// The first mode is checked before the listeners are attached, so this check triggers no
		// pane callback.
		selectModeGroup.check(modeButtonIds[0]);
		// Only as many mode/title pairs as both arrays hold are wired; both hold three, in the
		// order inc, time, random.
		int count = Math.min(modeCount, paneCount);
		for(int c = 0; c < count; c++)
		{
			RadioButton btnMode = (RadioButton) findViewById(modeButtonIds[c]);
			TextView txtPaneTitle = (TextView) findViewById(paneTitleIds[c]);
			// Each pane title is the a13_setup_section string filled with the matching mode
			// button's text.
			txtPaneTitle.setText(getString(R.string.a13_setup_section, btnMode.getText().toString()));
			btnMode.setOnCheckedChangeListener(this);
		}
	}

	private void adjustWindow()
	{
		if(!ScreenSize.isNotSw320dp())
			return;
		getWindow().setLayout(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(int)(ScreenSize.getHeight(this) * 0.85F));
		setFinishOnTouchOutside(false);
	}

	private CharSequence buildTitle(int titleResId)
	{
		return new FontSpan(this, "", getResources().getInteger(
				R.integer.dialog_themed_window_title_size)).setColor(
				ContextCompat.getColor(this,
						ScreenSize.isNotSw320dp() ? R.color.main_blue : android.R.color.white)).toSpannable(
						getString(titleResId));
	}

	@Override
	public void onBackPressed()
	{
		doCancel(null);
	}

	public void doCancel(View v)
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	public void doOk(View v)
	{
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		// Picking a mode fires this twice: the old button being unchecked hides its pane, and the
		// new one being checked shows its own. Buffer buttons share this listener but match no
		// case, so they change nothing.
		switch(button.getId())
		{
		case R.id.v13_rbt_mode_inc:
			incrementPane.setVisibility(checked ? View.VISIBLE : View.GONE);
			break;
		case R.id.v13_rbt_mode_random:
			randomPane.setVisibility(checked ? View.VISIBLE : View.GONE);
			break;
		case R.id.v13_rbt_mode_time:
			timestampPane.setVisibility(checked ? View.VISIBLE : View.GONE);
			break;
		}
	}
}
