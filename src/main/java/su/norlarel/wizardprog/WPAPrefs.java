/*
 * Builds the app's settings screen from a preference XML resource. It keeps summaries, enabled
 * states and side effects in step with stored values and with the connected programmer.
 * PrefsFragment.onCreate inflates the tree and stores handles to key preferences in static fields,
 * which onResume, the click listeners and the change callbacks then read. onResume fills the
 * version, database, counter and crash-log summaries and then registers the shared-preference
 * listener, which onPause unregisters. Changed keys are mapped to codes that either refresh a list
 * summary or push the new value to the logger, counter, sound or lockscreen helpers. Static
 * getters let other code read the same stored values with the same defaults.
 */
package su.norlarel.wizardprog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.wizardprog.mobile.BuildConfig;
import com.wizardprog.mobile.R;

import java.io.File;

import android.support.v4.content.ContextCompat;
import unnamed.ProgrammerManager;
import unnamed.ProgrammerInfo;
import unnamed.LicenseStatus;
import unnamed.UpdatesDialog;
import unnamed.CodedException;
import unnamed.StringFilter;
import unnamed.Predicate;
import unnamed.ToastHelper;
import unnamed.ScreenSize;
import unnamed.AppPrefs;
import unnamed.HexFormat;
import unnamed.FontSpan;
import unnamed.SysCounter;
import unnamed.LockscreenMode;
import unnamed.SoundEffects;

/**
 * Settings screen. It keeps list summaries in step with stored values through the
 * shared-preference listener, takes license text through accepts() and programmer state changes
 * through onStateChanged(). The preference fields below are static and shared by every instance
 * of this activity.
 */
