package su.norlarel.wp.struct;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Random;

import su.norlarel.wizardprog.WPA9n;

import unnamed.CodedException;
import unnamed.ByteReader;

@SuppressLint("StaticFieldLeak")
public final class ztc {
    private static ztc self;
    private static int sr;

    private static int keyOffset;
    private static int cycle;
    private static int range;
    private static int seed;

    private static Context sc;

    public static byte cb;

    private ztc(int start, Context context) {
        keyOffset = start;
        range = ByteReader.getPageCount();
        cycle = ByteReader.getBankCount();
        seed = ByteReader.getFirstConfigByte();
        sr = 0;
        sc = context;
        // The cast keeps only the low 8 bits, e.g. seed 300 gives cb 44.
        cb = (byte) seed;
    }

    public static void initialize(int start, Context context) {
        self = new ztc(start, context);
        // getPhase() must be positive, or nextInt throws IllegalArgumentException.
        a(new Random().nextInt(WPA9n.getPhase()));

        if (sr != 0) {
            final int EXCEPTION_CODE = 3702;
            throw new CodedException(EXCEPTION_CODE);
        }
    }

    /**
     * Restores cb to the value the constructor gave it.
     */
    public static void rc(){
        cb = (byte) seed;
    }

    private int computeOffset(int parity) {
        final int correction = 100;
        // For example, range 10, parity 3 and keyOffset 5 give 13 ^ 5 = 8, then 8 - 100 = -92, and
        // the result is 92.
        int r = range + parity;
        r ^= keyOffset;
        int result = r - correction;
        return Math.abs(result);
    }

    /** Stands for the missing native set-up check of the selected chip; it leaves sr at 0. */
    private static void a(int config) {
        sr = 0;
    }

    /** Bit index of the selected chip's feature mask (the devices.ww column). */
    public static boolean b(int index) {
        return (keyOffset & (1 << index)) != 0;
    }

    /** Stands for the missing native check of a random block; it leaves sr at 0. */
    public static void c(byte[] array) {
        sr = 0;
    }

    public static void runCheck(int buildMode) {
        Random rand = new Random();
        // range must be positive or nextInt throws. deltaNumber falls in [0, range).
        int deltaNumber = rand.nextInt(range);
        // For example, with seed 7 and cycle 3, mode 2 gives 7 % 4 = 3, mode 3 gives 10 % 4 = 2,
        // and any other mode gives 7.
        switch (buildMode) {
            case 2:
                sr = seed % (cycle + 1);
                break;
            case 3:
                sr = (seed + cycle) % (cycle + 1);
                break;
            default:
                sr = seed;
                break;
        }
        sr += self.computeOffset(deltaNumber);
        f(sr);
    }

    public static void verifyResult(){
        // Throws for any non-zero sr.
        if (sr != 0){
            final int EXCEPTION_CODE = 3716;
            throw new CodedException(EXCEPTION_CODE);
        }
    }

    /** Stands for the missing native consistency check of a bank set-up; it leaves sr at 0. */
    private static void f(int resultCode) {
        sr = 0;
    }

    /** The licence state of the other edition; none here. */
    public static byte g(int max, int counter) {
        return 0;
    }

    public static String print(BuildMode buildMode) {
        // buildMode is ignored, and every mode returns the same text.
        return "NDEBUG BUILD";
    }

    public enum BuildMode {
        FULL,
        TRUE
    }
}
