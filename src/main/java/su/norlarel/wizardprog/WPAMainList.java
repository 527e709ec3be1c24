/*
 * Runs the main screen of the app: a tabbed list of devices read from the database, a left drawer
 * holding the shortlist and the device history, a right drawer with a sectioned action menu, and a
 * search box that filters the current tab. onCreate may end the process at once when a launcher
 * start follows a crash, or finish when the activity is not the task root. Otherwise it checks
 * storage, starts the logger and the USB service, and builds the views in a fixed order. On
 * Android M and later, onResume drives the storage permission flow, and onRequestPermissionsResult
 * feeds it through the static flags permissionDenied and workDirReady, which the next onResume
 * reads. The long-press menu on a device row can open the device, add it to the shortlist or show
 * manufacturer info.
 */
package su.norlarel.wizardprog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.wizardprog.mobile.R;

import java.util.ArrayList;

import su.norlarel.wizardprog.usb.USBConnectionService;
import su.norlarel.wp.database.DeviceDatabaseHelper;
import su.norlarel.wp.widgets.TSearchView;

import unnamed.ActionItem;
import unnamed.AppPrefs;
import unnamed.BaseActivity;
import unnamed.CheckLevels;
import android.support.v4.content.ContextCompat;
import unnamed.CursorListAdapter;
import unnamed.Dialogs;
import unnamed.DeviceListView;
import unnamed.DrawerItemListener;
import unnamed.DrawerNavListener;
import android.support.v4.app.ActionBarDrawerToggle;
import unnamed.FavoritesList;
import unnamed.ItemAdapter;
import unnamed.ResultCode;
import unnamed.ScreenSize;
import unnamed.SectionedAdapter;
import unnamed.SelectionList;
import unnamed.SoundEffects;
import unnamed.StorageManager;
import unnamed.SysCounter;
import unnamed.ToastHelper;
import unnamed.FontSpan;
import unnamed.UpdatesDialog;
import unnamed.VendorListAdapter;

/**
 * Главная activity.
 */
@SuppressWarnings("deprecation")
public final class WPAMainList extends BaseActivity {

