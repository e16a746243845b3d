/*
 * Mutable pair of float coordinates with value equality; setXY and setFrom return the same
 * instance so calls can be chained.
 */
package geo2

class FloatPoint(var x: Float = 0f, var y: Float = 0f) {

    constructor(src: FloatPoint) : this(src.x, src.y)

    fun setXY(x: Float, y: Float): FloatPoint {
        this.x = x
        this.y = y
        return this
    }

    fun setFrom(srcPoint: FloatPoint) = setXY(srcPoint.x, srcPoint.y)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is FloatPoint) return false

        // compareTo is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f,
        // which matches Float.hashCode.
        if (x.compareTo(other.x) != 0) return false
        return y.compareTo(other.y) == 0
    }

    override fun hashCode(): Int {
        return x.hashCode() * 31 + y.hashCode()
    }

    override fun toString(): String {
        return "APointF(x=$x, y=$y)"
    }
}
