/*
 * Hosts the memory buffer editor for the current chip: one tab per enabled DeviceMode, a left
 * drawer listing recent reads and files, and a right drawer of file, buffer and option actions.
 * Buffer data, checksums and bit sets live in the static ImageBuffers arrays, indexed by
 * DeviceMode ordinal. Dialogs report back through onResult, keyed by the request code they were
 * built with; loading goes through a separate import activity whose result comes back in
 * onActivityResult. Saving and filling run in AsyncTasks, and the idle flag stays false from the
 * start of each operation until it finishes.
 */
package su.norlarel.wizardprog;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.wizardprog.mobile.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import su.norlarel.wp.struct.ztc;
import su.norlarel.wp.widgets.hexeditor.TConfigEditor;

import android.support.v4.content.ContextCompat;
import unnamed.BaseActivity;
import unnamed.CheckLevels;
import unnamed.OperationHandler;
import unnamed.CheckResult;
import unnamed.ChipCommand;
import unnamed.ConfigKey;
import unnamed.PicFamily;
import unnamed.ChipConfig;
import unnamed.FileLoadDialog;
import unnamed.FileSaveDialog;
import unnamed.FillDialog;
import unnamed.ListDialog;
import unnamed.SearchDialog;
import unnamed.Dialogs;
import unnamed.DrawerItemListener;
import unnamed.FileEntry;
import unnamed.FileScanner;
import unnamed.FileListAdapter;
import unnamed.RecentFileScanner;
import unnamed.ItemAdapter;
import unnamed.ActionItem;
import unnamed.SectionedAdapter;
import unnamed.CodedException;
import unnamed.LogManager;
import unnamed.IntelHexWriter;
import unnamed.HexHost;
import unnamed.ValueCallback;
import unnamed.DeviceMode;
import unnamed.ImageBuffers;
import unnamed.ByteReader;
import unnamed.RangeResult;
import unnamed.ToastHelper;
import unnamed.ScreenSize;
import unnamed.AppPrefs;
import unnamed.HexFormat;
import unnamed.FontSpan;
import unnamed.SoundEffects;
import unnamed.BaseRelativeLayout;
import unnamed.HexView;
import android.support.v4.app.ActionBarDrawerToggle;

/**
 * The activity is both the HexHost the views use and the ValueCallback the dialogs report to. Each
 * operation is marked busy in setIdle while it runs so that onBackPressed can refuse to leave
 * mid-operation.
 */
public final class WPAHexView extends BaseActivity implements HexHost, ValueCallback {

    private static final String TAG = WPAHexView.class.getSimpleName();

    /**
     * The right drawer gets one header per entry here, in this order; buildDrawerAdapter reads
     * entries 0 to 2 of the resulting list, so there must be at least three.
     */
    private static final int[] SECTION_TITLE_IDS = new int[] {
            R.string.menu_section_title_file_ops,
            R.string.menu_section_title_buf_ops,
            R.string.menu_section_title_options};

    private static final int[] SECTION_ICON_IDS = new int[] {
            R.drawable.ic_drw_files,
            R.drawable.ic_drw_buff,
            R.drawable.ic_drw_actions};

    /**
     * Taking the minimum keeps icon and title arrays paired even if one list grows longer than the
     * other; the same holds for the other *_COUNT constants below.
     */
    private static final int SECTION_COUNT =
            Math.min(SECTION_TITLE_IDS.length, SECTION_ICON_IDS.length);

    /**
     * Each item's index in these arrays becomes its ActionItem id; MenuClickListener uses 0 for
     * load and 1 for save.
     */
    private static final int[] LOAD_SAVE_ICON_IDS = new int[] {
            R.drawable.ic_drw_menu_load,
            R.drawable.ic_drw_menu_save};

    private static final int[] LOAD_SAVE_TITLE_IDS = new int[] {
            R.string.menu_title_load_file,
            R.string.menu_title_save_file};

    private static final int LOAD_SAVE_COUNT =
            Math.min(LOAD_SAVE_ICON_IDS.length, LOAD_SAVE_TITLE_IDS.length);

    /**
     * Ids 0, 1 and 2 become clean, fill and search in MenuClickListener's buffer section.
     */
    private static final int[] BUFFER_ICON_IDS = new int[] {
            R.drawable.ic_drw_menu_bclean,
            R.drawable.ic_drw_menu_bfill,
            R.drawable.ic_drw_menu_bfind};

    private static final int[] BUFFER_TITLE_IDS = new int[] {
            R.string.menu_title_clean_buffer,
            R.string.menu_title_fill_buffer,
            R.string.menu_title_search_buffer};

    private static final int BUFFER_COUNT =
            Math.min(BUFFER_ICON_IDS.length, BUFFER_TITLE_IDS.length);

    /**
     * On the CONFIG tab this single item takes the place of the three buffer items and keeps id 0,
     * so the clean branch of the menu opens the revert dialog there instead.
     */
    private static final int[] REVERT_ICON_IDS = new int[] {
            R.drawable.ic_drw_menu_revert};

    private static final int[] REVERT_TITLE_IDS = new int[] {
            R.string.menu_title_revert};

    /**
     * Ids 0 to 3 open the log viewer, the settings, the help screen, or finish the activity.
     */
    private static final int[] MISC_ICON_IDS = new int[] {
            R.drawable.ic_drw_menu_log,
            R.drawable.ic_drw_menu_settings,
            R.drawable.ic_drw_menu_help,
            R.drawable.ic_drw_menu_back_list};

    private static final int[] MISC_TITLE_IDS = new int[] {
            R.string.menu_title_log,
            R.string.menu_title_settings,
            R.string.menu_title_help,
            R.string.menu_title_back_con};

    private static final int MISC_COUNT =
            Math.min(MISC_ICON_IDS.length, MISC_TITLE_IDS.length);

    /**
     * Indexed 0 to 2 by buffer ordinal, matching BANK_TOTAL_IDS slot for slot in the checksum
     * popup.
     */
    private static final int[] CHECKSUM_TOTAL_IDS = new int[] {
            R.id.v99_txt_cs01,
            R.id.v99_txt_cs02,
            R.id.v99_txt_cs03};

    private static final int[] BANK_TOTAL_IDS = new int[] {
            R.id.v99_txt_bank01,
            R.id.v99_txt_bank02,
            R.id.v99_txt_bank03};

    private android.app.ActionBar actionBar = null;

    private LogManager log = null;

    private PopupWindow checksumPopup = null;
    private PopupWindow infoPopup = null;

    private FileScanner lastReadsStore = null;
    private RecentFileScanner lastFilesStore = null;

    /**
     * The three arrays are indexed by buffer ordinal 0 to 2. createTabView fills the labels,
     * updateChecksums fills the HTML checksum strings, and onTabChanged sets the selection;
     * showChecksumPopup reads all three.
     */
    private String[] memorySizeLabels = new String[] {null, null, null};
    private String[] checksumTexts = new String[] {null, null, null};
    private boolean[] tabSelected = new boolean[] {false, false, false};

    /**
     * The flag is true while idle: isIdle() returns it directly, and every operation calls
     * setIdle(false) when it starts and setIdle(true) when it ends.
     */
    private AtomicBoolean idle = new AtomicBoolean(true);

    /**
     * True only while the CONFIG tab is current; onPrepareOptionsMenu shows or hides the revert
     * action from it.
     */
    private boolean revertEnabled = false;
    /**
     * Bounds are set once in initViews, which setCompoundDrawables needs; the tab label and the
     * info frame share it.
     */
    private Drawable specialIcon = null;
    /**
     * Recorded in onWindowFocusChanged; until then it is null and doChecksumsTotal does nothing.
     */
    private Point buttonLocation = null;

    /**
     * Both come from the launching intent's ".fops" extra, where 0 means no request; onResume
     * consumes the request once.
     */
    private boolean hasPendingOp = false;
    private int fileOpsRequest = 0;

    private Button checksumsButton = null;
    private FrameLayout specInfoFrame = null;
    private TextView specInfoText = null;
    private TabHost tabHost = null;
    private DrawerLayout drawerLayout = null;
    private View rightDrawer = null;
    private View leftDrawer = null;
    private ListView rightMenuList = null;
    private ListView lastReadsList = null;
    private ListView lastFilesList = null;
    private ActionBarDrawerToggle drawerToggle = null;

    private ArrayList<ActionItem> fileOpsItems = new ArrayList<ActionItem>();
    private ArrayList<ActionItem> bufferOpsItems = new ArrayList<ActionItem>();
    private ArrayList<ActionItem> optionItems = new ArrayList<ActionItem>();
    private ArrayList<ActionItem> sectionHeaders = new ArrayList<ActionItem>();

    private SectionedAdapter sectionAdapter;
    private FileListAdapter lastReadsAdapter;
    private FileListAdapter lastFilesAdapter;

    /**
     * The file being imported. LoadResult reads its length when the import activity returns, so
     * every path sets it before calling startFileImport.
     */
    private File loadedFile;
    /**
     * The tab's mode when an operation starts. It is passed to the file, fill and search dialogs,
     * and SaveTask sets it back to null when it finishes.
     */
    private DeviceMode currentMode;
    /**
     * Assigned in onCreate only when the CONFIG mode is enabled; the clean-full choice and the
     * revert dialog both call reset on it.
     */
    private TConfigEditor configEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        System.gc();