    /*
     * Right menu item click listener
     * Слушатель нажатий на пункты правого меню
     */
    class RightMenuListener
            extends DrawerItemListener
            implements ListView.OnItemClickListener {

        /**
         * Constructor.
         * Конструктор.
         */
        RightMenuListener(DrawerLayout dl) {
            super(dl);
        }

        /**
         * Runs when a right-menu row is picked. Only rows whose adapter id is 0 are acted on;
         * createRightMenuAdapter builds that section's ItemAdapter with id 0. The case values
         * follow the order of menuIcons and menuTitles, so 3 pairs menu_title_settings with
         * WPAPrefs.
         */
        @Override
        public void onSelect(int pos, long id) {
            Intent intent = null;
            if (getAdapter().getIdAt(pos) == 0) {
                switch ((int) id) {
                    case 0:
                        intent = new Intent(getApplicationContext(),
                                WPALogViewer.class);
                        break;
                    case 1:
                        intent = new Intent(getApplicationContext(),
                                WPATest25.class);
                        break;
                    case 2:
                        intent = new Intent(getApplicationContext(),
                                WPASelfTest.class);
                        break;
                    case 3:
                        intent = new Intent(getApplicationContext(),
                                WPAPrefs.class);
                        break;
                    case 4:
                        intent = new Intent(getApplicationContext(),
                                WPAHelp.class);
                        break;
                    case 5:
                        // This is the same exit rule as in onBackPressed: on M and later with the
                        // reminder preference on, the service reminder dialog replaces the quit
                        // confirmation.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && WPAPrefs.isReminderOn(WPAMainList.this)) {
                            Dialogs.showServiceReminder(WPAMainList.this);
                        } else {
                            Dialogs.showQuitConfirm(WPAMainList.this);
                        }
                        break;
                }
            }

            // The exit case and any id outside 0..5 leave intent null, so no activity is started.
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    /*
     * Final static values
     * Статические целочисленные величины для разных нужд
     */
    private static final String TAG = "WPAMainList";

    /**
     * These flags are static, so they outlive one activity instance inside the process.
     * showStartupTask and showHelpOnStart are read from preferences in onCreate and used up once
     * in onPostResume.
     */
    private static boolean showStartupTask;
    private static boolean showHelpOnStart;
    /**
     * Set when onPostResume starts the help screen, so that the next onPostResume, on return from
     * help, clears it instead of showing the expert toast.
     */
    private static boolean helpLaunched;
    /**
     * Set by onRequestPermissionsResult when the storage permission is denied. onResume then shows
     * the fatal no-permission dialog instead of asking again, and clears the flag.
     */
    private static boolean permissionDenied;

    /**
     * False when the logger failed to start or after the permission was just granted. onResume
     * then creates the work dir and restores the log, and installs the crash handler only while
     * this is true.
     */
    private static boolean workDirReady;

    /**
     * Selection list
     * Список истории выбора устройств
     */
    private static SelectionList devHistoryManager;
    /**
     * Shortlist
     * Список избранных устройств
     */
    private static FavoritesList shortlistManager;

    /*
     * Click actions numbers and icons IDs
     * Номера действий и ID иконок для стартового меню
     */
    private static final int[] menuIcons =
            {
                    R.drawable.ic_drw_menu_log,
                    R.drawable.ic_drw_menu_25,
                    R.drawable.ic_drw_menu_test,
                    R.drawable.ic_drw_menu_settings,
                    R.drawable.ic_drw_menu_help,
                    R.drawable.ic_drw_menu_exit
            };

    /**
     * The order must match menuIcons and the case values in RightMenuListener.onSelect, because
     * buildMenuItems pairs both arrays by index.
     */
    private static final int[] menuTitles =
            {
                    R.string.menu_title_log,
                    R.string.menu_title_25,
                    R.string.menu_title_test,
                    R.string.menu_title_settings,
                    R.string.menu_title_help,
                    R.string.menu_title_exit
            };

    /**
     * Taking the minimum means an extra entry in either array is left out of the menu, so neither
     * array is read past its end.
     */
    private static final int menuCount =
            Math.min(menuIcons.length, menuTitles.length);

    /*
     * Section titles and icons names IDs
     * Названия и иконки разделов правого меню
     */
    private static final int[] sectionTitles =
            {
                    R.string.menu_section_title_options
            };
    /**
     * Each section index also needs an adapter in createRightMenuAdapter's array, which currently
     * holds one.
     */
    private static final int[] sectionIcons =
            {
                    R.drawable.ic_drw_actions
            };

    /**
     * The loops in buildMenuItems and createRightMenuAdapter both run up to this count.
     */
    private static final int sectionCount =
            Math.min(sectionTitles.length, sectionIcons.length);

    /**
     * External start.
     * Внешний запуск.
     */
    private boolean exitingFromLauncher;

    /**
     * The storage check from onCreate is kept here so that onResume can report its warning and
     * show the low-space dialog.
     */
    private StorageManager.StorageState launchInfo;

    /**
     * Context menu cursor.
     * Курсор для контекстного меню.
     */
    private Cursor contextCursor;
    /**
     * Filled by onContextItemSelected, either with the row cursor or with a fresh vendor query.
     * onDestroy closes it together with contextCursor when they are still open.
     */
    private Cursor selectedCursor;

    /**
     * Сontent page list
     * Список вкладок с содержимым
     */
    private ArrayList<DeviceListView> tabContents =
            new ArrayList<DeviceListView>();
    /**
     * Cursor Adapters for Tabs
     * Адаптеры курсоров для вкладок
     */
    private ArrayList<CursorListAdapter> tabCursorAdapters =
            new ArrayList<CursorListAdapter>();
    /**
     * Cursors for Tabs
     * Курсоры для адаптеров вкладок
     */
    private ArrayList<Cursor> tabCursors = new ArrayList<Cursor>();

    /*
     * Ресурсы и структуры для работы боковых списков
     */
    /**
     * Section headers of the right menu
     * Заголовки разделов правого меню
     */
    private ArrayList<ActionItem> rightMenuSections =
            new ArrayList<ActionItem>();
    /**
     * Items that build right menu
     * Элементы правого стартового меню
     */
    private ArrayList<ActionItem> rightMenuItems =
            new ArrayList<ActionItem>();

    /**
     * Last back click time
     * Время последнего нажатия Назад
     */
    private long lastBackPressTime;

    /*
     * Ресурсы для стилизации элементов отображения
     */
    private FontSpan titleFont;
    /**
     * titleFont styles the tab titles; this colored copy styles the context menu header.
     */
    private FontSpan titleFontColored;

    /*
     * Объекты для управления элементами макета
     */
    private DrawerLayout drawerLayout;
    private View leftDrawerView;
    private ListView devHistoryList;
    private ListView shortlistList;
    private View rightMenuView;
    private ListView rightMenuList;
    /**
     * Links the drawer layout with the action bar home button. Both onOptionsItemSelected and the
     * drawer listener go through it.
     */
    private ActionBarDrawerToggle drawerToggle;
    private ActionBar actionBar;
    /**
     * Assigned from setupTabs' return value in initViews. The tab touch listeners read this field
     * only when a touch happens, which is after it is set.
     */
    private TabHost tabHost;

    /**
     * Application create.
     * Создание.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After a recorded crash, a fresh start from the launcher clears the crash flag and ends
        // the whole process instead of showing any UI. Intents from other sources carry on
        // normally.
        if (AppPrefs.hadLastCrash()) {
            Intent intent = getIntent();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(intent.getAction())) {
                AppPrefs.setLastCrash(false);
                exitingFromLauncher = true;
                finish();
                // killProcess and the exit code 10 end the process. The return is reached only if
                // they do not.
                Process.killProcess(Process.myPid());
                System.exit(10);
                return;
            }
        }

        // The theme is set before super.onCreate so that it applies to the window created there.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // A launcher start while another activity is the task root just finishes. The user returns
        // to the existing task instead of getting a second main list on top of it.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(intent.getAction())) {
                exitingFromLauncher = true;
                finish();
                return;
            }
        }

        // Each creation starts from no denial and assumes a ready work dir. The logger start below
        // can turn workDirReady false.
        permissionDenied = false;
        workDirReady = true;

        launchInfo = WPA9n.getStorage().checkStorage();

        // exitingFromLauncher takes the value of isBlocked(), and the logger is initialised only
        // when that value is false. When it is true, onResume only reports the storage warning,
        // and onDestroy skips the cursor cleanup and the logger shutdown.
        if (applyLaunchInfo(launchInfo)) {
            workDirReady = WPA9n.getLogger().start();
        }

        // Both values are one-shot preferences. onPostResume clears them after showing the update
        // dialog or the help screen.
        showStartupTask = AppPrefs.isDbUpdateNoted();
        showHelpOnStart = AppPrefs.isAdEnabled();
        helpLaunched = false;

        // With readAgain false, the XML defaults are written only if they have never been applied
        // before, so they do not overwrite values the user changed.
        PreferenceManager.setDefaultValues(this, R.xml.wp_prefs, false);

        SysCounter.resetCounters();

        // The action string tells the service that the main activity has started. Any handling of
        // it lives in USBConnectionService.
        Intent usbIntent = new Intent(this, USBConnectionService.class);

        usbIntent.setAction("su.norlarel.wizardprog.USB_ACTIVITY_RUN");

        // From Android O on, a service started from the app must go through
        // startForegroundService. The service then has to call startForeground soon after, or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(usbIntent);
        } else {
            startService(usbIntent);
        }

        // The layout must be in place before initViews, because every view lookup there depends on
        // it.
        setContentView(R.layout.al00_main_root);
        initViews();
    }

    /**
     * Activity resume actions on back.
     * Действия при возврате в Activity.
     */
    @SuppressLint({
            "InlinedApi",
            "NewApi"
    })
    @Override
    protected void onResume() {
        super.onResume();

        // When storage is blocked, resuming only reports the storage message and shows the
        // low-space dialog. The permission flow and the crash handler are skipped.
        if (exitingFromLauncher) {
            if (launchInfo.hasWarning()) {
                ResultCode.FAILURE.withMessage(launchInfo.getMessage()).report();

                showLowSpaceDialog();
            }
        } else {
            // Runtime permissions exist only from Android M on. Older versions skip straight to
            // the crash handler check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getApplicationContext().checkSelfPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                int permitCheck =
                        getApplicationContext()
                                .checkSelfPermission(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Trace of the flow: on first start there is no rationale and no denial, so the
                // permissions are requested. A denial sets permissionDenied, and on the next
                // resume either the rationale dialog (when the system wants one) or the fatal
                // no-permission dialog appears.
                if (permitCheck != PackageManager.PERMISSION_GRANTED) {
                    if (!shouldShowRequestPermissionRationale(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        if (permissionDenied) {
                            showNoPermissionDialog();
                        } else {
                            // Request code 147 is matched in onRequestPermissionsResult; other
                            // codes are ignored there.
                            requestPermissions(
                                    new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    },
                                    147);
                        }

                        // Clearing the flag after each pass makes a given denial lead to the fatal
                        // dialog once.
                        permissionDenied = false;
                    } else {
                        showPermissionRationale();
                    }
                } else if (!workDirReady) {

                    if (!WPA9n.getStorage().createWorkDir()) {
                        throw new RuntimeException(
                                "Work dir structure is absent!");
                    }

                    // workDirReady turns true only when the log is restored. After a failure, the
                    // next resume tries again.
                    if (WPA9n.getLogger().restoreLog()) {
                        workDirReady = true;
                    }
                }
            }
        }

        // Runs on every resume that meets both conditions, not only the first one.
        if (workDirReady && !exitingFromLauncher) {
            WPA9n.installCrashHandler();
        }
    }

    /**
     * Clean memory.
     * Освобождение памяти.
     */
    @Override
    public void onDestroy() {
        // Cleanup is skipped whenever exitingFromLauncher is true. That covers the early finishes
        // in onCreate, where no views or cursors were made, and also the blocked-storage start.
        if (!exitingFromLauncher) {
            for (int i = 0;
                    i < tabCursors.size();
                    i++) {
                // Each tab cursor from loadTabContents is closed before its list view, and both
                // lists are emptied so the activity keeps no references to them.
                tabCursors.get(i).close();
            }
            tabCursors.clear();
            for (int i = 0;
                    i < tabContents.size();
                    i++) {
                tabContents.get(i).close();
            }
            tabContents.clear();

            // Either cursor may never have been set if no context menu was used. The isClosed
            // check avoids closing one twice.
            if (contextCursor != null) {
                if (!contextCursor.isClosed()) {
                    contextCursor.close();
                }
            }

            if (selectedCursor != null) {
                if (!selectedCursor.isClosed()) {
                    selectedCursor.close();
                }
            }

            // The logger is stopped after the cursors are released.
            WPA9n.getLogger().stop();
        }

        super.onDestroy();
    }

    /**
     * Показ действия полученного Intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Shows the action of each intent delivered to the already running activity as a long
        // toast.
        ToastHelper.showInfo(this, intent.getAction(),
                Toast.LENGTH_LONG);
    }

    /**
     * Startup dialogs and help.
     * Стартовые диалоги и справка.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The static flag and the stored preference are both cleared before the dialog is shown,
        // so the update dialog appears once per noted database update.
        if (showStartupTask) {
            showStartupTask = false;
            AppPrefs.setDbUpdateNoted(false);

            new UpdatesDialog(this, 1).show();
        }

        // Trace: with help pending, the help screen starts and helpLaunched is set. On return,
        // onPostResume finds no pending help and helpLaunched true, so it takes the last branch
        // and clears the flag without a toast. Later resumes show the expert toast.
        if (showHelpOnStart) {
            showHelpOnStart = false;
            AppPrefs.setAdEnabled(false);

            Intent intent =
                    new Intent(getApplicationContext(),
                            WPAHelp.class);
            intent.putExtra("wpea", "wpea");

            helpLaunched = true;
            startActivity(intent);
        } else if (!helpLaunched) {
            ToastHelper.showExpert(this, Toast.LENGTH_LONG);

            helpLaunched = false;
        } else {
            helpLaunched = false;
        }
    }

    /**
     * Back button actions.
     * Действия при нажатии Назад.
     */
    @Override
    public void onBackPressed() {
        // An open drawer takes precedence: Back only closes it.
        if (drawerLayout.isDrawerOpen(leftDrawerView)
                || drawerLayout.isDrawerOpen(rightMenuView)) {
            drawerLayout.closeDrawers();

            return;
        }

        int curTabNum = tabHost.getCurrentTab();

        // The current tab handles Back first. A false result ends here; only true lets the exit
        // logic below run.
        if (!tabContents.get(curTabNum).onBackPressed()) {
            return;
        }

        // Exit needs two presses within 2000 ms. Example: a press at t=10000 only shows the
        // warning toast; a press at t=11500 passes 12000 > 11500 and opens the quit dialog or the
        // reminder dialog.
        if ((lastBackPressTime + 2 * 1000) > System.currentTimeMillis()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && WPAPrefs.isReminderOn(this)) {
                Dialogs.showServiceReminder(this);
            } else {
                Dialogs.showQuitConfirm(this);
            }
        } else {
            ToastHelper.showWarning(this,
                    R.string.toast_exit_alarm,
                    Toast.LENGTH_SHORT);
        }

        // The time is updated on every press that gets this far, including the one that opens the
        // dialog.
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Options menu creation.
     * Создание опций внутри меню.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_list_actionbar, menu);
        // The search box is configured after inflation because it is looked up through the
        // inflated action_search item.
        setupSearch(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The toggle consumes the home button and opens or closes the left drawer. The right
        // drawer is closed so that both drawers are never open at once.
        if (drawerToggle.onOptionsItemSelected(item)) {
            if (drawerLayout.isDrawerOpen(rightMenuView)) {
                drawerLayout.closeDrawer(rightMenuView);
            }

            result = true;
        } else {
            switch (item.getItemId()) {
                // The action_more item toggles the right menu and closes the left drawer first.
                case R.id.action_more:

                    if (drawerLayout.isDrawerOpen(leftDrawerView)) {
                        drawerLayout.closeDrawer(leftDrawerView);
                    }

                    if (drawerLayout.isDrawerOpen(rightMenuView)) {
                        drawerLayout.closeDrawer(rightMenuView);
                    } else {
                        drawerLayout.openDrawer(rightMenuView);
                    }

                    result = true;

                    break;
                default:
                    result = super.onOptionsItemSelected(item);

                    break;
            }
        }

        return result;
    }

