/*
 * Shows one selected chip and lets the user start programmer operations on it: name, vendor, ID,
 * up to three memory banks with sizes and checksums, an address range, option checkboxes, a
 * per-config panel and two navigation drawers. onCreate runs a fixed chain of setup methods that
 * read chip data from ByteReader, ChipConfig and DeviceMode. setupConfigPanel inflates a layout
 * named after the current ChipConfig constant and, by reflection, builds the matching inner
 * *_InfoManager, which gets first turn at every widget callback the activity receives. Operations
 * run as ProgrammerOperation tasks that post to a Handler backed by an OperationHandler, and
 * handleEvents turns the collected OperationHandler.events into UI changes. Static fields such as
 * idle, activityRef and valueViews let static helpers like refreshConfigValues and ProgressHelper
 * reach the current instance.
 */
package su.norlarel.wizardprog;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wizardprog.mobile.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import su.norlarel.wp.config.AConfigUIManager;
import su.norlarel.wp.struct.ztc;
import su.norlarel.wp.struct.ltu;
import su.norlarel.wp.widgets.TEditRangeView;

import unnamed.BaseActivity;
import unnamed.BusyIndicator;
import unnamed.CheckLevels;
import unnamed.ChipConfig;
import unnamed.CodedException;
import unnamed.ConfigRange;
import android.support.v4.content.ContextCompat;
import unnamed.ByteReader;
import unnamed.ProgrammerManager;
import unnamed.DeviceMode;
import unnamed.ChipCommand;
import unnamed.Dialogs;
import unnamed.DrawerItemListener;
import unnamed.DrawerNavListener;
import android.support.v4.app.ActionBarDrawerToggle;
import unnamed.ExceptionFormatter;
import unnamed.FavoritesList;
import unnamed.FontSpan;
import unnamed.HexEditDialog;
import unnamed.HexFormat;
import unnamed.HexUtils;
import unnamed.ItemAdapter;
import unnamed.ActionItem;
import unnamed.LabeledItem;
import unnamed.LogManager;
import unnamed.ImageBuffers;
import unnamed.ConfigKey;
import unnamed.OperationHandler;
import unnamed.OperationsListDialog;
import unnamed.PicFamily;
import unnamed.ProgrammerOperation;
import unnamed.AddressRange;
import unnamed.ScreenSize;
import unnamed.SectionedAdapter;
import unnamed.SelectionList;
import unnamed.SizeProvider;
import unnamed.SpanSpinnerAdapter;
import unnamed.Predicate;
import unnamed.ToastHelper;
import unnamed.UpdateListener;
import unnamed.AdapterDialogListener;
import unnamed.AppPrefs;
import unnamed.ByteUtils;
import android.support.v4.widget.TextViewCompat;
import unnamed.Validatable;

/**
 * The activity is itself the listener for spinners, checkboxes and radio groups across the main
 * layout and every config panel, so the same callback methods below serve widgets from many
 * layouts and first hand each event to the current config's extra listener.
 */
