/*
 * Formats a long start and end pair to text using an int scale.
 */
package app.geo;

public interface LongRangeFormatter {
    String format(long start, long end, int scale);
}