    /**
     * Создание контекстного меню
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Only the device list view gets a context menu; other registered views are ignored.
        if (v.getId() != R.id.v00_lst_database_view) {
            return;
        }

        ListView lv = (ListView) v;

        CursorListAdapter adapter =
                (CursorListAdapter) lv.getAdapter();
        // The adapter's view type becomes the group id of every added item. onContextItemSelected
        // reads it back to choose the cursor source. Type 0 leaves the menu empty.
        int menuNum = adapter.getViewType();
        AdapterView.AdapterContextMenuInfo cmi =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Kept in a field and closed in onDestroy. It is positioned at the pressed row, so the
        // title and "cc" below come from that row.
        contextCursor = (Cursor) adapter.getItem(cmi.position);

        if (menuNum == 0) {
            menu.clear();

            return;
        }

        String title =
                contextCursor.getString(
                        contextCursor.getColumnIndex("dd"));

        menu.add(menuNum, 101, 0,
                R.string.a00_ctx_menu_select);
        menu.add(menuNum, 102, 1,
                R.string.a00_ctx_menu_hold);

        // The manufacturer info item appears only for rows whose "cc" value is below 4.
        if (contextCursor.getInt(contextCursor.getColumnIndex(
                "cc")) < 4) {
            menu.add(menuNum, 201, 2,
                    R.string.a00_ctx_menu_mfc_info);
        }

        // The header uses the colored bundled font from initFonts.
        menu.setHeaderTitle(titleFontColored.toSpannable(title));

        return;
    }

    /**
     * Context menu action to seek device.
     * Действие из контекстного меню для поиска устройства.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo acmi =
                (AdapterView.AdapterContextMenuInfo)
                        item.getMenuInfo();

        int groupId = item.getGroupId();

        // The list and its adapter are found through the pressed row view's parent, since the menu
        // item carries only position and id.
        ListView lv = (ListView) acmi.targetView.getParent();
        CursorListAdapter adapter =
                (CursorListAdapter) lv.getAdapter();

        // Group 0 reads from the adapter's row cursor. Any other group queries the vendors for the
        // device id, which gives a new cursor that must be moved to its first row before use.
        if (groupId == 0) {
            selectedCursor = (Cursor) adapter.getItem(acmi.position);
        } else {
            selectedCursor =
                    WPA9n.getDbHelper()
                            .queryVendorsForDevice((int) acmi.id);
        }

        switch (item.getItemId()) {
            // 101 opens the device by id, 102 adds the id to the shortlist, and 201 shows the
            // "yy", "zz" and "wtf" columns of selectedCursor in the manufacturer dialog.
            case 101:
                WPA9n.launchActivity(this, (int) acmi.id);

                break;
            case 102:
                selectedCursor.moveToFirst();

                ToastHelper.showInfo(this, R.string.toast_shortlist_add_device,
                        Toast.LENGTH_SHORT);

                shortlistManager.addItem((int) acmi.id);

                break;
            case 201:
                // Only the freshly queried vendor cursor needs moving; the row cursor is already
                // on the pressed row.
                if (groupId != 0) {
                    selectedCursor.moveToFirst();
                }

                Dialogs.showManufacturerInfo(this,
                        selectedCursor.getString(
                                selectedCursor.getColumnIndex("yy")),
                        selectedCursor.getString(
                                selectedCursor.getColumnIndex("zz")),
                        selectedCursor.getInt(
                                selectedCursor.getColumnIndex("wtf")));

                break;
            default:
                // Items this activity did not add go to the base class.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /*
     * Обработчик кнопки из XML: имитирует нажатие Назад
     */
    public void doUp(View v) {
        // Sends a down and up pair like the hardware key, so the button goes through onBackPressed
        // with its drawer, tab and double-press rules.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_BACK));
    }

