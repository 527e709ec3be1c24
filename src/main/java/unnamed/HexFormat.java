/*
 * Static text helpers shared across the app: resource lookup through an application context set by
 * init, hex output with an optional prefix and zero padding, unit suffixes, and HTML or span
 * decoration for console and dialog text. Every getString call depends on init having run, because
 * until then the context is null. The hex helpers all go through pad, which upper-cases the digits
 * and left-pads them with zeros without ever cutting them.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.wizardprog.mobile.BuildConfig;
import com.wizardprog.mobile.R;

import java.util.Locale;

/**
 * Text helpers of the app: resource strings, hex numbers, units and small HTML decorations.
 * init() must run before any class whose static fields read resource strings.
 */
public final class HexFormat {

    /** Folder names, also searched for in absolute paths. */
    public static final String appDir = "ChipProgrammer";
    public static final String DATA_DIR_NAME = "data";
    public static final String FIRMWARE_DIR = "firmwares";

    /**
     * Empty until init fills it from the app_name resource.
     */
    public static String APP_TITLE = "";
    public static final String versionName = BuildConfig.VERSION_NAME;
    /**
     * Built from compile-time BuildConfig constants, so it is ready without init.
     */
    public static final String buildName = BuildConfig.FLAVOR + " " + BuildConfig.VERSION_CODE;
    public static final String buildMessage = BuildConfig.APPLICATION_ID + " " + buildName;

    @SuppressLint("StaticFieldLeak")
    private static Context context;

    /** Units appended to sizes; the small ones are HTML. */
    public enum SizeUnit {
        BYTES(" B"),
        BITS_SUB_SMALL("<small> bits</small>"),
        BYTES_SUB_SMALL("<small> bytes</small>"),
        WORDS_SUB_SMALL("<small> words</small>"),
        MEGABITS_BASE_FACTOR(" Mbit"),
        BITS_BASE_FACTOR(" bit");

        private final String text;

        SizeUnit(String text) {
            this.text = text;
        }
    }

    private HexFormat() {
    }

    public static void init(Context ctx) {
        // Keeps the application context even when an activity is passed in.
        context = ctx.getApplicationContext();
        APP_TITLE = context.getString(R.string.app_name);
    }

    public static String getString(int resId, Object... args) {
        // With no args the stored text comes back unchanged; with args it goes through format
        // substitution.
        return args.length == 0 ? context.getString(resId) : context.getString(resId, args);
    }

    public static String format(String pattern, Object... args) {
        // Uses the default locale, unlike the Locale.US lines below, so digits may follow local
        // conventions.
        return String.format(pattern, args);
    }

    /** The log line of a filled range of a bank. */
    public static String format(int bank, int start, int end, String value) {
        // For example, bank 2, start 0x100, end 0x1FF and value "FF" give "bank 2 [0x100..0x1FF]
        // := FF".
        return String.format(Locale.US, "bank %d [0x%X..0x%X] := %s", bank, start, end, value);
    }

    /** Two labels as one phrase, e.g. "Self test" and "started". */
    public static String joinLabels(int resA, int resB) {
        return getString(resA) + ' ' + getString(resB);
    }

    public static String labeled(String label, String text) {
        return label + ": " + text;
    }

    /**
     * A mini-log line: level 1 is an error, 2 a failure; a marked line is flagged. Id 0 gives the
     * bare prefix.
     */
    public static String getText(int resId, int level, boolean marked) {
        // Any level other than 1 gets the double mark. For example, level 2, id 0 and marked give
        // "!!  *".
        return (level == 1 ? "! " : "!! ") + (resId == 0 ? "" : getString(resId)) + (marked ? " *" : "");
    }

    /** Two upper-case digits, no prefix. */
    public static String toHex(byte b) {
        // Masked to 0..255 before formatting, so (byte) 0xA5 gives "A5".
        return String.format("%02X", b & 0xFF);
    }

    /** The low 16 bits; trimmed to the needed digits or padded to four. */
    public static String toHex(short v, String prefix, boolean trim) {
        // Masking first keeps a negative short to four digits: (short) 0x8001 gives "8001", not
        // the eight-digit sign-extended form.
        return prefix + pad(Integer.toHexString(v & 0xFFFF), trim ? 1 : 4);
    }