        // Finishing before setContentView means none of the views or stores below are created.
        if (AppPrefs.hadLastCrash()) {
            finish();
            return;
        }

        setContentView(R.layout.al02_hexview_root);

        log = WPA9n.getLogger();

        // Both stores are scanned before setupLeftDrawer builds the adapters over their getFiles()
        // lists.
        lastReadsStore = WPA9n.getFileScanner();
        lastReadsStore.scan();

        lastFilesStore = WPA9n.getRecentFileScanner();
        lastFilesStore.scan();

        // Must run before setupHeader and setupTabs, which use specInfoFrame, specInfoText and
        // specialIcon from it, and before setupDrawers, which needs drawerLayout.
        initViews();
        setupActionBar();

        Intent intent = getIntent();
        // When true, setupTabs opens the CONFIG tab first instead of tab 0.
        boolean isConfig = intent.getBooleanExtra(".cfgtab", false);

        fileOpsRequest = intent.getIntExtra(".fops", 0);
        hasPendingOp = fileOpsRequest != 0;

        currentMode = null;

        setupHeader();

        // A view is built and registered with DeviceMode.setView for each enabled mode before
        // setupTabs, whose tabs take their content from each mode's tab factory. Later code
        // reaches these views through getView.
        for (DeviceMode mode : DeviceMode.values()) {
            if (mode.isEnabled()) {
                BaseRelativeLayout view;
                switch (mode) {
                    case CONFIG:
                        view = configEditor = new TConfigEditor(this);
                        break;
                    default:
                        view = new HexView(this, mode);
                        break;
                }
                DeviceMode.setView(view, mode);
            }
        }

        setupDrawers();
        // The TabHost is set up and kept so that later code can read the current tab tag, which
        // names the DeviceMode.
        tabHost = setupTabs((TabHost) findViewById(R.id.v02_tabhost), isConfig);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Rescanning on each resume picks up files written or imported while another activity was
        // in front.
        refreshLastReads();
        refreshLastFiles();

        // Cleared on every resume; onResult's search-cancel branch refreshes the current view
        // while this flag is false.
        ImageBuffers.store.setReady(false);

