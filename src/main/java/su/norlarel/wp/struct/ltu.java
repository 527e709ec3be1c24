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

    static {
        try {
            System.loadLibrary("ltu");
        } catch (UnsatisfiedLinkError err) {
            final int EXCEPTION_CODE = 3701;
            throw new CodedException(EXCEPTION_CODE, err.toString());
        }
    }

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

    public static native void l(int value);

    public static native void t(int value);

    public static native int g();

    public static native boolean r();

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

    public static native String s0(int code);

    public static native byte[] s1(int code);

    public static native void u(int value);

    /**
     * Этап запуска NDK
     */
    public static native void s2(String deviceId, int hash);
}
