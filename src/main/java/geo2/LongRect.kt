/*
 * Mutable long rectangle with a point-membership test, plus equality and hashing over all four
 * edges.
 */
package geo2

/**
 * Simple rectangle with long values using top|left-bottom|right coordinate style.
 */
class LongRect(var left: Long = 0L, var top: Long = 0L, var right: Long = 0L, var bottom: Long = 0L) {

    /**
     * Left and top edges are inclusive, right and bottom exclusive; an empty or inverted rectangle
     * contains nothing, e.g. (0,0,10,10) holds (0,0) but not (10,5).
     */
    fun contains(x: Long, y: Long): Boolean {
        return left < right && top < bottom
                && x >= left && x < right && y >= top && y < bottom
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as LongRect

        return (left == that.left && top == that.top && right == that.right && bottom == that.bottom)
    }

    override fun hashCode(): Int {
        // The hash is accumulated as a Long, wrapping on overflow, and only its low 32 bits are
        // returned.
        var result = left
        result = 31 * result + top
        result = 31 * result + right
        result = 31 * result + bottom
        return result.toInt()
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("left: ").append(left)
        sb.append(", top: ").append(top)
        sb.append(" - right: ").append(right)
        sb.append(", bottom: ").append(bottom)
        return sb.toString()
    }
}