public final class WPAPrefs extends PreferenceActivity implements
                                         SharedPreferences.OnSharedPreferenceChangeListener,
                                         StringFilter, Predicate
{

    private static final String TAG = "WPAPrefs";

    /**
     * The root screen and two nested screens, all set by PrefsFragment.onCreate. licenseScreen is
     * looked up only in the mobile flavor, and updateProgrammerSection touches it only in that
     * flavor.
     */
    private static PreferenceScreen prefScreen, aboutScreen, licenseScreen;
    /**
     * Display labels from array resources, each loaded only while still null, so later activity
     * instances reuse the labels loaded first. The update*Summary methods pick entries by fixed
     * index rather than by searching for the stored value.
     */
    private static String[] lastReadCacheModes, logChatterModes, checksumModes, logModes, logLimits;
    /**
     * Handles to single preferences looked up by key in PrefsFragment.onCreate. onStateChanged and
     * resetProgrammerSummaries write their summaries and titles.
     */
    private static Preference progModelPreference, progIcspPreference, progVersionPreference;
    private static Preference progSerialPreference, progSysidPreference, notesPreference;
    private static Preference reminderPreference;
    /**
     * Assigned only in the mobile flavor.
     */
    private static Preference licenseInfoPreference, licenseRequestPreference;

    /**
     * Full path of crash_mobile.log in the data directory. It is set in onCreate and read by
     * getCrashLogSizeKb and deleteCrashLog.
     */
    private static String crashLogPath;
    /**
     * Count of quick consecutive clicks on the build entry. It is reset by onCreate, by the build
     * listener after a slow click or after its toast, and when a nested screen's dialog is
     * cancelled.
     */
    private static int clickCount;
    /**
     * While true, onStateChanged shows the pending message instead of the monitor's status. It is
     * set and cleared through markLicenseSent and clearLicenseSent, and also cleared when the
     * programmer reaches a state the switch does not list.
     */
    private static boolean licenseRequestSent;

    /**
     * Process-wide manager. This activity registers with it in onCreate and unregisters in
     * onDestroy.
     */
    private static final ProgrammerManager programmerManager = ProgrammerManager.getInstance();
    /**
     * Main-looper handler that moves license UI updates onto the UI thread from accepts and from
     * the license request listener.
     */
    private Handler mainHandler;

    /**
     * Strings resolved once when the class is initialized. The named-on, wrong, wrong-firmware and
     * sysid texts are String.format patterns filled in by onStateChanged and
     * resetProgrammerSummaries.
     */
    private static final String summaryProgOff = HexFormat.getString(R.string.prf_summ_prog_off);
    private static final String summaryProgOn = HexFormat.getString(R.string.prf_summ_prog_on);
    private static final String summaryProgNamedOn = HexFormat.getString(R.string.prf_summ_prog_named_on);
    private static final String summaryProgError = HexFormat.getString(R.string.prf_summ_prog_error);
    private static final String summaryProgWrong = HexFormat.getString(R.string.prf_summ_prog_wrong);
    private static final String summaryWrongFirmware = HexFormat.getString(R.string.prf_summ_p_wrong_firm);
    private static final String titleProgSysid = HexFormat.getString(R.string.prf_title_p_sysid);
    private static final String msgLicenseDefault = HexFormat.getString(R.string.prf_msg_license_status_default);
    private static final String msgLicensePending = HexFormat.getString(R.string.prf_msg_license_status_pending);

    /**
     * Flags an outstanding license request, so the next onStateChanged in CONFIGURED or
     * WRONG_FIRMWARE shows the pending text in the mobile flavor.
     */
    public static void markLicenseSent() {
        licenseRequestSent = true;
    }

    /**
     * Clears the flag, so onStateChanged goes back to showing the USB monitor's current status.
     */
    public static void clearLicenseSent() {
        licenseRequestSent = false;
    }

    /**
     * Static state is prepared first: the arrays and crash-log path must exist before onResume
     * reads them. The theme is applied before super.onCreate so the window is created with it. The
     * committed PrefsFragment fills the static preference handles that onResume and the listeners
     * use. The two listeners added here are removed in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mainHandler = new Handler(Looper.getMainLooper());
        loadArrays();
        clickCount = 0;
        crashLogPath = WPA9n.getStorage().getDataDir().getAbsolutePath()
                + File.separator + "crash_mobile.log";
        programmerManager.addListener(this);
        WPA9n.getUsbMonitor().addListener(this);
        ScreenSize.applyTheme(this, R.style.Fullscreen320ThemeDark);
        super.onCreate(savedInstanceState);
        centerTitle();
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, new PrefsFragment()).commit();
        setTitle(buildTitle(R.string.prf_main_title));
    }

    /**
     * Centers the title only when ScreenSize.isNotSw320dp reports true. It finds the title view by
     * android.R.id.title in the decor view, which needs the window that super.onCreate created.
     */
    private void centerTitle() {
        if (ScreenSize.isNotSw320dp()) {
            TextView titleView = (TextView) getWindow().getDecorView().findViewById(android.R.id.title);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Formats the string resource with the app name, then styles it through FontSpan with the
     * wpb.ttf font, the themed dialog title size and the android_blue color.
     */
    private CharSequence buildTitle(int resId) {
        return new FontSpan(this, "wpb.ttf",
                getResources().getInteger(R.integer.dialog_themed_window_title_size))
                        .setColor(ContextCompat.getColor(this, R.color.android_blue))
                        .toSpannable(getString(resId, HexFormat.getString(R.string.app_name)));
    }

    private void loadArrays() {
        Resources res = getResources();
        if (lastReadCacheModes == null)
            lastReadCacheModes = res.getStringArray(R.array.prfa_lr_cache_mode_list);
        if (logChatterModes == null)
            logChatterModes = res.getStringArray(R.array.prfa_log_chatter_list);
        if (checksumModes == null)
            checksumModes = res.getStringArray(R.array.prfa_checksum_list);
        if (logModes == null)
            logModes = res.getStringArray(R.array.prfa_log_mode_list);
        if (logLimits == null)
            logLimits = res.getStringArray(R.array.prfa_log_limit_list);
    }

    /**
     * Returns whole kilobytes by integer division: 1500 bytes gives 1, and anything under 1024
     * bytes gives 0. A missing file also gives 0. Callers disable the delete entry on 0.
     */
    private int getCrashLogSizeKb() {
        File crashLogFile = new File(crashLogPath);
        if (crashLogFile.exists())
            return (int) (crashLogFile.length() / 1024);
        return 0;
    }

    /**
     * Shows a toast for success or failure only when the file existed; with no file nothing
     * happens.
     */
    private void deleteCrashLog() {
        File crashLogFile = new File(crashLogPath);
        if (crashLogFile.exists()) {
            if (crashLogFile.delete())
                ToastHelper.showInfo(this, R.string.toast_delete_crash, Toast.LENGTH_SHORT);
            else
                ToastHelper.showWarning(this, R.string.toast_delete_crash_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Refreshes every summary that can change while the screen is away. The change listener is
     * registered only at the end, after this method's own write to notes_on.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // Placeholders come first; onStateChanged replaces them when the programmer is CONFIGURED
        // or in WRONG_FIRMWARE.
        resetProgrammerSummaries();
        updateLicenseRequest(programmerManager.isLicenseRequestEnabled());
        /* Notifications checkbox */
        boolean notificationsOn = true;
        // From API 24 the checkbox mirrors the system notification setting for this app, and that
        // value is written back under notes_on. Below 24 it stays checked. A null
        // NotificationManager throws CodedException 9201.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager nm = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                notificationsOn = nm.areNotificationsEnabled();
                PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                        .edit().putBoolean("notes_on", notificationsOn).apply();
            } else {
                throw new CodedException(9201);
            }
        }
        ((CheckBoxPreference) notesPreference).setChecked(notificationsOn);
        /* Reminder is disabled on versions below 23 */
        reminderPreference.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        /* Multi categories */
        prefScreen.findPreference("wp_version").setSummary(HexFormat.versionName);
        // The build entry's listener shows HexFormat.buildMessage after rapid repeated clicks.
        Preference buildVersionPref = prefScreen.findPreference("wp_build");
        buildVersionPref.setSummary(HexFormat.buildName);
        buildVersionPref.setOnPreferenceClickListener(buildClickListener);
        /* Mobile specific categories */
        if (BuildConfig.FLAVOR.equals("mobile")) {
            // Mobile flavor only: the agreement entry opens WPAHelp and the request entry starts a
            // license request.
            Preference eulaPref = prefScreen.findPreference("license_agreement");
            eulaPref.setSummary(R.string.prf_summ_license_agreement);
            eulaPref.setOnPreferenceClickListener(eulaClickListener);
            licenseRequestPreference.setOnPreferenceClickListener(licenseRequestListener);
        }
        /* Multi categories */
        prefScreen.findPreference("wp_target").setSummary(ProgrammerInfo.VERSION_RANGE);
        // Puts the AppPrefs.getDbVersion(1) value in front of .0, so a value of 3 shows as 3.0.
        // The resource string is parsed as HTML together with the phase and state code.
        StringBuilder db_version = new StringBuilder(".0");
        db_version.insert(0, AppPrefs.getDbVersion(1));
        Spanned sumText = Html.fromHtml(getString(R.string.prf_summ_database,
                db_version.toString(), WPA9n.getPhase(), WPA9n.getStateCode()));
        Preference statsPref = prefScreen.findPreference("wp_statistic");
        statsPref.setSummary(sumText);
        statsPref.setOnPreferenceClickListener(statisticClickListener);
        /* Summaries of list options */
        updateChecksumSummary();
        // updateLogModeSummary also sets the log limit's enabled state and calls
        // updateLogLimitSummary itself, so the next line sees the same state.
        updateLogFilterSummary();
        updateLogModeSummary();
        updateLogLimitSummary();
        updateLastReadCacheSummary();
        /* Developer category */
        Preference devResetPref = prefScreen.findPreference("dev_counter_reset");
        // Shows SysCounter's running total; the reset listener rewrites it after clearing.
        devResetPref.setSummary(getString(R.string.prf_summ_curr_counter, SysCounter.getTotalCount()));
        devResetPref.setOnPreferenceClickListener(resetCounterListener);
        Preference deleteCrashLogPref = prefScreen.findPreference("crash_log_delete");
        // The entry is enabled only for a log of at least 1 KB, because smaller files round down
        // to 0.
        int crashSizeKb = getCrashLogSizeKb();
        deleteCrashLogPref.setSummary(getString(R.string.prf_log_del_crash_summ, crashSizeKb));
        deleteCrashLogPref.setEnabled(crashSizeKb != 0);
        deleteCrashLogPref.setOnPreferenceClickListener(deleteCrashListener);
        /* Register value listener */
        prefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Enables or disables the nested programmer screen and the ICSP entry and sets the section
     * summary from HTML. It then notifies the root adapters of the about screen and, in the mobile
     * flavor, the license screen, so any list built from them redraws with the new summaries.
     */
    private void updateProgrammerSection(boolean screenEnabled, String sumText, boolean icspEnabled) {
        PreferenceScreen programmerScreen = (PreferenceScreen) prefScreen.findPreference("screen_programmer");
        programmerScreen.setEnabled(screenEnabled);
        progIcspPreference.setEnabled(icspEnabled);
        programmerScreen.setSummary(Html.fromHtml(sumText));
        /* Categories and specific settings */
        ListAdapter aboutAdapter = aboutScreen.getRootAdapter();
        if (aboutAdapter instanceof BaseAdapter)
            ((BaseAdapter) aboutAdapter).notifyDataSetChanged();
        if (BuildConfig.FLAVOR.equals("mobile")) {
            ListAdapter licenseAdapter = licenseScreen.getRootAdapter();
            if (licenseAdapter instanceof BaseAdapter)
                ((BaseAdapter) licenseAdapter).notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration at the end of onResume, so summaries are not updated while
        // the screen is paused.
        prefScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the listeners added in onCreate, so the manager and USB monitor stop calling
        // into this activity.
        programmerManager.removeListener(this);
        WPA9n.getUsbMonitor().removeListener(this);
        super.onDestroy();
    }

    /**
     * These static accessors read the default shared preferences with the screen's keys and
     * defaults, so other code can get the values without this activity. List values are stored as
     * strings: checksum_method defaults to 1 and log_limit to 65536.
     */
    public static String getChecksumMethod(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("checksum_method", "1");
    }

    public static String getLogFiltering(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("log_filtering", "1");
    }

    public static String getLogMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("log_mode", "1");
    }

    public static String getLogLimit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("log_limit", "65536");
    }

    public static String getLastReadCache(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("last_read_cache", "1");
    }

    public static boolean isDevCounterOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("dev_counter", false);
    }

    public static boolean isLastWriteSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("last_write_settings", true);
    }

    public static boolean isSerialMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("serial_mode", false);
    }

    public static boolean isFileLoadCheck(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("file_load_check", true);
    }

    public static boolean isChecksumsView(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("checksums_view", true);
    }

    public static boolean isUiSounds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("ui_sounds", true);
    }

    public static boolean isDataVoice(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("data_voice", true);
    }

    public static boolean isLockscreenOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("lockscreen_on", false);
    }

    public static boolean isReminderOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("reminder_on", true);
    }

    /**
     * apply writes to disk in the background but updates the in-memory value at once, so
     * isReminderOn returns false right after this call.
     */
    public static void disableReminder(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("reminder_on", false).apply();
    }

    /**
     * A stored 1 selects the first label; any other value selects the second.
     */
    private void updateChecksumSummary() {
        ListPreference checksumListPref = (ListPreference) prefScreen
                .findPreference("checksum_method");
        if (getChecksumMethod(getBaseContext()).compareTo("1") == 0) {
            checksumListPref.setSummary(checksumModes[0]);
        } else {
            checksumListPref.setSummary(checksumModes[1]);
        }
    }

    /**
     * The mapping is not by position: 1 shows entry 1, 0 shows entry 0, and any other value shows
     * entry 2. The stored value is read again for the second comparison.
     */
    private void updateLogFilterSummary() {
        ListPreference logFilteringListPref = (ListPreference) prefScreen
                .findPreference("log_filtering");
        if (getLogFiltering(getBaseContext()).compareTo("1") == 0) {
            logFilteringListPref.setSummary(logChatterModes[1]);
        } else if (getLogFiltering(getBaseContext()).compareTo("0") == 0) {
            logFilteringListPref.setSummary(logChatterModes[0]);
        } else {
            logFilteringListPref.setSummary(logChatterModes[2]);
        }
    }

    /**
     * Mode 1 shows the first label and disables the size limit entry; any other mode enables it.
     * The enabled flag is set before updateLogLimitSummary runs, because that method picks its
     * text from it.
     */
    private void updateLogModeSummary() {
        ListPreference logModeListPref = (ListPreference)
                prefScreen.findPreference("log_mode");
        ListPreference logLimitListPref = (ListPreference)
                prefScreen.findPreference("log_limit");
        if (getLogMode(getBaseContext()).compareTo("1") == 0) {
            logModeListPref.setSummary(logModes[0]);
            logLimitListPref.setEnabled(false);
        } else {
            logModeListPref.setSummary(logModes[1]);
            logLimitListPref.setEnabled(true);
        }
        updateLogLimitSummary();
    }

    /**
     * A disabled limit entry shows the unlimited text no matter what limit is stored.
     */
    private void updateLogLimitSummary() {
        ListPreference logLimitListPref = (ListPreference)
                prefScreen.findPreference("log_limit");
        if (!logLimitListPref.isEnabled()) {    /* Unlimited */
            logLimitListPref.setSummary(R.string.prf_log_limit_summ_unlim);
        } else {
            // The label index is the number of times the limit in units of 65536 halves evenly,
            // capped at 4. For 262144 the quotient is 4, then 2 (offset 1), then 1 (offset 2),
            // which is odd, so entry 2 is used. The default 65536 gives 1 and entry 0. A value
            // under 65536 gives 0, which keeps halving until the cap, so entry 4. A non-numeric
            // value makes parseInt throw NumberFormatException.
            int quantizedLogLimit = Integer.parseInt(getLogLimit(getBaseContext())) / 65536;
            int offset = 0;
            while (offset < 4 && quantizedLogLimit % 2 == 0) {
                quantizedLogLimit >>>= 1;
                offset++;
            }
            logLimitListPref.setSummary(logLimits[offset]);
        }
    }

    /**
     * A stored 1 selects the first label; any other value selects the second.
     */
    private void updateLastReadCacheSummary() {
        ListPreference lastReadCachePref =
                (ListPreference) prefScreen.findPreference("last_read_cache");
        if (getLastReadCache(getBaseContext()).compareTo("1") == 0) {
            lastReadCachePref.setSummary(lastReadCacheModes[0]);
        } else {
            lastReadCachePref.setSummary(lastReadCacheModes[1]);
        }
    }

    /**
     * Maps the changed key to a code, then either refreshes a summary or passes the new value to
     * the logger, SysCounter, SoundEffects or LockscreenMode. notes_on maps to 5001, which has no
     * case, and unknown keys map to 0; both fall to default. Every change, matched or not, ends
     * with invalidateViews so the visible rows redraw.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (prefKeyCode(key)) {
            case 1002:
                updateChecksumSummary();
                break;
            case 2001:
                updateLogFilterSummary();
                // parseInt needs the stored filter value to be numeric; the same holds for
                // log_mode below.
                WPA9n.getLogger().setFilter(
                        Integer.parseInt(getLogFiltering(getBaseContext())));
                break;
            case 2002:
                updateLogModeSummary();
                WPA9n.getLogger().setMode(
                        Integer.parseInt(getLogMode(getBaseContext())));
                break;
            case 2003:
                updateLogLimitSummary();
                break;
            case 3001:
                SysCounter.setEnabled(isDevCounterOn(getBaseContext()));
                break;
            case 4001:
                updateLastReadCacheSummary();
                break;
            case 4002:
                SoundEffects.setEffectsEnabled(isUiSounds(getBaseContext()));
                break;
            case 4003:
                SoundEffects.setMusicEnabled(isDataVoice(getBaseContext()));
                break;
            case 5002:
                LockscreenMode.setEnabled(isLockscreenOn(getBaseContext()));
                break;
            default:
                break;
        }
        getListView().invalidateViews();
    }

    /**
     * Returns 0 for any key not listed. The codes only need to match the cases in
     * onSharedPreferenceChanged.
     */
    private int prefKeyCode(String key) {
        if (key.equals("checksum_method"))
            return 1002;
        if (key.equals("log_filtering"))
            return 2001;
        if (key.equals("log_mode"))
            return 2002;
        if (key.equals("log_limit"))
            return 2003;
        if (key.equals("last_read_cache"))
            return 4001;
        if (key.equals("dev_counter"))
            return 3001;
        if (key.equals("ui_sounds"))
            return 4002;
        if (key.equals("data_voice"))
            return 4003;
        if (key.equals("notes_on"))
            return 5001;
        if (key.equals("lockscreen_on"))
            return 5002;
        return 0;
    }

    /**
     * Clears SysCounter, then shows the total read back from getTotalCount.
     */
    private Preference.OnPreferenceClickListener resetCounterListener =
    new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            SysCounter.resetCounters();
            preference.setSummary(getString(R.string.prf_summ_curr_counter, SysCounter.getTotalCount()));
            ToastHelper.showInfo(WPAPrefs.this, R.string.toast_reset_counters, Toast.LENGTH_SHORT);
            return true;
        }
    };

    /**
     * The size is measured again after the delete attempt, so a failed delete leaves the entry
     * enabled with its current size.
     */
    private Preference.OnPreferenceClickListener deleteCrashListener =
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    deleteCrashLog();
                    int crashSizeKb = getCrashLogSizeKb();
                    preference.setSummary(getString(R.string.prf_log_del_crash_summ, crashSizeKb));
                    preference.setEnabled(crashSizeKb != 0);
                    return true;
                }
            };

    /**
     * Shows HexFormat.buildMessage on the fourth click when each click comes within 1000 ms of the
     * one before. The count goes 0, 1, 2, 3, and 3 > 2 fires the toast and resets it. A slower
     * click resets the count to 0. lastClickTime belongs to this listener instance and starts at
     * 0, so the first click counts as slow.
     */
    private Preference.OnPreferenceClickListener buildClickListener =
            new Preference.OnPreferenceClickListener() {
                private long lastClickTime;
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    /* Clicks counter among short intervals */
                    if (lastClickTime + 1000 > System.currentTimeMillis()) {
                        clickCount++;
                    } else {
                        clickCount = 0;
                    }
                    if (clickCount > 2) {
                        clickCount = 0;
                        ToastHelper.showInfo(WPAPrefs.this, HexFormat.buildMessage, Toast.LENGTH_LONG);
                    }
                    lastClickTime = System.currentTimeMillis();
                    return true;
                }
            };

    /**
     * Opens WPAHelp with the eula extra and finishes this activity, closing the settings screen
     * instead of leaving it under the help screen.
     */
    private Preference.OnPreferenceClickListener eulaClickListener =
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent eulaIntent = new Intent(getApplicationContext(), WPAHelp.class);
                    eulaIntent.putExtra("eula", "eula");
                    startActivity(eulaIntent);
                    finish();
                    return true;
                }
            };

    /**
     * The pending summary and the disabled request entry are posted to the main handler, so they
     * run after this handler returns. The USB monitor is started at once. licenseRequestSent is
     * not changed here.
     */
    private Preference.OnPreferenceClickListener licenseRequestListener =
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ToastHelper.showInfo(WPAPrefs.this, R.string.toast_request_sent, Toast.LENGTH_SHORT);
                    /* Update UI */
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            licenseInfoPreference.setSummary(msgLicensePending);
                            updateLicenseRequest(false);
                        }
                    });
                    /* Send license request */
                    WPA9n.getUsbMonitor().start();
                    return true;
                }
            };

    /**
     * Shows an UpdatesDialog built for this activity with the argument 2.
     */
    private Preference.OnPreferenceClickListener statisticClickListener =
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UpdatesDialog statisticDialog = new UpdatesDialog(WPAPrefs.this, 2);
                    statisticDialog.show();
                    return true;
                }
            };

    /**
     * One flag sets both the summary text and the enabled state, so the request entry's text
     * always matches whether it can be clicked.
     */
    private void updateLicenseRequest(boolean enabled) {
        licenseRequestPreference.setSummary(
                enabled ? R.string.prf_summ_license_request_enabled
                        : R.string.prf_summ_license_request_disabled);
        licenseRequestPreference.setEnabled(enabled);
    }

    /**
     * The passed text is not used. The status is read from the USB monitor on the calling thread
     * and captured, then the license summary and request entry are updated on the main thread
     * through the handler. Always returns true.
     */
    @Override
    public boolean accepts(final String value) {
        /* Ignore content */
        final String status = WPA9n.getUsbMonitor().getStatus();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                licenseInfoPreference.setSummary(status);
                updateLicenseRequest(programmerManager.isLicenseRequestEnabled());
            }
        });
        return true;
    }

    /**
     * The switch picks the section summary and flags from the new state. The block after it asks
     * the manager for its current state instead, and fills the model, ICSP, firmware, serial and
     * system id from ProgrammerInfo only in CONFIGURED or WRONG_FIRMWARE. A state not listed
     * disables the section, restores the placeholders and, in the mobile flavor, resets the
     * license texts and flag.
     */
    @Override
    public boolean onStateChanged(ProgrammerManager.State newState) {
        boolean icspEnabled, prefsEnabled, wrongFirmware;
        String section;
        switch (newState) {
            case OPENED:
                icspEnabled = false;
                prefsEnabled = true;
                section = summaryProgOn;
                wrongFirmware = false;
                break;
            case CONFIGURED:
                icspEnabled = false;
                prefsEnabled = true;
                // The pattern receives the programmer name reported by ProgrammerInfo.
                section = String.format(summaryProgNamedOn, programmerManager.getProgrammerInfo().getProgrammerName());
                wrongFirmware = false;
                break;
            case ERROR:
                icspEnabled = false;
                prefsEnabled = true;
                section = summaryProgError;
                wrongFirmware = false;
                break;
            case WRONG_FIRMWARE:
                icspEnabled = false;
                prefsEnabled = true;
                section = String.format(summaryProgWrong, programmerManager.getProgrammerInfo().getFirmwareString());
                wrongFirmware = true;
                break;
            default:
                icspEnabled = false;
                prefsEnabled = false;
                section = summaryProgOff;
                resetProgrammerSummaries();
                if (BuildConfig.FLAVOR.equals("mobile")) {
                    licenseInfoPreference.setSummary(msgLicenseDefault);
                    licenseRequestSent = false;
                    updateLicenseRequest(false);
                }
                wrongFirmware = false;
                break;
        }
        // Every switch branch leaves icspEnabled false; only this block turns it on, when the
        // programmer type is 1.
        if (programmerManager.isState(ProgrammerManager.State.CONFIGURED)
                || programmerManager.isState(ProgrammerManager.State.WRONG_FIRMWARE)) {
            progModelPreference.setSummary(programmerManager.getProgrammerInfo().getProgrammerName());
            icspEnabled = programmerManager.getProgrammerInfo().getProgrammerType() == 1;
            progIcspPreference.setSummary(icspEnabled ? R.string.label_enabled : R.string.label_disabled);
            CharSequence firmwareVersion = programmerManager.getProgrammerInfo().getFirmwareString();
            // In WRONG_FIRMWARE the version summary is an HTML message with the found firmware and
            // the supported range; otherwise it is the plain firmware string.
            progVersionPreference.setSummary(wrongFirmware ?
                    Html.fromHtml(String.format(summaryWrongFirmware, firmwareVersion,
                            ProgrammerInfo.VERSION_RANGE)) : firmwareVersion);
            progSerialPreference.setSummary(programmerManager.getProgrammerInfo().getSerialNumber());
            progSysidPreference.setTitle(String.format(titleProgSysid, programmerManager.getProgrammerInfo().getDeviceId()));
            if (BuildConfig.FLAVOR.equals("mobile")) {
                // A request marked as sent shows the pending text rather than the monitor's
                // status.
                licenseInfoPreference.setSummary(
                        licenseRequestSent ? msgLicensePending : WPA9n.getUsbMonitor().getStatus());
                updateLicenseRequest(programmerManager.isLicenseRequestEnabled());    /* Refresh license status */
            }
        }
        // Runs for every state, so the section summary and enabled flags follow the latest call.
        updateProgrammerSection(prefsEnabled, section, icspEnabled);
        return true;
    }

    /**
     * Puts ??? in the programmer detail entries. The system id placeholder goes through the same
     * title format as a real id.
     */
    private void resetProgrammerSummaries() {
        final String undef = "???";
        progModelPreference.setSummary(undef);
        progIcspPreference.setSummary(undef);
        progVersionPreference.setSummary(undef);
        progSerialPreference.setSummary(undef);
        progSysidPreference.setTitle(String.format(titleProgSysid, undef));
    }

    /**
     * Inflates R.xml.wp_prefs and publishes handles to its entries through the outer class's
     * static fields, which the activity uses from onResume on.
     */
    public static class PrefsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            addPreferencesFromResource(R.xml.wp_prefs);
            /* Add custom options and instances to handle them */
            prefScreen = this.getPreferenceScreen();
            aboutScreen = (PreferenceScreen) prefScreen.findPreference("about_section");
            progModelPreference = prefScreen.findPreference("prog_model");
            progIcspPreference = prefScreen.findPreference("prog_icsp");
            progVersionPreference = prefScreen.findPreference("prog_ver");
            progSerialPreference = prefScreen.findPreference("prog_serial");
            progSysidPreference = prefScreen.findPreference("prog_sysid");
            notesPreference = prefScreen.findPreference("notes_on");
            reminderPreference = prefScreen.findPreference("reminder_on");
            // The license handles are looked up only in the mobile flavor; other flavors never
            // assign these static fields here.
            if (BuildConfig.FLAVOR.equals("mobile")) {
                licenseScreen = (PreferenceScreen) prefScreen.findPreference("license_section");
                licenseInfoPreference = prefScreen.findPreference("license_info");
                licenseRequestPreference = prefScreen.findPreference("license_request");
            }
        }

        /**
         * For a nested screen it hooks the dialog's cancel event to reset clickCount, so quick
         * build clicks counted before opening a sub-screen do not carry over after leaving it. The
         * click itself is still passed to the superclass.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            if (preference instanceof PreferenceScreen) {
                Dialog preferenceScreenDialog = ((PreferenceScreen) preference).getDialog();
                preferenceScreenDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clickCount = 0;
                    }
                });
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

    }

}
