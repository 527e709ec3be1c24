package su.norlarel.wp.struct;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import unnamed.CodedException;

@SuppressLint("StaticFieldLeak")
public final class ltu {
    // Коды сообщений
    public final static int INITIAL_STATUS = 3000;
    public final static int GET_SALT = 490;
    public final static int GET_PASSWORD = 700;
    public final static int GET_LVL_KEY = 1058;
    public final static int GET_IV = 2572;
    public final static int GET_SERVICE = 454;
    public final static int GET_SERVICE_PACKAGE = 42;
    public static int p;
    private static final String DTAG = ltu.class.getSimpleName().toUpperCase();
    public static int r;
    private static ltu instance;
    private static Context sc;

    private ltu(Context context) {
        // Every call to initialize() resets p and r, so a non-zero r after s2() comes from that
        // call.
        p = INITIAL_STATUS;
        r = 0;
        sc = context;
    }

    // Передаёт ANDROID_ID в нативную часть; ненулевой r после вызова означает ошибку
    @SuppressLint("HardwareIds")
    public static void initialize(Context context) {
        instance = new ltu(context);
        // getString can return null, and that null is passed to s2() unchanged.
        String userId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        s2(userId, instance.hashCode());
        if (r != 0) {
            final int EXCEPTION_CODE = 3500;
            throw new CodedException(EXCEPTION_CODE);
        }
    }

    public static ltu get() {
        return instance;
    }

    /** Records a licence grant (the checker's activate callback) as the status. */
    public static void l(int value) {
        p = value;
    }

    /** Records a licence refusal (the checker's deactivate callback) as the status. */
    public static void t(int value) {
        p = value;
    }

    /** The licence key of the other edition; no licence exists here. */
    public static int g() {
        return 0;
    }

    /** Whether a valid licence is held: never, in this build. */
    public static boolean r() {
        return false;
    }

    /** Write, erase and unlock operations are restricted while no licence is valid. */
    public static boolean isRestricted() {
        return !r();
    }

    /** Lock writes and unlocks are blocked while no licence is valid. */
    public static boolean isBlocked() {
        return !r();
    }

    /** Starts a licence activation (other edition only): hands the key to the check. */
    public static void activate(String key, int code) {
        s2(key, code);
    }

    /**
     * Метод преобразования номеров сообщений в текстовые константы
     */
    public static String s01(int code) {
        // For example, s0 returning "12" gives "null", while "abc" is returned as is. A null from
        // s0 makes parseInt throw NumberFormatException, so null is returned.
        String result = s0(code);
        try {
            // Если в результате число - 99% что это ошибка
            Integer.parseInt(result);
            return "null";
        } catch (NumberFormatException e) {
            return result;
        }
    }

    /** Lookup of the licence library's hidden strings; they are not reproduced here. */
    public static String s0(int code) {
        return null;
    }

    /** Lookup of the licence library's hidden keys; they are not reproduced here. */
    public static byte[] s1(int code) {
        return null;
    }

    /** Records a licence reset (the checker's reset callback) as the status. */
    public static void u(int value) {
        p = value;
    }

    /**
     * Этап запуска NDK: the start of the licence check for this device. No licence is checked
     * here, so it ends without an error (r == 0).
     */
    public static void s2(String deviceId, int hash) {
        r = 0;
    }
}
