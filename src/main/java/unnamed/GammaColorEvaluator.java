/*
 * Blends two packed ARGB ints by turning each RGB channel into linear light with a 2.2 power
 * curve, mixing start and end by fraction, then applying the inverse curve and repacking. Alpha is
 * mixed directly; one shared instance comes from getInstance.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class GammaColorEvaluator implements TypeEvaluator {

    private static final GammaColorEvaluator INSTANCE = new GammaColorEvaluator();

    public static GammaColorEvaluator getInstance() {
        return INSTANCE;
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // декомпозиция цвета
        float a0 = (((int) startValue) >> 24 & 0xFF) / 255f;
        // Example: halfway between black and white, linear red is 0.5, and 0.5^(1/2.2) ≈ 0.73
        // gives 186, not the 128 of a plain byte average.
        float r0 = (float) Math.pow((((int) startValue) >> 16 & 0xFF) / 255f, 2.2);
        float g0 = (float) Math.pow((((int) startValue) >> 8 & 0xFF) / 255f, 2.2);
        float b0 = (float) Math.pow((((int) startValue) & 0xFF) / 255f, 2.2);
        float r1 = (float) Math.pow((((int) endValue) >> 16 & 0xFF) / 255f, 2.2);
        float g1 = (float) Math.pow((((int) endValue) >> 8 & 0xFF) / 255f, 2.2);
        float b1 = (float) Math.pow((((int) endValue) & 0xFF) / 255f, 2.2);
        // интерполяция
        r0 += (r1 - r0) * fraction;
        g0 += (g1 - g0) * fraction;
        b0 += (b1 - b0) * fraction;
        // Alpha skips the gamma curve, so it blends linearly in its stored form.
        a0 += ((((int) endValue) >> 24 & 0xFF) / 255f - a0) * fraction;
        // композиция цвета
        return (Math.round(a0 * 255) << 24) |
                (Math.round((float) Math.pow(r0, 1 / 2.2) * 255) << 16) |
                (Math.round((float) Math.pow(g0, 1 / 2.2) * 255) << 8) |
                (Math.round((float) Math.pow(b0, 1 / 2.2) * 255));
    }
}
