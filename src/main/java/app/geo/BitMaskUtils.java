/*
 * Stateless static helpers that test and set bits in int flag masks.
 */
package app.geo;

public final class BitMaskUtils {
    public static final BitMaskUtils INSTANCE = new BitMaskUtils();

    private BitMaskUtils() {
    }

    public static boolean hasFlag(int mask, int flag) {
        // Example: hasFlag(6, 2) is 6 & 2 = 2, so true; hasFlag(4, 2) is 0, so false.
        return (mask & flag) > 0;
    }

    public static int combineFlags(int mask, int flag) {
        return mask | flag;
    }
}
