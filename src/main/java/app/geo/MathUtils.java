/*
 * Stateless numeric helpers for magnitudes, rounding to decimals or multiples, angle wrapping and
 * modulo, reached through INSTANCE. absoluteValue and maxOf call java.lang.Math from API level 24
 * (N) on, and an equivalent comparison before it.
 */
package app.geo;

import android.os.Build;

public final class MathUtils {
    public static final MathUtils INSTANCE = new MathUtils();

    private MathUtils() {
    }

    public final int orderOfMagnitude(double number) {
        // Zero is handled apart because log10(0) is negative infinity; otherwise 345 gives 2 and
        // 0.05 gives -2.
        return number == 0.0d ? 0 : (int) Math.floor(Math.log10(Math.abs(number)));
    }

    public final long absoluteValue(long number) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Math.abs(number);
        }
        // Long.MIN_VALUE has no positive counterpart, so both branches return it unchanged.
        return number < 0 ? -number : number;
    }

    public final double roundToDecimals(double number, int decimalPlaces) {
        double multiplier = Math.pow(10.0d, (double) decimalPlaces);
        // rint rounds halves to even, so 2.5 with 0 places gives 2.0, while 3.14159 with 2 places
        // gives 3.14.
        return Math.rint(number * multiplier) / multiplier;
    }

    public final double floorToMultiple(double dividend, double divisor) {
        if (dividend % divisor == 0.0d) {
            return dividend;
        }
        // The quotient passes through int; e.g. 17 and 5 give 15 here and 20 in ceilToMultiple.
        return ((double) ((int) Math.floor(dividend / divisor))) * divisor;
    }

    public final double ceilToMultiple(double dividend, double divisor) {
        if (dividend % divisor == 0.0d) {
            return dividend;
        }
        return ((double) ((int) Math.ceil(dividend / divisor))) * divisor;
    }

    public final long maxOf(long a, long b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Math.max(a, b);
        }
        return a > b ? a : b;
    }

    public final float wrapFloatDegrees(float command, int wrapValue) {
        // A value equal to wrapValue is returned unchanged, so 360 stays 360 while 370 becomes 10.
        if (command > ((float) wrapValue)) {
            return command % ((float) wrapValue);
        }
        if (command < 0) {
            // Adds whole turns: -30 with 360 gives 330, and -360 gives 360.
            return command + ((int) -command / wrapValue + 1) * wrapValue;
        }
        return command;
    }

    public final int wrapDegrees(int command, int wrapValue) {
        if (command > 360) {
            return command % wrapValue;
        }
        if (command < 0) {
            return command + (((-command) / wrapValue + 1) * wrapValue);
        }
        return command;
    }

    public final long modulo(long command, int wrapValue) {
        if (wrapValue == 0) {
            return 0;
        }
        long remainder = command;
        if (remainder > 0) {
            return remainder % ((long) wrapValue);
        }
        // Negative input is raised by repeated adds, e.g. -7 with 5 gives 3.
        while (remainder < 0) {
            remainder += (long) wrapValue;
        }
        return remainder;
    }

    public final boolean haveOppositeSigns(double a, double b) {
        // Zero counts as non-negative, so (-1, 0) is true and (0, 5) is false.
        return (a < 0.0d && b >= 0.0d) || (b < 0.0d && a >= 0.0d);
    }
}
