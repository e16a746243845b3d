/*
 * Computes the complementary color of an Android color int by turning its hue 180 degrees. Its
 * channels go through rgbToHsv into hue 0 to 360 with saturation and value 0 to 100, normalizeHue
 * shifts the hue, and hsvToRgb maps back to 0 to 255 channels that getComplementWithAlpha packs
 * with the given alpha. Each stage rounds, so channels can differ by a few units from an exact
 * complement.
 */
package app.geo;

import android.graphics.Color;

public final class ColorUtils2 {
    private static final class RgbColor {
        private int red;
        private int blue;
        private int green;

        public final int getBlue() {
            return blue;
        }

        public final void setBlue(int value) {
            blue = value;
        }

        public final int getRed() {
            return red;
        }

        public final void setRed(int value) {
            red = value;
        }

        public final int getGreen() {
            return green;
        }

        public final void setGreen(int value) {
            green = value;
        }
    }

    /**
     * Fields hold rgbToHsv's scales, hue 0 to 360 and the others 0 to 100; hsvToRgb overwrites
     * them in place with its own scales.
     */
    private static final class HsvColor {
        private float hue;
        private float saturation;
        private float value;

        public final float getHue() {
            return hue;
        }

        public final void setHue(float value) {
            hue = value;
        }

        public final float getSaturation() {
            return saturation;
        }

        public final void setSaturation(float value) {
            saturation = value;
        }

        public final float getValue() {
            return value;
        }

        public final void setValue(float value2) {
            value = value2;
        }
    }

    public static final ColorUtils2 INSTANCE = new ColorUtils2();

    private ColorUtils2() {
    }

    private final HsvColor rgbToHsv(int r, int g, int b) {
        HsvColor hsv = new HsvColor();
        int max = Math.max(Math.max(r, g), b);
        // delta is max minus min and is zero exactly when saturation is zero, so the hue branches
        // below never divide by zero.
        float delta = (float) (max - Math.min(Math.min(r, g), b));
        hsv.setSaturation(max == 0 ? (float) 0 : ((float) 100) * delta / max);
        if (hsv.getSaturation() == ((float) 0)) {
            hsv.setHue((float) 0);
        } else if (r == max) {
            hsv.setHue((g - b) * ((float) 60) / delta);
        } else if (g == max) {
            hsv.setHue((b - r) * ((float) 60) / delta + ((float) 120));
        } else if (b == max) {
            hsv.setHue((r - g) * ((float) 60) / delta + ((float) 240));
        }
        // Adds one full turn, so -30.1 becomes 329.9, later rounded to 330.
        if (hsv.getHue() < ((float) 0)) {
            hsv.setHue(hsv.getHue() + 360);
        }
        // max * 100 / 255 is integer division, truncating before the round, so max 254 gives value
        // 99 rather than 100.
        hsv.setValue((float) Math.round(max * 100 / 255));
        hsv.setHue((float) Math.round(hsv.getHue()));
        hsv.setSaturation((float) Math.round(hsv.getSaturation()));
        return hsv;
    }

    /**
     * Adds incrementBy and wraps by whole turns into [0, 360), e.g. 300 + 180 = 480 becomes 120,
     * and -30 becomes 330.
     */
    private final float normalizeHue(float hue, float incrementBy) {
        float newHue = hue + incrementBy;
        while (newHue >= ((float) 360)) {
            newHue -= 360;
        }
        while (((float) 0) > newHue) {
            newHue += (float) 360;
        }
        return newHue;
    }

    private final RgbColor hsvToRgb(HsvColor hsv) {
        RgbColor rgb = new RgbColor();
        // Zero saturation means grey: value times 2.55, rounded by roundToInt, goes to all three
        // channels, so value 100 gives 255 each.
        if (hsv.getSaturation() == ((float) 0)) {
            rgb.setBlue(kotlin.math.MathKt.roundToInt(((double) hsv.getValue()) * 2.55d));
            rgb.setGreen(rgb.getBlue());
            rgb.setRed(rgb.getGreen());
        } else {
            // Converts hue to 60-degree units, saturation to 0 to 1 and value to 0 to 255,
            // changing the caller's HsvColor.
            hsv.setHue(hsv.getHue() / ((float) 60));
            hsv.setSaturation(hsv.getSaturation() / 100);
            hsv.setValue((float) Math.round(hsv.getValue() * 255 / 100));
            // hi is the sector and f the position inside it; hue from normalizeHue is below 360,
            // so hi runs 0 to 5 and default takes sector 5.
            int hi = (int) Math.floor((double) hsv.getHue());
            double f = (double) (hsv.getHue() - ((float) hi));
            // Value is already scaled to 0 to 255 here, so p, q and t are rounded channel values.
            int p = Math.round(hsv.getValue() * (1 - hsv.getSaturation()));
            int q = (int) Math.round(((double) hsv.getValue()) * (1.0d - (((double) hsv.getSaturation()) * f)));
            int t = (int) Math.round(((double) hsv.getValue()) * (1.0d - (((double) hsv.getSaturation()) * (1.0d - f))));
            // Example: hue 30, saturation 100, value 100 gives hi 0, f 0.5, value 255, p 0 and t
            // 128, so case 0 yields (255, 128, 0).
            switch (hi) {
                case 0:
                    rgb.setRed((int) hsv.getValue());
                    rgb.setGreen(t);
                    rgb.setBlue(p);
                    break;
                case 1:
                    rgb.setRed(q);
                    rgb.setGreen((int) hsv.getValue());
                    rgb.setBlue(p);
                    break;
                case 2:
                    rgb.setRed(p);
                    rgb.setGreen((int) hsv.getValue());
                    rgb.setBlue(t);
                    break;
                case 3:
                    rgb.setRed(p);
                    rgb.setGreen(q);
                    rgb.setBlue((int) hsv.getValue());
                    break;
                case 4:
                    rgb.setRed(t);
                    rgb.setGreen(p);
                    rgb.setBlue((int) hsv.getValue());
                    break;
                default:
                    rgb.setRed((int) hsv.getValue());
                    rgb.setGreen(p);
                    rgb.setBlue(q);
                    break;
            }
        }
        return rgb;
    }

    /**
     * Example: pure red (255, 0, 0) becomes hue 0, turns to 180, and comes back as (0, 255, 255).
     */
    private final RgbColor complementOf(int red, int green, int blue) {
        HsvColor hsv = rgbToHsv(red, green, blue);
        hsv.setHue(normalizeHue(hsv.getHue(), (float) 180));
        return hsvToRgb(hsv);
    }

    /**
     * Provides the color of the complementing (in the color wheel) color.
     *
     * @param sourceColor The source color
     * @param alpha The alpha value to use
     * @return color
     */
    public final int getComplementWithAlpha(int sourceColor, int alpha) {
        RgbColor comp = complementOf(Color.red(sourceColor), Color.green(sourceColor), Color.blue(sourceColor));
        return Color.argb(alpha, comp.getRed(), comp.getGreen(), comp.getBlue());
    }

    // Default-argument variant: alpha becomes 255 when bit 2 of the mask is set.
    public static int getComplementWithAlphaDefaults(ColorUtils2 colorUtils2, int sourceColor, int alpha, int mask, Object unused) {
        // Other mask bits are ignored, e.g. mask 1 keeps the given alpha and mask 3 forces 255.
        if ((mask & 2) != 0) {
            alpha = 255;
        }
        return colorUtils2.getComplementWithAlpha(sourceColor, alpha);
    }
}