        // The flag is cleared before the dialog opens so the request runs once and a later resume
        // does not reopen it.
        if (hasPendingOp) {
            hasPendingOp = false;
            currentMode = DeviceMode.valueOf(tabHost.getCurrentTabTag());
            // Request codes 200 and 100 are the same ones the drawer menu uses, so the results
            // land in the LOAD and SAVE branches of onResult.
            switch (CheckLevels.FileRequest.fromCode(fileOpsRequest)) {
                case REQUEST_LOAD:
                    log.logPlainFormatted("%s...", HexFormat.getString(R.string.log_fileops_request_load));
                    FileLoadDialog loadDialog = new FileLoadDialog(200, this, currentMode);
                    loadDialog.setListener(this);
                    loadDialog.show();
                    break;
                case REQUEST_SAVE:
                    log.logPlainFormatted("%s...", HexFormat.getString(R.string.log_fileops_request_save));
                    FileSaveDialog saveDialog = new FileSaveDialog(100, this, currentMode);
                    saveDialog.setListener(this);
                    saveDialog.show();
                    break;

            }
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Through the loop, all becomes true at the first enabled buffer whose bit set has any bit
        // on, and it stays true after that. The error counter is reset only when no enabled buffer
        // has bits set: with flags {true, true, false} and cardinalities {0, 0, 5}, all stays
        // false, because the third buffer is not enabled.
        int i = 0;
        boolean all = false;
        for (boolean bufferEnabled : ByteReader.getEnabledFlags()) {
            if (bufferEnabled) {
                if (all || ImageBuffers.bitSets[i].cardinality() != 0) {
                    all = true;
                } else {
                    all = false;
                }
            }
            i++;
        }

        if (!all) ImageBuffers.errorCounter.reset();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one startFileImport passes, so only import results go through
        // LoadResult.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                LoadResult result = new LoadResult(data);

                // A missing checksum extra (-1) is the failure case: every buffer is cleared and
                // an error dialog is shown.
                if (result.hasChecksum()) {

                    result.logOk();

                    // Target 0 means the file covered all buffers: everything is cleared first,
                    // then the per-buffer lengths are added to the log line.
                    if (result.isOverall()) {
                        clearBuffers();
                        result.showLoadedToast();
                        result.showWarning();
                        result.appendRanges();
                    } else {
                        // A target of 1 or more picks DeviceMode.ofIndex(target - 1); any other
                        // value logs only the checksum status.
                        if (result.selectBuffer()) {
                            if (!result.isConfig()) {
                                resetBuffer(result.buffer);
                                result.showLoadedToast();
                                result.computeExpected();
                                // The size check runs only when the importer sent no warning
                                // message, so the user never sees two warning dialogs for one
                                // load.
                                if (!result.showWarning()) {
                                    result.checkSize();
                                }
                            } else {
                                // readConfigSize sets configRead, so finishLog writes the config
                                // byte count but no range or checksum.
                                result.readConfigSize();
                                resetBuffer(result.buffer);
                                result.showConfigLoaded();
                            }
                            result.finishLog();
                        }
                    }

                } else {
                    clearBuffers();
                    result.showError();
                }

                log.logPlainFormatted(R.string.logf_fileops_load_status, result.getLog());

            } else {
                log.logPlainFormatted(R.string.logf_op_cancelled, getString(R.string.label_loading));
            }
        }

        // Runs for every request code and result, which matches the setIdle(false) in
        // startFileImport.
        setIdle(true);
    }

    /**
     * Clears the bit set and refreshes the view of each enabled buffer by index, then refreshes
     * the CONFIG view if that mode is enabled. Buffer bytes are not touched here.
     */
    private void clearBuffers() {
        int i = 0;
        for (boolean bufferEnabled : ByteReader.getEnabledFlags()) {
            if (bufferEnabled) {
                ImageBuffers.bitSets[i].clear();
                DeviceMode.ofIndex(i).getView().refresh();
            }
            i++;
        }
        if (DeviceMode.isConfigEnabled()) {
            DeviceMode.CONFIG.getView().refresh();
        }
    }

    /**
     * For CONFIG only the view is refreshed, since the bit sets are indexed by buffer ordinal; a
     * disabled mode is ignored.
     */
    private void resetBuffer(DeviceMode mode) {
        if (mode.isEnabled()) {
            if (!mode.equals(DeviceMode.CONFIG)) {
                ImageBuffers.bitSets[mode.ordinal()].clear();
            }
            mode.getView().refresh();
        }
    }

    /**
     * The adapters were built over the store's getFiles() lists, so the scan comes first and the
     * notify then redraws the rows.
     */
    private void refreshLastReads() {
        lastReadsStore.scan();
        lastReadsAdapter.notifyDataSetChanged();
    }

    private void refreshLastFiles() {
        lastFilesStore.scan();
        lastFilesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // If both drawers are open the right one wins, but either way closeDrawers shuts both.
        // Only with no drawer open does Back finish, and only while idle; otherwise a busy toast
        // is shown.
        View currentDrawer = null;
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            currentDrawer = leftDrawer;
        }
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            currentDrawer = rightDrawer;
        }
        if (currentDrawer != null) {
            drawerLayout.closeDrawers();
        } else if (isIdle()) {
            finish();
        } else {
            ToastHelper.showWarning(this, getString(R.string.toast_in_progress), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Called whenever focus changes, so the anchor is re-read after layout and stays current
        // if the button moves.
        int[] coords = new int[2];
        checksumsButton.getLocationOnScreen(coords);
        buttonLocation = new Point();
        buttonLocation.x = coords[0];
        buttonLocation.y = coords[1];
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hexview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The revert action exists in the inflated menu on every tab and is only shown and enabled
        // on the CONFIG tab.
        if (revertEnabled) {
            menu.findItem(R.id.action_revert).setEnabled(true).setVisible(true);
        } else {
            menu.findItem(R.id.action_revert).setEnabled(false).setVisible(false);
        }
        return true;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button, which drives the left drawer; the right drawer is
        // closed first so the two do not overlap.
        if (drawerToggle.onOptionsItemSelected(item)) {
            if (drawerLayout.isDrawerOpen(rightDrawer)) {
                drawerLayout.closeDrawer(rightDrawer);
            }
            return true;
        }
        switch (item.getItemId()) {
            // The operations button toggles the right drawer and always closes the left one.
            case R.id.action_operations:
                if (drawerLayout.isDrawerOpen(leftDrawer)) {
                    drawerLayout.closeDrawer(leftDrawer);
                }
                if (drawerLayout.isDrawerOpen(rightDrawer)) {
                    drawerLayout.closeDrawer(rightDrawer);
                } else {
                    drawerLayout.openDrawer(rightDrawer);
                }
                return true;
            case R.id.action_back_con:
                finish();
                return true;
            case R.id.action_revert:
                showRevertDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Rebuilds the checksum strings, then posts CHECKSUMS_READY, keyed by its ordinal, to a new
     * Handler that uses OperationHandler as its callback. The Handler is bound to the calling
     * thread's looper, so the message is handled on that thread after this method returns.
     */
    @Override
    public void onChecksumsChanged() {
        updateChecksums();
        OperationHandler handler = new OperationHandler(this);
        Handler messageHandler = new Handler(handler);
        Message m = Message.obtain(messageHandler, CheckResult.CHECKSUMS_READY.ordinal());
        m.obj = new byte[]{0};
        messageHandler.sendMessage(m);
    }


    /**
     * Receives the value that a dialog reports, with request codes 100 save, 200 load, 300 fill
     * and 400 search. An Integer -1 means the dialog was cancelled. Otherwise the extra must have
     * the type its code expects (String, File or RangeResult); a wrong type leaves error true and
     * raises CodedException 9200. An unknown request code returns without doing anything.
     */
    @Override
    public void onResult(int requestCode, Object extra) {

        boolean error = true;

        if (extra instanceof Integer) {
            int index = (Integer) extra;
            if (index == -1) {
                String id = null;
                switch (requestCode) {
                    case 100:
                        id = getString(R.string.label_saving);
                        break;
                    case 200:
                        id = getString(R.string.label_loading);
                        break;
                }
                // On cancel, save and load only log it. Search refreshes the current tab's view
                // while the store is not ready, so the view does not keep a half-done search
                // state.
                switch (requestCode) {
                    case 100:
                    case 200:
                        log.logPlainFormatted(R.string.logf_op_cancelled, id);
                        break;
                    case 400:
                        if (!ImageBuffers.store.isReady()) {
                            DeviceMode.valueOf(tabHost.getCurrentTabTag()).getView().refresh();
                        }
                }
                error = false;
            }
        }

        if (error) switch (requestCode) {
            case 100:    // SAVE
                if (!(extra instanceof String)) break;
                String saveArgs = (String) extra;
                // The save dialog's value is "target$format$filename". For example
                // "BASE$HEX$dump.hex" picks the BASE ordinal and format 1 (Intel HEX); "ALL" in
                // the first field keeps index 4, and any format other than "HEX" stays 0, which is
                // binary.
                String[] fileArgs = saveArgs.split("\\$");
                Integer buffer = 4;
                if (!fileArgs[0].equals("ALL")) {
                    buffer = DeviceMode.valueOf(fileArgs[0]).ordinal();
                }
                Integer format = 0;
                if (fileArgs[1].equals("HEX")) {
                    format = 1;
                }
                String saveMode = HexFormat.joinLabels(R.string.label_saving, R.string.log_label_mode) + ": " +
                        ((format == 0) ?
                                getString(R.string.label_binary).toLowerCase(Locale.getDefault()) :
                                getString(R.string.label_intel_hex).toLowerCase(Locale.getDefault()));
                log.logPlain(saveMode);
                // Busy is set here rather than in SaveTask; SaveTask clears it when the result is
                // shown.
                setIdle(false);
                File t = new File(WPA9n.getStorage().getWorkDir(), fileArgs[2]);
                int k = 1;
                // Never overwrites a file: the suffix goes before the last dot and is rebuilt from
                // the bare name each time. With dump.bin and dump(1).bin present, the loop tries
                // dump(1).bin, then dump(2).bin, and saves to dump(2).bin; a name with no dot such
                // as dump becomes dump(1).
                while (t.exists()) {
                    String fileName = fileArgs[2];
                    String tmpMod = "(" + k + ")";
                    int index = fileName.lastIndexOf(".");
                    if (index != -1) {
                        fileName = fileName.substring(0, index) + tmpMod + fileName.substring(index);
                    } else {
                        fileName += tmpMod;
                    }
                    t = new File(WPA9n.getStorage().getWorkDir(), fileName);
                    ++k;
                }
                new SaveTask(this).execute(buffer, format, t);
                error = false;
                break;
            case 200:    // LOAD
                if (!(extra instanceof File)) break;
                loadedFile = (File) extra;
                // A missing file is logged and reported with a toast, but it still counts as
                // handled, so no exception is thrown.
                if (loadedFile.exists()) {
                    String shortPath = shortPath(loadedFile);
                    FileEntry entry = new FileEntry(loadedFile, shortPath);
                    startFileImport(entry);
                } else {
                    log.logPlainFormatted(R.string.logf_fileops_load_status,
                            getString(R.string.log_fileops_not_found));
                    ToastHelper.showWarning(this, R.string.toast_file_notfound, Toast.LENGTH_SHORT);
                }
                error = false;
                break;
            // FillTask marks the activity busy itself in onPreExecute.
            case 300:
                if (!(extra instanceof RangeResult)) break;
                FillTask fillTask = new FillTask(this);
                fillTask.execute((RangeResult) extra);
                error = false;
                break;
            case 400:    // SEARCH
                if (!(extra instanceof RangeResult)) break;
                DeviceMode[] modes = DeviceMode.values();
                RangeResult hexValue = (RangeResult) extra;
                int index = hexValue.getBankIndex();
                // The bank index from the search result chooses the tab view; that view must be a
                // HexView, which excludes CONFIG.
                HexView hexView = (HexView) modes[index].getView();
                hexView.startSearch(hexValue);
                error = false;
                break;
            default:
                return;
        }

        if (error) {
            throw new CodedException(9200);
        }

    }

    /**
     * * Layout-provided *
     */

    public void doChecksumsTotal(View view) {
        // The checksum button's click does nothing until onWindowFocusChanged has recorded where
        // the button sits on screen.
        if (buttonLocation != null) {
            showChecksumPopup(buttonLocation);
        }
    }

    /**
     * * * Setup * *
     */

    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.rv02_hexview_drawer_layout);
        rightDrawer = findViewById(R.id.rv99_drw_right_menu);
        rightMenuList = (ListView) findViewById(R.id.v99_lst_drw_r_sectioned_menu);
        leftDrawer = findViewById(R.id.rv99_drw_left_list);
        lastReadsList = (ListView) findViewById(R.id.v99_lst_drw_l_01_list);
        lastFilesList = (ListView) findViewById(R.id.v99_lst_drw_l_02_list);
        checksumsButton = (Button) findViewById(R.id.v02_btn_sum_csums);
        specInfoFrame = (FrameLayout) findViewById(R.id.v02_btn_spec_info);
        specInfoText = (TextView) findViewById(R.id.v02_txt_spec_info);
        specialIcon = ContextCompat.getDrawable(this, R.drawable.ic_special_case);
        // Small-width screens at high density or above get the special-case icon at 70% size: a 48
        // px icon becomes round(33.6) = 34 px. Every other screen keeps the intrinsic size.
        float densityRate = 1.0f;
        if (ScreenSize.SW320DP.isMatchingTestSize()) {
            if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH) {
                densityRate = 0.7f;
            }
        }
        // Explicit bounds are needed because setCompoundDrawables, used for this icon, draws a
        // drawable at its bounds and does not measure it.
        specialIcon.setBounds(
                0, 0,
                Math.round(specialIcon.getIntrinsicWidth() * densityRate),
                Math.round(specialIcon.getIntrinsicHeight() * densityRate));
    }

    private void setupActionBar() {
        if ((actionBar = getActionBar()) != null) {
            // The logo ImageView replaces the title; the smaller logo is used on SW320DP screens.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            ImageView actionView = new ImageView(actionBar.getThemedContext());
            actionView.setScaleType(ImageView.ScaleType.FIT_START);
            actionView.setImageResource((ScreenSize.SW320DP.isMatchingTestSize()) ? R.drawable.wp : R.drawable.wizardprog);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
            actionView.setLayoutParams(params);
            actionBar.setCustomView(actionView);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            // Home-as-up shows the indicator that the drawer toggle then takes over in
            // setupDrawers.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Fills the chip name and vendor line, hides the info frame until createTabView finds a note
     * to show, and builds the first set of checksum strings.
     */
    private void setupHeader() {
        TextView devNameView = (TextView) findViewById(R.id.w02_devname);
        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/wpb.ttf");
        devNameView.setTypeface(font);
        devNameView.setText(ByteReader.getChipName());
        String familyName = ByteReader.getVendorName() + " \u00b7 " + ByteReader.getChipTypeName();
        TextView manufacturerNameView = (TextView) findViewById(R.id.v02_txt_mfcname);
        manufacturerNameView.setText(new FontSpan(this, "wpb.ttf").toSpannable(familyName));
        specInfoFrame.setVisibility(View.GONE);
        updateChecksums();
        // Marks buffer 0 as selected for the checksum popup; a later tab change rewrites these
        // flags.
        tabSelected[0] = true;
    }


    private void setupDrawers() {

        // The first menu is built for BASE, the tab that opens by default; onTabChanged rebuilds
        // it for whichever tab becomes current.
        buildMenuItems(DeviceMode.BASE.name());

        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, R.drawable.ic_drawer,
                R.string.token_drawer_open,
                R.string.token_drawer_close);

        // Synced before the listener is attached so the indicator starts in the closed state.
        drawerToggle.syncState();

        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_left_shadow, android.view.Gravity.START);
        drawerLayout.setDrawerShadow(R.drawable.drawer_right_shadow, android.view.Gravity.END);

        setupLeftDrawer();
        setupRightDrawer();

    }

    private void setupRightDrawer() {

        // Width is set in a posted Runnable so it runs after the drawer has been attached and laid
        // out: 85% of screen width on SW320DP screens, else 70%. On a 720 px screen that is 504
        // px.
        rightDrawer.post(new Runnable() {
            @Override
            public void run() {
                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
                params.width = (int) (ScreenSize.getWidth(WPAHexView.this) *
                        (ScreenSize.SW320DP.isMatchingTestSize() ? 0.85f : 0.7f));
                rightDrawer.setLayoutParams(params);
            }
        });

        rightMenuList.setAdapter(buildDrawerAdapter(DeviceMode.BASE.name()));

        // MenuClickListener reads the current tab at click time, so the one listener stays right
        // across tab changes.
        rightMenuList.setOnItemClickListener(new MenuClickListener(drawerLayout));
    }

    private void setupLeftDrawer() {

        // Same deferred sizing as the right drawer, at 80% or 60% of screen width.
        leftDrawer.post(new Runnable() {
            @Override
            public void run() {
                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) leftDrawer.getLayoutParams();
                params.width = (int) (ScreenSize.getWidth(WPAHexView.this) *
                        (ScreenSize.SW320DP.isMatchingTestSize() ? 0.8f : 0.6f));
                leftDrawer.setLayoutParams(params);
            }
        });

        // A single listener serves both lists; it reads the clicked list's own adapter to find the
        // entry.
        AdapterView.OnItemClickListener itemClickListener = new FileItemClickListener(drawerLayout);

        lastReadsAdapter = new FileListAdapter(lastReadsStore.getFiles(), this);
        lastReadsList.setAdapter(lastReadsAdapter);
        lastReadsList.setOnItemClickListener(itemClickListener);

        // Each list shows its empty label when it has no rows; the section clean buttons stay
        // hidden in this screen.
        TextView emptyLabel = (TextView) leftDrawer.findViewById(R.id.v99_txt_drw_l_empty_01_section);
        lastReadsList.setEmptyView(emptyLabel);
        ImageButton cleanButton = (ImageButton) leftDrawer.findViewById(R.id.v99_imb_drw_l_clean_01_section);
        cleanButton.setVisibility(View.GONE);
        TextView headerLabel = (TextView) leftDrawer.findViewById(R.id.v99_txt_drw_l_title_01_section);
        headerLabel.setText(getString(R.string.menu_section_title_last_reads));
        ImageView headerIcon = (ImageView) leftDrawer.findViewById(R.id.v99_img_drw_l_ic_01_section);
        headerIcon.setImageResource(R.drawable.ic_drw_buff);

        lastFilesAdapter = new FileListAdapter(lastFilesStore.getFiles(), this);
        lastFilesList.setAdapter(lastFilesAdapter);
        lastFilesList.setOnItemClickListener(itemClickListener);

        emptyLabel = (TextView) leftDrawer.findViewById(R.id.v99_txt_drw_l_empty_02_section);
        lastFilesList.setEmptyView(emptyLabel);
        cleanButton = (ImageButton) leftDrawer.findViewById(R.id.v99_imb_drw_l_clean_02_section);
        cleanButton.setVisibility(View.GONE);
        headerLabel = (TextView) leftDrawer.findViewById(R.id.v99_txt_drw_l_title_02_section);
        headerLabel.setText(getString(R.string.menu_section_title_last_files));
        headerIcon = (ImageView) leftDrawer.findViewById(R.id.v99_img_drw_l_ic_02_section);
        headerIcon.setImageResource(R.drawable.ic_drw_file_hist);

    }

    /**
     * Rebuilds the three item lists and the section headers from scratch, so calling it on each
     * tab change never duplicates entries. Only the buffer section depends on the tag: CONFIG gets
     * just the revert item.
     */
    private void buildMenuItems(String tag) {

        fileOpsItems.clear();

        for (int i = 0; i < LOAD_SAVE_COUNT; i++) {
            Drawable icon = ContextCompat.getDrawable(this, LOAD_SAVE_ICON_IDS[i]);
            String title = getString(LOAD_SAVE_TITLE_IDS[i]);
            fileOpsItems.add(new ActionItem(i, icon, title));
        }

        bufferOpsItems.clear();

        if (!tag.equals(DeviceMode.CONFIG.name())) {
            for (int i = 0; i < BUFFER_COUNT; i++) {
                Drawable icon = ContextCompat.getDrawable(this, BUFFER_ICON_IDS[i]);
                String title = getString(BUFFER_TITLE_IDS[i]);
                bufferOpsItems.add(new ActionItem(i, icon, title));
            }
        } else {
            Drawable icon = ContextCompat.getDrawable(this, REVERT_ICON_IDS[0]);
            String title = getString(REVERT_TITLE_IDS[0]);
            bufferOpsItems.add(new ActionItem(0, icon, title));
        }

        optionItems.clear();

        for (int i = 0; i < MISC_COUNT; i++) {
            Drawable icon = ContextCompat.getDrawable(this, MISC_ICON_IDS[i]);
            String title = getString(MISC_TITLE_IDS[i]);
            optionItems.add(new ActionItem(i, icon, title));
        }

        sectionHeaders.clear();

        for (int i = 0; i < SECTION_COUNT; i++) {
            Drawable icon = ContextCompat.getDrawable(this, SECTION_ICON_IDS[i]);
            String title = getString(SECTION_TITLE_IDS[i]);
            sectionHeaders.add(new ActionItem(i, icon, title));
        }

    }

    /**
     * Section ids 0, 1 and 2 are the menuId values that MenuClickListener switches on. The new
     * adapter is also stored in sectionAdapter, replacing the previous one.
     */
    private SectionedAdapter buildDrawerAdapter(String tag) {

        final ItemAdapter[] adapters = new ItemAdapter[]{
                new ItemAdapter(0, fileOpsItems, getBaseContext()),
                new ItemAdapter(1, bufferOpsItems, getBaseContext()),
                new ItemAdapter(2, optionItems, getBaseContext())
        };

        SectionedAdapter sectionedAdapter = new SectionedAdapter(getBaseContext());
        for (int i = 0; i < adapters.length; i++) {
            sectionedAdapter.addSection(sectionHeaders.get(i), adapters[i]);
        }
        sectionAdapter = sectionedAdapter;

        return sectionedAdapter;

    }

    /**
     * Adds a tab, tagged with the mode name, for each enabled mode in enum order, then wires the
     * change listener and touch handling before choosing the first tab.
     */
    private TabHost setupTabs(TabHost tabHost, boolean isConfig) {

        tabHost.setup();

        // Cleared before createTabView refills the labels, so a disabled buffer keeps null.
        for (int i = 0; i < 3; i++) memorySizeLabels[i] = null;

        for (DeviceMode mode : DeviceMode.values()) {
            if (mode.isEnabled()) {
                TabHost.TabSpec spec;
                spec = tabHost.newTabSpec(mode.name()).setIndicator(createTabView(tabHost, mode)).setContent(mode.getTabFactory());
                tabHost.addTab(spec);
            }
        }

        // On each tab change the selection flags are reset, revertEnabled follows the CONFIG tab,
        // and a buffer tab drops its previous search. The drawer menu is rebuilt for the new tab
        // and the options menu is invalidated so onPrepareOptionsMenu can show or hide revert.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabName) {
                for (int i = 0; i < 3; i++) {
                    tabSelected[i] = false;
                }
                SoundEffects.play(SoundEffects.TYPE);
                if (tabName.equals(DeviceMode.CONFIG.name())) {
                    revertEnabled = true;
                } else {
                    revertEnabled = false;
                    tabSelected[DeviceMode.valueOf(tabName).ordinal()] = true;
                    HexView hexView = (HexView) DeviceMode.valueOf(tabName).getView();
                    hexView.resetSearch();
                }
                buildMenuItems(tabName);
                SectionedAdapter adapter = buildDrawerAdapter(tabName);
                rightMenuList.setAdapter(adapter);
                sectionAdapter.notifyDataSetChanged();
                invalidateOptionsMenu();
            }
        });

        int i = 0;

        // i counts only enabled modes, so it matches each tab widget child's position even when
        // modes are skipped.
        for (DeviceMode mode : DeviceMode.values()) {
            if (mode.isEnabled()) {
                View view = tabHost.getTabWidget().getChildAt(i);
                view.setTag(mode.name());
                // The touch handler consumes every event and clicks the tab on ACTION_DOWN with
                // the system click sound off, so only the SoundEffects sound in onTabChanged is
                // heard. Focusable-in-touch is on only while the finger is down.
                view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            view.setFocusableInTouchMode(false);
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            view.setFocusableInTouchMode(true);
                            view.setSoundEffectsEnabled(false);
                            view.performClick();
                        }
                        return true;
                    }
                });
                ++i;
            }
        }

        // The CONFIG tab widget child is looked up at index DeviceMode.countEnabled(). Making it
        // focusable just for setCurrentTabByTag and switching that off afterwards mirrors the
        // touch handler.
        if (isConfig) {
            int limit = DeviceMode.countEnabled();
            View v = tabHost.getTabWidget().getChildAt(limit);
            v.setFocusableInTouchMode(true);
            tabHost.setCurrentTabByTag(DeviceMode.CONFIG.name());
            v.setFocusableInTouchMode(false);
        } else {
            tabHost.setCurrentTab(0);
        }

        return tabHost;

    }

    @SuppressLint("InflateParams")
    private View createTabView(TabHost host, DeviceMode mode) {
        // The view is inflated with no parent because the TabHost attaches it as the tab
        // indicator.
        View view = LayoutInflater.from(host.getContext()).inflate(R.layout.wl02_hexview_tab_host, null);
        TextView tabContent = (TextView) view.findViewById(R.id.v00_txt_hexview_tab_title);
        TextView contentInfo = (TextView) view.findViewById(R.id.v00_txt_hexview_mem_size);
        String title = mode.getLabel();
        int contentLength = mode.getSize();
        String unitText, sizeText;
        String info = "";
        // CONFIG tabs hide the size line and show the bare label. Buffer tabs show a size line and
        // get the buffer title template.
        if (mode.equals(DeviceMode.CONFIG)) {
            contentInfo.setVisibility(View.GONE);
        } else {
            // When ztc.b(30) is true the length is shown in decimal with the bits suffix.
            // Otherwise it is shown in hex with a bytes suffix, or a words suffix as below.
            if (ztc.b(30)) {
                unitText = HexFormat.unitSuffix(HexFormat.SizeUnit.BITS_SUB_SMALL);
                sizeText = String.valueOf(contentLength);
            } else {
                unitText = HexFormat.unitSuffix(HexFormat.SizeUnit.BYTES_SUB_SMALL);
                if (mode.equals(DeviceMode.BASE)) {
                    // With ztc.b(31) the BASE length is halved and shown in words: 0x4000 bytes
                    // becomes 0x2000 words.
                    if (ztc.b(31)) {
                        contentLength /= 2;
                        unitText = HexFormat.unitSuffix(HexFormat.SizeUnit.WORDS_SUB_SMALL);
                    }
                    String note = "";
                    // Only the BASE tab of CNF08 and CNF8E chips gets a note. The CNF8E note
                    // appears only when ztc.b(16) is true and is filled with the memory hole
                    // bounds read from PicFamily.
                    if (ChipConfig.findByCurrentId().equals(ChipConfig.CNF08)) {
                        note = getString(R.string.c08_note);
                    } else if (ChipConfig.findByCurrentId().equals(ChipConfig.CNF8E)) {
                        if (ztc.b(16)) {
                            int holeStart = (Integer) PicFamily.MEMORY_HOLE.readCommand(ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(ImageBuffers.BankPhase.START));
                            int holeEnd = (Integer) PicFamily.MEMORY_HOLE.readCommand(ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(ImageBuffers.BankPhase.END));
                            // The count is inclusive of both ends. With a hole from 0x200 to 0x3FF
                            // and contentLength 0x1000, the template gets 0x200, 0x3FF, 0x200,
                            // 0xE00, 0x1FF, 0x400 and 0xFFF.
                            int holeSize = holeEnd - holeStart + 1;
                            note = String.format(getString(R.string.c8e_note_tpl),
                                    holeStart, holeEnd,
                                    holeSize,
                                    contentLength - holeSize,
                                    holeStart - 1,
                                    holeEnd + 1,
                                    contentLength - 1);
                        }
                    }
                    // A non-empty note marks the size line with the special icon and turns on the
                    // clickable info frame, which opens the note in a popup.
                    if (!note.isEmpty()) {
                        contentInfo.setCompoundDrawablePadding(6);
                        contentInfo.setCompoundDrawables(null, null, specialIcon, null);
                        specInfoFrame.setVisibility(View.VISIBLE);
                        specInfoFrame.setClickable(true);
                        specInfoText.setCompoundDrawables(specialIcon, null, null, null);
                        // Copied to a final local so the click listener can capture it.
                        final String finalNote = note;
                        specInfoFrame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showMoreInfoPopup(finalNote, view);
                            }
                        });
                    }
                }
                sizeText = HexFormat.toHex(contentLength, "", true);
            }
            // A zero length shows the dimmed "not available" text instead of a size.
            info = contentLength != 0 ?
                    sizeText + unitText : HexFormat.dimmed(getString(R.string.info_not_available));
            contentInfo.setText(Html.fromHtml(info));
            title = getString(R.string.mem_buffer_tpl, title);
        }
        title = HexFormat.formatTitle(title);
        // Only buffer ordinals 0 to 2 get a label for the checksum popup; CONFIG is not among
        // them.
        if (mode.ordinal() < 3) {
            memorySizeLabels[mode.ordinal()] = title + ":";
        }
        tabContent.setText(new FontSpan(this, "wpb.ttf").toSpannable(title));
        // Each tab is at least half the screen wide, less 12 px; on a 720 px screen that is 348
        // px.
        view.setMinimumWidth(ScreenSize.getWidth(this) / 2 - 12);
        return view;
    }

    /**
     * Builds the choice list "this buffer", then "all" if more than one buffer is enabled, then
     * "full" if CONFIG is enabled, and always "abort". With two buffers and CONFIG enabled the
     * indices are 0 this, 1 all, 2 full, 3 abort; with one buffer and CONFIG they are 0 this, 1
     * full, 2 abort, and listFull follows that.
     */
    private void showCleanDialog(final String tag) {

        final DeviceMode current = DeviceMode.valueOf(tag);
        int listItems;
        ArrayList<String> contents = new ArrayList<String>();
        contents.add(getString(R.string.dlg_menu_clean_this, current.getLabel()));
        if (DeviceMode.countEnabled() > 1) contents.add(getString(R.string.dlg_menu_clean_all));
        if (DeviceMode.isConfigEnabled()) contents.add(getString(R.string.dlg_menu_clean_full));
        contents.add(getString(R.string.dlg_menu_clean_abort));
        listItems = contents.size();
        final int listEnd = listItems - 1;
        // "full", when offered, sits just before abort.
        final int listFull = DeviceMode.isConfigEnabled() ? listEnd - 1 : -1;
        ArrayAdapter<String> listAdapter;
        DialogInterface.OnClickListener callback;
        listAdapter = new ArrayAdapter<String>(this, R.layout.dl199_list_item, contents.toArray(new String[listItems]));
        callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marked busy first; the abort branch sets idle again before returning, so the
                // flag never stays false.
                setIdle(false);
                String message = getString(R.string.toast_clean_buffer, current.getLabel());
                if (which == listEnd) {
                    setIdle(true);
                    return;
                }
                DeviceMode[] selected;
                // Index 0 cleans the current tab's buffer only. Any other non-abort index cleans
                // all enabled buffers among ordinals 0 to 2, and "full" also resets the config
                // editor.
                if (which == 0) {
                    selected = new DeviceMode[]{current};
                } else {
                    if (which == listFull) {
                        configEditor.reset();
                    }
                    selected = new DeviceMode[DeviceMode.countEnabled()];
                    int count = 0;
                    for (int i = 0; i < 3; i++) {
                        if (DeviceMode.values()[i].isEnabled()) {
                            selected[count++] = DeviceMode.values()[i];
                        }
                    }
                    message = getString(R.string.toast_clean_buffers);
                }
                StringBuilder logLine = new StringBuilder(getString(R.string.log_ctrl_clean));
                logLine.append("[ ");
                for (DeviceMode buffer : selected) {
                    int bufferIndex = buffer.ordinal();
                    // Limit is read before the fill and bounds the mask loop below; the fill
                    // itself covers the whole backing array.
                    long bufferLimit = ImageBuffers.buffers[bufferIndex].limit();
                    Arrays.fill(ImageBuffers.buffers[bufferIndex].array(), (byte) 0xFF);
                    int maskValue = 0x00;
                    // Only buffer 0 in ztc.b(31) mode, on CNF83 or CNF84 chips, gets a mask; every
                    // other case stays at 0xFF throughout.
                    if (bufferIndex == 0 && ztc.b(31)) {
                        switch (ChipConfig.findByCurrentId()) {
                            case CNF83:
                                maskValue = 0x3F;
                                break;
                            case CNF84:
                                maskValue = 0x0F;
                                break;
                        }
                    }
                    if (maskValue != 0x00) {
                        // in word mode only the odd (high) bytes are masked
                        for (int position = 0; position < bufferLimit; position++) {
                            if ((position & 0x01) != 0) {
                                ImageBuffers.buffers[bufferIndex].array()[position] =
                                        (byte) (maskValue & 0xFF);
                            }
                        }
                    }
                    // The checksum is the sum of all bytes as unsigned values. Four 0xFF bytes
                    // give 0x3FC; under the CNF83 mask each 0xFF, 0x3F byte pair adds 0x13E.
                    ImageBuffers.buffers[bufferIndex].rewind();
                    long checksum = 0L;
                    for (int b : ImageBuffers.buffers[bufferIndex].array()) {
                        checksum += (b & 0xFF);
                    }
                    ImageBuffers.checksums[bufferIndex] = checksum;
                    logLine.append(buffer.getLabel()).append(", ");
                    resetBuffer(buffer);
                }
                // For "full" the CONFIG name follows the last ", ", giving "[ A, B, CONFIG ]".
                // Otherwise the trailing ", " is cut, giving "[ A, B ]".
                if (which == listFull) {
                    message = getString(R.string.toast_clean_device);
                    logLine.append(DeviceMode.CONFIG.toString());
                } else {
                    logLine.setLength(logLine.length() - 2);
                }
                logLine.append(" ]");
                log.logPlain(logLine.toString());
                ToastHelper.showInfo(WPAHexView.this, message, Toast.LENGTH_SHORT);
                setIdle(true);
            }
        };
        String title = getString(R.string.menu_title_clean_buffer);
        ListDialog listDialog = new ListDialog(this, title, listAdapter, callback);
        listDialog.show();

    }

    /**
     * The confirm callback resets the config editor and logs the reset, with the busy flag held
     * for the duration.
     */
    private void showRevertDialog() {
        String dlgTitle, dlgMessage;
        DialogInterface.OnClickListener callback;
        dlgTitle = getString(R.string.dlg_revert_defs_title);
        dlgMessage = getString(R.string.dlg_revert_defs_msg);
        callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setIdle(false);
                ToastHelper.showInfo(WPAHexView.this, R.string.toast_reset_settings, Toast.LENGTH_SHORT);
                configEditor.reset();
                log.logPlain(R.string.log_ctrl_reset_config);
                setIdle(true);
            }
        };
        Dialogs.showQuestion(this, dlgTitle, dlgMessage, callback);
    }

    private void showFillDialog(String tag) {
        // The dialog targets currentMode, which MenuClickListener sets from the current tab just
        // before calling this; the tag argument is not read.
        FillDialog dialog = new FillDialog(300, this, currentMode);
        dialog.setListener(this);
        dialog.show();
    }

    private void showSearchDialog(String tag) {
        // Like showFillDialog, the target comes from currentMode; the result arrives in onResult
        // under code 400.
        SearchDialog dialog = new SearchDialog(400, this, currentMode);
        dialog.setResultListener(this);
        dialog.show();
    }

    /**
     * Builds each enabled buffer's checksum as a hex HTML string with a subscript 16 as the radix
     * mark; disabled slots are set to null and the popup skips them.
     */
    private void updateChecksums() {
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (DeviceMode.ofIndex(i).isEnabled()) {
                tmp.setLength(0);
                tmp.append(HexFormat.toHex(ImageBuffers.checksums[i], "", false))
                        .append("<sub><small><small><small>16</small></small></small></sub>");
                checksumTexts[i] = tmp.toString();
            } else {
                checksumTexts[i] = null;
            }
        }
    }

    /**
     * Opens the checksum popup just below the button, 10 px left of its x: the anchor y plus the
     * button height. The width is the integer resource read as a percentage of screen width, so 80
     * gives 0.8 times the width. Enabled rows show their label and checksum, with the current
     * tab's row highlighted, and the total line sums the enabled checksums.
     */
    private void showChecksumPopup(Point anchor) {

        LinearLayout viewGroup = (LinearLayout) findViewById(R.id.rv99_popup_checksums);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // A null inflater service is raised as CodedException 9100, the same code
        // showMoreInfoPopup uses.
        if (inflater == null) {
            throw new CodedException(9100);
        }

        View layoutView = inflater.inflate(R.layout.wl99_popup_checksums, viewGroup);
        checksumPopup = new PopupWindow(this);
        checksumPopup.setContentView(layoutView);
        float rate = this.getResources().getInteger(R.integer.checksum_popup_width) / 100f;
        checksumPopup.setWidth((int) (ScreenSize.getWidth(this) * rate));
        checksumPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        checksumPopup.setFocusable(true);
        int offset = checksumsButton.getHeight();
        checksumPopup.showAtLocation(layoutView, Gravity.NO_GRAVITY, anchor.x - 10, anchor.y + offset);
        StringBuilder content = new StringBuilder(getString(R.string.label_total));
        TextView[] bankViews = new TextView[]{null, null, null};
        TextView[] sumViews = new TextView[]{null, null, null};
        for (int i = 0; i < 3; i++) {
            bankViews[i] = (TextView) layoutView.findViewById(BANK_TOTAL_IDS[i]);
            sumViews[i] = (TextView) layoutView.findViewById(CHECKSUM_TOTAL_IDS[i]);
        }
        TextView totalTitle = (TextView) layoutView.findViewById(R.id.v99_txt_total);
        content.append(':');
        totalTitle.setText(content.toString());
        totalTitle.setSelected(true);
        int checksum = 0;
        TextView totalValue = (TextView) layoutView.findViewById(R.id.v99_txt_total_sum);
        for (int i = 0; i < 3; i++) {
            if (DeviceMode.ofIndex(i).isEnabled()) {
                bankViews[i].setText(memorySizeLabels[i]);
                bankViews[i].setSelected(tabSelected[i]);
                sumViews[i].setText(HexFormat.highlight(Html.fromHtml(checksumTexts[i]), tabSelected[i]));
                sumViews[i].setSelected(tabSelected[i]);
                // The total is added as an int; only the enabled buffers count.
                checksum = (int) (checksum + ImageBuffers.checksums[i]);
            } else {
                bankViews[i].setVisibility(View.GONE);
                sumViews[i].setVisibility(View.GONE);
            }
        }
        content.setLength(0);
        content.append(HexFormat.toHex(checksum, "", false))
                .append("<sub><small><small><small>16</small></small></small></sub>");
        totalValue.setText(HexFormat.highlight(Html.fromHtml(content.toString()), true));
        totalValue.setSelected(true);
        Button closeButton = (Button) layoutView.findViewById(R.id.v99_btn_popup_checksums_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checksumPopup.dismiss();
            }
        });

    }

    /**
     * The popup drops down from the view that was clicked; its width percentage comes from a
     * separate integer resource.
     */
    private void showMoreInfoPopup(String text, View anchor) {
        LinearLayout viewGroup = (LinearLayout) findViewById(R.id.rv99_popup_moreinfo_lil);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            throw new CodedException(9100);
        }
        View layoutView = inflater.inflate(R.layout.wl99_popup_moreinfo, viewGroup);
        infoPopup = new PopupWindow(this);
        infoPopup.setContentView(layoutView);
        float rate = this.getResources().getInteger(R.integer.special_popup_width) / 100f;
        infoPopup.setWidth((int) (ScreenSize.getWidth(this) * rate));
        infoPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        infoPopup.setFocusable(true);
        infoPopup.showAsDropDown(anchor);
        TextView infoTextView = (TextView) layoutView.findViewById(R.id.v99_txt_popup_moreinfo_content);
        infoTextView.setLineSpacing(0, 1.2f);
        infoTextView.setText(Html.fromHtml(text));
        Button closeButton = (Button) layoutView.findViewById(R.id.v99_btn_popup_moreinfo_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoPopup.dismiss();
            }
        });
    }

    /**
     * Hands the entry and the current tab tag to WPAFileImport and waits for request code 1 in
     * onActivityResult. The activity is marked busy here, and onActivityResult clears that on any
     * outcome.
     */
    private void startFileImport(FileEntry entry) {
        Intent intent = new Intent(getApplicationContext(), WPAFileImport.class);
        intent.putExtra(getPackageName() + ".file", entry);
        intent.putExtra(getPackageName() + ".target", tabHost.getCurrentTabTag());
        setIdle(false);
        String status =
                HexFormat.joinLabels(R.string.label_load, R.string.log_label_from) +
                        "[" + entry.getLocation() + entry.getName() +
                        "]=" + entry.getSize() + " " + getString(R.string.sfx_bytes);
        log.logPlain(status);
        // The status line is logged before the import activity starts, so the log shows the
        // attempt even if the import is cancelled.
        startActivityForResult(intent, 1);
    }

    /**
     * Cuts the parent path back to where HexFormat.appDir first appears and adds "../" in front
     * and a separator after it. A path without appDir becomes "../unknown/".
     */
    private String shortPath(File file) {
        String path = file.getParent();
        int index = path.indexOf(HexFormat.appDir);
        String result;
        if (index >= 0) {
            result = path.substring(index);
        } else {
            result = "unknown";
        }
        return ".." + File.separator + result + File.separator;
    }

    /**
     * * * Tasks * *
     */

    static class SaveTask extends AsyncTask {

        /**
         * Held weakly so the running task does not keep the activity alive; the callbacks read it
         * with get() and assume it is still present.
         */
        private WeakReference<WPAHexView> activityRef;
        ProgressDialog progressDialog;
        private int format;
        private File file;
        private int buffer;

        SaveTask(WPAHexView activity) {
            activityRef = new WeakReference<WPAHexView>(activity);
        }

        /**
         * The progress dialog cannot be cancelled or dismissed by touch, which keeps the user out
         * of the screen until the save finishes.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activityRef.get(), ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(activityRef.get().getString(R.string.a02_saving) + "...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return writeBuffer(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSaveResult((Long) result);
        }

        /**
         * Params are [buffer index, format, File]. Returns the number of bytes written, 0 when a
         * config save has nothing to write, or -1 on failure; an IOException in the binary path
         * leaves -1 in place.
         */
        protected Long writeBuffer(Object... params) {
            format = (Integer) params[1];
            file = (File) params[2];
            buffer = (Integer) params[0];
            long result = -1;
            // Format 1 hands the whole job to IntelHexWriter for any buffer index and returns its
            // result directly.
            if (format == 1) {
                IntelHexWriter writer = new IntelHexWriter(file, buffer);
                result = writer.export();
                return result;
            }
            try {
                // Buffers below configBank are written raw from position 0. rewind is needed
                // because an earlier read may have left the position at the limit, and then write
                // would write nothing.
                if (buffer < ImageBuffers.BankIndex.configBank) {
                    ImageBuffers.buffers[buffer].rewind();
                    try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
                        // Closing the RandomAccessFile at the end of the try also closes this
                        // channel.
                        ImageBuffers.channels[buffer] = output.getChannel();
                        result = ImageBuffers.channels[buffer].write(ImageBuffers.buffers[buffer]);
                    }
                } else if (buffer == ImageBuffers.BankIndex.configBank) {
                    // A chip with no config bytes, or null config data, returns 0, which
                    // showSaveResult reports as config absent. A RuntimeException from getData
                    // returns -1 as a failure.
                    if (ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_BYTES) == 0) {
                        return 0L;
                    }
                    byte[] dataArray;
                    try {
                        dataArray = ChipConfig.findByCurrentId().getData();
                        if (dataArray == null) return 0L;
                    } catch (RuntimeException e) {
                        return result;
                    }
                    try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
                        FileChannel channel = output.getChannel();
                        result = channel.write(ByteBuffer.wrap(dataArray).order(ByteOrder.LITTLE_ENDIAN));
                    }
                }
            } catch (IOException ignored) {
            }
            return result;
        }

        /**
         * Runs on the UI thread after the background write. -1 logs an error; 0 for the config
         * bank warns that there is no config; anything else shows the saved toast. It then
         * refreshes the recent files, clears the busy flag and currentMode, and drops the activity
         * reference.
         */
        protected void showSaveResult(Long resultValue) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            int patternId = R.string.logf_fileops_save_ok;
            String message = String.valueOf(resultValue);
            if (resultValue != -1) {
                String toastText;
                if (buffer != ImageBuffers.BankIndex.configBank) {
                    toastText = activityRef.get().getString(R.string.toast_file_saved, file.getName());
                    ToastHelper.showInfo(activityRef.get(), toastText, Toast.LENGTH_SHORT);
                } else {
                    toastText = activityRef.get().getString(R.string.toast_config_saved);
                    if (resultValue != 0) {
                        ToastHelper.showInfo(activityRef.get(), toastText, Toast.LENGTH_SHORT);
                    } else {
                        toastText = activityRef.get().getString(R.string.toast_config_absent);
                        message = activityRef.get().getString(R.string.log_fileops_no_config);
                        patternId = R.string.logf_fileops_no_save;
                        ToastHelper.showWarning(activityRef.get(), toastText, Toast.LENGTH_SHORT);
                    }
                }
            } else {
                message = activityRef.get().getString(R.string.log_fileops_error);
                patternId = R.string.logf_fileops_no_save;
            }
            LogManager log = WPA9n.getLogger();
            // buffer and file were set in writeBuffer on the worker thread; AsyncTask makes them
            // visible here.
            String status = HexFormat.getString(patternId, buffer, file.getName(), message);
            log.logPlainFormatted(status);
            activityRef.get().refreshLastFiles();
            activityRef.get().setIdle(true);
            activityRef.get().currentMode = null;
            activityRef.clear();
        }
    }

    static class FillTask extends AsyncTask {

        /**
         * Same weak activity reference as SaveTask; onPreExecute marks the activity busy and
         * showFillResult clears it.
         */
        private WeakReference<WPAHexView> activityRef;
        private int buffer;
        private RangeResult fillValue;
        ProgressDialog progressDialog;

        FillTask(WPAHexView activity) {
            activityRef = new WeakReference<WPAHexView>(activity);
        }

        @Override
        protected void onPreExecute() {
            activityRef.get().setIdle(false);
            progressDialog = new ProgressDialog(activityRef.get(), ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(activityRef.get().getString(R.string.a02_filling) + "...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fillBuffer(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showFillResult((String) result);
        }

        /**
         * The fill value carries its own target: getBankIndex() is the buffer index, and
         * getStart()/getEnd() are the first and last positions of the range, both inclusive.
         */
        protected String fillBuffer(Object... params) {
            String value;
            fillValue = (RangeResult) params[0];
            buffer = fillValue.getBankIndex();
            int maskValue, startFill, endFill, multiplier, delta;
            boolean isMainMemory = buffer == 0;
            if (isMainMemory && ztc.b(31)) {
                multiplier = 2;
                delta = 1;
                switch (ChipConfig.findByCurrentId()) {
                    case CNF83:
                        maskValue = 0x3F;
                        break;
                    case CNF84:
                        maskValue = 0x0F;
                        break;
                    default:
                        maskValue = 0x00;
                        break;
                }
            } else {
                maskValue = 0x00;
                multiplier = 1;
                delta = 0;
            }
            startFill = fillValue.getStart() * multiplier;
            endFill = fillValue.getEnd() * multiplier + delta;
            // An empty fill value means random fill: each byte gets nextInt(256), seeded from the
            // clock, and the log shows "random".
            if (fillValue.isEmpty()) {
                final Random r = new Random();
                r.setSeed(System.currentTimeMillis());
                for (int p = startFill; p <= endFill; p++) {
                    ImageBuffers.buffers[buffer].array()[p] = (byte) (r.nextInt(256) & 0xFF);
                }
                value = "random";
            } else {
                byte[] data = fillValue.getData();
                final int patternLength = data.length;
                int patternIndex = 0;
                // the pattern repeats over the whole range
                for (int p = startFill; p <= endFill; p++) {
                    ImageBuffers.buffers[buffer].array()[p] = data[patternIndex++];
                    if (patternIndex >= patternLength) {
                        patternIndex = 0;
                    }
                }
                value = HexFormat.shorten(HexFormat.toHexString(data));
            }
            // After the fill, odd (high) bytes are ANDed with the chip mask, so CNF83 leaves at
            // most 0x3F there, whatever the pattern or random value was.
            if (maskValue != 0) {
                int p = startFill;
                while (p <= endFill) {
                    if ((p & 0x01) != 0) {
                        ImageBuffers.buffers[buffer].array()[p] &= maskValue;
                    }
                    ++p;
                }
            }
            // The checksum is recomputed over the whole buffer, not just the filled range, and the
            // bit set is cleared.
            long checksum = 0L;
            ImageBuffers.buffers[buffer].rewind();
            for (int b : ImageBuffers.buffers[buffer].array()) {
                checksum += (b & 0xFF);
            }
            ImageBuffers.checksums[buffer] = checksum;
            ImageBuffers.bitSets[buffer].clear();
            return value;
        }

        /**
         * The view refresh and log happen on the UI thread; the log gives the range as entered,
         * not as byte positions.
         */
        protected void showFillResult(String value) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            DeviceMode.values()[buffer].getView().refresh();
            String status = HexFormat.format(buffer, fillValue.getStart(), fillValue.getEnd(), value);
            WPA9n.getLogger().logPlainFormatted(status);
            activityRef.get().setIdle(true);
            activityRef.clear();
        }
    }


    /**
     * * * Interface * *
     */

    public void setIdle(boolean idle) {
        this.idle.set(idle);
    }

    public boolean isIdle() {
        return idle.get();
    }


    /**
     * * * Listeners * *
     */

    class LoadResult {
        /**
         * Filled from the import activity's result extras: cs is the checksum (-1 on failure), tg
         * the target (0 for all buffers, n for buffer n-1), dl the per-buffer lengths (-1 when
         * unused), ms an optional message, and ft the file type.
         */
        private long checksum;
        private int targetBuffer;
        private long[] bufferLengths;

        private String message;
        private int fileType;

        private boolean configRead;

        private int skipOffset;
        private int rangeEnd;

        private long expectedSize;
        private long actualSize;

        private DeviceMode buffer;

        private StringBuilder log;

        LoadResult(Intent data) {

            checksum = data.getLongExtra("cs", -1);
            targetBuffer = data.getIntExtra("tg", -1);
            bufferLengths = data.getLongArrayExtra("dl");
            message = data.getStringExtra("ms");
            fileType = data.getIntExtra("ft", -1);

            rangeEnd = 0;
            skipOffset = 0;
            expectedSize = 0;
            // loadedFile must already be set; both import paths assign it before startFileImport.
            actualSize = loadedFile.length();
            configRead = false;

            log = new StringBuilder("");

        }

        boolean hasChecksum() {
            return checksum != -1;
        }

        boolean isOverall() {
            return targetBuffer == 0;
        }

        /**
         * Must run before isConfig, computeExpected and checkSize, which all read buffer. The
         * buffer name is added to the log, with CONFIG shown as the config label.
         */
        boolean selectBuffer() {
            boolean result = targetBuffer >= 1;
            if (result) {
                buffer = DeviceMode.ofIndex(targetBuffer - 1);
                log.append(" buf=").append(buffer.equals(DeviceMode.CONFIG) ?
                        getString(R.string.label_config_fuse) : buffer.getLabel());
            }
            return result;
        }

        boolean isConfig() {
            return buffer.compareTo(DeviceMode.CONFIG) == 0;
        }

        void logOk() {
            log.append("OK");
        }

        String getLog() {
            return log.toString();
        }

        /**
         * Adds an entry for each buffer the file filled. The userIdBank index is shown as UID, and
         * any other index by its DeviceMode name.
         */
        void appendRanges() {
            log.append(" rng=overall");
            for (int i = 0; i < bufferLengths.length; i++) {
                if (bufferLengths[i] != -1) {
                    log.append(" buf=").append(
                            i == ImageBuffers.BankIndex.userIdBank ? "UID" :
                                    DeviceMode.ofIndex(i).toString());
                    log.append(":").append(bufferLengths[i]).append("b");
                }
            }
        }

        /**
         * Expected size is the buffer size; for CNF08 the first 0x20000 bytes are skipped, so a
         * 0x40000 buffer expects 0x20000 bytes from the file and the logged range starts at
         * 0x20000.
         */
        void computeExpected() {
            expectedSize = buffer.getSize();
            if (ChipConfig.findByCurrentId().equals(ChipConfig.CNF08)) {
                skipOffset = 0x00020000;
                expectedSize -= skipOffset;
            }
        }

        void showLoadedToast() {
            String message = getString(R.string.toast_file_loaded, loadedFile.getName());
            ToastHelper.showInfo(WPAHexView.this, message, Toast.LENGTH_SHORT);
        }

        /**
         * Returns whether a message was shown, so the caller can skip the size check after a
         * warning.
         */
        boolean showWarning() {
            boolean result = message != null;
            if (result) {
                String title = getString(R.string.dlg_buff_warn_title);
                Dialogs.showWarning(WPAHexView.this, title, message);
            }
            return result;
        }

        /**
         * For file type 1 the actual size is the length the importer reported for this buffer, not
         * the file's length on disk. A mismatch warns only when the load check preference is on,
         * with separate underload and overload texts.
         */
        void checkSize() {
            if (fileType == 1) actualSize = bufferLengths[buffer.ordinal()];
            if ((actualSize != expectedSize) && WPAPrefs.isFileLoadCheck(WPAHexView.this)) {
                String title = getString(R.string.dlg_buff_warn_title), message;
                if (actualSize < expectedSize) {
                    message = getString(R.string.dlg_buff_warn_underload_msg, loadedFile.getName());
                } else {
                    message = getString(R.string.dlg_buff_warn_overload_msg,
                            loadedFile.getName(), buffer.getLabel(), actualSize, expectedSize);
                }
                Dialogs.showWarning(WPAHexView.this, title, message);
            }
        }

        void showConfigLoaded() {
            ToastHelper.showInfo(WPAHexView.this, R.string.toast_config_loaded, Toast.LENGTH_SHORT);
        }

        void readConfigSize() {
            expectedSize = ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_BYTES);
            configRead = true;
        }

        /**
         * For a buffer, the log gets the byte count, the range from skipOffset to expectedSize - 1
         * (0x20000 gives end 0x1FFFF, 0 gives end 0), and the checksum in hex. For config only the
         * byte count is logged.
         */
        void finishLog() {
            log.append(":").append(expectedSize).append("b");
            if (!configRead) {
                rangeEnd = expectedSize != 0 ? (int) (expectedSize - 1) : 0;
                log.append(" rng=").append(HexFormat.toHex(skipOffset, "", true)).
                        append(":").append(HexFormat.toHex(rangeEnd, "", true));
                log.append(" chksum=0x").append(HexFormat.toHex(checksum, "", false));
            }
        }

        /**
         * The importer's message, when present, replaces the generic error text in the dialog.
         */
        void showError() {
            log.append(getString(R.string.log_fileops_error));
            String title = getString(R.string.dlg_buff_err_title);
            String text = message == null ? getString(R.string.dlg_buff_err_message) : message;
            Dialogs.showError(WPAHexView.this, title, text);
        }

    }

    /**
     * Maps a drawer tap to an action from the section id (0 file, 1 buffer, 2 options) and the
     * item id within that section, taken from the current tab at tap time.
     */
    class MenuClickListener extends DrawerItemListener implements AdapterView.OnItemClickListener {

        MenuClickListener(DrawerLayout drawerLayout) {
            super(drawerLayout);
        }

        @Override
        public void onSelect(final int position, long rawId) {
            boolean denied = false;
            String deniedState = "";
            String fileOp = "";
            String tag = tabHost.getCurrentTabTag();
            // A null tag means no tab is current and raises CodedException 9102.
            if (tag == null) {
                throw new CodedException(9102);
            }
            currentMode = DeviceMode.valueOf(tag);
            int menuId = getAdapter().getIdAt(position);
            switch (menuId) {
                case 0:    // FileIO
                    switch ((int) rawId) {
                        case 0:    // Load-file
                            log.logPlainFormatted("%s...", HexFormat.getString(R.string.log_fileops_request_load));
                            // On a chip with no config bytes, load and save on the CONFIG tab are
                            // refused; the break leaves only the inner switch, and the warning is
                            // shown after it.
                            if (currentMode.equals(DeviceMode.CONFIG)) {
                                int configBytes = ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_BYTES);
                                if (configBytes == 0) {
                                    fileOp = getString(R.string.dlg_file_ops_token_load);
                                    deniedState = getString(R.string.label_loading);
                                    denied = true;
                                    break;
                                }
                            }
                            FileLoadDialog loadDialog = new FileLoadDialog(200, WPAHexView.this, currentMode);
                            loadDialog.setListener(WPAHexView.this);
                            loadDialog.show();
                            break;
                        case 1:    // Save-file
                            log.logPlainFormatted("%s...", HexFormat.getString(R.string.log_fileops_request_save));
                            if (currentMode.equals(DeviceMode.CONFIG)) {
                                int configBytes = ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_BYTES);
                                if (configBytes == 0) {
                                    fileOp = getString(R.string.dlg_file_ops_token_save);
                                    deniedState = getString(R.string.label_saving);
                                    denied = true;
                                    break;
                                }
                            }
                            FileSaveDialog saveDialog = new FileSaveDialog(100, WPAHexView.this, currentMode);
                            saveDialog.setListener(WPAHexView.this);
                            saveDialog.show();
                            break;
                    }
                    break;
                case 1:    // BufferIO
                    switch ((int) rawId) {
                        case 0:    // Clean-buffer
                            // On the CONFIG tab id 0 is the revert item, while fill and search,
                            // ids 1 and 2, do nothing there.
                            if (!tag.equals(DeviceMode.CONFIG.name())) {
                                showCleanDialog(tag);
                            } else {
                                showRevertDialog();
                            }
                            break;
                        case 1:    // Fill-buffer
                            if (!tag.equals(DeviceMode.CONFIG.name())) {
                                showFillDialog(tag);
                            }
                            break;
                        case 2:    // Search-buffer
                            if (!tag.equals(DeviceMode.CONFIG.name())) {
                                showSearchDialog(tag);
                            }
                            break;
                    }
                    break;
                case 2:
                    Intent intent = null;
                    switch ((int) rawId) {
                        case 0:    // Log
                            intent = new Intent(getApplicationContext(), WPALogViewer.class);
                            break;
                        case 1:    // Settings
                            intent = new Intent(getApplicationContext(), WPAPrefs.class);
                            break;
                        case 2:    // Help
                            intent = new Intent(getApplicationContext(), WPAHelp.class);
                            break;
                        case 3:
                            finish();
                            break;
                    }
                    if (intent != null) startActivity(intent);
                    break;
                default:
                    break;
            }
            // The warning dialog names the chip and the refused operation, and the log line
            // records that no config is present.
            if (denied) {
                Dialogs.showWarning(WPAHexView.this.getContext(), getString(R.string.dlg_warning_title),
                        getString(R.string.dlg_file_ops_cancel_tpl, ByteReader.getFullName(), fileOp));
                log.logPlain(HexFormat.format(getString(R.string.logf_fileops_disabled,
                        deniedState), getString(R.string.log_fileops_no_config)));
            }
        }

    }

    /**
     * Reopens a file from either recent list by importing it into the current tab.
     */
    class FileItemClickListener implements AdapterView.OnItemClickListener {

        private DrawerLayout drawer;

        FileItemClickListener(DrawerLayout drawer) {
            this.drawer = drawer;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileListAdapter adapter = (FileListAdapter) parent.getAdapter();
            FileEntry item = (FileEntry) adapter.getItem(position);
            if (item != null) {
                // Set before startFileImport because LoadResult reads this file's length when the
                // import returns.
                loadedFile = item.getFile();
                startFileImport(item);
            }
            // The drawers close even when the tapped row has no entry.
            drawer.closeDrawers();
        }

    }

    @Override
    public void release() {
        System.gc();
    }

    /**
     * Returns the activity itself, for HexHost users that need a Context.
     */
    @Override
    public Context getContext() {
        return this;
    }

}
