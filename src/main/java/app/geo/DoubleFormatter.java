/*
 * Formats a double value to text, also given an incrementBy double.
 */
package app.geo;

public interface DoubleFormatter {
    String format(double incrementBy, double value);
}
