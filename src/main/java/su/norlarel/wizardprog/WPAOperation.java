/*
 * Runs one programmer operation (read, write, verify, blank test, erase and others) on the chip
 * chosen earlier, with the operation, package placement and address range taken from the launch
 * intent. onCreate checks the intent extras, builds the log and device views, and sets each
 * ChipOption target checkbox from the chip's capability flags and the operation. doOperate hands
 * the choice to a ProgrammerOperation worker, which reports through a Handler backed by
 * OperationHandler. The activity registers itself with that OperationHandler, and handleEvents
 * reads the shared OperationHandler.events map to update the log, checksums, status bar and
 * controls. ChipOption state and canExit are static, so they outlive a single screen instance and
 * are reset or restored explicitly.
 */
package su.norlarel.wizardprog;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.wizardprog.mobile.R;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import su.norlarel.wp.struct.ztc;
import su.norlarel.wp.struct.ltu;

import unnamed.AppPrefs;
import unnamed.BaseActivity;
import unnamed.BatteryState;
import unnamed.CodedException;
import unnamed.MarkMessage;
import android.support.v4.content.ContextCompat;
import unnamed.ByteReader;
import unnamed.DeviceMode;
import unnamed.Dialogs;
import unnamed.HexFormat;
import unnamed.LogManager;
import unnamed.ImageBuffers;
import unnamed.ProgrammerManager;
import unnamed.OperationHandler;
import unnamed.ProgrammerOperation;
import unnamed.CheckLevels.ConfigBit;
import unnamed.CheckLevels.OperationType;
import unnamed.CheckLevels.ControlBinder;
import unnamed.CheckLevels.PlacementType;
import unnamed.CheckLevels.ConnectMode;
import unnamed.CheckLevels.SelectionInfo;
import unnamed.CheckLevels.SelectionMode;
import unnamed.MemoryType;
import unnamed.AddressRange;
import unnamed.ScreenSize;
import unnamed.SparseBitSet;
import unnamed.CheckResult;
import unnamed.StatusMessage;
import unnamed.StatusText;
import unnamed.ToastHelper;
import unnamed.FontSpan;
import unnamed.Validatable;

public final class WPAOperation extends BaseActivity implements Validatable {

	// Parameters from activity launch intent
	private OperationType	operation;
	/**
	 * Set by parseIntent from the ".ptag" extra; selects the placement picture, the window height
	 * and the ICSP-specific labels.
	 */
	private PlacementType	packageTag;
	/**
	 * Connection mode passed to the worker; updatePlacementImage recomputes it from packageTag, so
	 * this initial ZIF is replaced during onCreate.
	 */
	private ConnectMode	placement	= ConnectMode.ZIF;
	// UI elements
	private ScrollView	logScroll;
	private TextView	logView;
	private Button		startButton;
	private Button		exitButton;
	private ImageButton	placementButton;

	private TextView	infoView;
	private ProgressBar	progressBar;

	/**
	 * Read from the ".range" extra without a check; WRITE uses its radix and its formatted start
	 * and end, and LIMIT_RANGE logging formats it.
	 */
	private AddressRange		range;
	private Handler		handler;

	/**
	 * Non-null from the start of a run until EVENT_PROCESS_DONE stops it and clears it.
	 */
	private ProgrammerOperation		worker					= null;
	/**
	 * Cleared once a run is prepared, so doExit writes the "cancelled" log entry only if no run
	 * was started.
	 */
	private boolean					logOnExit				= true;
	/**
	 * Static, so the value is shared by every instance of this screen; false while a run is in
	 * progress, which blocks back navigation.
	 */
	private static boolean			canExit					= true;
	/**
	 * Set by the pure memory verify errors in handleEvents and consumed at EVENT_PROCESS_DONE,
	 * where it forces the error result.
	 */
	private boolean					pureVerifyPending		= false;
	/**
	 * Chooses the "finished with errors" timing line; cleared as soon as that line is written.
	 */
	private boolean					verifyErrors			= false;

	private static final String TAG				= WPAOperation.class.getSimpleName();
	/**
	 * Indexed by ChipOption ordinal, so the order of these ids must match the order of the enum
	 * constants (seven of each).
	 */
	private static final int[]	checkBoxIds		= new int[] {
		R.id.v07_chb_base_mem_target,
		R.id.v07_chb_data_mem_target,
		R.id.v07_chb_ext_mem_target,
		R.id.v07_chb_cfg_bits_target,
		R.id.v07_chb_lock_bits_target,
		R.id.v07_chb_user_id_target,
		R.id.v07_chb_user_algo
	};

	/**
	 * Shows the write range start, or the current checksum when the READ checksum view is on.
	 */
	private TextView	rangeStartView;
	/**
	 * Shows the write range end, or the previous checksum in the checksum view.
	 */
	private TextView	rangeEndView;
	/**
	 * Compact device id text from EVENT_DEVICE_ID, inserted into the ID log lines.
	 */
	private String		deviceId;
	private OperationHandler processor;

	private LogManager	log;

	/**
	 * Together with currentChecksum, lets updateChecksum compare each reading with the one before
	 * it.
	 */
	private int			previousChecksum	= 0;
	private int			currentChecksum		= 0;

