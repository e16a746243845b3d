/*
 * Mutable pair of long coordinates with field-by-field equality and a hash combined from both
 * values, so equal points hash alike.
 */
package geo2

class LongPoint(var x: Long = 0L, var y: Long = 0L) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is LongPoint) return false

        if (x != other.x) return false
        return y == other.y
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun toString(): String {
        return "APointL(x=$x, y=$y)"
    }
}