    /**
     * Stores the blocked state in exitingFromLauncher and returns its negation, so the caller goes
     * on with logger setup only when storage is usable.
     */
    private boolean applyLaunchInfo(StorageManager.StorageState state) {
        exitingFromLauncher = state.isBlocked();

        return !exitingFromLauncher;
    }

    /**
     * Styled fonts initialize.
     * Инициализация стилизованных шрифтов.
     */
    private void initFonts() {
        // Both spans load the same bundled font asset. This plain one styles the tab titles in
        // createTabIndicator.
        titleFont = new FontSpan(this, "wpb.ttf");

        /*
         * Colored font for the context menu title
         * Цветной шрифт для заголовка контекстного меню
         */
        titleFontColored =
                new FontSpan(this, "wpb.ttf")
                        .setColor(ContextCompat.getColor(this, R.color.main_blue));
    }

    /**
     * Layout elements link.
     * Связывание с элементами макета.
     */
    private void initViews() {
        // Fonts come first because setupTabs calls createTabIndicator, which needs titleFont.
        initFonts();

        drawerLayout =
                (DrawerLayout) findViewById(R.id.rv00_main_drawer_layout);
        /* left side menu */
        leftDrawerView =
                findViewById(R.id.rv99_drw_left_list);
        shortlistList =
                (ListView) findViewById(R.id.v99_lst_drw_l_01_list);
        devHistoryList =
                (ListView) findViewById(R.id.v99_lst_drw_l_02_list);
        /* main action menu */
        rightMenuView =
                findViewById(R.id.rv99_drw_right_menu);
        rightMenuList =
                (ListView) findViewById(R.id.v99_lst_drw_r_sectioned_menu);

        // The order matters. setupDrawers needs the list views found above. loadTabContents
        // updates which selection modes are available and binds their views, and setupTabs then
        // builds tabs for exactly those modes.
        setupActionBar();
        setupDrawers();
        loadTabContents();
        tabHost =
                setupTabs((TabHost) findViewById(R.id.v00_tabhost));

    }