    public static String toHex(int v, String prefix, boolean trim) {
        // Negative values print as eight digits in two's complement, so -1 gives "FFFFFFFF".
        return prefix + pad(Integer.toHexString(v), trim ? 1 : 8);
    }

    public static String toHex(long v, String prefix, boolean trim) {
        // Pads only to eight digits, so a long above 32 bits gets as many digits as it needs, up
        // to sixteen.
        return prefix + pad(Long.toHexString(v), trim ? 1 : 8);
    }

    /** Padded to width digits; width 0 pads to eight. */
    public static String toHexPadded(int v, String prefix, int width) {
        return prefix + pad(Integer.toHexString(v), width == 0 ? 8 : width);
    }

    /**
     * Never cuts digits that are longer than width. For example, "1a" at width 4 gives "001A".
     */
    private static String pad(String digits, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < width; i++) sb.append('0');
        return sb.append(digits.toUpperCase(Locale.US)).toString();
    }

    public static String toHex(byte[] data, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(toHex(data[i]));
        }
        return sb.toString();
    }

    /** Two digits per byte, no separator. */
    public static String toHexString(byte[] data) {
        return toHex(data, ' ').replace(" ", "");
    }

    /** A PIC chip ID as HTML; the read ID carries the radix mark. */
    public static String formatId(byte[] id, boolean withRadix) {
        // The bytes are space-separated; the subscript 16 is HTML, so the result needs a view that
        // renders HTML.
        return toHex(id, ' ') + (withRadix ? "<sub><small>16</small></sub>" : "");
    }

    public static String unitSuffix(SizeUnit unit) {
        return unit.text;
    }

    public static CharSequence highlight(CharSequence text, boolean bold) {
        SpannableString s = new SpannableString(text);
        if (bold) s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** A hint in grey HTML. */
    public static String dimmed(String text) {
        // The text is HTML-escaped, so any markup in it shows literally; emphasize does no
        // escaping.
        return "<font color=\"#808080\">" + android.text.TextUtils.htmlEncode(text) + "</font>";
    }

    public static String emphasize(String text) {
        return "<b>" + text + "</b>";
    }

    /** A config value as shown in the console panels. */
    public static String formatDisplay(String value) {
        return value;
    }

    /** Hex digits grouped by two. */
    public static String spaced(String digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i += 2) {
            if (i > 0) sb.append(' ');
            // Math.min keeps the last digit of an odd-length string as a group of its own: "ABC"
            // gives "AB C".
            sb.append(digits, i, Math.min(i + 2, digits.length()));
        }
        return sb.toString();
    }

    public static String formatDigits(String digits) {
        return "0x" + digits;
    }

    public static String formatTitle(String title) {
        return title.toUpperCase(Locale.getDefault());
    }

    /** Long hex text cut to 16 characters. */
    public static String shorten(String text) {
        // Texts of 16 characters or fewer stay unchanged; longer ones keep their first 16
        // characters plus an ellipsis.
        return text.length() > 16 ? text.substring(0, 16) + "\u2026" : text;
    }

    public static String formatLong(long value) {
        return toHex(value, "0x", true) + " (" + value + ")";
    }

    /** The log line of a verify mismatch; bank -1 is the programmer's own verify. */
    public static String verifyLogLine(int bank, int offset, short read, short expected) {
        // Both words are masked to 16 bits so negative values show as four hex digits. For
        // example, bank 1, offset 0x20, read (short) 0xFFFF and expected 0x1234 give "bank 1
        // @0x000020: 0xFFFF != 0x1234".
        return String.format(Locale.US, "bank %d @0x%06X: 0x%04X != 0x%04X", bank, offset, read & 0xFFFF, expected & 0xFFFF);
    }

    /** The same mismatch as a short status-line addition. */
    public static String verifyDetails(int bank, int offset, short read, short expected) {
        // With the same values this gives "@0x20: FFFF / 1234". All parts are trimmed, so a word
        // 0x0012 shows as "12".
        return "@" + toHex(offset, "0x", true) + ": " + toHex(read, "", true) + " / " + toHex(expected, "", true);
    }
}