	/**
	 * One constant per target checkbox. The flag fields hold the state the screen should apply,
	 * and the checkbox is reached through a WeakReference that bindCheckBox must set first. Every
	 * method touching the view throws CodedException(9103) while unbound. Enum constants are
	 * single instances, so their flags persist from one screen to the next.
	 */
	public static enum ChipOption {
		BASE_MEM {
			@Override public String getKey() {
				return this.name();
			}
			// Only the three memory banks write their label onto the checkbox; the other constants
			// just set valueText for toString.
			@Override void applyValue() {
				if (checkBoxRef != null) {
					valueText = DeviceMode.BASE.getLabel();
					checkBoxRef.get().setText(valueText);
				} else {
					throw new CodedException(9103);
				}
			}
		},
		DATA_MEM {
			@Override public String getKey() {
				return this.name();
			}
			@Override void applyValue() {
				if (checkBoxRef != null) {
					valueText = DeviceMode.DATA.getLabel();
					checkBoxRef.get().setText(valueText);
				} else {
					throw new CodedException(9103);
				}
			}
		},
		EXTRA_MEM {
			@Override public String getKey() {
				return this.name();
			}
			@Override void applyValue() {
				if (checkBoxRef != null) {
					valueText = DeviceMode.EXTRA.getLabel();
					checkBoxRef.get().setText(valueText);
				} else {
					throw new CodedException(9103);
				}
			}
		},
		CFG_BITS {
			@Override public String getKey() {
				return this.name();
			}
			// Sets only the log label; the checkbox keeps the text from the layout.
			@Override void applyValue() {
				valueText = HexFormat.getString(R.string.label_config_fuse);
			}
		},
		LOCK_BITS {
			@Override public String getKey() {
				return this.name();
			}
			@Override void applyValue() {
				valueText = HexFormat.getString(R.string.label_lock_byte);
			}
		},
		USER_ID {
			@Override public String getKey() {
				return this.name();
			}
			@Override void applyValue() {
				valueText = MemoryType.USERID.toString();
			}
		},
		EXT_CAL {
			@Override public String getKey() {
				return this.name();
			}
			@Override void applyValue() {
				valueText = HexFormat.getString(R.string.label_cal_bytes);
			}
		};

		/**
		 * Desired checkbox state, pushed to the view by applyState; changed only through the
		 * chained setters and resetAll.
		 */
		private boolean	enabled		= true;
		private boolean	checked		= true;
		private boolean	visible		= true;
		private boolean	clickable	= true;

		/**
		 * Resolved by ordinal, e.g. EXT_CAL (ordinal 6) takes the seventh id.
		 */
		private int		checkBoxId	= checkBoxIds[ordinal()];

		/**
		 * Placeholder until applyValue runs; toString returns it when active targets are logged.
		 */
		protected String					valueText	= "???";
		protected WeakReference<CheckBox>	checkBoxRef	= null;

		public abstract String getKey();
		abstract void applyValue();

		@Override public String toString() {
			return valueText;
		}

		public int getCheckBoxId() {
			return checkBoxId;
		}

		public void bindCheckBox(final CheckBox chb) {
			checkBoxRef = new WeakReference<CheckBox>(chb);
		}

		public ChipOption setEnabledFlag(final boolean value) {
			enabled = value;
			return this;
		}

		public ChipOption setCheckedFlag(final boolean value) {
			checked = value;
			return this;
		}

		public ChipOption setClickableFlag(final boolean value) {
			clickable = value;
			return this;
		}

		public ChipOption setVisibleFlag(final boolean value) {
			visible = value;
			return this;
		}

		/** The checked state the screen sets up for this option. */
		public boolean isDefaultChecked() {
			return checked;
		}

		/**
		 * Reads the live checkbox, so it reflects user taps rather than the checked flag.
		 */
		public boolean isCheckBoxChecked() {
			if (checkBoxRef != null) {
				return checkBoxRef.get().isChecked();
			} else {
				throw new CodedException(9103);
			}
		}

		/**
		 * All three view conditions must hold; doOperate uses this to list the targets of a run.
		 */
		public boolean isActive() {
			if (checkBoxRef != null) {
				return checkBoxRef.get().isEnabled() && checkBoxRef.get().isChecked() && checkBoxRef.get().getVisibility() == View.VISIBLE;
			} else {
				throw new CodedException(9103);
			}
		}

		public void applyState() {
			if (checkBoxRef != null) {
				checkBoxRef.get().setChecked(checked);
				checkBoxRef.get().setEnabled(enabled);
				checkBoxRef.get().setVisibility(visible ? CheckBox.VISIBLE : CheckBox.GONE);
				checkBoxRef.get().setClickable(clickable);
				applyValue();
			} else {
				throw new CodedException(9103);
			}
		}

		/**
		 * Counts the constants after BASE_MEM whose stored flags are both visible and enabled,
		 * ignoring their checked state. EXT_CAL is always hidden and disabled by onCreate, so it
		 * never counts. Returns true when the count is 0, i.e. BASE_MEM is the only usable target.
		 */
		public static boolean noOptionsActive() {
			boolean result = false;
			int	primaryOptions = 0;

			for (ChipOption e: ChipOption.values()) {
				if (e.ordinal() > 0) {
					primaryOptions += e.visible && e.enabled ? 1 : 0;
				}
			}
			if (primaryOptions == 0) {
				result = true;
			}
			return result;
		}

		/**
		 * Mixes the live checked state with the stored visible and enabled flags; the checkbox
		 * must already be bound.
		 */
		public static boolean isActiveAt(final int index) {
			return values()[index].isCheckBoxChecked() && values()[index].visible && values()[index].enabled;
		}

