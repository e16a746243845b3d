/*
 * Mutable 2D vector whose normalize, subtract and scale change it in place and return it for
 * chaining.
 */
package geo2

class Vector2D {
    var x: Double = 0.0
    var y: Double = 0.0

    /**
     * Maps the range of atan2 onto 0 to 360 degrees: x 0 and y -1 give -90, which is returned as
     * 270.
     */
    val angle: Float
        get() {
            val angle = Math.toDegrees(Math.atan2(y, x)).toFloat()
            return if (angle < 0) angle + 360.0f else angle
        }

    fun length(): Double {
        return Math.sqrt(x * x + y * y)
    }

    fun normalize(): Vector2D {
        val len = this.length()
        // A zero vector is left unchanged.
        if (len != 0.0) {
            x /= len
            y /= len
        }

        return this
    }

    fun set(xc: Float, yc: Float): Vector2D {
        x = xc.toDouble()
        y = yc.toDouble()

        return this
    }

    fun subtract(other: Vector2D): Vector2D {
        x -= other.x
        y -= other.y
        return this
    }

    fun scale(scale: Double): Vector2D {
        x *= scale
        y *= scale
        return this
    }

}
