/*
 * Reads the zoom factor of an android.graphics.Matrix by copying its nine values into a reused
 * buffer.
 */
package app.geo

import android.graphics.Matrix
import kotlin.math.sqrt

/**
 * Calculate scale from Matrix transform vector:
 */
@Suppress("PrivatePropertyName")
class MatrixScaleReader {
    private val MTRX_SCALE_X = Matrix.MSCALE_X
    private val MTRX_SKEW_Y  = Matrix.MSKEW_Y

    private val MTRX_VALUES = FloatArray(9)

    fun getScale(m: Matrix): Float {
        m.getValues(MTRX_VALUES)
        // This is the length of the transformed x unit vector, so rotation cancels: scale 2
        // rotated 30° gives scaleX 1.732 and skewY 1, and the result is 2.
        return sqrt(
                MTRX_VALUES[MTRX_SCALE_X] * MTRX_VALUES[MTRX_SCALE_X].toDouble() +
                MTRX_VALUES[MTRX_SKEW_Y] * MTRX_VALUES[MTRX_SKEW_Y].toDouble()
        ).toFloat()
    }

    fun getScaleX(m: Matrix): Float {
        m.getValues(MTRX_VALUES)
        return MTRX_VALUES[MTRX_SCALE_X]
    }

    companion object
}