		/**
		 * Restores every flag to true; needed because the flags persist from a previous screen.
		 */
		public static void resetAll() {
			for (ChipOption e: ChipOption.values()) {
				e.clickable = true;
				e.visible	= true;
				e.checked	= true;
				e.enabled	= true;
			}
		}

		/**
		 * Makes every target checkbox unclickable for the duration of a run; restoreClickable
		 * later reapplies each stored clickable flag rather than forcing true.
		 */
		public static void disableAllClicks() {
			for (ChipOption e: ChipOption.values()) {
				if (e.checkBoxRef != null) {
					e.checkBoxRef.get().setClickable(false);
				} else {
					throw new CodedException(9103);
				}
			}
		}

		public static void restoreClickable() {
			for (ChipOption e: ChipOption.values()) {
				if (e.checkBoxRef != null) {
					e.checkBoxRef.get().setClickable(e.clickable);
				} else {
					throw new CodedException(9103);
				}
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The listener and handler exist before any view work; the Handler is backed by the
		// OperationHandler passed to the worker in doOperate.
		processor = new OperationHandler(this).addListener(this);
		handler = new Handler(processor);
		log = WPA9n.getLogger();

// reset flags:
		pureVerifyPending = false;
		verifyErrors = false;
		currentChecksum = 0;
		previousChecksum = 0;

		// The theme is applied ahead of super.onCreate and setContentView so the layout inflates
		// with it.
		ScreenSize.applyTheme(this, R.style.Fullscreen320Theme);
		super.onCreate(savedInstanceState); //important

		// Must come before anything that reads operation or packageTag; it throws when either
		// lookup fails.
		parseIntent(getIntent());
		setContentView(R.layout.al07_operation);
		adjustWindowSize();
		// Keeps the display on while this screen shows; release clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setTitle(buildTitle(operation.getTitle()));
		CheckBox chb;
		bindViews();
		logOperationHeader();
		updateDeviceInfo();

		final LinearLayout	rangePane	= (LinearLayout)findViewById(R.id.v07_lil_op_range_pane);
		final TextView		rngText	= (TextView)findViewById(R.id.v07_txt_range_title);
		final TextView		limStart= (TextView)findViewById(R.id.v07_txt_op_range_start_base);
		final TextView		limEnd	= (TextView)findViewById(R.id.v07_txt_op_range_end_base);

		// For READ with the checksum preference, the range pane is reused to show the current and
		// last checksum. updateChecksum(0) with both values 0 paints them gray.
		if (operation.equals(OperationType.READ) && WPAPrefs.isChecksumsView(getApplicationContext())) {
			rangePane.setVisibility(LinearLayout.VISIBLE);
			rngText.setText(getString(R.string.label_checksums));	
			((TextView)findViewById(R.id.v07_txt_range_start)).setText(getString(R.string.a07_label_chksum_this));	
			((TextView)findViewById(R.id.v07_txt_range_end)).setText(getString(R.string.a07_label_chksum_last));	
			rangeStartView.setEnabled(true);
			rangeEndView.setEnabled(true);
			rangeStartView.setTextColor(Color.GRAY);
			rangeEndView.setTextColor(Color.GRAY);
			updateChecksum(0);
			limStart.setText(R.string.token_16);
			limEnd.setText(R.string.token_16);
		} else {
			// Outside that case the pane shows only for WRITE, where it holds the address range.
			rangePane.setVisibility(operation.equals(OperationType.WRITE) 
					? LinearLayout.VISIBLE
					: LinearLayout.GONE);
		}

		// Capability flags queried by numeric code; each one drives the visibility and default
		// check of the matching option below.
		final boolean dataMem	= DeviceMode.DATA.isEnabled();
		final boolean extraMem	= ztc.b(12);
		final boolean extraAlgo	= ztc.b(22);
		final boolean cfgBits	= ztc.b(14);
		final boolean lockBits	= ztc.b(13);
		final boolean userId	= ztc.b(15);

		// Clears flags left by an earlier screen before new defaults are set.
		ChipOption.resetAll();
		// On an extended WRITE the data bank stays visible but starts unchecked.
		final boolean extendedWrite = operation.equals(OperationType.WRITE) && ByteReader.isExtended();

		ChipOption.DATA_MEM.setVisibleFlag(dataMem)
				.setCheckedFlag(!extendedWrite && dataMem);
		ChipOption.EXTRA_MEM.setVisibleFlag(extraMem)
				.setCheckedFlag(extraMem);
		ChipOption.CFG_BITS.setVisibleFlag(cfgBits)
				.setCheckedFlag(cfgBits);
		ChipOption.LOCK_BITS.setVisibleFlag(lockBits)
				.setCheckedFlag(lockBits);
		ChipOption.USER_ID.setVisibleFlag(userId)
				.setCheckedFlag(userId);
		// EXT_CAL is hidden, disabled and unchecked here; only its checked flag can change later.
		ChipOption.EXT_CAL.setEnabledFlag(false)
				.setCheckedFlag(false)
				.setVisibleFlag(false);

// rearrange selection defaults so it match state specific operation
		int radix;

		// For BLANK_TEST an option is unchecked and disabled when its flag is set. With cfgBits
		// false, CFG_BITS ends up checked and enabled but invisible.
		switch(operation) {
			case BLANK_TEST:
				ChipOption.CFG_BITS.setCheckedFlag(!cfgBits).setEnabledFlag(!cfgBits);
				ChipOption.LOCK_BITS.setCheckedFlag(!lockBits).setEnabledFlag(!lockBits);
				ChipOption.EXTRA_MEM.setCheckedFlag(!extraAlgo).setEnabledFlag(!extraAlgo);
				break;
			// An option is locked off only when both of its conditions hold; e.g. cfgBits true
			// with ztc.b(23) false leaves CFG_BITS checked and enabled.
			case VERIFY:
			case READ:
				final boolean verifyConfig = cfgBits && ztc.b(23);
				final boolean verifyLock = lockBits && ztc.b(21);
				final boolean verifyExtra = extraMem && extraAlgo;
				ChipOption.CFG_BITS.setCheckedFlag(!verifyConfig).setEnabledFlag(!verifyConfig);
				ChipOption.LOCK_BITS.setCheckedFlag(!verifyLock).setEnabledFlag(!verifyLock);
				ChipOption.EXTRA_MEM.setCheckedFlag(!verifyExtra).setEnabledFlag(!verifyExtra);
				break;
			// The WRITE path dereferences range, so a WRITE launch needs the ".range" extra.
			case WRITE:		// labels for program write buffer
				radix = range.getRadix();
				limStart.setText(String.valueOf(radix));
				limEnd.setText(String.valueOf(radix));
				rangeStartView.setText(range.format(AddressRange.Marker.OPER_START));
				rangeEndView.setText(range.format(AddressRange.Marker.OPER_END));

				// Overrides the checked flag of every option with the value stored under its enum
				// name, including options hidden above.
				if (WPAPrefs.isLastWriteSettings(getApplicationContext()) && !AppPrefs.isDefaultWrt()) {
// Use settings from last write
					for (ChipOption e: ChipOption.values()) {
						e.setCheckedFlag(AppPrefs.getFlag(e.getKey()));
					}
				}
				break;
			default:
				break;
		}

		// BASE_MEM can be unchecked only when another option is usable, so a run never loses its
		// sole target.
		ChipOption.BASE_MEM.setClickableFlag(!ChipOption.noOptionsActive());
		// Binding and applyState must follow all flag changes, since applyState copies the flags
		// into the views.
		for (ChipOption e: ChipOption.values()) {
			chb = (CheckBox)findViewById(e.getCheckBoxId());

			e.bindCheckBox(chb);
			e.applyState();
		}
		updatePlacementImage();
	}

	private void updatePlacementImage() {
		// The ICSP power checkbox starts hidden and disabled; only the ICSP case shows it.
		final CheckBox chbIcsp = (CheckBox)findViewById(R.id.v07_chb_icsp_voltage_src);

		chbIcsp.setEnabled(false);
		chbIcsp.setVisibility(CheckBox.GONE);
		placementButton = (ImageButton)findViewById(R.id.v07_imb_chip_placement);
		// set chip placement view :)
		switch(packageTag) {
			case ZIF: {
				// Builds a drawable name from the two-digit lowercase hex of the package code,
				// e.g. code 0x1c gives "@drawable/vplc1c". getIdentifier returns 0 for an unknown
				// name, which falls back to plc08.
				final String res = "@drawable/vplc" + String.format("%02x", packageTag.getCode());
				final int pic = getResources().getIdentifier(res, null, getPackageName());
				placementButton.setImageDrawable(ContextCompat.getDrawable(this, pic != 0 ? pic : R.drawable.plc08));
				placement = ConnectMode.ZIF;

				break;
			}
			case ICSP: {
				placementButton.setImageResource(R.drawable.vplcicsp);
				chbIcsp.setVisibility(CheckBox.VISIBLE);
				chbIcsp.setChecked(ControlBinder.ICSP_FEED.isSet());
				// With ICSP_FEED set the programmer powers the target (ICSP_PROG); otherwise
				// external power is assumed (ICSP_EXT).
				placement = ControlBinder.ICSP_FEED.isSet() ? ConnectMode.ICSP_PROG : ConnectMode.ICSP_EXT;

				break;
			}
			case ADAPTER: {
				placementButton.setImageResource(R.drawable.vplcadapter);
				placement = ConnectMode.ZIF;

				break;
			}
			default: {
				placementButton.setImageResource(R.drawable.vplc08);
				placement = ConnectMode.ZIF;

				break;
			}
		}
	}

	/**
	 * Must run after setContentView and before logOperationHeader, which writes into logView.
	 */
	private void bindViews() {
		logScroll	= (ScrollView)findViewById(R.id.v07_scrollv_op_log);
		logView		= (TextView)findViewById(R.id.v07_txt_op_log_content);

		final String btnLabel = operation.getButtonLabel();

		startButton	= (Button)findViewById(R.id.v07_btn_operation_start);
		startButton.setText(btnLabel);
		exitButton	= (Button)findViewById(R.id.v07_btn_operation_exit);
		// The exit button is tagged with ConfigBit.BTN_EXIT.
		exitButton.setTag(ConfigBit.BTN_EXIT);

		infoView	= (TextView)findViewById(R.id.v07_txt_processing_info);
		// The status hint embeds the operation's button label.
		infoView.setHint(String.format(getString(R.string.a07_hint_status), btnLabel));
		infoView.setBackgroundColor(ContextCompat.getColor(this, R.color.toast_yellow));

		progressBar	= (ProgressBar)findViewById(R.id.v07_pgb_operation_progress);
		rangeStartView	= (TextView)findViewById(R.id.v07_edt_op_range_start);
		rangeEndView	= (TextView)findViewById(R.id.v07_edt_op_range_end);
	}

	private void updateDeviceInfo() {
// Device info field set

// Left label
		((TextView)findViewById(R.id.v07_txt_devpackage)).setText((packageTag.equals(PlacementType.ICSP)) 
				? " "
				: ByteReader.getPackageDescription());
// Left pic
final ImageView imgview = (ImageView)findViewById(R.id.v07_img_devpackage);

// try load drawable picture, else use generic

		final String res	= "@drawable/" + (packageTag.equals(PlacementType.ICSP)
				? SelectionInfo.getIcspImageName()
				: ByteReader.getPackageImageName());
		// getIdentifier returns 0 when no drawable has that name, so the generic nopic image is
		// used.
		final int pic = getResources().getIdentifier(res, null, getPackageName());
		imgview.setImageDrawable(
				(pic != 0)
					? ContextCompat.getDrawable(this, pic)
					: ContextCompat.getDrawable(this, R.drawable.nopic)
					);
// right label (model name)
final String fontFile = "wpb.ttf";
// Loads the font from the app's assets folder under fonts/.
final Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/" + fontFile);
final TextView txtview = ((TextView)findViewById(R.id.w07_txt_devname));

txtview.setTypeface(tf);
txtview.setText(ByteReader.getChipName());
// right label: manufacturer info
		((TextView)findViewById(R.id.v07_txt_mfcname)).setText(new FontSpan(this, fontFile).toSpannable(ByteReader.getChipTypeName()));

// Device targets field set
final LinearLayout lowPane = (LinearLayout)findViewById(R.id.v07_rel_op_targets_pane);
		// ERASE works on the whole chip, so the target checkboxes are hidden.
		lowPane.setVisibility(operation.equals(OperationType.ERASE) ?
				LinearLayout.GONE : LinearLayout.VISIBLE);
	}

	private void logOperationHeader() {
		// The title prefix is shared by two messages: the on-screen header and the plain log line.
		final StringBuilder	buf = new StringBuilder(operation.getTitle());

		final int msgLen = buf.length();

		buf.append(" [ ")
				.append(ByteReader.getFullName())
				.append(" ]\n");
		// setText replaces any earlier log content, so this header always starts the on-screen
		// log.
		logView.setText(buf.toString());
		logLine(getString(R.string.minilog_sopts));

		// Truncating back to the title reuses the prefix for the persistent log line built below.
		buf.setLength(msgLen);
		buf.append(' ')
			.append(getString(R.string.log_label_options))
			.append("[ @")
			.append(packageTag.name())
			.append(": ");
		int logCounter = 0;

		// Each available and set option adds one screen line and one flag text.
		for(final ControlBinder e: ControlBinder.values()) {
			if (e.isAvailable() && e.isSet()) {
				// Outside WRITE, the first such option past ordinal 0 reports only ICSP_FEED and,
				// for ERASE, ERASE_OTP; the break then ends the loop.
				if (!operation.equals(OperationType.WRITE) && e.ordinal() > 0) {
// outside of write only the ICSP feed and OTP erase options are reported
					if (ControlBinder.ICSP_FEED.isAvailable() && ControlBinder.ICSP_FEED.isSet()) {
						logLine(ControlBinder.ICSP_FEED.getLabel());
						buf.append(ControlBinder.ICSP_FEED.getFlagText());
						++logCounter;
					}
					if (operation.equals(OperationType.ERASE)
							&& ControlBinder.ERASE_OTP.isAvailable() && ControlBinder.ERASE_OTP.isSet())
					{
						logLine(ControlBinder.ERASE_OTP.getLabel());
						buf.append(ControlBinder.ERASE_OTP.getFlagText());
						++logCounter;
					}
					break;
				}
				if (e.equals(ControlBinder.ICSP_FEED) || e.equals(ControlBinder.UNLOCK_BEFORE) || e.equals(ControlBinder.LOCK_AFTER)) {
					logLine(e.getLabel());
					++logCounter;
				} else if (e.equals(ControlBinder.ERASE_OTP)) {
					// ERASE_OTP is reported only together with INIT_ERASE.
					if (ControlBinder.INIT_ERASE.isSet()) {
						logLine(e.getLabel());
						++logCounter;
					}
				} else {
					if (e.isSet()) {
						logLine(e.getLabel());
						++logCounter;
					}
				}
				// LIMIT_RANGE contributes the formatted range instead of a flag text.
				if (e.equals(ControlBinder.LIMIT_RANGE)){
					buf.append(e.formatRange(range));
				} else {
					buf.append(e.getFlagText());
				}
			}
		}
		if (logCounter == 0) {
			final StringBuilder noOps = new StringBuilder(" []"); 
			// Inserting at index 2 puts the text between the brackets, e.g. "none" gives "
			// [none]".
			noOps.insert(2, getString(R.string.minilog_nospec));
			logLine(noOps.toString());
		}
		logReadyPrompt();
		log.logPlain(buf.append("]").toString());
	}

	private void parseIntent(final Intent intent) {
		// A lookup that yields null stops the activity with coded exceptions 3410 and 3415 instead
		// of leaving null fields behind.
		operation = OperationType.fromIndex(intent.getIntExtra(".oper", -1));
		if (operation == null) {
			throw new CodedException(3410, 
				new IllegalArgumentException());
		}
		packageTag = PlacementType.fromIndex(intent.getIntExtra(".ptag", -1));
		if (packageTag == null) {
			throw new CodedException(3415, new IllegalArgumentException());
		}
		range = (AddressRange)intent.getSerializableExtra(".range");
	}

	private void adjustWindowSize() {
		// Only where isNotSw320dp holds is the window sized as a fraction of screen height: 0.70
		// for ERASE, 0.85 otherwise, plus 0.05 for ICSP. E.g. height 1000 for a non-ICSP READ
		// gives 850.
		if (ScreenSize.isNotSw320dp()) {
			final int hei = ScreenSize.getHeight(this);
			float coeff = operation.equals(OperationType.ERASE) ? 0.70f : 0.85f;

			coeff = packageTag.equals(PlacementType.ICSP) ? coeff + 0.05f : coeff;

			getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(hei * coeff));
			// A tap outside the reduced window must not close the screen.
			setFinishOnTouchOutside(false);
		}
	}

