/*
 * Holds four mutable bounds with no check that min stays at most max; all default to 0.
 */
package geo

/** A rectangle in double coordinates (such as projected map units), from minX/minY to maxX/maxY. */
class DoubleRect(var minX: Double = 0.0, var minY: Double = 0.0, var maxX: Double = 0.0, var maxY: Double = 0.0) {

    override fun toString(): String {
        return "DoubleRect(minX=$minX, minY=$minY, maxX=$maxX, maxY=$maxY)"
    }
}