public final class WPADeviceConsole extends BaseActivity
		implements  AdapterView.OnItemSelectedListener,
					CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
					UpdateListener, Predicate, Validatable
{

    @Override
    @SuppressLint("PackageManagerGetSignatures")
    public void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView, or the inflated views
        // would not pick up AppTheme.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        System.gc();
		// Calling finish() inside onCreate makes Android skip onStart and onResume and go straight
		// to onDestroy, so every field set below stays null on this path and only onDestroy and
		// release have to cope with that.
		if (AppPrefs.hadLastCrash()) {
			finish();
			return;
		}
        // Held weakly so the static reference does not keep a finished activity alive; getActivity
        // and ProgressHelper read it.
        activityRef = new WeakReference< Activity >(this);
        resources = getResources();
        logger = WPA9n.getLogger();
        favoritesList = FavoritesList.load();
        // forgotten and configMismatch drive the warning dialog in onResume; lastConfigByte stays
        // -1 until a CNF8D config event delivers more than seven bytes, so a warning shown before
        // that prints -1.
        configMismatch = false;
        forgotten = false;
        pendingFileOps = 0;
        lastConfigByte = -1;
        // These static registries are reset before any checkbox is bound to them in the setup
        // methods below, so state left from an earlier device does not leak into this one.
        CheckLevels.OperationType.initAll();
        CheckLevels.ControlBinder.init();
        ImageBuffers.errorCounter.reset();
        // pendingOp is set by the lock and calibration button handlers; handleEvents reads its
        // title when the matching completion or unlock event arrives.
        pendingOp = null;
        // Registered here and removed in onDestroy; the manager reports status changes through
        // onStateChanged.
        deviceManager.addListener(this);
        busyIndicator = new BusyIndicator(this);
		// Must precede bindViews and setupFonts, which look views up in this layout.
		setContentView(R.layout.al01_device_root);
        setupActionBar();
        setupFonts();
        // configType selects which config layout, InfoManager and command set apply; configVariant
        // is read once here and is what the InfoManagers switch on.
        configType = ChipConfig.findByCurrentId();
        configVariant = configType.readValue();
        AppPrefs.resetOperations(WPAOperation.ChipOption.values());
        // The activity is both the OperationHandler's context and its listener, and the Handler
        // delegates message handling to it; that Handler is passed into every ProgrammerOperation,
        // so progress from a running task lands in the OperationHandler.events map that
        // handleEvents reads.
        deviceEventProcessor = new OperationHandler(this).addListener(this);
        handler = new Handler(deviceEventProcessor);
        logger.logPlainFormatted(R.string.logf_select_device, ByteReader.getChipName(), ByteReader.getVendorName());
        // Both unlock messages are built once per creation with the chip name; handleEvents picks
        // the special one only for the 02 unlock event.
        unlockSpecialMsg = getString(R.string.dlg_flash_unlock_msg_special, ByteReader.getChipName());
        unlockOrdinalMsg = getString(R.string.dlg_flash_unlock_msg_ordinal, ByteReader.getChipName());
        // bindViews has to run first, because every later setup step uses the fields it fills;
        // setupDrawers comes last because its left drawer reuses favoritesList and its right
        // drawer needs the item lists it builds.
        bindViews();
        setupDeviceName();
        setupDeviceSection();
        setupDeviceId();
        setupMemoryRanges();
        setupEraseOption();
        setupSkipFF();
        setupConfigPanel();
        setupDrawers();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // doEditBuffer shows a progress dialog for CNF82 before opening the hex view; coming back
        // here dismisses it.
        ProgressHelper.hideProgress();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // Buffers and programmer state may have changed while another activity was in front, so
        // the buffer icon and start button are refreshed on each resume.
        updateBufferIcon();
        onStateChanged(deviceManager.getStatus());
        // For CNF8F the mismatch flag is not cleared here, so the dialog comes back on every
        // resume until the user picks Forget or CNF8F_InfoManager.onExtraConfigUpdate finds the
        // bits agree again; for CNF8D the warning shows once and the flag is cleared.
        if (configMismatch && !forgotten) {
            switch (configType) {
                case CNF8F:
                    Dialogs.showChoice(this, getString(R.string.dlg_45db_wrong_title),
                                       getString(R.string.dlg_45db_wrong_msg),
                                       android.R.string.ok, R.string.label_forget,
                            new DialogInterface.OnClickListener() {
                                // OK leaves forgotten false, so the same warning reappears on the
                                // next resume while the mismatch stands.
                                @Override public void onClick(DialogInterface dialog, int id) { /* do nothing */ } },
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int id) { forgotten = true; } });
                    break;
                case CNF8D:
                   Dialogs.showWarning(this, getString(R.string.dlg_wrong_cfg_title),
                                       getString(R.string.dlg_wrong_cfg_msg, ByteReader.getChipName(), lastConfigByte));
                   configMismatch = false;
                   break;
                default:break;
            }
        }
		// The autonumber checkbox is usable only when ztc.b(30) is false and serial mode is
		// switched on in WPAPrefs; the colour follows the same result so a disabled box also looks
		// disabled.
		boolean serialAllowed = !ztc.b(30) &&
				WPAPrefs.isSerialMode(this);
		autonumCheck.setEnabled(serialAllowed);
		autonumCheck.setTextColor(ContextCompat.getColor(this,
				serialAllowed ? R.color.main_blue : R.color.main_blue_disabled));
		HexUtils.HexDigits.warmUp();
	}

	@Override
	public void onDestroy() {
        // After a recorded crash onCreate finishes before the indicator is made.
        if (busyIndicator != null) busyIndicator.hide();
        // Pairs with addListener in onCreate so the singleton manager stops calling back into a
        // destroyed activity.
        deviceManager.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void release() {
        // The processor is created part way through onCreate, so it is null when onCreate finished
        // early after a recorded crash.
        if (deviceEventProcessor != null) {
            deviceEventProcessor.removeListener(this);
        }
        System.gc();
	}

	/**
	 * Records the on-screen corners of the two checksum buttons for anchoring the checksum popup.
	 * Positions are taken on focus change because layout has finished by then; until the first
	 * call both points are null and doSumChecksums shows no popup.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// One coordinate array is reused for both buttons, but each button gets its own new Point,
		// so a popup never reads a point being overwritten.
		int coords[] = new int[2];
		checksum02Button.getLocationOnScreen(coords);
		checksum02Pos = new Point();
		checksum02Pos.x = coords[0];
		checksum02Pos.y = coords[1];
		checksum03Button.getLocationOnScreen(coords);
		checksum03Pos = new Point();
		checksum03Pos.x = coords[0];
		checksum03Pos.y = coords[1];
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; leaving the screen is allowed only while idle, which
		// disableControls clears for the length of an operation.
		if (drawerLayout.isDrawerOpen(leftDrawerPanel) || drawerLayout.isDrawerOpen(rightDrawerPanel)) {
			drawerLayout.closeDrawers();
		} else if (idle) {
			finish();
		} else {
            ToastHelper.showWarning(this, R.string.toast_in_progress, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.device_actionbar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The favourite key is ByteReader.getPageCount(), the same value toggled under
		// action_pinup.
		menu.findItem(R.id.action_pinup).setIcon(favoritesList.contains(ByteReader.getPageCount())
				? R.drawable.ic_menu_fvr_in : R.drawable.ic_menu_fvr_out);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home button and opens or closes the left drawer; closing the
		// right one at the same time keeps the two drawers from being open together.
		if (drawerToggle.onOptionsItemSelected(item)) {
			if (drawerLayout.isDrawerOpen(rightDrawerPanel)) drawerLayout.closeDrawer(rightDrawerPanel);
			return true;
		}
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_back_list:
				if (idle) {
					finish();
				} else {
                    ToastHelper.showWarning(this, R.string.toast_in_progress, Toast.LENGTH_SHORT);
				}
				break;
			case R.id.action_pinup:
				ToastHelper.showInfo(this, R.string.toast_shortlist_add_device, Toast.LENGTH_SHORT);
				// The same page-count key that onPrepareOptionsMenu checks; invalidateOptionsMenu
				// makes Android call onPrepareOptionsMenu again so the icon follows the new state.
				favoritesList.toggleFavorite(ByteReader.getPageCount());
				invalidateOptionsMenu();
				break;
			case R.id.action_operations:
				// The operations drawer cannot be opened while a task runs; when allowed, the left
				// drawer is closed and the right one toggled.
				if (!idle) break;
				if (drawerLayout.isDrawerOpen(leftDrawerPanel)) drawerLayout.closeDrawer(leftDrawerPanel);
				if (drawerLayout.isDrawerOpen(rightDrawerPanel)) {
					drawerLayout.closeDrawer(rightDrawerPanel);
				} else {
					drawerLayout.openDrawer(rightDrawerPanel);
				}
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called when returned from the serializer activity started by the autonumber checkbox.
		if (requestCode == SERIALIZER_REQUEST_CODE) {
            // Any return from the serializer, whatever the resultCode, shows this warning and
            // clears the autonumber checkbox.
            ToastHelper.showWarning(this, R.string.toast_a13_mode_disabled, Toast.LENGTH_SHORT);
            autonumCheck.setChecked(false);
		}
	}

    /**
     * Walks every entry in the static OperationHandler.events map and updates the UI for each
     * event type. messagePattern lives outside the loop, so once an EVENT_UNLOCK_02_REACTION entry
     * switches it to the special text, later unlock entries in the same pass use that text too.
     * The method always returns false.
     */
    @Override
    public boolean handleEvents() {

        String messagePattern = unlockOrdinalMsg;
        for (Map.Entry<OperationHandler.Event, Object> entry : OperationHandler.events.entrySet()) {
            switch (entry.getKey()) {

                case EVENT_PROCESS_DONE:
                    // The finished task is stopped and dropped so a later operation starts from a
                    // fresh ProgrammerOperation.
                    if (operationTask != null) {
                        operationTask.stop();
                        operationTask = null;
                    }
                    break;

                case EVENT_DEVICE_ID:
                    OperationHandler.DeviceId deviceId = ((OperationHandler.DeviceId) entry.getValue());
                    // The event carries both the colour and the HTML text, so the ID cell shows
                    // whatever state the operation reported, replacing the "not read yet"
                    // placeholder from setupDeviceId.
                    deviceIdValue.setTextColor(deviceId.code);
                    deviceIdValue.setText(Html.fromHtml(deviceId.text));
                    break;

                case EVENT_CHECKSUM_UPDATE:
                    // Both the error icon and the three checksum cells are redrawn, since a
                    // checksum update follows a change in buffer contents.
                    updateBufferIcon();
                    updateAllChecksums();
                    break;

                case EVENT_READ_LOCK_02_DATA_COMPLETE:
                case EVENT_READ_LOCK_03_DATA_COMPLETE:
                case EVENT_READ_LOCK_04_DATA_COMPLETE:
                    // The flags are first stored into the config with SET_ROM29_LOCK_VECTOR and
                    // then mirrored onto lockToggles, one toggle per byte in order, non-zero
                    // meaning checked. lockToggles must hold at least as many entries as the flags
                    // array. Each setChecked that changes a toggle's state fires onCheckedChanged,
                    // which the CNF02, CNF03 or CNF04 manager turns into a SET_ROM29_LOCK_TO for
                    // that bit.
                    byte [] flags = (byte []) entry.getValue();
                    configType.sendCommand(ChipCommand.SET_ROM29_LOCK_VECTOR, flags);
                    int index = 0;
                    for (byte flag : flags) {
                        lockToggles[index++].setChecked(flag != 0);
                    }
                    break;

                case EVENT_UNLOCK_02_REACTION:
                	// The 02 unlock uses the special message, then shares the failure check below
                	// with the 03 and 04 unlock events.
                	messagePattern = unlockSpecialMsg;
                	// falls through
                case EVENT_UNLOCK_03_REACTION:
                case EVENT_UNLOCK_04_REACTION:
                    flags = (byte []) entry.getValue();
                    // The cast back to byte keeps the value signed, so only 100 through 127 show
                    // the warning; bytes of 0x80 and above read as negative and pass silently.
                    if ((byte) (flags[7] & 0xFF) >= 100) {
                        Dialogs.showWarning(this, getString(R.string.dlg_flash_unlock_title), messagePattern);
                        logger.logPlainFormatted(R.string.logf_op_failed, pendingOp.getTitle());
                    }
                    break;

                case EVENT_READ_LOCK_05_DATA_COMPLETE:
                    flags = (byte []) entry.getValue();
                    byte mapByte = flags[0];
                    // The & binds after the subtraction, so the limit is (BASE size / 2 - 1)
                    // masked to one byte; a size of 256 gives 127. Protect mode is on when the
                    // first byte is zero or the second byte, read unsigned, is below that limit.
                    boolean protectMode = mapByte == 0 || (flags[1] & 0xFF) < (DeviceMode.BASE.getSize() / 2 - 1 & 0xFF);
                    // Both the setting and the address from the second byte are written into the
                    // config before the widgets are updated, so the address shown is read back
                    // from the config rather than taken from flags.
                    configType.sendCommand(ChipCommand.SET_ROM93S_WPR_SETTING.withArguments(protectMode), null);
                    configType.sendCommand(ChipCommand.SET_ROM93S_WPR_ADDR, ByteUtils.byteToBytes(flags[1]));
                    // Checking a radio button fires the activity's group listener, which hands the
                    // change to CNF05_InfoManager and sends SET_ROM93S_WPR_SETTING a second time
                    // with the same value.
                    protectRadioGroup.check(protectMode ? R.id.cfg_protreg_enable_05 : R.id.cfg_protreg_disable_05);
                    regAddrEdit.setEnabled(protectMode);
                    regAddrEdit.setText(HexFormat.toHex(((Integer) configType.readCommand(ChipCommand.GET_ROM93S_WPR_ADDR)).byteValue()));
                    break;

                case EVENT_READ_AVR_CALIBR_DONE:
                    flags = (byte []) entry.getValue();
                    String calibrDefault = HexFormat.toHex(flags, ' ');
                    // calibrationRead stays true for the life of this activity;
                    // CNF81_InfoManager.onConfigUpdate checks it to show the stored default bytes
                    // instead of the "not read yet" hint.
                    calibrationRead = true;
                    configType.sendCommand(ChipCommand.SET_AVR81_DEF_CALIBR_STATE.withArguments(calibrationRead), null);
                    configType.sendCommand(ChipCommand.SET_AVR81_DEF_CALIBR_BYTES, flags);
                    calibrationDefaultView.setText(calibrDefault);
                    logger.logPlainFormatted(R.string.logf_op_avr_calibr, pendingOp.getTitle(), calibrDefault);
                    break;

                case EVENT_GRAB_USERID_DONE:
                    // User ID, accepted config and accepted lock events all redraw the config grid
                    // through refreshConfigValues.
                    refreshConfigValues(configType);
                    break;

                case EVENT_CONFIG_ACCEPTED:
                    refreshConfigValues(configType);
                    break;

                case EVENT_CONFIG_INCORRECT:
                    switch (configType) {
                        case CNF8F:
                            // refreshConfigValues ends by calling the CNF8F manager's
                            // onExtraConfigUpdate, which recomputes configMismatch, so the true
                            // set here can be cleared again at once if the bits match.
                            configMismatch = true;
                            refreshConfigValues(configType);
                            break;

                        case CNF8D:
                            configMismatch = true;
                            flags = (byte []) entry.getValue();
                            // Only the flag is set if the payload has seven bytes or fewer, and
                            // lastConfigByte keeps its earlier value.
                            if (flags.length > 7) {
                                lastConfigByte = (byte) (flags[7] & 0xFF);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case EVENT_LOCK_ACCEPTED:
                    refreshConfigValues(configType);
                    break;

                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Throws coded error 9050 before any onCreate has stored a reference; after that it can still
     * return null once the referenced activity has been collected.
     */
    public static Activity getActivity() {
        if (activityRef == null) throw new CodedException(9050);
        return activityRef.get();
    }

    public void startOperation(int operIndex) {
		// The index is used only for the permission check; the task built is always READ_ID, and
		// the only caller, operationListener, passes the READ_ID index.
		if (ProgrammerManager.allowOperation(this, operIndex, isIcspSelected())) {
			operationTask = new ProgrammerOperation(this, CheckLevels.OperationType.READ_ID, connectMode, handler, null);
			operationTask.start();
		}
	}

	public void doOperationMenu(final View v) {
		// The view is made unclickable for one second so a double tap cannot open two dialogs. The
		// dialog lists operationItems through an OperationsAdapter with section id 0, and a pick
		// is handled by operationListener.
		v.setClickable(false);
		OperationsListDialog dialog = new OperationsListDialog(this,
				new OperationsAdapter(0, operationItems, this.getBaseContext()), operationListener);
		dialog.show();
		v.postDelayed(new Runnable() {
			@Override public void run() { v.setClickable(true); }
		}, 1000);
	}

    public void doEditBuffer(View v) {
		// A null view means the call came from the file-operations drawer entry; gotoHexPane then
		// takes the debounce and pendingFileOps is passed on to the hex view.
		final View pressed = (v == null) ? gotoHexPane : v;
		pressed.setClickable(false);
		pressed.postDelayed(new Runnable() {
			@Override public void run() { pressed.setClickable(true); }
		}, 1000);
		// For CNF06 the config button does not open the editor: it puts the four EPROM spinners
		// back to the positions read from the config.
		if (configType.equals(ChipConfig.CNF06) && v != null && v.getId() != R.id.x01_gotohex_pane) {
			CNF06_InfoManager infoManager = (CNF06_InfoManager) configType.getExtraConfigListener();
			infoManager.resetToDefaults();
		} else {
			// GAL selection mode has no hex editor, so only a warning is shown.
			if (CheckLevels.SelectionMode.fromCode(ByteReader.getBankCount()) == CheckLevels.SelectionMode.GAL) {
				Dialogs.showWarning(this, getString(R.string.dlg_w_unsupported_title),
									getString(R.string.dlg_w_unsupported_message));
			} else {
				Intent editBuffer = new Intent(getApplicationContext(), WPAHexView.class);
				if (v == null) {
					editBuffer.putExtra(".cfgtab", false);
					editBuffer.putExtra(".fops", pendingFileOps);
				} else {
					// .cfgtab is true when the editor is opened from a control other than the hex
					// pane, such as the config button.
					editBuffer.putExtra(".cfgtab", v.getId() != R.id.x01_gotohex_pane);
				}
				switch (configType) {
					case CNF82:
						// The progress dialog shown for CNF82 is dismissed by onStart when this
						// activity comes back.
						ProgressHelper.showProgress();
						break;
					default:
						break;
				}
				// Buffers are rewound before the editor opens, and pendingFileOps is cleared after
				// the start so a later plain open does not repeat the drawer's file request.
				ImageBuffers.rewindAll();
				startActivity(editBuffer);
				pendingFileOps = 0;
			}
		}
	}

	/**
	 * Runs unlock, read or write for the parallel-EEPROM lock bytes. The button row is picked by
	 * ChipConfig.getCurrentId() - 2, so ids 2, 3 and 4 map to rows 0, 1 and 2 and no other id may
	 * reach this method; the columns are unlock, read and write.
	 */
	public void doPEEPROMLockOperations(View view) {
		final Button thisButton = (Button) view;
		thisButton.setEnabled(false);
		int[][] viewIds = {{R.id.cfg_btn_unlock_02, R.id.cfg_btn_read_02, R.id.cfg_btn_write_02},
						   {R.id.cfg_btn_unlock_03, R.id.cfg_btn_read_03, R.id.cfg_btn_write_03},
						   {R.id.cfg_btn_unlock_04, R.id.cfg_btn_read_04, R.id.cfg_btn_write_04}};
		Button operButtons[] = {null, null, null};
		for (int index = 0; index < operButtons.length; index++) {
			operButtons[index] = (Button) findViewById(viewIds[ChipConfig.getCurrentId() - 2][index]);
		}
		// pendingOp is derived from the tapped button's id and kept for handleEvents, which logs
		// its title if an unlock reports failure.
		pendingOp = CheckLevels.OperationType.fromViewId(view.getId());
		if (ProgrammerManager.allowOperation(this, pendingOp.ordinal(), false)) {
			// When ltu.isBlocked() is true, the write and unlock operations are not started; a
			// retry-check dialog appears instead, whose second button opens WPAHelp with a "retry"
			// extra. Reads still go ahead.
			if (ltu.isBlocked()
				&& (pendingOp.equals(CheckLevels.OperationType.WRITE_LOCK_02)
					|| pendingOp.equals(CheckLevels.OperationType.WRITE_LOCK_03)
					|| pendingOp.equals(CheckLevels.OperationType.WRITE_LOCK_04)
					|| pendingOp.equals(CheckLevels.OperationType.UNLOCK_02)
					|| pendingOp.equals(CheckLevels.OperationType.UNLOCK_03)
					|| pendingOp.equals(CheckLevels.OperationType.UNLOCK_04))) {
				Dialogs.showRetryCheck(this,
								new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } },
								new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Intent helpIntent = new Intent(getApplicationContext(), WPAHelp.class);
										helpIntent.putExtra("retry", "retry");
										startActivity(helpIntent);
									}
								}, pendingOp);
			} else {
				// All three buttons of the row are disabled and handed to the task through
				// addControls.
				for (Button button : operButtons) button.setEnabled(false);
				operationTask = new ProgrammerOperation(this, pendingOp, connectMode, handler, null);
				operationTask.addControls(operButtons);
				operationTask.start();
			}
		} else {
			// When the operation is refused, the tapped button is re-enabled after one second.
			view.postDelayed(new Runnable() { @Override public void run() { thisButton.setEnabled(true); } }, 1000);
		}
	}

	/**
	 * Same flow as doPEEPROMLockOperations for the serial-EEPROM read and write buttons. Only
	 * those two buttons may call it: any other id leaves opName empty and Enum.valueOf("") throws
	 * IllegalArgumentException.
	 */
	public void doSEEPROMLockOperations(View view) {
		final Button thisButton = (Button) view;
		thisButton.setEnabled(false);
		String opName = "";
		switch (view.getId()) {
			case R.id.cfg_btn_read_05:
				opName = CheckLevels.OperationType.READ_LOCK_05.name();
				break;

			case R.id.cfg_btn_write_05:
				opName = CheckLevels.OperationType.WRITE_LOCK_05.name();
				break;
		}
		Button operButtons[] = {(Button) findViewById(R.id.cfg_btn_read_05),
								(Button) findViewById(R.id.cfg_btn_write_05)};
		pendingOp = CheckLevels.OperationType.valueOf(opName);
		if (ProgrammerManager.allowOperation(this, pendingOp.ordinal(), false)) {
			// With ltu.isBlocked() true only the write is replaced by the retry-check dialog;
			// reading still runs.
			if (ltu.isBlocked() && pendingOp.equals(CheckLevels.OperationType.WRITE_LOCK_05)) {
				Dialogs.showRetryCheck(this,
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } },
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent helpIntent = new Intent(getApplicationContext(), WPAHelp.class);
								helpIntent.putExtra("retry", "retry");
								startActivity(helpIntent);
							}
						}, pendingOp);
			} else {
				for (Button button : operButtons) button.setEnabled(false);
				operationTask = new ProgrammerOperation(this, pendingOp, connectMode, handler, null);
				operationTask.addControls(operButtons);
				operationTask.start();
			}
		} else {
			view.postDelayed(new Runnable() { @Override public void run() { thisButton.setEnabled(true); } }, 1000);
		}
	}

	/**
	 * Only this one button is handed to the task; the bytes it reads come back as
	 * EVENT_READ_AVR_CALIBR_DONE in handleEvents.
	 */
	public void doReadAtmelCalibration(View view) {
		final Button thisButton = (Button) view;
		thisButton.setEnabled(false);
		pendingOp = CheckLevels.OperationType.READ_AVR_CALIBR;
		if (ProgrammerManager.allowOperation(this, pendingOp.ordinal(), false)) {
			operationTask = new ProgrammerOperation(this, pendingOp, connectMode, handler, null);
			operationTask.addControls(thisButton);
			operationTask.start();
        } else {
            view.postDelayed(new Runnable() { @Override public void run() { thisButton.setEnabled(true); } }, 1000);
        }
    }

	public void doShowPlacement(View view) {
		CheckLevels.PlacementType tag = (CheckLevels.PlacementType) view.getTag();
		// A placement code of zero shows nothing. The picture is looked up by name, and
		// getIdentifier returns 0 when no drawable of that name exists.
		if (tag.getCode() != 0) {
			String imageResName = "@drawable/" + tag.getImageName();
			int resId = resources.getIdentifier(imageResName, null, getPackageName());
			Dialogs.showPicture(this, getString(tag.getLabelRes()) + ' ' + ByteReader.getChipName(), resId);
		}
	}

	public void doSumChecksums(View view) {
		int checksum = 0;
		Point pos = null;
		int id = view.getId();
		// The 02 button adds the checksums of banks 0 and 1; the 03 button adds those of every
		// DeviceMode with a non-zero size. For example, checksums 0x1200 and 0x0340 give 0x1540 in
		// the popup.
		switch (id) {
			case R.id.v01_btn_checksum02:
				pos = checksum02Pos;
				checksum += ImageBuffers.checksums[0];
				checksum += ImageBuffers.checksums[1];
				break;

			case R.id.v01_btn_checksum03:
				pos = checksum03Pos;
				// Only banks with a non-zero size, that is present banks, are added.
				for (DeviceMode currentMode : DeviceMode.values()) {
					if (currentMode.getSize() != 0) {
						checksum += ImageBuffers.checksums[currentMode.ordinal()];
					}
				}
				break;

			default: break;
		}
		// pos stays null for an unknown button or before the first onWindowFocusChanged, and then
		// no popup is shown.
		if (pos != null) {
			showChecksumPopup(view, pos, checksum);
		}
	}

	/**
	 * isShown is false once setupDeviceSection has hidden the radio, so a hidden radio never
	 * counts as ICSP even if checked.
	 */
	public boolean isIcspSelected() { return icspRadio.isShown() && icspRadio.isChecked(); }

	/**
	 * Static so event handlers can call it without an instance; it relies on the static
	 * valueViews, filled by buildConfigPane in display order, so cell i gets formatValue(i). The
	 * config's extra listener must already be set, because its onExtraConfigUpdate is called at
	 * the end.
	 */
	public static void refreshConfigValues(ChipConfig configType) {
		int count = valueViews.size();
		for (int counter = 0; counter < count; counter++) {
			valueViews.get(counter).setText(configType.formatValue(counter));
		}
		configType.getExtraConfigListener().onExtraConfigUpdate();
    }

	public void showChecksum(int index) {
		// The checksum is formatted as hex and followed by a subscript 16 as a radix marker, then
		// highlighted.
		String checksum = HexFormat.toHex(ImageBuffers.checksums[index], "", false)
				+ "<sub><small><small><small>16</small></small></small></sub>";
		checksumValues[index].setText(HexFormat.highlight(Html.fromHtml(checksum), true));
	}

	public void disableControls() {
		// idle is cleared first and, in enableControls, set last, so back and menu handling treat
		// the whole switch as busy.
		idle = false;
		checksum02Button.setEnabled(false);
		checksum03Button.setEnabled(false);
		gotoHexPane.setEnabled(false);
		editConfigButton.setEnabled(false);
		rangeSelector.setEnabled(false);
		startImage.setClickable(false);
		autonumCheck.setClickable(false);
		busyIndicator.show();
	}

	public void enableControls() {
		checksum02Button.setEnabled(true);
		checksum03Button.setEnabled(true);
		gotoHexPane.setEnabled(true);
		editConfigButton.setEnabled(true);
		rangeSelector.setEnabled(true);
		startImage.setClickable(true);
		autonumCheck.setClickable(true);
		busyIndicator.hide();
		idle = true;
	}

	private void updateAllChecksums() {
		// Indices 0 to 2 match the three checksumValues cells built in setupMemoryRanges.
		for (int i = 0; i < 3; i++) {
			showChecksum(i);
		}
	}

	private void updateBufferIcon() {
		// The error variant of the buffer icon is shown when ImageBuffers.hasErrors() reports
		// errors.
		bufferImage.setImageDrawable(ImageBuffers.hasErrors()
				? ContextCompat.getDrawable(this, R.drawable.ic_btn_buff_err)
				: ContextCompat.getDrawable(this, R.drawable.ic_btn_buff));
	}

	private void bindViews() {
        devconfigPanel = (RelativeLayout) findViewById(R.id.v01_devconfig_panel);
        icspRadio = (RadioButton) findViewById(R.id.v01_rbt_icsp);
        placementButton = (ImageButton) findViewById(R.id.v01_imb_placement);
        icspVoltageCheck = (CheckBox) findViewById(R.id.v01_chb_icsp_voltage);
        deviceIdValue = (TextView) findViewById(R.id.v01_txt_devid_chip_value);
        rangeSelector = (RadioGroup) findViewById(R.id.v01_rgr_range_selector);
        rangeStartEdit = (TEditRangeView) findViewById(R.id.w01_edt_range_start);
        rangeEndEdit = (TEditRangeView) findViewById(R.id.w01_edt_range_end);
        checksum02Button = (Button) findViewById(R.id.v01_btn_checksum02);
        checksum03Button = (Button) findViewById(R.id.v01_btn_checksum03);
        autonumCheck = (CheckBox) findViewById(R.id.v01_chb_set_autonum);
        gotoHexPane = (LinearLayout) findViewById(R.id.x01_gotohex_pane);
        bufferImage = (ImageView) findViewById(R.id.v01_img_btn_hexed);
        editConfigButton = (Button) findViewById(R.id.v01_btn_edit_config);
        drawerLayout = (DrawerLayout) findViewById(R.id.rv01_device_drawer_layout);
        leftDrawerPanel = findViewById(R.id.rv99_drw_left_list);
        shortlistList = (ListView) findViewById(R.id.v99_lst_drw_l_01_list);
        historyList = (ListView) findViewById(R.id.v99_lst_drw_l_02_list);
        rightDrawerPanel = findViewById(R.id.rv99_drw_right_menu);
        operationsList = (ListView) findViewById(R.id.v99_lst_drw_r_sectioned_menu);
        startImage = (ImageView) findViewById(R.id.v01_img_btn_start);
        // The start image gets its drawable here; onStateChanged later only changes its level, 1
        // when the programmer is configured and 0 otherwise.
        startImage.setImageResource(R.drawable.btn_start);
        startText = (TextView) findViewById(R.id.v01_txt_btn_start);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // DISPLAY_SHOW_CUSTOM is added to the existing options so the custom logo view appears
            // alongside the home-as-up arrow.
            actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
            ImageView companyIcon = new ImageView(actionBar.getThemedContext());
            companyIcon.setScaleType(ImageView.ScaleType.FIT_START);
            // Small screens matching SW320DP get the short logo, other screens the full one.
            companyIcon.setImageResource(ScreenSize.SW320DP.isMatchingTestSize() ? R.drawable.wp : R.drawable.wizardprog);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT
            );
            companyIcon.setLayoutParams(layoutParams);
            actionBar.setCustomView(companyIcon);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupFonts() {
        // The same asset font is loaded again in setupDeviceName; each call creates a new
        // Typeface.
        Typeface typefaceWPB = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/wpb.ttf");
        ((TextView) findViewById(R.id.st0103)).setTypeface(typefaceWPB);
        ((TextView) findViewById(R.id.st0104)).setTypeface(typefaceWPB);
        ((TextView) findViewById(R.id.st0105)).setTypeface(typefaceWPB);
    }

    private void setupDrawers() {
        // The item lists must be filled before setupRightDrawer builds its adapter from them.
        buildSectionItems();
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
														 R.string.token_drawer_open, R.string.token_drawer_close);
        // syncState matches the indicator to the drawer's current open or closed state.
        drawerToggle.syncState();
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_left_shadow, GravityCompat.START);
        drawerLayout.setDrawerShadow(R.drawable.drawer_right_shadow, GravityCompat.END);
        setupLeftDrawer();
        setupRightDrawer();
    }

    private void setupLeftDrawer() {
        // Width is set in a posted Runnable so it runs after the panel is attached and has layout
        // params: 80% of screen width on SW320DP screens, else 60%, so a 1080-pixel screen gives
        // 648.
        leftDrawerPanel.post(new Runnable() { @Override public void run() {
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) leftDrawerPanel.getLayoutParams();
            layoutParams.width = (int) (ScreenSize.getWidth(WPADeviceConsole.this) * (ScreenSize.SW320DP.isMatchingTestSize() ? 0.8f : 0.6f));
            leftDrawerPanel.setLayoutParams(layoutParams);
        }
        });
        // One navigation listener serves both the favourites and history lists.
        DrawerNavListener navListener = new DrawerNavListener(this, drawerLayout, WPADeviceConsole.class);

        shortlistList.setAdapter(favoritesList.getAdapter());
        shortlistList.setOnItemClickListener(navListener);
        ImageButton buttonFlush01 = (ImageButton) leftDrawerPanel.findViewById(R.id.v99_imb_drw_l_clean_01_section);
        TextView emptyList01 = (TextView) leftDrawerPanel.findViewById(R.id.v99_txt_drw_l_empty_01_section);
        shortlistList.setEmptyView(emptyList01);
        favoritesList.bindButton(this, buttonFlush01, this);
        ((TextView) leftDrawerPanel.findViewById(R.id.v99_txt_drw_l_title_01_section)).setText(
                getString(R.string.menu_section_title_shortlist)
        );
        ((ImageView) leftDrawerPanel.findViewById(R.id.v99_img_drw_l_ic_01_section)).setImageResource(R.drawable.ic_drw_favorites);

        // The history list is loaded here, while the favourites list was loaded in onCreate
        // because the options menu also reads it.
        selectionList = SelectionList.load();
        historyList.setAdapter(selectionList.getAdapter());
        historyList.setOnItemClickListener(navListener);
        ImageButton buttonFlush02 = (ImageButton) leftDrawerPanel.findViewById(R.id.v99_imb_drw_l_clean_02_section);
        TextView emptyList02 = (TextView) leftDrawerPanel.findViewById(R.id.v99_txt_drw_l_empty_02_section);
        historyList.setEmptyView(emptyList02);
        selectionList.bindButton(this, buttonFlush02, null);
        ((TextView) leftDrawerPanel.findViewById(R.id.v99_txt_drw_l_title_02_section)).setText(
                getString(R.string.menu_section_title_dev_history)
        );
        ((ImageView) leftDrawerPanel.findViewById(R.id.v99_img_drw_l_ic_02_section)).setImageResource(R.drawable.ic_drw_history_clock);
    }

    private void setupRightDrawer() {
        rightDrawerPanel.post(new Runnable() { @Override public void run() {
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) rightDrawerPanel.getLayoutParams();
            // Same posted sizing as the left drawer, wider: 85% on SW320DP screens, else 70%.
            layoutParams.width = (int) (ScreenSize.getWidth(WPADeviceConsole.this) * (ScreenSize.SW320DP.isMatchingTestSize() ? 0.85f : 0.7f));
            rightDrawerPanel.setLayoutParams(layoutParams);
        }
        });
        operationsList.setAdapter(buildRightMenuAdapter());
        // Item taps go to DrawerMenuListener, which dispatches on section id and item id.
        operationsList.setOnItemClickListener(new DrawerMenuListener(drawerLayout));
    }

    private void buildSectionItems() {
        operationItems.clear();
        int i = 0;
        // i counts every OperationType, hidden ones too, so each item's id equals its enum ordinal
        // and operationListener's fromIndex((int) id) finds the right type even when some types
        // are hidden.
        for (CheckLevels.OperationType operType : CheckLevels.OperationType.values()) {
            if (operType.isVisible()) {
                operationItems.add(new LabeledItem(i,
                                                   ContextCompat.getDrawable(this, operType.getIconRes()),
                                                   getString(operType.getTitleRes()),
                                                   getString(operType.getSubtitleRes())));
            }
            ++i;
        }
        fileItems.clear();
        // File and option ids are their array positions; option ids index menuIntents in
        // DrawerMenuListener and are compared with OPTION_SHOW_MFR_INFO and OPTION_CLOSE_DEV_ACT.
        for (i = 0; i < fileCount; i++) {
            fileItems.add(new ActionItem(
                    i,
                    ContextCompat.getDrawable(this, fileIcons[i]),
                    getString(fileTitles[i])
            ));
        }
        optionItems.clear();
        for (i = 0; i < optionCount; i++) {
            optionItems.add(new ActionItem(
                    i,
                    ContextCompat.getDrawable(this, optionIcons[i]),
                    getString(optionTitles[i])
            ));
        }
        sectionHeaders.clear();
        for (i = 0; i < sectionCount; i++) {
            sectionHeaders.add(new ActionItem(
                    i,
                    ContextCompat.getDrawable(this, sectionIcons[i]),
                    getString(sectionTitles[i])
            ));
        }
    }

    private SectionedAdapter buildRightMenuAdapter() {
        // Section adapters are listed in section-id order, so header i pairs with adapter i;
        // sectionCount must not exceed the two adapters here.
        Adapter [] sectionAdapters = {
                new ItemAdapter(FILE_OPERATIONS_SECTION_ID, fileItems, this.getBaseContext()),
                new ItemAdapter(OPTIONS_SECTION_ID, optionItems, this.getBaseContext())
        };
        SectionedAdapter resultAdapter = new SectionedAdapter(this.getBaseContext());
        for (int sectionId = 0; sectionId < sectionCount; sectionId++) {
            resultAdapter.addSection(sectionHeaders.get(sectionId), sectionAdapters[sectionId]);
        }
        return resultAdapter;
    }

    private void setupDeviceName() {
        TextView devName = (TextView) findViewById(R.id.w01_txt_devname);
        devName.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/wpb.ttf"));
        devName.setText(ByteReader.getChipName());
        ((TextView) findViewById(R.id.v01_txt_mfcname)).setText(
                new FontSpan(this, "wpb.ttf").toSpannable(ByteReader.getVendorName() + " \u00B7 " + ByteReader.getChipTypeName())
        );
    }

    private void setupDeviceSection() {
        TextView devPackage = (TextView) findViewById(R.id.v01_txt_devpackage);
        // SW320DP screens have no room for the package description, so it is hidden.
        if (ScreenSize.SW320DP.isMatchingTestSize()) {
            devPackage.setVisibility(View.GONE);
        } else {
            devPackage.setText(ByteReader.getPackageDescription());
        }
        RadioButton zif = (RadioButton) findViewById(R.id.v01_rbt_zif);
        ((RadioGroup) findViewById(R.id.v01_rgr_connect_selector)).setOnCheckedChangeListener(this);
        updateDeviceIcon();
        zif.setEnabled(true);
        // ZIF is the starting connection; connectMode also defaults to ZIF.
        zif.setChecked(true);
        // ICSP is offered only when the ICSP placement code is non-zero and either ztc.b(19) or
        // ztc.b(18) is true; with ztc.b(18) true the ZIF option is removed and ICSP is preselected
        // with voltage on, otherwise the voltage checkbox starts off.
        if (CheckLevels.PlacementType.ICSP.getCode() != 0 &&
                (ztc.b(19) ||
                        ztc.b(18))) {
            icspRadio.setEnabled(true);

            CheckLevels.ControlBinder.bind(icspVoltageCheck, CheckLevels.ControlBinder.ICSP_FEED);
            devconfigPanel.setVisibility(View.VISIBLE);
            icspVoltageCheck.setVisibility(View.VISIBLE);
            icspVoltageCheck.setOnCheckedChangeListener(this);
            if (ztc.b(18)) {
                placementButton.setTag(CheckLevels.PlacementType.ICSP);
                placementButton.setImageResource(R.drawable.plcicsp);
                zif.setEnabled(false);
                zif.setVisibility(View.GONE);
                icspRadio.setChecked(true);
                setIcspVoltageEnabled(true);
            } else {
                setIcspVoltageEnabled(false);
            }
        } else {
            // Without ICSP the radio is hidden, which also makes isIcspSelected return false.
            icspRadio.setEnabled(false);
            icspRadio.setVisibility(View.GONE);
        }
    }

    /**
     * Checking or unchecking the box fires onCheckedChanged, which sets connectMode to ICSP_PROG
     * or ICSP_EXT once the listener from setupDeviceSection is attached.
     */
    private void setIcspVoltageEnabled(boolean enabled) {
        icspVoltageCheck.setTextColor(enabled ? Color.WHITE : Color.GRAY);
        icspVoltageCheck.setChecked(enabled);
        icspVoltageCheck.setEnabled(enabled);
    }

    private void updateDeviceIcon() {
        // A non-zero code is turned into a two-digit hex resource name: 0x1c gives
        // "@drawable/plc1c". If no such drawable exists plc08 is used; a zero code shows the
        // adapter image and tags the button ADAPTER.
        byte placementCode = CheckLevels.PlacementType.ZIF.getCode();
        if (placementCode != 0) {
            String thisDevResName = "@drawable/plc" + String.format("%02x", placementCode);
            int resId = resources.getIdentifier(thisDevResName, null, getPackageName());
            if (resId == 0) resId = R.drawable.plc08;
            placementButton.setImageDrawable(ContextCompat.getDrawable(this, resId));
            placementButton.setTag(CheckLevels.PlacementType.ZIF);
        } else {
            placementButton.setImageResource(R.drawable.plcadapter);
            placementButton.setTag(CheckLevels.PlacementType.ADAPTER);
        }
    }

    private void setupDeviceId() {
		TextView origIdChecked = (TextView) findViewById(R.id.v01_txt_devid_orig_value);
        CheckBox testIdCheck = (CheckBox) findViewById(R.id.v01_chb_set_idtest);
        CheckLevels.ControlBinder.bind(testIdCheck, CheckLevels.ControlBinder.DEVICE_ID);
		// With no ID length and ztc.b(2) false, both ID rows are hidden and READ_ID is disabled so
		// it leaves the operations list.
		if (ByteReader.getIdLength() == 0 && !ztc.b(2)) {
			TableRow titleRow = (TableRow) findViewById(R.id.tr01_id_titles);
            TableRow valueRow = (TableRow) findViewById(R.id.tr01_id_values);
			titleRow.setVisibility(View.GONE);
			valueRow.setVisibility(View.GONE);
			CheckLevels.OperationType.READ_ID.setEnabled(false);
		} else {
			// & binds before ^, so the test is (byte & 0xF0) ^ 0x60 and is zero only when the high
			// nibble is 6: 0x62 gives 0x60 ^ 0x60 = 0 and uses formatId, while 0x04 gives 0x60 and
			// shows the plain hex ID.
			if ((ByteReader.getFirstConfigByte() & 0xF0 ^ 0x60) != 0) {
				// If there is neither an ID length nor stored ID bytes, the expected-ID title and
				// value are hidden.
				if (ByteReader.getIdLength() == 0 && ByteReader.getChipId().length == 0) {
                    findViewById(R.id.v01_txt_devid_orig_title).setVisibility(View.GONE);
                    origIdChecked.setVisibility(View.GONE);
				} else {
					origIdChecked.setText(Html.fromHtml(HexFormat.toHex(ByteReader.getChipId(), ' ') +
														"<sub><small><small><small>16</small></small></small></sub>"));
				}
			} else {
				origIdChecked.setText(Html.fromHtml(HexFormat.formatId(ByteReader.getChipId(), false)));
			}
			// Placeholder until an EVENT_DEVICE_ID arrives in handleEvents.
			deviceIdValue.setText(Html.fromHtml(HexFormat.dimmed(getString(R.string.info_not_read_yet))));
		}
		// The ID test is enabled and preselected only when the chip has an ID length; otherwise it
		// is off, disabled and drawn in the disabled colour.
		testIdCheck.setEnabled(ByteReader.getIdLength() != 0);
		if (ByteReader.getIdLength() == 0) testIdCheck.setTextColor(ContextCompat.getColor(this, R.color.main_blue_disabled));
		testIdCheck.setChecked(ByteReader.getIdLength() != 0);
    }

    private void setupMemoryRanges() {
        int[] sizes = { R.id.v01_txt_mem01_size, R.id.v01_txt_mem02_size, R.id.v01_txt_mem03_size };
        int[] checksums = { R.id.v01_txt_checksum01, R.id.v01_txt_checksum02, R.id.v01_txt_checksum03 };
        TableRow bankTitles[] = { null, null, null };
        int [] bankTitlesIds = { R.id.tr01_mem01_titles, R.id.tr01_mem02_titles, R.id.tr01_mem03_titles };
        TableRow bankValues[] = { null, null, null };
        int [] bankValuesIds = { R.id.tr01_mem01_values, R.id.tr01_mem02_values, R.id.tr01_mem03_values };
        TextView bankLabels[] = { null, null, null };
        int [] memnamesIds = { R.id.v01_txt_mem01_name, R.id.v01_txt_mem02_name, R.id.v01_txt_mem03_name };
        specialCaseIcon = ContextCompat.getDrawable(this, R.drawable.ic_special_case);
        // On SW320DP screens at 240 dpi or more the icon is scaled to 70%; an icon of 48 by 48
        // becomes 34 by 34.
        float ratio = ScreenSize.SW320DP.isMatchingTestSize() && resources.getDisplayMetrics().densityDpi >= 240 ? 0.7f : 1f;
        // Bounds are required because setCompoundDrawables, used by the InfoManagers for this
        // icon, draws a drawable at its own bounds.
        specialCaseIcon.setBounds(0, 0, Math.round(specialCaseIcon.getIntrinsicWidth() * ratio), Math.round(specialCaseIcon.getIntrinsicHeight() * ratio));
        // The dialog reads the memoryRange field at click time, so it gets the range built by the
        // loop below.
        rangeStartEdit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new HexEditDialog(WPADeviceConsole.this, getString(R.string.dlg_input_start_rng_title), rangeStartEdit, memoryRange).show();
            }
        });
        rangeEndEdit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // In GAL selection mode the end address cannot be edited.
                if (CheckLevels.SelectionMode.fromCode(ByteReader.getBankCount()) == CheckLevels.SelectionMode.GAL) return;
                new HexEditDialog(WPADeviceConsole.this, getString(R.string.dlg_input_end_rng_title), rangeEndEdit, memoryRange).show();
            }
        });
        // Indexed by the multiplier chosen below: 0 gives "M", 1 gives "K", 2 no suffix.
        String postfixes[] = { "M", "K", "" };
        StringBuilder sizeBuffer = new StringBuilder();
        // Starts with the three characters " [ "; a length of 3 later means no size info has been
        // added yet.
        StringBuilder infoBuffer = new StringBuilder(" [ ");
        for (int i = 0; i < 3; i++) {
            sizeLabels[i] = (TextView) findViewById(sizes[i]);
            sizeLabels[i].setCompoundDrawablePadding(6);
            checksumValues[i] = (TextView) findViewById(checksums[i]);
            checksumValues[i].setHint(Html.fromHtml(HexFormat.dimmed(getString(R.string.a01_hint_calc_chksum))));
            checksumValues[i].setHintTextColor(ContextCompat.getColor(this, R.color.bright_red));
            bankTitles[i] = (TableRow) findViewById(bankTitlesIds[i]);
            bankValues[i] = (TableRow) findViewById(bankValuesIds[i]);
            bankLabels[i] = (TextView) findViewById(memnamesIds[i]);
            // A bank of size zero is absent and its rows are hidden.
            int bankSize = DeviceMode.ofIndex(i).getSize();
            if (bankSize != 0) {
                bankLabels[i].setText(DeviceMode.ofIndex(i).getLabel());
                // The bank task starts only for present banks.
                ImageBuffers.startBankTask(i, this);
                sizeBuffer.setLength(0);
                // With ztc.b(30) true the size is shown in decimal with a bit suffix and
                // memoryRange is rebuilt for every present bank, so the last present bank's range
                // is the one kept; no bracketed info is added.
                if (ztc.b(30)) {
                    sizeBuffer.append(bankSize).append(HexFormat.unitSuffix(HexFormat.SizeUnit.BITS_SUB_SMALL));
                    memoryRange = new AddressRange(--bankSize, 30);
                } else {
					// This cuts the buffer back to its " [ " prefix for each bank. The unit line
					// below treats a length of 3 as "nothing appended yet".
					infoBuffer.setLength(3);
					String units = HexFormat.unitSuffix(HexFormat.SizeUnit.BYTES_SUB_SMALL);
					String factor = "8";
                    // Only bank 0 adjusts its size and builds memoryRange in this branch, so bank
                    // 0 must be present whenever ztc.b(30) is false, or updateRangeBase finds no
                    // range.
                    if (i == 0) {
						// With ztc.b(31) true the size is halved into words and the width factor
						// becomes 14 for CNF83, 12 for CNF84 and 16 for others; otherwise it stays
						// 8 with byte units.
						if (ztc.b(31)) {
							bankSize /= 2; units = HexFormat.unitSuffix(HexFormat.SizeUnit.WORDS_SUB_SMALL);
							switch (configType) {
								case CNF83: factor = "14"; break;
								case CNF84: factor = "12"; break;
								default: factor = "16";
							}
						}
						// For CNF08 the range starts at 131072 and that amount is taken off the
						// shown size: a bank of 262144 gives range 131072 to 262143 and a shown
						// size of 131072.
						if (configType.equals(ChipConfig.CNF08)) {
							memoryRange = new AddressRange(131072, bankSize - 1, 32);
							bankSize-= 131072;
						} else {
							memoryRange = new AddressRange(bankSize - 1, ztc.b(31) ? 31 : 32,
									ztc.b(17), ByteReader.getWriteBlockSize());
						}
                        // When the first config byte is 4 the info is given in megabits: 524288
                        // bytes times 8 over 1048576 is 4. The buffer then grows past 3, so the
                        // generic unit line below is skipped.
                        if (ByteReader.getFirstConfigByte() == 4) {
                            infoBuffer.append((bankSize * 8) / 1048576); infoBuffer.append(HexFormat.unitSuffix(HexFormat.SizeUnit.MEGABITS_BASE_FACTOR));
                        }
						// For CNF8E with ztc.b(16) true, the memory hole is removed from the shown
						// size: start 0x1000 and end 0x1FFF take 4096 away.
						if (configType.equals(ChipConfig.CNF8E) && ztc.b(16)) {
							int start = (Integer) PicFamily.MEMORY_HOLE.readCommand(ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(ImageBuffers.BankPhase.START));
							int end = (Integer) PicFamily.MEMORY_HOLE.readCommand(ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(ImageBuffers.BankPhase.END));
							bankSize-= end + 1 - start;
						}
                    }
                    sizeBuffer.append(HexFormat.toHex(bankSize, "", true));
					// Picks the largest unit with a non-zero quotient: 2097152 gives 2 and "M",
					// 2048 gives 2 and "K", 512 gives 512 with no suffix. A first config byte of
					// 0x62 adds one to the count before it is shown.
					if (infoBuffer.length() <= 3) {
						int multiplier = 0;
						int unitCount = bankSize / 1048576;
						if (unitCount == 0) {
							unitCount = bankSize / 1024;
							multiplier = 1;
							if (unitCount == 0) {
								unitCount = bankSize; multiplier = 2;
							}
						}
						if (ByteReader.getFirstConfigByte() == 0x62) {
							unitCount++;
						}
						infoBuffer.append(unitCount).append(postfixes[multiplier]);
						// The result reads like " [ 4K × 16" plus the bit suffix, from a bank of
						// 4096 words at factor 16.
						infoBuffer.append(" \u00D7 ").append(factor)
								.append(HexFormat.unitSuffix(HexFormat.SizeUnit.BITS_BASE_FACTOR));
					}
					infoBuffer.append(" ]");
					sizeBuffer.append(units).append(infoBuffer.toString());
                }
                sizeLabels[i].setText(Html.fromHtml(sizeBuffer.toString()));
            } else {
                // Absent banks hide both their title and value rows; their checksum cells still
                // exist and are still refreshed.
                bankTitles[i].setVisibility(View.GONE);
                bankValues[i].setVisibility(View.GONE);
            }
        }
        // The listener is attached after memoryRange exists, and both range updates below need it.
        rangeSelector.setOnCheckedChangeListener(this);
        updateRangeBase();
        updateRangeFields();
    }

	private void updateRangeBase() {
		// The same radix label is shown next to the start and end fields.
		int base = memoryRange.getRadix();
		((TextView) findViewById(R.id.v01_txt_range_base_start)).setText(String.valueOf(base));
		((TextView) findViewById(R.id.v01_txt_range_base_end)).setText(String.valueOf(base));
	}

	private void updateRangeFields() {
		// Full-range mode: the range is reset to its whole extent and both fields are shown but
		// made inactive.
		memoryRange.resetRange();
		rangeEndEdit.setText(memoryRange.format(AddressRange.Marker.OPER_END));
		rangeStartEdit.setText(memoryRange.format(AddressRange.Marker.OPER_START));
		rangeStartEdit.setActive(false);
		rangeEndEdit.setActive(false);
	}

	private void updateRangeLimit() {
		// Limit mode always allows the end to be edited; the start becomes editable only when
		// ztc.b(1) is true.
		if (ztc.b(1)) {
			rangeStartEdit.setActive(true);
			rangeEndEdit.setActive(true);
		} else {
			rangeStartEdit.setActive(false);
			rangeEndEdit.setActive(true);
		}
	}

    private void setupEraseOption() {
		// ztc.b(3) decides both whether ERASE appears as an operation and whether the erase
		// checkbox is enabled and checked.
		CheckLevels.OperationType.ERASE.setEnabled(ztc.b(3));
        CheckBox eraseCheck = (CheckBox) findViewById(R.id.v01_chb_set_erase);
        CheckLevels.ControlBinder.bind(eraseCheck, CheckLevels.ControlBinder.INIT_ERASE);
        eraseCheck.setEnabled(ztc.b(3));
        if (!ztc.b(3)) {
			eraseCheck.setTextColor(ContextCompat.getColor(this, R.color.main_blue_disabled));
		}
        eraseCheck.setChecked(ztc.b(3));
    }

    private void setupSkipFF() {
        CheckBox skipFFCheck = (CheckBox) findViewById(R.id.v01_chb_set_skipff);
        CheckLevels.ControlBinder.bind(skipFFCheck, CheckLevels.ControlBinder.SKIP_FF);
        // Skip-FF depends on ztc.b(4) but always starts unchecked; final verify always starts
        // checked.
        skipFFCheck.setEnabled(ztc.b(4));
        if (!ztc.b(4)) {
			skipFFCheck.setTextColor(ContextCompat.getColor(this, R.color.main_blue_disabled));
		}
        skipFFCheck.setChecked(false);
        CheckBox verifyCheck = (CheckBox) findViewById(R.id.v01_chb_set_verify);
        CheckLevels.ControlBinder.bind(verifyCheck, CheckLevels.ControlBinder.FINAL_VERIFY);
        verifyCheck.setChecked(true);
        autonumCheck.setOnClickListener(new View.OnClickListener() {
											@Override public void onClick(final View v) {
												// Unchecking does nothing here; checking opens the
												// serializer for a result, and onActivityResult
												// unchecks the box again on return.
												if (!((CheckBox) v).isChecked()) return;
												v.postDelayed(new Runnable() {
													@Override public void run() {
														v.setEnabled(true);
													}
												}, 1000);
												Intent serializerActivity = new Intent(getApplicationContext(), WPASerializer.class);
												startActivityForResult(serializerActivity, SERIALIZER_REQUEST_CODE);
											}
										});
        // The binder is attached after the click listener, both on the same checkbox.
        CheckLevels.ControlBinder.bind(autonumCheck, CheckLevels.ControlBinder.AUTONUMBER);
        CheckBox blankCheck = (CheckBox) findViewById(R.id.v01_chb_set_blnktest);
        CheckLevels.ControlBinder.bind(blankCheck, CheckLevels.ControlBinder.TEST_BLANK);
        RadioButton fullButton = (RadioButton) findViewById(R.id.v01_rbt_set_range_limit);
        CheckLevels.ControlBinder.bind(fullButton, CheckLevels.ControlBinder.LIMIT_RANGE);
    }

    private void setupConfigPanel() {
		// CNF06 shows the config button even when DeviceMode reports config editing off, and
		// relabels it; doEditBuffer treats that button specially.
		boolean containsUnlock = configType.equals(ChipConfig.CNF06);
		findViewById(R.id.v01_lil_config_button).setVisibility(containsUnlock || DeviceMode.isConfigEnabled()
				? View.VISIBLE : View.GONE);
		if (containsUnlock) editConfigButton.setText(R.string.a01_btn_config_27);
        // Counts the optional controls made visible; the device config panel is shown only when at
        // least one exists.
        int hasOptions = 0;
		if (ByteReader.isExtended() && ByteReader.isNotDefault()) {
			CheckBox eraseOtpCheck = (CheckBox) findViewById(R.id.v01_chb_erase_otp);
			CheckLevels.ControlBinder.bind(eraseOtpCheck, CheckLevels.ControlBinder.ERASE_OTP);
			eraseOtpCheck.setVisibility(View.VISIBLE);
			eraseOtpCheck.setOnCheckedChangeListener(this);
			++hasOptions;
		}
		if (ztc.b(9)) {
			CheckBox unlockBeforeCheck = (CheckBox) findViewById(R.id.v01_chb_unlock_before);
			CheckLevels.ControlBinder.bind(unlockBeforeCheck, CheckLevels.ControlBinder.UNLOCK_BEFORE);
			unlockBeforeCheck.setVisibility(View.VISIBLE);
			unlockBeforeCheck.setOnCheckedChangeListener(this);
			++hasOptions;
		}
        if (ztc.b(8)) {
			CheckBox lockAfterCheck = (CheckBox) findViewById(R.id.v01_chb_lock_after);
			CheckLevels.ControlBinder.bind(lockAfterCheck, CheckLevels.ControlBinder.LOCK_AFTER);
			lockAfterCheck.setVisibility(View.VISIBLE);
			lockAfterCheck.setOnCheckedChangeListener(this);
			++hasOptions;
        }

        ViewStub configStub = (ViewStub) findViewById(R.id.v01_stub_devconfig_layout);
        // Resource names come from the enum name: CNF8E looks for "@id/cs_CNF8E" and
        // "@layout/csl_cnf8e", and the panel is built only if both are found.
        String wholeConfigIdStr = "@id/cs_" + configType.toString();
        String wholeConfigViewStr = "@layout/csl_" + configType.toString().toLowerCase(Locale.US);
        final int wholeConfigId = resources.getIdentifier(wholeConfigIdStr, null, getPackageName());
        final int wholeConfigView = resources.getIdentifier(wholeConfigViewStr, null, getPackageName());
        if (wholeConfigId != 0 && wholeConfigView != 0) {
            configStub.setInflatedId(wholeConfigId);
            configStub.setLayoutResource(wholeConfigView);
            configPanel = configStub.inflate();
            try {
                // The inner class is found as WPADeviceConsole$<config>_InfoManager. Being
                // non-static, its constructor takes the enclosing activity, hence the
                // WPADeviceConsole.class parameter. A missing class is only reported and setup
                // goes on; the other reflection failures are reported and rethrown as
                // CodedException with the same code.
                Class<?> infoManagerClass = Class.forName(getClass().getName() + '$' + configType.toString() + "_InfoManager");
                configType.setExtraConfigListener((ChipConfig.ConfigListener) infoManagerClass.getDeclaredConstructor(WPADeviceConsole.class).newInstance(this));
            } catch (ClassNotFoundException e) {
                ExceptionFormatter.INSTANCE.report(6501);
            } catch (InstantiationException e) {
                ExceptionFormatter.INSTANCE.report(6502);
                throw new CodedException(6502, e);
            } catch (IllegalAccessException e) {
                ExceptionFormatter.INSTANCE.report(6503);
                throw new CodedException(6503, e);
            } catch (InvocationTargetException e) {
                ExceptionFormatter.INSTANCE.report(6504);
                throw new CodedException(6504, e);
            } catch (NoSuchMethodException e) {
                ExceptionFormatter.INSTANCE.report(6505);
                throw new CodedException(6505, e);
            }
            configType.checkExtraConfigUpdate();
            buildConfigPane(configType, configPanel);
            ++hasOptions;
        }
        if (hasOptions != 0) devconfigPanel.setVisibility(View.VISIBLE);
    }

	private void buildConfigPane(ChipConfig configType, View configView) {
		// The title resource is 'c' plus the lower-case hex code plus "_review": a code of "8E"
		// looks for "@string/c8e_review", falling back to cfg_no_title.
		String rawConfigCode = configType.getHexCode().toLowerCase(Locale.US);
		String configIdString = 'c' + rawConfigCode;
		TextView headerText = (TextView) configView.findViewById(R.id.dev_cfg_title);
		if (headerText != null) {
			String devCfgResName = "@string/" + configIdString + "_review";
			int configTitle = resources.getIdentifier(devCfgResName, null, getPackageName());
			headerText.setText(configTitle != 0 ? configTitle : R.string.cfg_no_title);
		}
		GridLayout container = (GridLayout) configView.findViewById(R.id.dev_cfg_pane);
		if (container != null) {
			// valueViews is cleared and refilled in display order so refreshConfigValues can pair
			// cell i with formatValue(i).
			valueViews.clear();
			int configLength = configType.getUnitCount(ConfigKey.DISPLAY_UNITS);
			for (int index = 0; index < configLength; index++) {
				// Labels are looked up as "<configId>_cfg_<mapIndex>"; every such string must
				// exist, since setText with a zero id throws Resources.NotFoundException.
				String cfgResName = "@string/" + configIdString + "_cfg_" + configType.mapIndex(index);
				TextView labelView = new TextView(this);
				labelView.setText(resources.getIdentifier(cfgResName, null, getPackageName()));
				TextViewCompat.setTextAppearance(labelView, R.style.ConfigPanelText);
				labelView.setTextColor(Color.WHITE);
				labelView.setPadding(0, 0, resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0);
				// Label and value alternate in the grid, label at 2 * index and value at 2 * index
				// + 1, so index 3 fills slots 6 and 7.
				int gridIndex = index * 2;
				container.addView(labelView, gridIndex);
				TextView valueView = new TextView(this);
				valueView.setText(configType.formatValue(index));
				TextViewCompat.setTextAppearance(valueView, R.style.ConfigPanelText);
				valueView.setTextColor(Color.WHITE);
				valueView.setTypeface(null, Typeface.BOLD);
				container.addView(valueView, gridIndex + 1);
				valueViews.add(valueView);
            }
        }
    }

	private void showChecksumPopup(View anchor, Point location, int checksum) {
		LinearLayout popupContainer = (LinearLayout) findViewById(R.id.rv99_popup_closable_lil);
		LayoutInflater popupInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		if (popupInflater == null) {
			throw new CodedException(9100);
		}
		View popupView = popupInflater.inflate(R.layout.wl99_popup_closable, popupContainer);
		final PopupWindow popupWindow = new PopupWindow(this);
		popupWindow.setContentView(popupView);
		// Popup width is half the screen on SW320DP screens, else 40%.
		popupWindow.setWidth(Math.round(ScreenSize.getWidth(this) * (
				ScreenSize.SW320DP.isMatchingTestSize() ? 0.5f : 0.4f)));
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		int offsetY = anchor.getHeight();
		// The popup is placed 10 pixels left of the button's recorded corner and just below it: a
		// button at (100, 400) of height 48 gives (90, 448).
		popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, location.x - 10, location.y + offsetY);
		TextView checksumText = (TextView) popupView.findViewById(R.id.v99_txt_popup_closable_content);
		// The sum is shown through HexFormat.formatLong.
		checksumText.setText(HexFormat.formatLong(checksum));
		Button buttonClose = (Button) popupView.findViewById(R.id.v99_btn_popup_closable_close);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Every spinner selection goes to the config manager first; a false result goes to
        // reportError with code 6301 and the config name.
        if (!configType.getExtraConfigListener().onItemSelected(parent, view, position, id)) {
            reportError(6301, configType.toString());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        /* nothing by default */
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // All compound buttons, including the activity's own checkboxes, pass through the config
        // manager first, so managers return false for widgets they do not own, and the activity
        // then handles the ICSP voltage box itself.
        if (!configType.getExtraConfigListener().onCheckedChanged(buttonView, isChecked)) {
            reportError(6302, configType.toString());
        }
        switch (buttonView.getId()) {

            case R.id.v01_chb_icsp_voltage:
                // connectMode is read when the next ProgrammerOperation is created, so a change
                // does not affect a task already running.
                connectMode = isChecked ? CheckLevels.ConnectMode.ICSP_PROG : CheckLevels.ConnectMode.ICSP_EXT;
                break;

            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Radio changes also reach the manager first; CNF02 and CNF05 use this for their own
        // groups.
        if (!configType.getExtraConfigListener().onCheckedChanged(group, checkedId)) {
            reportError(6303, configType.toString());
        }
        switch (checkedId) {

            case R.id.v01_rbt_zif:
                // Back to ZIF: the placement icon and tag are restored, the voltage box is
                // switched off and connectMode becomes ZIF.
                updateDeviceIcon();
                setIcspVoltageEnabled(false);
                connectMode = CheckLevels.ConnectMode.ZIF;
                break;

            case R.id.v01_rbt_icsp:
                // ICSP does not set connectMode directly; setIcspVoltageEnabled(true) checks the
                // voltage box, and its listener sets ICSP_PROG.
                placementButton.setTag(CheckLevels.PlacementType.ICSP);
                placementButton.setImageResource(R.drawable.plcicsp);
                setIcspVoltageEnabled(true);
                break;

			case R.id.v01_rbt_set_range_full:
				updateRangeFields();
				break;

			case R.id.v01_rbt_set_range_limit:
				updateRangeLimit();
				break;

        }
    }

    @Override
    public boolean onStateChanged(ProgrammerManager.State state) {
        // Wrong firmware and error states relabel the start button with the demo text; every other
        // state shows the normal start label.
        startText.setText(state.equals(ProgrammerManager.State.WRONG_FIRMWARE) ||
                          state.equals(ProgrammerManager.State.ERROR) ?
                          R.string.label_demo_ops : R.string.label_start_ops);
        startImage.setImageLevel(state.equals(ProgrammerManager.State.CONFIGURED) ? 1 : 0);
        return true;
    }

    @Override
    public void refresh() {
        // Redraws the options menu, so the favourite icon follows any change in favoritesList.
        invalidateOptionsMenu();
    }

    @Override
	public Context getContext() { return this; }

	private void reportError(int code, String configName) {}

    /**
     * Holds a single static dialog; showProgress builds it on the activity from getActivity, and
     * hideProgress does nothing unless one is showing.
     */
    static class ProgressHelper {

        private static ProgressDialog progressDialog;

        public static void showProgress() {
			// The dialog is indeterminate and cannot be cancelled by back or an outside touch, so
			// only hideProgress removes it.
			progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getActivity().getString(R.string.a01_hint_load_long));
            progressDialog.show();
        }

        static void hideProgress() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

    }

    /**
     * Compares the low bit of configVariant with the byte from GET_AT45DB_POW2_BYTE: configVariant
     * 3 gives 1, and a read of 0 turns the first value cell red and sets configMismatch for
     * onResume.
     */
    public class CNF8F_InfoManager extends AConfigUIManager {

        @Override
        public boolean onConfigUpdate() {
            return false;
        }

        @Override
        public boolean onExtraConfigUpdate() {
            byte cfgFlag = (byte) (configVariant & 1);
            byte resCode = ((Byte) configType.readCommand(ChipCommand.GET_AT45DB_POW2_BYTE)).byteValue();
            if (cfgFlag != resCode) {
                // valueViews must already hold at least one cell, so buildConfigPane has to run
                // before this update.
                valueViews.get(0).setTextColor(ContextCompat.getColor(WPADeviceConsole.this, R.color.bright_red));
                configMismatch = true;
            } else {
                configMismatch = false;
                valueViews.get(0).setTextColor(Color.WHITE);
            }
            return true;
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            return false;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            return false;
        }

        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

    }

    public class CNF8E_InfoManager extends AConfigUIManager {

        @Override
        public boolean onConfigUpdate() {
            TextView hiddenMemoryNote = (TextView) configPanel.findViewById(R.id.cfg_text_8e);
            // The hidden-memory note is shown only for variant 1; all other variants hide it.
            if (configVariant != 1) {
                hiddenMemoryNote.setVisibility(View.GONE);
            } else {
                int start = (Integer) PicFamily.MEMORY_HOLE.readCommand(ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(ImageBuffers.BankPhase.START));
                int end = (Integer) PicFamily.MEMORY_HOLE.readCommand(ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(ImageBuffers.BankPhase.END));
                // hole counts both ends: start 0x8000 and end 0x9FFF give 0x2000. The template
                // also gets the usable size, the last address before the hole, the first after it
                // and the last flash address.
                int hole = end - start + 1;
                int totalFlash = DeviceMode.BASE.getSize();
                hiddenMemoryNote.setText(Html.fromHtml(
                    String.format(getString(R.string.c8e_note_tpl),
                                    start,
                                    end,
                                    hole,
                                    totalFlash - hole,
                                    start - 1,
                                    end + 1,
                                    totalFlash - 1
                    )
                ));
                // The special-case icon on bank 0's size label marks that its shown size excludes
                // the hole.
                sizeLabels[0].setCompoundDrawables(null, null, specialCaseIcon, null);
            }
            return true;
        }

        @Override
        public boolean onExtraConfigUpdate() {
            return false;
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            return false;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            return false;
        }

        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

    }

    public class CNF84_InfoManager extends AConfigUIManager {

        private TextView mCalibrationStatus, mCalibrationItem1, mCalibrationItem2;

        @Override
        public boolean onConfigUpdate() {
			// userIdViews is static and shared with CNF83_InfoManager, so it is cleared before the
			// four views for this panel are added.
			userIdViews.clear();
			for (int addrId = 0; addrId < 4; addrId++) {
                // Each label reads "ID#n(0x<address>):" with the address from the config for this
                // variant; the views are found by generated ids c84_front_addrid0 to 3.
                int userIdManagerResId = resources.getIdentifier("@id/c84_front_addrid" + addrId, null, getPackageName());
                ((TextView) findViewById(userIdManagerResId)).setText("ID#" + addrId + "(0x"
															 + configType.readCommand(ChipCommand.GET_PIC12BIT_USERID_ADDR_AT.withArguments(addrId, configVariant))
															 + "):");
                int userIdResId = resources.getIdentifier("@id/c84_front_userid" + addrId, null, getPackageName());
				TextView userIdText = (TextView) findViewById(userIdResId);
				userIdViews.add(userIdText);
			}
            LinearLayout calibrationAdvInfo = (LinearLayout) findViewById(R.id.c84_front_adv_info);
            mCalibrationStatus = (TextView) findViewById(R.id.c84_front_res_state);
            mCalibrationItem1 = (TextView) findViewById(R.id.c84_front_reset);
            mCalibrationItem2 = (TextView) findViewById(R.id.c84_front_backup);
            // The three calibration fields must be bound before this call; onExtraConfigUpdate
            // calls the same method and relies on them.
            displayCNF84CalibrSettings();
            // configVariant indexes the family table, and the family decides whether the extra
            // calibration block is shown.
            byte calibrFamily = PicFamily.PIC12BIT_MODELS[configVariant];
            switch (calibrFamily) {
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
					calibrationAdvInfo.setVisibility(View.VISIBLE);
                    TextView labelState = (TextView) findViewById(R.id.c84_front_res_state_title);
                    TextView labelReset = (TextView) findViewById(R.id.c84_front_reset_title);
                    TextView labelBackup = (TextView) findViewById(R.id.c84_front_backup_title);
                    // Families 5 and 14 show only the reset word, hiding the state and backup
                    // rows.
                    if (calibrFamily == 5 || calibrFamily == 14) {
						labelState.setVisibility(View.GONE); mCalibrationStatus.setVisibility(View.GONE);
						labelBackup.setVisibility(View.GONE); mCalibrationItem2.setVisibility(View.GONE);
                    }
					labelReset.setText(getString(R.string.c84_reset_tpl, (String) configType.readCommand(ChipCommand.GET_PIC12BIT_RESET_ADDR_FOR.withArguments(configVariant))));
					labelBackup.setText(getString(R.string.c84_backup_tpl, HexFormat.formatDisplay((String) configType.readCommand(ChipCommand.GET_PIC12BIT_USERID_ADDR_AT.withArguments(4, configVariant)))));
				break;

                default:
                    break;
            }

            return true;
        }

        @Override
        public boolean onExtraConfigUpdate() {
            displayCNF84CalibrSettings();
            return true;
        }

        private void displayCNF84CalibrSettings() {
            mCalibrationStatus.setText(((Integer) configType.readCommand(ChipCommand.GET_PIC12BIT_CALIBR_STATE_STRING_ID)).intValue());
            mCalibrationItem1.setText(HexFormat.formatDisplay((String) configType.readCommand(ChipCommand.GET_PIC12BIT_RC_WORD_STRING.withArguments(0))));
            mCalibrationItem2.setText(HexFormat.formatDisplay((String) configType.readCommand(ChipCommand.GET_PIC12BIT_RC_WORD_STRING.withArguments(1))));
            // Fills each user-ID view with the string for its index, so the view count set in
            // onConfigUpdate decides how many IDs are read.
            for (int viewCount = userIdViews.size(), valueIndex = 0; valueIndex < viewCount; valueIndex++) {
                userIdViews.get(valueIndex).setText(HexFormat.formatDisplay((String) configType.readCommand(ChipCommand.GET_PIC12BIT_USERID_STRING_AT.withArguments(valueIndex))));
            }
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            return false;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            return false;
        }

        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

    }

    public class CNF83_InfoManager extends AConfigUIManager {

        private TextView mCalibrationStatus, mCalibrationItem1, mCalibrationItem2;

        @Override
        public boolean onConfigUpdate() {
			// Collects the four user-ID views into the shared static list, replacing any left from
			// another manager.
			userIdViews.clear();
			for (int addrId = 0; addrId < 4; addrId++) {
                int userIdResId = resources.getIdentifier("@id/c83_front_userid" + addrId, null, getPackageName());
				TextView userIdText = (TextView) findViewById(userIdResId);
				userIdViews.add(userIdText);
			}
            LinearLayout calibrationInfo = (LinearLayout) findViewById(R.id.c83_front_cal_info);
            mCalibrationStatus = (TextView) findViewById(R.id.c83_front_cal_state);
            mCalibrationItem1 = (TextView) findViewById(R.id.c83_front_cal_w0);
            mCalibrationItem2 = (TextView) findViewById(R.id.c83_front_cal_w1);
            displayCNF83CalibrSettings();
            byte calibrFamily = PicFamily.PIC14BIT_MODELS[configVariant];
            switch (calibrFamily) {
                case 2:
                case 3:
                case 8:
                case 10:
                case 12:
                case 13:
                case 15:
					calibrationInfo.setVisibility(View.VISIBLE);
                    TextView labelWord0 = (TextView) findViewById(R.id.c83_front_cal_w0_title);
                    TextView labelWord1 = (TextView) findViewById(R.id.c83_front_cal_w1_title);
                    // The family decides which calibration word labels appear: 2, 10 and 12 show
                    // two words, 3, 13 and 8 show one, and 15 shows two with different labels.
                    switch (calibrFamily) {
                        case 2:
                        case 10:
                        case 12:
                            labelWord0.setText(R.string.c83_cal_word2008_label);
                            labelWord1.setText(R.string.c83_cal_word2009_label);
                            break;
                        case 3:
                        case 13:
                            labelWord0.setText(R.string.c83_cal_word2008_label);
                            labelWord1.setVisibility(View.GONE);
                            mCalibrationItem2.setVisibility(View.GONE);
                            break;
                        case 8:
                            labelWord0.setText(R.string.c83_cal_word2009_label);
                            labelWord1.setVisibility(View.GONE);
                            mCalibrationItem2.setVisibility(View.GONE);
                            break;
                        case 15:
                            labelWord0.setText(R.string.c83_cal_word2009_label);
                            labelWord1.setText(R.string.c83_cal_word200A_label);
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }

            return true;
        }

        @Override
        public boolean onExtraConfigUpdate() {
            displayCNF83CalibrSettings();
            return true;
        }

        private void displayCNF83CalibrSettings() {
            mCalibrationStatus.setText(((Integer) configType.readCommand(ChipCommand.GET_PIC14BIT_CALIBR_STATE_STRING_ID)).intValue());
            mCalibrationItem1.setText(HexFormat.formatDisplay((String) configType.readCommand(ChipCommand.GET_PIC14BIT_CALIBR_WORD_STRING.withArguments(0))));
            mCalibrationItem2.setText(HexFormat.formatDisplay((String) configType.readCommand(ChipCommand.GET_PIC14BIT_CALIBR_WORD_STRING.withArguments(1))));
            int viewCount = userIdViews.size();
            for (int valueIndex = 0; valueIndex < viewCount; valueIndex++) {
                userIdViews.get(valueIndex).setText(HexFormat.formatDisplay((String) configType.readCommand(ChipCommand.GET_PIC14BIT_USERID_STRING_AT.withArguments(valueIndex))));
            }
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            return false;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            return false;
        }

        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

    }

    public class CNF81_InfoManager extends AConfigUIManager {

        private TextView mCalibrationStatus, mCalibrationItem1, mCalibrationItem2;

        @Override
        public boolean onConfigUpdate() {
            mCalibrationStatus = (TextView) findViewById(R.id.c81_calibr_state);
            mCalibrationItem1 = (TextView) findViewById(R.id.c81_calibr_byte);
            mCalibrationItem2 = (TextView) findViewById(R.id.c81_calibr_addr);
            displayCNF81CalibrSettings();
            calibrationDefaultView = (TextView) findViewById(R.id.c81_calibr_def);
            // Once calibration has been read, the stored bytes are shown as hex cut to two
            // characters per calibration unit, so three units give six characters; before that the
            // dimmed "not read yet" hint appears.
            calibrationDefaultView.setText(calibrationRead
                ? HexFormat.toHexString((byte[]) configType.readCommand(ChipCommand.GET_AVR81_DEF_CALIBR_BYTES))
					.substring(0, configType.getUnitCount(ConfigKey.CALIBRATION_BYTES) * 2)
				: Html.fromHtml(HexFormat.dimmed(getString(R.string.info_not_read_yet))));
            // Without a read in this activity, the stored default calibration is cleared so
            // earlier bytes are not reused.
            if (!calibrationRead) {
                configType.sendCommand(ChipCommand.CLEAR_AVR81_DEF_CALIBR, null);
            }
			return true;
        }

        @Override
        public boolean onExtraConfigUpdate() {
            displayCNF81CalibrSettings();
            return true;
        }

		private void displayCNF81CalibrSettings() {
            mCalibrationStatus.setText(((Integer) configType.readCommand(ChipCommand.GET_AVR81_CALIBR_STATE_STRING_ID)).intValue());
            // The calibration byte comes back as an Integer and is narrowed to a byte before hex
            // formatting.
            mCalibrationItem1.setText(HexFormat.formatDisplay(HexFormat.toHex(((Integer) configType.readCommand(ChipCommand.GET_AVR81_CALIBR_BYTE)).byteValue())));
            mCalibrationItem2.setText(HexFormat.formatDisplay((String) configType.readCommand(ChipCommand.GET_AVR81_CALIBR_ADDR_STRING)));
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            return false;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            return false;
        }

        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

    }

    public class CNF09_InfoManager extends AConfigUIManager {

        @Override
        public boolean onConfigUpdate() {
            // Bank 2's size label gets the special-case icon; the icon's bounds were set in
            // setupMemoryRanges.
            sizeLabels[2].setCompoundDrawables(null, null, specialCaseIcon, null);
            return true;
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            return false;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            return false;
        }

        @Override
        public boolean onExtraConfigUpdate() {
            return false;
        }

        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

    }

    public class CNF08_InfoManager extends AConfigUIManager {

        @Override
        public boolean onConfigUpdate() {
            // Bank 0 gets the special-case icon, matching the range offset setupMemoryRanges
            // applies to CNF08.
            sizeLabels[0].setCompoundDrawables(null, null, specialCaseIcon, null);
            TextView conflictText = (TextView) configPanel.findViewById(R.id.cfg_text_08);
            conflictText.setText(Html.fromHtml(getString(R.string.c08_note)));
            return true;
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            return false;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            return false;
        }

        @Override
        public boolean onExtraConfigUpdate() {
            return false;
        }

        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

    }

    public class CNF07_InfoManager extends AConfigUIManager {

        @Override
        public boolean onConfigUpdate() {
            Spinner vppConfig = (Spinner) configPanel.findViewById(R.id.c07_vpp_selector);
            ArrayAdapter<CharSequence> vppAdapter = ArrayAdapter.createFromResource(
                    WPADeviceConsole.this,
                    R.array.c07_vpp,
                    R.layout.wl99_spinner_dark
            ); vppAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            vppConfig.setAdapter(vppAdapter);
            // The starting position comes from the config, and the tag tells onItemSelected which
            // setting the spinner controls.
            vppConfig.setSelection(((Integer) configType.readCommand(ChipCommand.GET_GAL_SETTINGS_TO_SELECT)).intValue());
            vppConfig.setTag(CheckLevels.ConfigBit.CNF07_VPP);
            vppConfig.setOnItemSelectedListener(WPADeviceConsole.this);

            CheckBox secureFlag = (CheckBox) findViewById(R.id.c07_secure_flag);
            secureFlag.setOnCheckedChangeListener(WPADeviceConsole.this);
            return true;
        }

        @Override
        public boolean onExtraConfigUpdate() {
            return false;
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Claims only the secure flag so the activity does not report it; the flag's value is
            // not stored here.
            return buttonView.getId() == R.id.c07_secure_flag;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            return false;
        }

        /**
         * Positions 0 to 6 pick a value for the high nibble of configBytes[1] while the low nibble
         * is kept: 0x27 with position 2 becomes 0x07 | 0x30 = 0x37. The updated array is stored
         * back and its two bytes go to ByteReader swapped, [1] then [0].
         */
        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            byte[] configBytes = ChipConfig.CNF07.getActiveData();
            switch ((CheckLevels.ConfigBit) parent.getTag()) {
                case CNF07_VPP:
                    switch (position) {
                        case 0: configBytes[1] &= 0x0F; configBytes[1] |= 0x40; break;
                        case 1: configBytes[1] &= 0x0F; break;
                        case 2: configBytes[1] &= 0x0F; configBytes[1] |= 0x30; break;
                        case 3: configBytes[1] &= 0x0F; configBytes[1] |= 0x50; break;
                        case 4: configBytes[1] &= 0x0F; configBytes[1] |= 0x10; break;
                        case 5: configBytes[1] &= 0x0F; configBytes[1] |= 0x60; break;
                        case 6: configBytes[1] &= 0x0F; configBytes[1] |= 0x20; break;
                    }
                    ChipConfig.CNF07.setActiveData(configBytes);
                    ByteReader.setConfigBytes(2, new byte[]{configBytes[1], configBytes[0]});
                    break;
                default:
                    return false;
            }
            return true;
        }

    }

    public class CNF06_InfoManager extends AConfigUIManager {

        /**
         * One spinner per EPROM setting, in the order VPP, VDD, VCC, delay; default_position keeps
         * the positions read from the config for resetToDefaults.
         */
        Spinner eprom_setting[] = { null, null, null, null };
        int default_position[] = { 0, 0, 0, 0 };

        @Override
        public boolean onConfigUpdate() {
            // Row 0 holds the spinner ids and row 1 their string arrays, in the same column order;
            // VDD and VCC share one array.
            int res_id[][] = {
                {R.id.cfg_vpp_06, R.id.cfg_vdd_06, R.id.cfg_vcc_06, R.id.cfg_delay_06},
                {R.array.c06_vpp, R.array.c06_vdd, R.array.c06_vdd, R.array.c06_delay}
            };
            for(int counter = 0; counter < eprom_setting.length; counter++) {
                default_position[counter] = (Integer) configType.readCommand(ChipCommand.GET_EPROM_SETTINGS_TO_SELECT.withArguments(CheckLevels.EpromIndex.of(counter)));
                eprom_setting[counter] = (Spinner) configPanel.findViewById(res_id[0][counter]);
                // The adapter underlines the default entry so the config's own value stays marked
                // after a change.
                SpanSpinnerAdapter vppSpinnerAdapter = new SpanSpinnerAdapter(WPADeviceConsole.this,
                                                                              getResources().getStringArray(res_id[1][counter]),
                                                                              new UnderlineSpan(), default_position[counter]);
                eprom_setting[counter].setAdapter(vppSpinnerAdapter);
                eprom_setting[counter].setSelection(default_position[counter]);
                eprom_setting[counter].setTag(CheckLevels.ConfigBit.fromEprom(counter));
                eprom_setting[counter].setOnItemSelectedListener(WPADeviceConsole.this);
            }
            return true;
        }
        
        @Override
        public boolean onExtraConfigUpdate() {
            return false;
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            return false;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            return false;
        }
        
        /**
         * Called by doEditBuffer for CNF06's config button; each setSelection can fire
         * onItemSelected, which writes the default back into the config bytes.
         */
        void resetToDefaults() {
            for(int index = 0; index < default_position.length; index++) {
                eprom_setting[index].setSelection(default_position[index]);
            }
        }
        
        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // VPP sets the high nibble of byte 3, VDD the high nibble of byte 2 and VCC the low
            // nibble of byte 2, each clearing its nibble first. VDD and VCC positions do not map
            // in order: position 0 gives 0x20 or 0x02, position 3 clears the nibble.
            byte[] configBytes = ChipConfig.CNF06.getActiveData();
            switch ((CheckLevels.ConfigBit) parent.getTag()) {
                case CNF06_VPP:
                    switch (position) {
                        case 0: configBytes[3] &= 0x0F; configBytes[3] |= 0x40; break;
                        case 1: configBytes[3] &= 0x0F; break;
                        case 2: configBytes[3] &= 0x0F; configBytes[3] |= 0x30; break;
                        case 3: configBytes[3] &= 0x0F; configBytes[3] |= 0x50; break;
                        case 4: configBytes[3] &= 0x0F; configBytes[3] |= 0x10; break;
                        case 5: configBytes[3] &= 0x0F; configBytes[3] |= 0x20; break;
                    }
                    break;
                case CNF06_VDD:
                    switch (position) {
                        case 1: configBytes[2] &= 0x0F; configBytes[2] |= 0x10; break;
                        case 0: configBytes[2] &= 0x0F; configBytes[2] |= 0x20; break;
                        case 5: configBytes[2] &= 0x0F; configBytes[2] |= 0x30; break;
                        case 4: configBytes[2] &= 0x0F; configBytes[2] |= 0x40; break;
                        case 2: configBytes[2] &= 0x0F; configBytes[2] |= 0x50; break;
                        case 3: configBytes[2] &= 0x0F; break;
                    }
                    break;
                case CNF06_VCC:
                    switch (position) {
                        case 1: configBytes[2] &= 0xF0; configBytes[2] |= 0x01; break;
                        case 0: configBytes[2] &= 0xF0; configBytes[2] |= 0x02; break;
                        case 5: configBytes[2] &= 0xF0; configBytes[2] |= 0x03; break;
                        case 4: configBytes[2] &= 0xF0; configBytes[2] |= 0x04; break;
                        case 2: configBytes[2] &= 0xF0; configBytes[2] |= 0x05; break;
                        case 3: configBytes[2] &= 0xF0; break;
                    }
                    break;
                case CNF06_DELAY:
                    int delay = 0;
                    switch (position) {
                        // Delay positions map to 25, 50, 100, 200, 500 and 1000; any other
                        // position leaves 0.
                        case 0: delay = 25; break;
                        case 1: delay = 50; break;
                        case 2: delay = 100; break;
                        case 3: delay = 200; break;
                        case 4: delay = 500; break;
                        case 5: delay = 1000; break;
                    }
                    // The delay is byte-swapped before it is split, so 1000 (0x03E8) is passed as
                    // 0xE803. setConfigBytes below hands the two bytes on in the opposite order
                    // again, so both places must change together.
                    byte bytes[] = ByteUtils.shortToBytes(Short.reverseBytes((short) delay)); configBytes[0] = bytes[0]; configBytes[1] = bytes[1];
                    break;
            }
            // Every selection, matched or not, stores the array and pushes bytes 3 and 2 to config
            // index 2 and bytes 1 and 0 to index 4, each pair in reverse.
            ChipConfig.CNF06.setActiveData(configBytes);
            ByteReader.setConfigBytes(2, new byte[]{configBytes[3], configBytes[2]});
            ByteReader.setConfigBytes(4, new byte[]{configBytes[1], configBytes[0]});
            return true;
        }

    }

    public class CNF05_InfoManager extends AConfigUIManager {

		@Override
		public boolean onConfigUpdate() {
            // The range combines configVariant and 31 with the ROM93S protection type; the
            // HexEditDialog below checks input against it.
            final ConfigRange range = new ConfigRange(configVariant, 31).setConfigType(PicFamily.CFG05_ROM93S_PROTECTION);
            regAddrEdit = (TEditRangeView) configPanel.findViewById(R.id.cfg_regaddr_05);
            regAddrEdit.setText(HexFormat.toHex((byte) configVariant));
            regAddrEdit.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
					new HexEditDialog(WPADeviceConsole.this, getString(R.string.dlg_c05_input_title), regAddrEdit, range).show();
                }
            });
            // regAddrEdit and protectRadioGroup are activity fields that handleEvents writes on
            // EVENT_READ_LOCK_05_DATA_COMPLETE, so this method must run before that event arrives.
            protectRadioGroup = (RadioGroup) findViewById(R.id.cfg_protreg_05);
			protectRadioGroup.setOnCheckedChangeListener(WPADeviceConsole.this);
			return true;
		}

		@Override
		public boolean onExtraConfigUpdate() {
			return false;
		}

		@Override
		public boolean onCheckedChanged(RadioGroup group, int checkedId) {
			// Enabling protection makes the address editable and disabling locks it; both send the
			// new setting to the config, and other ids are left to the activity.
			switch (checkedId) {
				case R.id.cfg_protreg_enable_05:
                    configType.sendCommand(ChipCommand.SET_ROM93S_WPR_SETTING.withArguments(true), null);
					regAddrEdit.setEnabled(true);
                    break;

				case R.id.cfg_protreg_disable_05:
                    configType.sendCommand(ChipCommand.SET_ROM93S_WPR_SETTING.withArguments(false), null);
					regAddrEdit.setEnabled(false);
                    break;

				default:
					return false;
			}
			return true;
		}

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            return false;
        }

        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

    }

    public class CNF03_InfoManager extends AConfigUIManager {

        @Override
        public boolean onConfigUpdate() {
            final int[] lockToggleIds = {
                R.id.cfg_ssw0_03, R.id.cfg_ssw1_03, R.id.cfg_ssw2_03, R.id.cfg_ssw3_03,
                R.id.cfg_ssw4_03, R.id.cfg_ssw5_03, R.id.cfg_ssw6_03, R.id.cfg_ssw7_03
            };

            // One toggle per config unit; the unit count must not exceed the eight ids above.
            int configSize = configType.getUnitCount(ConfigKey.CONFIG_UNITS);
            lockToggles = new ToggleButton[configSize];
            // Variants 7 and 8 hide the last lock bit; 12 and 13 keep only the first and retitle
            // it. The loop below still binds configSize toggles, hidden ones included.
            switch (configVariant) {
                case 7:
                case 8:
                    configPanel.findViewById(R.id.cfg_stxt7_03).setVisibility(View.GONE);
                    configPanel.findViewById(R.id.cfg_ssw7_03).setVisibility(View.GONE);
                    break;

                case 12:
                case 13:
                    int[] deleteLabelIds = { R.id.cfg_stxt1_03, R.id.cfg_stxt2_03, R.id.cfg_stxt3_03, R.id.cfg_stxt4_03,
                                             R.id.cfg_stxt5_03, R.id.cfg_stxt6_03, R.id.cfg_stxt7_03 };
                    int[] deleteSwitchIds = { R.id.cfg_ssw1_03, R.id.cfg_ssw2_03, R.id.cfg_ssw3_03, R.id.cfg_ssw4_03,
                                              R.id.cfg_ssw5_03, R.id.cfg_ssw6_03, R.id.cfg_ssw7_03 };
                    for (int i = 0; i < deleteLabelIds.length; i++) {
                        configPanel.findViewById(deleteLabelIds[i]).setVisibility(View.GONE);
                        configPanel.findViewById(deleteSwitchIds[i]).setVisibility(View.GONE);
                    }
                    TextView firstLabel = (TextView) configPanel.findViewById(R.id.cfg_stxt0_03);
                    firstLabel.setText(R.string.c03_v03_title);
                    break;

                default:
                    break;
            }

            for(int i=0; i<configSize; i++) {
                lockToggles[i] = (ToggleButton) configPanel.findViewById(lockToggleIds[i]);
                lockToggles[i].setTag(CheckLevels.ConfigBit.fromIndex03(i));
                lockToggles[i].setOnCheckedChangeListener(WPADeviceConsole.this);
            }

            return true;
        }

        @Override
        public boolean onExtraConfigUpdate() {
            return false;
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag on each toggle maps back to its bit index, and the checked state is sent to
            // the config as bytes for that bit.
            configType.sendCommand(ChipCommand.SET_ROM29_LOCK_TO.withArguments(CheckLevels.ConfigBit.toIndex03((CheckLevels.ConfigBit) buttonView.getTag())),
                                   ByteUtils.booleanToBytes(isChecked));
            return true;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            return false;
        }

        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

    }

    public class CNF02_InfoManager extends AConfigUIManager {

        @Override
        public boolean onConfigUpdate() {
            final int[] lockToggleIds = {
                R.id.cfg_ssw0_02, R.id.cfg_ssw1_02, R.id.cfg_ssw2_02, R.id.cfg_ssw3_02,
                R.id.cfg_ssw4_02, R.id.cfg_ssw5_02, R.id.cfg_ssw6_02, R.id.cfg_ssw7_02
            };

            // The IIC mode group reports through the activity back to this manager's
            // onCheckedChanged, which sends the 401 or 403 unlock command.
            RadioGroup iicModeGroup = (RadioGroup) findViewById(R.id.cfg_mode_02);
            iicModeGroup.setOnCheckedChangeListener(WPADeviceConsole.this);

            int configSize = configType.getUnitCount(ConfigKey.CONFIG_UNITS);
            lockToggles = new ToggleButton[configSize];

            for(int i=0; i<configSize; i++) {
                lockToggles[i] = (ToggleButton) configPanel.findViewById(lockToggleIds[i]);
                lockToggles[i].setTag(CheckLevels.ConfigBit.fromIndex02(i));
                lockToggles[i].setOnCheckedChangeListener(WPADeviceConsole.this);
            }

            return true;
        }

        @Override
        public boolean onExtraConfigUpdate() {
            return false;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.cfg_case_401_02:
                    configType.sendCommand(ChipCommand.SET_ROM29_UNLOCK_M401, null);
                    break;

                case R.id.cfg_case_403_02:
                    configType.sendCommand(ChipCommand.SET_ROM29_UNLOCK_M403, null);
                    break;

                default:
                    return false;
            }
            return true;
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            configType.sendCommand(ChipCommand.SET_ROM29_LOCK_TO.withArguments(CheckLevels.ConfigBit.toIndex02((CheckLevels.ConfigBit) buttonView.getTag())),
                                   ByteUtils.booleanToBytes(isChecked));
            return true;
        }

        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

    }

    public class CNF04_InfoManager extends AConfigUIManager {

        @Override
        public boolean onConfigUpdate() {
            final int[] lockToggleIds = {
                R.id.cfg_ssw0_04, R.id.cfg_ssw1_04, R.id.cfg_ssw2_04, R.id.cfg_ssw3_04,
                R.id.cfg_ssw4_04, R.id.cfg_ssw5_04, R.id.cfg_ssw6_04, R.id.cfg_ssw7_04
            };

            int configSize = configType.getUnitCount(ConfigKey.CONFIG_UNITS);
            lockToggles = new ToggleButton[configSize];

            int[] deleteLabelIds;
            int[] deleteSwitchIds;
            // Variant 14 hides bits 4 to 7, variants 7 and 8 hide bit 7, and variant 9 keeps only
            // bit 0 with a new title.
            switch (configVariant) {
                case 14:
                    deleteLabelIds = new int[] { R.id.cfg_stxt4_04, R.id.cfg_stxt5_04, R.id.cfg_stxt6_04, R.id.cfg_stxt7_04 };
                    deleteSwitchIds = new int[] { R.id.cfg_ssw4_04, R.id.cfg_ssw5_04, R.id.cfg_ssw6_04, R.id.cfg_ssw7_04 };
                    for (int i = 0; i < deleteLabelIds.length; i++) {
                        configPanel.findViewById(deleteLabelIds[i]).setVisibility(View.GONE);
                        configPanel.findViewById(deleteSwitchIds[i]).setVisibility(View.GONE);
                    }
                    break;
                case 7:
                case 8:
                    configPanel.findViewById(R.id.cfg_stxt7_04).setVisibility(View.GONE);
                    configPanel.findViewById(R.id.cfg_ssw7_04).setVisibility(View.GONE);
                    break;
                case 9:
                    deleteLabelIds = new int[] { R.id.cfg_stxt1_04, R.id.cfg_stxt2_04, R.id.cfg_stxt3_04, R.id.cfg_stxt4_04,
                                                 R.id.cfg_stxt5_04, R.id.cfg_stxt6_04, R.id.cfg_stxt7_04 };
                    deleteSwitchIds = new int[] { R.id.cfg_ssw1_04, R.id.cfg_ssw2_04, R.id.cfg_ssw3_04, R.id.cfg_ssw4_04,
                                                  R.id.cfg_ssw5_04, R.id.cfg_ssw6_04, R.id.cfg_ssw7_04 };
                    for (int i = 0; i < deleteLabelIds.length; i++) {
                        configPanel.findViewById(deleteLabelIds[i]).setVisibility(View.GONE);
                        configPanel.findViewById(deleteSwitchIds[i]).setVisibility(View.GONE);
                    }
                    TextView firstLabel = (TextView) configPanel.findViewById(R.id.cfg_stxt0_04);
                    firstLabel.setText(R.string.c04_v09_title);
                    break;
                default:
                    break;
            }

            for(int i=0; i<configSize; i++) {
                lockToggles[i] = (ToggleButton) configPanel.findViewById(lockToggleIds[i]);
                lockToggles[i].setTag(CheckLevels.ConfigBit.fromIndex04(i));
                lockToggles[i].setOnCheckedChangeListener(WPADeviceConsole.this);
            }

            return true;
        }

        @Override
        public boolean onExtraConfigUpdate() {
            return false;
        }

        @Override
        public boolean onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            configType.sendCommand(ChipCommand.SET_ROM29_LOCK_TO.withArguments(CheckLevels.ConfigBit.toIndex04((CheckLevels.ConfigBit) buttonView.getTag())),
                                   ByteUtils.booleanToBytes(isChecked));
            return true;
        }

        @Override
        public boolean onCheckedChanged(RadioGroup group, int checkedId) {
            return false;
        }

        @Override
        public boolean onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

    }

    class DrawerMenuListener extends DrawerItemListener implements AdapterView.OnItemClickListener {

        /**
         * Indexed by option item id; the null at 1 matches OPTION_SHOW_MFR_INFO and the null at 6
         * matches OPTION_CLOSE_DEV_ACT, and the array must have as many entries as optionCount.
         * The intents are built when the listener is created in setupRightDrawer.
         */
        private final Intent[] menuIntents = {
                new Intent(getApplicationContext(), WPALogViewer.class),
                null, // will show the popup window with manufacturer data
                new Intent(getApplicationContext(), WPATest25.class).putExtra(".HUD", 1000),
                new Intent(getApplicationContext(), WPASelfTest.class),
                new Intent(getApplicationContext(), WPAPrefs.class),
                new Intent(getApplicationContext(), WPAHelp.class),
                null // will close the activity on selection
        };

        DrawerMenuListener(DrawerLayout theLayout) { super(theLayout); }

        @Override
        public void onSelect(int arrayIndex, long id) {
            // getIdAt turns the flat list position into its section id; file entries store their
            // request and open the editor through doEditBuffer(null), which hands it over as .fops
            // and then clears it.
            switch (getAdapter().getIdAt(arrayIndex)) {
                case FILE_OPERATIONS_SECTION_ID:
                    pendingFileOps = CheckLevels.FileRequest.of(id);
                    doEditBuffer(null);
                    break;
                case OPTIONS_SECTION_ID:
                    Intent optionsIntent = menuIntents[(int) id];
                    if (optionsIntent != null) {
                        startActivity(optionsIntent);
                    } else {
                        switch ((int) id) {
                            case OPTION_SHOW_MFR_INFO: Dialogs.showManufacturerInfo(WPADeviceConsole.this,
                                ByteReader.getVendorName(),
                                ByteReader.getVendorFullName(),
                                ByteReader.getVendorCode()
                            ); break;

                            case OPTION_CLOSE_DEV_ACT: finish(); break;

                            default: /* do nothing */ break;
                        }
                    }
                    break;
                default: break;
            }
        }
    }

	/**
	 * List adapter for the operations dialog, one row type built from a layout with icon, title
	 * and subtitle. It keeps the list it is given rather than a copy, so later changes to
	 * operationItems show in it.
	 */
	static class OperationsAdapter extends BaseAdapter implements SizeProvider {

        private ArrayList<LabeledItem> items;
        private LayoutInflater inflater;
        private Context context;
        private int sectionId;

		OperationsAdapter(int sectionId, ArrayList<LabeledItem> operations, Context appContext) {
            super();
            this.items = operations;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = appContext;
            this.sectionId = sectionId;
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int i) { return items.get(i); }

        @Override
        public long getItemId(int i) { return items.get(i).getId(); }

        @Override
        public int getViewTypeCount() { return 1; }

        @Override
        public int getItemViewType(int i) { return 0; }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            OperationViewHolder viewHolder;

            // New rows are inflated once and their child views cached in a holder stored as the
            // tag; recycled rows reuse the holder and skip the lookups.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.wl01_drawer_list_item_operations, viewGroup, false);

                viewHolder = new OperationViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.v01_img_ops_list_item_ic);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.v01_txt_ops_list_item_title);
                viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.v01_txt_ops_list_item_subtitle);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (OperationViewHolder) convertView.getTag();
            }

            viewHolder.icon.setImageDrawable(items.get(i).getIcon());
            // Title and subtitle are both drawn in the asset font wpb.ttf.
            viewHolder.titleView.setText(new FontSpan(context, "wpb.ttf", 0.0F).toSpannable(items.get(i).getTitle()));
            viewHolder.subtitleView.setText(new FontSpan(context, "wpb.ttf", 0.0F).toSpannable(items.get(i).getSubtitle()));

            return convertView;

        }

        @Override
        public int getSectionId() { return sectionId; }

        private static class OperationViewHolder {

            ImageView icon;
            TextView titleView;
            TextView subtitleView;

	    }

    }

    /**
     * Filled by buildSectionItems: operation rows for the dialog, and file, option and section
     * header rows for the right drawer.
     */
    private ArrayList<LabeledItem> operationItems = new ArrayList<LabeledItem>();
    private ArrayList<ActionItem> fileItems = new ArrayList<ActionItem>(),
                                  optionItems = new ArrayList<ActionItem>(),
                                  sectionHeaders = new ArrayList<ActionItem>();

    /**
     * Item ids are OperationType ordinals, so fromIndex((int) id) recovers the type. READ_ID runs
     * here through startOperation; any other operation saves the control state and opens
     * WPAOperation with the range, the placement tag's ordinal and the operation index.
     */
    private AdapterDialogListener operationListener = new AdapterDialogListener() {
        @Override
        public void onItemSelected(long id) {
            logger.logPlainFormatted(R.string.logf_execute_op,
                                     CheckLevels.OperationType.fromIndex((int) id).getTitle(),
                                     ByteReader.getChipName());
            Intent intent = new Intent(getApplicationContext(), WPAOperation.class);
            CheckLevels.OperationType selectedOp = CheckLevels.OperationType.fromIndex((int) id);
            switch (selectedOp) {
				case READ_ID:
					startOperation((int) id);
					break;

                default:
					CheckLevels.PlacementType tag = (CheckLevels.PlacementType) placementButton.getTag();
					CheckLevels.ControlBinder.saveState();
					intent.putExtra(".range", memoryRange);
					intent.putExtra(".ptag", tag.ordinal());
					intent.putExtra(".oper", (int) id);
					startActivity(intent);
					break;
            }
        }
    };

	/**
	 * Static and starting true, so it reads as idle until disableControls runs.
	 */
	private static boolean idle = true;
    private static FavoritesList favoritesList;
    private static SelectionList selectionList;

	/**
	 * The shared programmer manager; this activity adds and removes itself as a listener across
	 * its lifetime.
	 */
	private static final ProgrammerManager deviceManager = ProgrammerManager.getInstance();

	/**
	 * Static, and rebuilt for the current chip in each onCreate.
	 */
	private static String unlockSpecialMsg, unlockOrdinalMsg;
    private static WeakReference<Activity> activityRef;

	private static final String TAG = "WPADeviceConsole";
	private static final int[] sectionTitles = { R.string.menu_section_title_file_ops, R.string.menu_section_title_options };
	private static final int[] sectionIcons = { R.drawable.ic_drw_files, R.drawable.ic_drw_actions };
	/**
	 * Each count is the shorter of its paired arrays, so a missing icon or title drops the extra
	 * entry: here 2 sections, 2 file items and 7 options.
	 */
	private static final int sectionCount = Math.min(sectionTitles.length, sectionIcons.length);
	private static final int[] fileIcons = { R.drawable.ic_drw_menu_load, R.drawable.ic_drw_menu_save };
	private static final int[] fileTitles = { R.string.menu_title_load_file, R.string.menu_title_save_file };
	private static final int fileCount = Math.min(fileIcons.length, fileTitles.length);
	private static final int[] optionIcons = {
        R.drawable.ic_drw_menu_log, R.drawable.ic_drw_menu_mfcinfo, R.drawable.ic_drw_menu_25,
        R.drawable.ic_drw_menu_test, R.drawable.ic_drw_menu_settings, R.drawable.ic_drw_menu_help,
        R.drawable.ic_drw_menu_back_list
    };
	private static final int[] optionTitles = {
        R.string.menu_title_log, R.string.menu_title_mfr_info, R.string.menu_title_25,
        R.string.menu_title_test, R.string.menu_title_settings, R.string.menu_title_help,
        R.string.menu_title_back_list
    };
	private static final int optionCount = Math.min(optionIcons.length, optionTitles.length);
	/**
	 * OPTION_SHOW_MFR_INFO and OPTION_CLOSE_DEV_ACT are positions in optionIcons and optionTitles
	 * and must stay equal to the null slots of menuIntents; the two section ids match the adapter
	 * order in buildRightMenuAdapter.
	 */
	private static final int SERIALIZER_REQUEST_CODE = 1,
                             FILE_OPERATIONS_SECTION_ID = 0,
                             OPTIONS_SECTION_ID = 1,
                             OPTION_SHOW_MFR_INFO = 1,
                             OPTION_CLOSE_DEV_ACT = 6;

	/**
	 * Static so static refreshConfigValues can reach them; they hold the views of the most
	 * recently built config panel.
	 */
	private static ArrayList<TextView> valueViews = new ArrayList<TextView>(),
									   userIdViews = new ArrayList<TextView>();
	/**
	 * calibrationRead feeds CNF81_InfoManager; forgotten and configMismatch control the warning in
	 * onResume.
	 */
	private boolean calibrationRead, forgotten, configMismatch;
	private byte lastConfigByte;
	private View configPanel;
	private TEditRangeView rangeStartEdit, rangeEndEdit, regAddrEdit;
	private ProgrammerOperation operationTask;
	private BusyIndicator busyIndicator;
	private Point checksum02Pos, checksum03Pos;
	private LinearLayout gotoHexPane;
	private RelativeLayout devconfigPanel;
    private ImageView bufferImage, startImage;
	private TextView calibrationDefaultView, startText, deviceIdValue;
    private TextView[] sizeLabels = { null, null, null };
    private TextView[] checksumValues = { null, null, null };
	private CheckBox icspVoltageCheck, autonumCheck;
	private RadioGroup rangeSelector, protectRadioGroup;
	private RadioButton icspRadio;
	private ImageButton placementButton;
	private Button checksum02Button, checksum03Button, editConfigButton;
	/**
	 * Created by the CNF02, CNF03 and CNF04 managers and filled from lock data in handleEvents.
	 */
	private ToggleButton lockToggles[];
	private Resources resources;
	private Handler handler;
	private OperationHandler deviceEventProcessor;
	private CheckLevels.OperationType pendingOp;
	/**
	 * Read each time a ProgrammerOperation is created; changed by the connection radios and the
	 * ICSP voltage checkbox.
	 */
	private CheckLevels.ConnectMode connectMode = CheckLevels.ConnectMode.ZIF;
	private ChipConfig configType;
	/**
	 * pendingFileOps holds the drawer's file request until doEditBuffer passes it to the hex view
	 * and resets it to 0.
	 */
	private int configVariant, pendingFileOps;
	private Drawable specialCaseIcon;
	private LogManager logger;
	/**
	 * Built in setupMemoryRanges; used by both range dialogs, the range fields and the
	 * WPAOperation intent.
	 */
	private AddressRange memoryRange;
    // Drawer stuff
    private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
    private ListView shortlistList, historyList, operationsList;
    private View leftDrawerPanel, rightDrawerPanel;

}