	private CharSequence buildTitle(final String postfix) {
		// Blue title on the larger layout, white otherwise, using the same wpb.ttf font as the
		// device name.
		return new FontSpan(this, "wpb.ttf", getResources().getInteger(R.integer.dialog_themed_window_title_size))
		.setColor(ContextCompat.getColor(
				this,
				ScreenSize.isNotSw320dp() ? R.color.main_blue : android.R.color.white
		))
		.toSpannable(postfix);
	}

	@Override
	public void release() {
		// Undoes onCreate's setup: the battery state is reset, the listener is removed and the
		// keep-screen-on flag is cleared.
		BatteryState.reset();
		processor.removeListener(this);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		System.gc();
	}

	@Override
	public void onBackPressed() {
		// canExit is false while a run is in progress, so back only shows a warning.
		if (canExit) {
			doExit(null);
		} else {
			ToastHelper.showWarning(this, R.string.toast_in_progress, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public boolean handleEvents() {
		boolean operationFailed = false;
		int resId = 0;

		// Walks every entry of the shared static events map, and the result is always false.
		for (final Map.Entry<OperationHandler.Event, Object> e: OperationHandler.events.entrySet()) {
			switch(e.getKey()) {
				case EVENT_DEVICE_ID:
					final OperationHandler.DeviceId id = (OperationHandler.DeviceId)e.getValue();
					// The greedy pattern replaces everything from the first '<' to the last '>',
					// then all spaces go. E.g. "1E <x> 95 0F" becomes "1E950F".
					deviceId = id.text.replaceAll("<.+>", " ").replaceAll(" ", "");
					break;

				case EVENT_CHECKSUM_UPDATE:
					// Adds the stored checksum of each bank whose size is not 0; int addition
					// wraps on overflow.
					int summa = 0;

					for (final DeviceMode bank: DeviceMode.values()) {
						if (bank.getSize() != 0) {
							summa += ImageBuffers.checksums[bank.ordinal()];
						}
					}
					updateChecksum(summa);
					break;

				case EVENT_PROCESS_STATUS:
					final StatusMessage msg = (StatusMessage)e.getValue();

					infoView.setText(msg.build());
					break;

				case EVENT_PROCESS_DONE:
					// Only a value equal to Integer -2 counts as failure; any other value is a
					// success.
					operationFailed = e.getValue().equals(-2);

					resId = operationFailed ? R.string.minilogf_op_error : R.string.minilogf_op_ok;

					int logColor = operationFailed ? R.color.toast_red : R.color.toast_green;

					// A pending pure-verify failure overrides a successful result. The run is
					// shown in red as an error with the count of ImageBuffers.errorCounter entries, and
					// the flag is cleared for the next run.
					if (pureVerifyPending) {
						resId = R.string.minilogf_op_error;
						logColor = R.color.toast_red;

						infoView.setText(getString(R.string.ops_status_done_pure_verify_report, ImageBuffers.errorCounter.getCount()));
						pureVerifyPending = false;
					}
					infoView.setBackgroundColor(ContextCompat.getColor(this, logColor));
					logLine(getString(resId, operation.getTitle()));
					// The ready prompt follows only a successful run, so a failure leaves the
					// error line last.
					if (!operationFailed) {
						logReadyPrompt();
					}
					// Re-enables the target clicks, permits exit, and stops and drops the worker
					// so the next run starts fresh.
					ChipOption.restoreClickable();
					canExit = true;
					if (worker != null) {
						worker.stop();
						worker = null;
					}
					break;

				case EVENT_MINILOG_MESSAGE:
					// Looked up again by key; this is the same value as the current entry.
					final MarkMessage	statusItem = (MarkMessage)OperationHandler.events.get(OperationHandler.Event.EVENT_MINILOG_MESSAGE);

					if (statusItem.isStartMark()) {
						switch(statusItem.getCommand()) {
							case CMD_GET_ID: {
								logRaw(statusItem.getCommand().getDescription(statusItem));
								break;
							}
							// The erase start switches the bar to indeterminate, then falls
							// through so its description is still logged.
							case CMD_ERASE: {
								progressBar.setProgress(0);
								progressBar.setIndeterminate(true);
							}
							default: {
								logMessage(statusItem.getCommand().getDescription(statusItem));
								break;
							}
						}
					} else if (statusItem.isErrorMark() && statusItem.getError().equals(CheckResult.TIMEOUT_ERROR)) {
						// A timeout error ends the line regardless of command.
						logLine(HexFormat.getText(R.string.minilog_failed_timeout, 2, false));
					} else {
						// The raw long value is divided by 1,000,000 for the timing text, e.g.
						// 2,500,000 gives 2.5.
						final float loopTime = statusItem.getLongValue() / 1000000.0f;

						switch(statusItem.getCommand()) {
// Checking and decode MFCID
							case CMD_GET_ID: {
								if (statusItem.isErrorMark()) {
									if (statusItem.getError().equals(CheckResult.MFC_ID_UNAVAILABLE)) {
										logLine(HexFormat.joinLabels(R.string.minilog_id_unavailable, R.string.minilog_error_advice));
									} else {
										logLine(HexFormat.labeled(getString(R.string.minilog_id_read_wrong, deviceId), getString(R.string.minilog_error_advice)));
									}
								} else {
									logLine(getString(R.string.minilogf_id_read_value, deviceId));
								}
								break;
							}
// Checking test procedure results
							case CMD_TEST_STATUS:
								// Only these two test errors are written; other errors pass
								// silently.
								switch (statusItem.getError()) {
									case ZIF_OVC_STATE:
										logLine(HexFormat.getText(R.string.minilog_error_ovc, 1, true));
										break;
									case INTERNAL_VERIFY_ERR:
										logLine(HexFormat.getText(R.string.minilog_error_hw_verify, 1, true));
										break;
								}
								break;
// Test adapter
							case CMD_TEST_ADAPTER: 
								logLine(HexFormat.getText(R.string.minilog_error_adapter, 1, false));
								break;
// Handling erase operation result
							case CMD_ERASE:
								// The erase end restores a determinate bar, then falls into the
								// read handling below.
								progressBar.setIndeterminate(false);
								progressBar.setProgress(0);
							case CMD_READ_BASE:
							case CMD_READ_DATA:
							case CMD_READ_EXTRA:
							case CMD_GET_CONFIG:
							case CMD_GET_LOCK:
							case CMD_GET_USERID:
								// Any error mark in this group ends handling without a timing
								// line; success falls through to the timing below.
								if (statusItem.isErrorMark()) {
									switch(statusItem.getError()) {
										case BLANK_TEST_ERROR:
										case CFG_VERIFY_ERROR:
										case LOCK_VERIFY_ERROR:
										case USERID_VERIFY_ERROR:
										case VERIFY_MEMORY_WRITE_ERROR:
										case PURE_MEMORY_VERIFY_SKIP:
											logLine(HexFormat.getText(statusItem.getError() == CheckResult.BLANK_TEST_ERROR
													? R.string.ops_status_error_blank_test : R.string.log_op_verify_errors, 2, false));
											break;
										case PURE_MEMORY_VERIFY_ERROR: 
										case PURE_MEMORY_VERIFY_TILL_END: 
										case PURE_MEMORY_VERIFY_NEXT_PAGE_ERROR:
// command operation verify_memory failed
											verifyErrors = true;
											pureVerifyPending = true;
											break;
										default:
											break;
									}
									break;
								}
// no break here:
							case CMD_UNLOCK_DEVICE:
							case CMD_WRITE_BASE:
							case CMD_WRITE_DATA:
							case CMD_WRITE_EXTRA:
							case CMD_SET_CONFIG:
							case CMD_SET_LOCK:
							case CMD_SET_USERID:
								// The first successful end mark after a verify error prints the
								// errors variant once and clears the flag.
								if (verifyErrors) {
									logFinal(getString(R.string.minilog_timing_finish_errors, loopTime));
									verifyErrors = false;
								} else {
									logFinal(getString(R.string.minilog_timing_finish, loopTime));
								}
								break;
						}
					}
					break;

				default:
					break;
			}
		}
		return false;
	}

	private void logFinal(final String s) {
		appendLog(s + "\n");
		// With the logger filter at 2 the final line is also written through logUsbResource.
		if (log.getFilter() == 2) {
			log.logUsbResource(s);
		}
	}

	private void logMessage(final String s) {
		appendLog(s);

		// The debug copy gets a "..." prefix and an explicit newline, since the screen text has
		// none.
		if (log.getFilter() == 2) {
			log.logDebug("..." + s);
			log.markNewline();
		}
	}

	private void logLine(final String s) {
		appendLog(s + "\n");
	}

	private void logRaw(final String s) {
		appendLog(s);
	}

	private void logReadyPrompt() {
		// Example: a ready text of 10 characters plus "\n>" makes 12, so the separator is 16
		// dashes. "%16s" pads "-" with 15 spaces, and the replace turns them into dashes.
		final StringBuilder sb = new StringBuilder(getString(R.string.minilogf_ready, operation.getButtonLabel().toLowerCase(Locale.getDefault()))).append("\n>");
		final int buflen = sb.length() + 4;
		final String sep = String.format("%" + buflen + "s", "-").replace(' ', '-');

		// The result is separator, newline, ready text and a ">" line.
		sb.insert(0, '\n').insert(0, sep);
		appendLog(sb.toString());
	}

	private void appendLog(final String s) {
		logView.append(s);
		// Every append scrolls, so the newest text stays in view.
		scrollLogToBottom();
	}

	private void updateChecksum(final int value) {
		// Shifts the current value into previous. While previous is 0 the last field is gray and
		// the current is green only if nonzero. After that, the current is green when it equals
		// the last and red otherwise. E.g. 0x1234 then 0x1234 shows green, and a following 0x1235
		// shows red.
		previousChecksum = currentChecksum;
		currentChecksum = value;

		if (previousChecksum == 0) {
			rangeEndView.setTextColor(Color.GRAY);
			rangeStartView.setTextColor(currentChecksum == 0 ? Color.GRAY : Color.GREEN);
		} else {
			rangeEndView.setTextColor(Color.GREEN);
			rangeStartView.setTextColor(previousChecksum == currentChecksum ? Color.GREEN : Color.RED);
		}
		rangeStartView.setText(HexFormat.toHex(currentChecksum, "", false));
		rangeEndView.setText(HexFormat.toHex(previousChecksum, "", false));
	}

// Buttons on-click listeners
	public void doExit(final View view) {
		// After a run has begun, logOnExit is false and no cancellation entry is written.
		if (logOnExit) {
			log.logPlainFormatted(R.string.logf_op_cancelled, operation.getTitle());
		}
		finish();
	}

	public void doOperate(final View view) {
		final Button btn = (Button)view;

		// Disabled at once so a second tap cannot start another run. It is re-enabled after 1000
		// ms only when ProgrammerManager refuses, and otherwise stays disabled.
		btn.setEnabled(false);

		// Devices whose bank count maps to GAL are refused with a warning, and the button stays
		// disabled.
		if (SelectionMode.fromCode(ByteReader.getBankCount()) == SelectionMode.GAL) {
			Dialogs.showWarning(this,
				getString(R.string.dlg_w_unsupported_title),
				getString(R.string.dlg_w_unsupported_message)
			);
			log.logPlainFormatted(getString(R.string.logf_execute_op_unsupported), operation.getTitle());
		} else if (ProgrammerManager.allowOperation(this, operation.ordinal(), packageTag.equals(PlacementType.ICSP))) {
			// In restricted mode, ERASE and WRITE are replaced by a dialog; both choices close
			// this screen, and retry first opens WPAHelp with a "retry" extra.
			if (ltu.isRestricted() && (OperationType.ERASE.equals(operation) || OperationType.WRITE.equals(operation))) {
				Dialogs.showRetryCheck(this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
					// cancelled
						dialog.dismiss();
						finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
// retry to authorize
						dialog.dismiss();
						final Intent intent = new Intent(getApplicationContext(), WPAHelp.class);
						intent.putExtra("retry", "retry");
						startActivity(intent);
						finish();
					}
				}, operation);
			} else {
				logOnExit = false;

				infoView.setBackgroundColor(ContextCompat.getColor(this, R.color.toast_yellow));
				final String text  = getString(R.string.ops_status_process_preparing, operation.getTitle()) + " ...";
				infoView.setText(text);

				worker = new ProgrammerOperation(this, operation, placement, handler, progressBar);
				// Only WRITE stores the current target selection through AppPrefs and gives the
				// worker the range for progress.
				if (operation.equals(OperationType.WRITE)) {
					worker.setProgressInfo(range);
					final boolean useLast = WPAPrefs.isLastWriteSettings(getApplicationContext());
					AppPrefs.applyOperations(ChipOption.values(), useLast);
				}
				// clear the bank buffers
				for(int i = 0; i < 3; i++) {
					if (ImageBuffers.bitSets[i] == null) {
						ImageBuffers.bitSets[i] = new SparseBitSet();
					}
					ImageBuffers.bitSets[i].clear();
				}
				ImageBuffers.errorCounter.reset();
				final StringBuilder buf = new StringBuilder(operation.getTitle())
						.append(' ')
						.append(getString(R.string.log_label_context))
						.append("[ ");
				if (operation.equals(OperationType.ERASE)) {
					buf.append(getString(R.string.log_label_all_chip));
				} else {
					for (final ChipOption targ: ChipOption.values()) {
						if (targ.isActive()) {
							buf.append(targ.toString()).append(", ");
						}
					}
					// Drops the trailing ", " after the last active target, if any.
					if (buf.charAt(buf.length() - 2) == ',') buf.setLength(buf.length() - 2);
				}
				log.logPlain(buf.append(" ]").toString());
				logLine(" run");
				if (!operation.equals(OperationType.READ_ID)) {
// start the operation
					exitButton.setEnabled(false);
					startButton.setEnabled(false);
					placementButton.setEnabled(false);
					canExit = false;
					ChipOption.disableAllClicks();

					worker.addControls(exitButton, startButton, placementButton);
					worker.start();
				}
			}
		} else {
			btn.postDelayed(new Runnable() {
				@Override
				public void run() {
					btn.setEnabled(true);
				}
			}, 1000);
		}
	}

	public void doShowPlacement(final View btn) {
		// Package code 0 has no placement picture, so the tap does nothing.
		if (packageTag.getCode() != 0) {
			final String res = "@drawable/" + packageTag.getImageName();
			final int pic = getResources().getIdentifier(res, null, getPackageName());

			Dialogs.showPicture(this, getString(packageTag.getLabelRes()) + " " + ByteReader.getChipName(), pic);
		}
	}

	private void scrollLogToBottom() {
		// The scroll is posted to the view's queue instead of running at once, so it happens after
		// the current call returns.
		logScroll.post(new Runnable() {
			@Override
			public void run() {
				logScroll.smoothScrollTo(0, logView.getBottom());
			}
		});
	}
}
