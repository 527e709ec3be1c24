/*
 * Robolectric tests of the screens reached from the right-hand menus and from settings. They check
 * that settings apply as they change, that the counter reset and crash-log delete work, and that
 * the programmer, about and licence entries show the right state. They also cover help pages and
 * link handling, the log viewer, serial numbering, crash reporting, the logic and RAM test
 * screens, and log rotation. fromMenu clicks a menu entry and builds the started screen itself.
 * pref and click reach WPAPrefs preferences through its static prefScreen and call their click
 * listeners directly.
 */
package su.norlarel.wizardprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.ProgrammerStandIn;
import unnamed.LockscreenMode;
import unnamed.SysCounter;

/** The tools screens: settings, help, log viewer, serial numbers, crash report, test screens. */
public class ScreensTest extends AppTest {

    /** Opens a screen of the main list's right menu (1 log, 2 detect, 3 self test, 4 settings, 5 help). */
    static <T extends Activity> ActivityController<T> fromMenu(WPAMainList a, int position, Class<T> screen) {
        ListView menu = (ListView) a.findViewById(R.id.v99_lst_drw_r_sectioned_menu);
        // The click only starts the screen; the activity is then built by Robolectric from the
        // intent that HexEditorTest.next returns.
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
        AppHost.idle();
        ActivityController<T> c = Robolectric.buildActivity(screen, HexEditorTest.next(a, screen)).setup();
        AppHost.idle();
        return c;
    }

    private static Preference pref(WPAPrefs p, String key) {
        // prefScreen is static, so p plays no part in the lookup; the preference screen held in
        // prefScreen is the one searched.
        android.preference.PreferenceScreen screen = ReflectionHelpers.getStaticField(WPAPrefs.class, "prefScreen");
        return screen.findPreference(key);
    }

    private static void click(WPAPrefs p, String key) {
        Preference preference = pref(p, key);
        // The preference must have a click listener; it is called directly instead of through a
        // tap.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        AppHost.idle();
    }