    /**
     * Tabs create.
     * Создание вкладок.
     */
    private TabHost setupTabs(TabHost tabHost) {
        // A TabHost taken from the layout needs setup() before tabs can be added.
        tabHost.setup();

        for (CheckLevels.SelectionMode filter
                : CheckLevels.SelectionMode.values()) {
            // Only available modes get a tab, so tab index i counts available modes only and
            // matches the index in tabContents.
            if (filter.isAvailable()) {
                tabHost.addTab(
                        tabHost.newTabSpec(filter.name())
                                .setIndicator(createTabIndicator(tabHost, filter))
                                .setContent(filter.getContentId()));
            }
        }

        /*
         * Tab change listener
         * Слушатель смены вкладки
         */
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String id) {
                // Changing tabs resets every tab, which drops any search filter, and plays the tab
                // sound.
                refreshAllTabs();

                SoundEffects.play(SoundEffects.TYPE);
            }
        });

        // Worked once, here, from the current screen size; see computeTabWidth.
        int tabWidth = computeTabWidth();

        int i = 0;
        for (CheckLevels.SelectionMode filter
                : CheckLevels.SelectionMode.values()) {
            if (!filter.isAvailable()) {
                continue;
            }

            // The tab widget's child i is the indicator of the i-th added tab, because the loop
            // skips the same unavailable modes as the one above.
            View tabBaseView =
                    tabHost.getTabWidget().getChildAt(i);
            tabBaseView.getLayoutParams().width = tabWidth;
            // The mode name is stored as the tag.
            tabBaseView.setTag(filter.name());
            final int tabNum = i;
            // The listener returns true for every event. TabHost's own click handling never runs,
            // and the tab is switched by hand on ACTION_DOWN.
            tabBaseView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // The tab can take focus only while it is pressed. On release it loses
                        // focus again.
                        v.setFocusableInTouchMode(false);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setFocusableInTouchMode(true);
                        v.setSoundEffectsEnabled(false);

                        // Tabs are packed: the tab's index counts only the available modes.
                        // The target tab's back handling runs before it becomes current.
                        tabContents.get(tabNum).onBackPressed();
                        WPAMainList.this.tabHost.setCurrentTab(tabNum);

                        v.performClick();
                    }

                    return true;
                }
            });

            i++;
        }

        /* Установка первой вкладки активной */
        tabHost.setCurrentTab(0);

        return tabHost;
    }

    /**
     * Tab width.
     * Расчет ширины вкладки.
     *
     * @return tab width
     */
    private int computeTabWidth() {
        // The density is the number of pixels per dp (dpi / 160).
        float density =
                getResources().getDisplayMetrics().densityDpi / 160f;
        float width = ScreenSize.getWidth(this);
        int tabs;

        // A screen at least 480 dp wide gets 3 tab widths, a narrower one 2.
        if (width / density - 480 >= 0) {
            tabs = 3;
        } else {
            tabs = 2;
        }

        // Example: 1080 px wide at 480 dpi gives density 3 and 360 dp, so 2 tabs. The width is
        // then 1080/2 - 3*1080/20 = 540 - 162 = 378 px.
        return (int)
                (width / tabs - density * width / (10 * tabs));
    }

    /**
     * Create a custom tab view to allow full control over text
     * and font colors.
     *
     * Создание вкладок, которые позволяют контролировать цвет текста и шрифт
     *
     * @param host
     *         host
     * @param filter
     *         search filter
     *
     * @return view
     */
    @SuppressLint("InflateParams")
    private View createTabIndicator(TabHost host,
                                    CheckLevels.SelectionMode filter) {
        int nameResourceId = filter.getTitleRes();
        int iconResourceId = filter.getIconRes();
        LayoutInflater inflater =
                LayoutInflater.from(host.getContext());
        // With a null parent, the layout attributes of the XML root are not applied. The width is
        // set later in setupTabs.
        View indicator =
                inflater.inflate(R.layout.wl00_main_tab_host, null);

        /* tab title */
        TextView tabName =
                (TextView) indicator.findViewById(R.id.v00_txt_tab_title);
        tabName.setText(
                titleFont.toSpannable(getString(nameResourceId)));

        /* tab icon */
        ImageView tabIcon =
                (ImageView) indicator.findViewById(R.id.v00_img_tab_ic);
        tabIcon.setImageDrawable(ContextCompat.getDrawable(this, iconResourceId));

        return indicator;
    }

    /**
     * Menu builder.
     * Создание меню.
     */
    private void buildMenuItems() {
        // Both lists are cleared first so that a repeat call does not add items twice. Each
        // ActionItem gets its array index as id.
        rightMenuItems.clear();
        int i;

        for (i = 0; i < menuCount; i++) {
            rightMenuItems.add(new ActionItem(i,
                    ContextCompat.getDrawable(this, menuIcons[i]),
                    getString(menuTitles[i])));
        }

        rightMenuSections.clear();

        for (i = 0; i < sectionCount; i++) {
            rightMenuSections.add(new ActionItem(i,
                    ContextCompat.getDrawable(this, sectionIcons[i]),
                    getString(sectionTitles[i])));
        }
    }

    /**
     * Action bar stylizing.
     * Стилизация панели действий.
     */
    private void setupActionBar() {
        // The action bar may be missing for the current theme, and then none of the styling below
        // is done.
        actionBar = getActionBar();

        if (actionBar == null) {
            return;
        }

        // OR-ing keeps the current display options and adds the custom view flag.
        actionBar.setDisplayOptions(
                actionBar.getDisplayOptions() |
                        ActionBar.DISPLAY_SHOW_CUSTOM);

        ImageView iconView = new ImageView(actionBar.getThemedContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_START);
        // A match with the SW320DP test size selects the smaller logo drawable.
        iconView.setImageResource(ScreenSize.SW320DP.isMatchingTestSize()
                ? R.drawable.wp : R.drawable.wizardprog);
        iconView.setLayoutParams(
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER_VERTICAL | Gravity.LEFT));
        actionBar.setCustomView(iconView);

        // The title is hidden and the home button is shown as up, which the drawer toggle uses as
        // its indicator.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Drawers creating.
     * Создание ящиков.
     */
    private void setupDrawers() {
        // The right menu items must exist before setupRightMenu builds its adapter.
        buildMenuItems();

        drawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout,
                        R.drawable.ic_drawer,
                        R.string.token_drawer_open,
                        R.string.token_drawer_close);

        // syncState sets the indicator to match the drawer's state.
        drawerToggle.syncState();
        drawerToggle.setDrawerIndicatorEnabled(true);

        // With the toggle as listener, the home indicator follows the opening and closing of the
        // drawers.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_left_shadow,
                Gravity.START);
        drawerLayout.setDrawerShadow(R.drawable.drawer_right_shadow,
                Gravity.END);

        setupLeftDrawer();
        setupRightMenu();
    }

    /**
     * Left drawer creating.
     * Создание дополнительного левого бокового меню.
     */
    private void setupLeftDrawer() {
        // Posted so that it runs after layout, when the view has DrawerLayout params. The width is
        // 80% of the screen when the SW320DP test matches, else 60%. A 720 px screen gives 576 or
        // 432 px.
        leftDrawerView.post(new Runnable() {
            @Override
            public void run() {
                DrawerLayout.LayoutParams params =
                        (DrawerLayout.LayoutParams) leftDrawerView.getLayoutParams();

                params.width =
                        (int) (ScreenSize.getWidth(WPAMainList.this)
                                * (ScreenSize.SW320DP.isMatchingTestSize()
                                ? 0.8f : 0.6f));
                leftDrawerView.setLayoutParams(params);
            }
        });

        // The static managers are loaded anew on each creation and attached to this activity
        // instance.
        devHistoryManager = SelectionList.load();
        devHistoryManager.attach(this);

        shortlistManager =
                FavoritesList.load();
        shortlistManager.attach(this);

        // One listener serves both left lists.
        DrawerNavListener internalListener =
                new DrawerNavListener(this, drawerLayout, null);

        /* left drawer shortlist section */
        shortlistList.setOnItemClickListener(internalListener);
        shortlistList.setAdapter(shortlistManager.getAdapter());
        TextView emptyMark =
                (TextView) leftDrawerView.findViewById(R.id.v99_txt_drw_l_empty_01_section);
        // The empty view is shown in place of the list while it has no rows.
        shortlistList.setEmptyView(emptyMark);

        ImageButton cleanButton =
                (ImageButton) leftDrawerView.findViewById(
                        R.id.v99_imb_drw_l_clean_01_section);
        shortlistManager.bindButton(this, cleanButton, null);
        ((TextView) leftDrawerView.findViewById(
                R.id.v99_txt_drw_l_title_01_section))
                .setText(getString(
                        R.string.menu_section_title_shortlist));
        ((ImageView) leftDrawerView.findViewById(
                R.id.v99_img_drw_l_ic_01_section))
                .setImageResource(R.drawable.ic_drw_favorites);

        /* left drawer device history section */
        devHistoryList.setOnItemClickListener(internalListener);
        // The history section is wired in the same way as the shortlist, with its own empty view,
        // clean button, title and icon.
        devHistoryList.setAdapter(devHistoryManager.getAdapter());
        emptyMark =
                (TextView) leftDrawerView.findViewById(R.id.v99_txt_drw_l_empty_02_section);
        devHistoryList.setEmptyView(emptyMark);

        cleanButton =
                (ImageButton) leftDrawerView.findViewById(
                        R.id.v99_imb_drw_l_clean_02_section);
        devHistoryManager.bindButton(this, cleanButton, null);
        ((TextView) leftDrawerView.findViewById(
                R.id.v99_txt_drw_l_title_02_section))
                .setText(getString(
                        R.string.menu_section_title_dev_history));
        ((ImageView) leftDrawerView.findViewById(
                R.id.v99_img_drw_l_ic_02_section))
                .setImageResource(
                        R.drawable.ic_drw_history_clock);
    }

    /**
     * Start menu creating.
     * Создание стартового меню.
     */
    private void setupRightMenu() {
        // The right drawer is sized in the same way as the left one: 85% of the screen width when
        // the SW320DP test matches, else 70%.
        rightMenuView.post(new Runnable() {
            @Override
            public void run() {
                DrawerLayout.LayoutParams params =
                        (DrawerLayout.LayoutParams) rightMenuView.getLayoutParams();

                params.width =
                        (int) (ScreenSize.getWidth(WPAMainList.this)
                                * (ScreenSize.SW320DP.isMatchingTestSize()
                                ? 0.85f : 0.7f));
                rightMenuView.setLayoutParams(params);
            }
        });

        rightMenuList.setAdapter(createRightMenuAdapter());
        rightMenuList.setOnItemClickListener(
                new RightMenuListener(drawerLayout));
    }

    /**
     * Pairs each section header with the adapter of the same index. The adapters array has one
     * entry, so sectionCount must not go beyond it.
     */
    private SectionedAdapter createRightMenuAdapter() {
        // menu items adapter
        Adapter[] adapters = new Adapter[] {
                new ItemAdapter(0, rightMenuItems, getBaseContext())
        };

        // sectioned adapter
        SectionedAdapter mSectionedAdapter =
                new SectionedAdapter(getBaseContext());

        for (int i = 0; i < sectionCount; i++) {
            mSectionedAdapter.addSection(rightMenuSections.get(i),
                    adapters[i]);
        }

        return mSectionedAdapter;
    }

    /**
     * Content tabs creating.
     * Создание контента на вкладках.
     */
    private void loadTabContents() {
        // All three lists are emptied so that the index-based adds below start at 0.
        tabCursorAdapters.clear();
        tabContents.clear();
        tabCursors.clear();

        int i = 0;
        DeviceDatabaseHelper dbHelper =
                WPA9n.getDbHelper();
        // Availability is updated from the codes in the database before the loop, so modes with no
        // data get no tab.
        CheckLevels.SelectionMode.updateAvailability(dbHelper.getDistinctCodes());

        for (CheckLevels.SelectionMode item
                : CheckLevels.SelectionMode.values()) {
            if (!item.isAvailable()) {
                continue;
            }

            // The three lists share the packed index i. DeviceListView also gets the mode's
            // ordinal, which counts every mode.
            tabCursors.add(i, dbHelper.queryByFilter(item));
            tabCursorAdapters.add(i,
                    new VendorListAdapter(this, tabCursors.get(i)));
            tabContents.add(i, new DeviceListView(this, item.ordinal(),
                    tabCursorAdapters.get(i)));

            // Registering the list routes its long presses to onCreateContextMenu.
            registerForContextMenu(
                    tabContents.get(i).getListView());

            // i grows only for modes that got a tab, keeping the lists packed.
            item.bindView(tabContents.get(i++));
        }
    }

    /**
     * Create a search box in the menu bar.
     * Создание панели для поиска в виде меню.
     *
     * @param menu
     *         menu
     */
    private void setupSearch(Menu menu) {
        MenuItem searchItem =
                menu.findItem(R.id.action_search);
        TSearchView searchView =
                (TSearchView) searchItem.getActionView();

        // Without the custom action view, search stays unconfigured.
        if (searchView == null) {
            return;
        }

        searchView.setQueryHint(
                getString(R.string.a00_search_query_hint));
        searchView.setFocusable(true);
        searchView.setFocusableInTouchMode(true);

        searchView.setOnQueryTextListener(
                new TSearchView.QueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submit and each text change both filter the current tab. Returning false
                        // leaves the view's default handling in place.
                        filterCurrentTab(query);

                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        filterCurrentTab(newText);

                        return false;
                    }
                });

        searchView.setOnCloseListener(
                new TSearchView.CloseListener() {
                    @Override
                    public boolean onClose() {
                        // Closing search resets every tab and brings the logo back.
                        refreshAllTabs();
                        actionBar.getCustomView().setVisibility(View.VISIBLE);

                        return false;
                    }
                });

        searchView.setOnSearchClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While search is open, the logo is hidden and any open drawer is closed.
                        actionBar.getCustomView().setVisibility(View.GONE);

                        if (drawerLayout.isDrawerOpen(leftDrawerView)
                                || drawerLayout.isDrawerOpen(rightMenuView)) {
                            drawerLayout.closeDrawers();
                        }
                    }
                });

        searchView.setKeyboardSwitchingHandler(
                new TSearchView.KeyboardSwitchingHandler() {

                    @Override
                    public void onKeyboardSwitch(View view, boolean shown) {
                        RelativeLayout.LayoutParams thParams =
                                (RelativeLayout.LayoutParams)
                                        tabHost.getLayoutParams();

                        // With the keyboard shown, the tab host shrinks by the keyboard height.
                        // Example: 1600 px minus 700 px gives 900 px. When the keyboard hides, the
                        // height goes back to match parent.
                        if (shown) {
                            int fullHeight = tabHost.getHeight();
                            int keyboardHeight =
                                    ((TSearchView) view)
                                            .getKeyboardHeight();

                            thParams.addRule(RelativeLayout.ABOVE,
                                    RelativeLayout.TRUE);
                            thParams.height = fullHeight - keyboardHeight;
                        } else {
                            thParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        }

                        tabHost.setLayoutParams(thParams);
                    }

                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        TSearchView v = (TSearchView) view;
                        String query = v.getQuery().toString();

                        // When focus returns with a non-empty query, the query is submitted again
                        // so that the current tab is filtered. Losing focus with an empty query
                        // resets all tabs.
                        if (hasFocus) {
                            if (!query.equals("")) {
                                v.setQuery(query, true);
                            }
                        } else {
                            if (query.equals("")) {
                                refreshAllTabs();
                            }
                        }
                    }

                });
    }

    /**
     * Filters the current tab.
     * Фильтрация контента текущей вкладки.
     *
     * @param query
     *         query text
     */
    private void filterCurrentTab(String query) {
        // The current tab index is the packed index into tabContents.
        int curTabNum = tabHost.getCurrentTab();

        tabContents.get(curTabNum).applyFilter(query);
    }

    /**
     * Refreshes all tabs.
     * Обновление всех вкладок.
     */
    private void refreshAllTabs() {
        // Every tab is reset, not just the current one, since the current tab may have changed
        // since it was filtered.
        for (int i = 0;
             i < tabContents.size();
             i++) {

            tabContents.get(i).reset();
        }
    }

    private void showLowSpaceDialog() {
        Dialogs.showCritical(this,
                getString(R.string.dlg_w_low_space_title),
                getString(R.string.dlg_w_low_space_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // The dialog's only action ends the process with exit code 2.
                        dialog.cancel();

                        finish();
                        Process.killProcess(Process.myPid());
                        System.exit(2);
                    }
                });
    }

    private void showNoPermissionDialog() {
        Dialogs.showCritical(this,
                getString(R.string.dlg_w_no_permit_title),
                getString(R.string.dlg_w_no_permit_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // The logger is stopped here, because killing the process right after
                        // finish does not wait for onDestroy.
                        WPA9n.getLogger().stop();

                        finish();
                        Process.killProcess(Process.myPid());
                        System.exit(2);
                    }
                });
    }

    @SuppressLint({
            "NewApi",
            "InlinedApi"
    })
    private void showPermissionRationale() {
        // Yes asks for both permissions again with the same request code. No stops the logger and
        // ends the process.
        Dialogs.showChoice(this,
                getString(R.string.dlg_w_exp_permit_title),
                getString(R.string.dlg_w_exp_permit_message),
                R.string.label_yes,
                R.string.label_no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions(
                                new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                },
                                147);
                    }
                },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        WPA9n.getLogger().stop();

                        finish();
                        Process.killProcess(Process.myPid());
                        System.exit(2);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Results for other request codes are ignored.
        if (requestCode != 147) {
            return;
        }

        /* пустой результат при отмене запроса */
        if (grantResults.length == 0) {
            return;
        }

        // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in both requests. A
        // denial sets permissionDenied; a grant clears workDirReady so the next onResume creates
        // the work dir and restores the log.
        if (grantResults[0]
                == PackageManager.PERMISSION_DENIED) {
            permissionDenied = true;
        } else {
            workDirReady = false;
        }
    }

    @Override
    public void release() {
    }

    @Override
    public Context getContext() {
        return this;
    }

}
