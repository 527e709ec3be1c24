/*
 * Turns the value in ltu.r into a status string. It gives "404" when that value has fewer than
 * nine decimal digits. Otherwise it logs the chosen level and returns a level name with ltu.p in
 * brackets. The three public getters all go through buildCode.
 */
package unnamed;

import com.wizardprog.mobile.R;

import su.norlarel.wizardprog.WPA9n;
import su.norlarel.wp.struct.ltu;

public class StatusText {
    public static String getCode6() {
        return buildCode(6);
    }

    public static String getCode3() {
        return buildCode(3);
    }

    public static String getCode9() {
        return buildCode(9);
    }

    private static String buildCode(int id) {
        final String errCode = Integer.toString(ltu.r);
        if (errCode.length() < 9) {
            return "404";
        }
        String res = "";
        final StringBuilder builder = new StringBuilder(res);
        res = formatResult(builder, errCode);
        return res;
    }

    private static String formatResult(StringBuilder builder, String errCode) {
        final int len0 = CheckLevels.levelIndices.length;
        final String[] levelNames = CheckLevels.levelNames;
        // Values of ltu.p above the last index are divided by the table length before being used
        // as an index. Level indices above 3 all map to name 4.
        final int div = ltu.p > (len0 - 1) ? ltu.p / len0 : ltu.p;
        final int i = CheckLevels.levelIndices[div];
        final String lvlStr = levelNames[i > 3 ? 4 : i];
        WPA9n.getLogger().logLevel(HexFormat.getString(R.string.logf_lvl_perform_check, new Object[]{ltu.p, lvlStr.toLowerCase()}));
        return lvlStr + " [" + ltu.p + "]";
    }
}