    @Test
    public void settingsTakeEffectAsTheyChange() {
        WPAMainList a = AppHost.launch(true).get();
        WPAPrefs p = fromMenu(a, 4, WPAPrefs.class).get();
        // The preferences are written straight to the shared preferences, and the asserts show
        // they take effect on the open screen without reopening it.
        PreferenceManager.getDefaultSharedPreferences(p).edit()
                .putBoolean("lockscreen_on", true).putString("log_filtering", "2").putString("checksum_method", "2").commit();
        AppHost.idle();
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(LockscreenMode.class, "enabled"));
        assertEquals(2, WPA9n.getLogger().getFilter());
        String[] methods = p.getResources().getStringArray(R.array.prfa_checksum_list);
        // checksum_method "2" maps to the second entry of prfa_checksum_list, index 1, which
        // becomes the preference summary.
        assertEquals(methods[1], pref(p, "checksum_method").getSummary().toString());
    }

    @Test
    public void counterResetAndCrashLogDelete() throws Exception {
        WPAMainList a = AppHost.launch(true).get();
        SysCounter.setEnabled(true);
        SysCounter.incrementPrimary();
        File crashLog = new File(WPA9n.getStorage().getDataDir(), "crash_mobile.log");
        // A counter increment and a 4096-byte crash log give both actions something to clear.
        Files.write(crashLog.toPath(), new byte[4096]);
        WPAPrefs p = fromMenu(a, 4, WPAPrefs.class).get();
        assertTrue(pref(p, "crash_log_delete").isEnabled());
        click(p, "dev_counter_reset");
        assertEquals(0, SysCounter.getTotalCount());
        click(p, "crash_log_delete");
        assertFalse(crashLog.exists());
        // The delete entry is enabled while the crash log exists and disabled once it is gone.
        assertFalse(pref(p, "crash_log_delete").isEnabled());
    }

    @Test
    public void programmerScreenShowsTheAttachedProgrammer() {
        WPAMainList a = ProgrammerTest.plugIn();
        WPAPrefs p = fromMenu(a, 4, WPAPrefs.class).get();
        // The programmer entry is enabled while a programmer is attached, and its summaries show a
        // model containing "ICSP" and the serial.
        assertTrue(pref(p, "screen_programmer").isEnabled());
        String model = String.valueOf(pref(p, "prog_model").getSummary());
        assertTrue(model, model.contains("ICSP"));
        assertTrue(String.valueOf(pref(p, "prog_serial").getSummary()).startsWith("0123456789"));
        ProgrammerStandIn.current().detach();
        AppHost.idle();
        // Detaching the programmer disables the entry on the open screen.
        assertFalse(pref(p, "screen_programmer").isEnabled());
    }

    @Test
    public void aboutShowsTheVersionsAndTheDatabaseInfo() {
        WPAMainList a = AppHost.launch(true).get();
        WPAPrefs p = fromMenu(a, 4, WPAPrefs.class).get();
        String summary = String.valueOf(pref(p, "wp_statistic").getSummary());
        // The statistic summary must contain both 11 and 46.
        assertTrue(summary, summary.contains("11") && summary.contains("46"));
        // The target summary is exactly ProgrammerInfo.VERSION_RANGE.
        assertEquals(unnamed.ProgrammerInfo.VERSION_RANGE, String.valueOf(pref(p, "wp_target").getSummary()));
        // quick taps on the build show the build message
        for (int i = 0; i < 4; i++) click(p, "wp_build");
        assertEquals(unnamed.HexFormat.buildMessage, MainListJobsTest.latestToast());
        click(p, "wp_statistic");
        String shown = ProgrammerTest.dialogText();
        // The statistic click opens the database-about dialog, whose text names version 2.0.
        assertTrue(shown, shown.startsWith(p.getString(R.string.dlg_db_about_title)) && shown.contains("version 2.0"));
    }

    @Test
    public void licenceRequestThroughTheProgrammerIsRefused() {
        WPAMainList a = ProgrammerTest.plugIn();
        WPAPrefs p = fromMenu(a, 4, WPAPrefs.class).get();
        assertTrue(pref(p, "license_request").isEnabled());
        click(p, "license_request");
        // After one request the entry is disabled, so it cannot be sent twice.
        assertFalse(pref(p, "license_request").isEnabled());
        // the mobile edition sends no request: it stays pending
        assertEquals(p.getString(R.string.prf_msg_license_status_pending), String.valueOf(pref(p, "license_info").getSummary()));
    }

    @Test
    public void helpOpensItsIndexAndTheAgreement() {
        WPAMainList a = AppHost.launch(true).get();
        WPAHelp h = fromMenu(a, 5, WPAHelp.class).get();
        WebView web = (WebView) h.findViewById(R.id.v06_web_help_content);
        // Help starts at the English index page in the app's assets.
        assertEquals("file:///android_asset/html/indexEN.html", shadowOf(web).getLastLoadedUrl());
        WPAPrefs p = fromMenu(a, 4, WPAPrefs.class).get();
        click(p, "license_agreement");
        // The agreement click starts WPAHelp again, and this second instance loads the eula page.
        WPAHelp eula = Robolectric.buildActivity(WPAHelp.class, HexEditorTest.next(p, WPAHelp.class)).setup().get();
        WebView page = (WebView) eula.findViewById(R.id.v06_web_help_content);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/en/eula.html"));
        // doHome goes back to the index in the same WebView.
        eula.doHome(null);
        assertEquals("file:///android_asset/html/indexEN.html", shadowOf(page).getLastLoadedUrl());

        // an anchor loads its page, a web link goes to the browser
        assertTrue(follow(page, "file:///android_asset/html/indexEN.html#files"));
        // An anchor on the index is handled in place, and the last loaded URL stays the index.
        assertEquals("file:///android_asset/html/indexEN.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(follow(page, "http://example.com/list"));
        android.content.Intent browser = shadowOf(eula).getNextStartedActivity();
        // A web link is handed to a started activity whose data is that same URL.
        assertEquals("http://example.com/list", browser.getDataString());
    }

    private static boolean follow(WebView page, String url) {
        // The proxy answers every WebResourceRequest call with the parsed Uri, so the client under
        // test may ask it only for the URL.
        android.webkit.WebResourceRequest request = (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                ScreensTest.class.getClassLoader(), new Class<?>[] {android.webkit.WebResourceRequest.class},
                (proxy, method, args) -> android.net.Uri.parse(url));
        // A true return means the app's client handled the URL itself instead of letting the
        // WebView load it.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request);
    }

    @Test
    public void logViewerShowsTheSessionLogAndCleansTheCounters() {
        WPAMainList a = AppHost.launch(true).get();
        WPA9n.getLogger().logPlain("marker line 42");
        // the device counter is on, as its setting turns it on
        SysCounter.setEnabled(true);
        SysCounter.incrementPrimary();
        WPALogViewer v = fromMenu(a, 1, WPALogViewer.class).get();
        String log = ((TextView) v.findViewById(R.id.v04_txt_log_output)).getText().toString();
        assertTrue(log, log.contains("marker line 42"));
        // The total label ends with the count: " 1" after one increment, then " 0" after
        // doCleanCounters.
        assertTrue(((TextView) v.findViewById(R.id.v04_txt_logger_total)).getText().toString().endsWith(" 1"));
        v.doCleanCounters(null);
        AppHost.idle();
        assertTrue(((TextView) v.findViewById(R.id.v04_txt_logger_total)).getText().toString().endsWith(" 0"));
    }

    @Test
    public void serialNumbersSetUpIsLeftAndAutonumberingGoesOff() {
        WPAMainList a = AppHost.launch(true).get();
        // With serial_mode on, the console's autonumber box is enabled.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("serial_mode", true).commit();
        ActivityController<WPADeviceConsole> c = ConsoleTest.openChip("Atmel", "AT28C64");
        CheckBox autonumber = (CheckBox) c.get().findViewById(R.id.v01_chb_set_autonum);
        assertTrue(autonumber.isEnabled());
        autonumber.performClick();
        AppHost.idle();
        // The click starts WPASerializer for a result. The test builds that screen from the same
        // intent, confirms with doOk and feeds its result code back to the console.
        android.content.Intent request = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        ActivityController<WPASerializer> s = Robolectric.buildActivity(WPASerializer.class, request).setup();
        s.get().doOk(null);
        shadowOf(c.get()).receiveResult(request, shadowOf(s.get()).getResultCode(), null);
        AppHost.idle();
        assertFalse(autonumber.isChecked());
        // After the result the box is unchecked and the mode-disabled toast is shown.
        assertEquals(c.get().getString(R.string.toast_a13_mode_disabled), MainListJobsTest.latestToast());
    }

    @Test
    public void aCrashIsLoggedAndReported() throws Exception {
        WPAMainList a = AppHost.launch(true).get();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        }, "worker");
        worker.start();
        // An uncaught-exception handler runs on the dying thread, so join returns only after it
        // has written the crash log.
        worker.join();
        File crashLog = new File(WPA9n.getStorage().getDataDir(), "crash_mobile.log");
        assertTrue(new String(Files.readAllBytes(crashLog.toPath())).contains("broken on purpose"));
        android.content.Intent report = shadowOf(a.getApplication()).getNextStartedActivity();
        // The crash also starts ErrorActivity from the application.
        assertEquals(ErrorActivity.class.getName(), report.getComponent().getClassName());
        Robolectric.buildActivity(ErrorActivity.class, report).setup();
        String shown = ProgrammerTest.dialogText();
        // The report dialog names the thread in brackets, the exception class and the log file.
        assertTrue(shown, shown.contains("[worker]") && shown.contains("IllegalStateException") && shown.contains("crash_mobile.log"));
    }

    @Test
    public void logicAndRamChipsOpenTheirTestScreens() {
        WPAMainList a = AppHost.launch(true).get();
        String[][] chips = {{"TI", "74HC00"}, {"Renesas", "6116"}};
        java.util.List<Class<? extends Activity>> screens = java.util.Arrays.asList(WPATestLogic.class, WPATestRAM.class);
        for (int i = 0; i < 2; i++) {
            // Each chip is picked on the ALL tab by vendor, then by chip name, which starts its
            // test screen.
            ListView list = MainListStartTest.tabList(a, unnamed.CheckLevels.SelectionMode.ALL);
            ConsoleTest.click(list, "yy", chips[i][0]);
            ConsoleTest.click(list, "dd", chips[i][1]);
            Activity screen = Robolectric.buildActivity(screens.get(i), HexEditorTest.next(a, screens.get(i))).setup().get();
            // the titled theme gives the window the title that the screen centres
            assertTrue(screen.getWindow().getDecorView().findViewById(android.R.id.title) != null);
            // Back returns to the main list before the next chip is picked.
            a.onBackPressed();
            AppHost.idle();
        }
    }

    @Test
    public void circularLogBeforeTheStoragePermissionRotatesTheStagedFile() {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("log_mode", "2").commit();
        // the permission is not answered yet, so the log is written to the staged internal file
        Robolectric.buildActivity(WPAMainList.class, new android.content.Intent(android.content.Intent.ACTION_MAIN)).setup();
        AppHost.idle();
        // The loop writes 1000 lines of 100 digits each, about 100 KB, well past the 65536 bytes
        // checked below. The staged file must therefore have rotated into log_mobile.001 at least
        // once.
        for (int i = 0; i < 1000; i++) WPA9n.getLogger().logSystem(String.format("%0100d", i));
        File internal = WPA9n.getStorage().getInternalDir();
        assertTrue(new File(internal, "log_mobile.txt").length() < 65536);
        assertTrue(new File(internal, "log_mobile.001").exists());
    }
}
