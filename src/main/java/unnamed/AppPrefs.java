/*
 * Wraps a private SharedPreferences file named "properties" behind static accessors for a database
 * version, an update notice flag, an ad flag, chip operation flags and a crash marker. It also
 * holds two locale strings read from resources and an in-memory state byte. init must run before
 * any accessor, because every preference method dereferences the single instance. Writers use
 * commit, so each value is on disk when the call returns.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.wizardprog.mobile.R;

import su.norlarel.wizardprog.WPAOperation;

public class AppPrefs {
    private static byte state = -1;

    private static AppPrefs instance;

    private SharedPreferences prefs;

    private static String locale, detailedLocale;

    private AppPrefs(Context ctx) {
        this.prefs = ctx.getSharedPreferences("properties", Context.MODE_PRIVATE);
        locale = ctx.getString(R.string.app_locale);
        detailedLocale = ctx.getString(R.string.app_detailed_locale);
    }

    /**
     * Repeated calls keep the first instance, so the locale strings are also set only on the first
     * call.
     */
    public static void init(Context ctx) {
        if (instance != null) return;
        instance = new AppPrefs(ctx);
    }

    public static int getDbVersion(int def) {
        return instance.prefs.getInt("db_version", def);
    }

    @SuppressLint("ApplySharedPref")
    public static void setDbVersion(int value) {
        instance.prefs.edit().putInt("db_version", value).commit();
    }

    public static boolean isDbUpdateNoted() {
        return instance.prefs.getBoolean("db_upd_note", false);
    }

    @SuppressLint("ApplySharedPref")
    public static void setDbUpdateNoted(boolean value) {
        instance.prefs.edit().putBoolean("db_upd_note", value).commit();
    }

    /**
     * The string comparison is always false, so the stored flag is returned, defaulting to true.
     */
    public static boolean isAdEnabled() {
        if ("expert".equals("mobile")) {
            return false;
        } else {
            return instance.prefs.getBoolean("wpe_ad147", true);
        }
    }

    @SuppressLint("ApplySharedPref")
    public static void setAdEnabled(boolean value) {
        if (!"expert".equals("mobile")) {
            instance.prefs.edit().putBoolean("wpe_ad147", value).commit();
        }
    }

    @SuppressLint("ApplySharedPref")
    public static void resetOperations(WPAOperation.ChipOption[] opts) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean("use_def_wrt", true);
        for (WPAOperation.ChipOption opt : opts) {
            editor.putBoolean(opt.getKey(), false);
        }
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void applyOperations(WPAOperation.ChipOption[] opts, boolean def) {
        SharedPreferences.Editor editor = instance.prefs.edit();

        if (def) {
            for (WPAOperation.ChipOption opt : WPAOperation.ChipOption.values()) {
                editor.putBoolean(opt.getKey(), opt.isDefaultChecked());
            }
        }

        editor.putBoolean("use_def_wrt", !def);
        editor.commit();
    }

    public static boolean isDefaultWrt() {
        return instance.prefs.getBoolean("use_def_wrt", true);
    }

    /**
     * Absent keys read as false, the same value resetOperations writes.
     */
    public static boolean getFlag(String key) {
        return instance.prefs.getBoolean(key, false);
    }

    @SuppressLint("ApplySharedPref")
    public static void setLastCrash(boolean state) {
        instance.prefs.edit().putBoolean("last_crash", state).commit();
    }

    public static boolean hadLastCrash() {
        return instance.prefs.getBoolean("last_crash", false);
    }

    public static String getLocale() {
        return locale;
    }

    public static String getDetailedLocale() {
        return detailedLocale;
    }

    public static void setState(byte state) {
        AppPrefs.state = state;
    }

    public static boolean isStateZero() {
        return state == 0;
    }

    /**
     * The constant comparison is false, so this always sets state to 0 and isStateZero then
     * returns true.
     */
    public static void resetState() {
        if ("expert".equals("mobile")) {
            state = -1;
        } else {
            state = 0;
        }
    }
}
