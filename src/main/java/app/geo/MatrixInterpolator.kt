package app.geo

import android.graphics.Matrix

/**
 * Interpolator for transforming one [Matrix] instance to another using [interpolate].
 *
 */
class MatrixInterpolator {

    /**
     * The values of the source matrix.
     */
    private lateinit var srcValues: FloatArray

    /**
     * The values of the destination matrix.
     */
    private lateinit var dstValues: FloatArray

    /**
     * The calculated delta values.
     */
    private lateinit var deltas: FloatArray

    /**
     * Create an interpolator using the given start and end matrix.
     *
     * @param src The start value instance
     * @param dst The end valu instance
     */
    constructor(src: Matrix, dst: Matrix) {
        initMatrices(src, dst)
    }

    /**
     * After this constructor, initMatrices must be called before interpolate, or the lateinit
     * arrays throw.
     */
    constructor()

    /**
     * Calculate the interpolated value for the given matrix start and target and provide
     * the result in [reuse].
     *
     * @param t The actual time value for [0...1]
     * @param reuse The result values.
     */
    fun interpolate(t: Float, reuse: FloatArray) {

        // reuse needs at least 9 entries. Each entry is interpolated linearly on its own, so
        // intermediate matrices may add scale when src and dst differ by rotation.
        var i = 0
        val len = deltas.size
        while (i < len) {
            val delta = deltas[i]
            reuse[i] = srcValues[i] + delta * t
            i++
        }
    }

    /**
     * Initialize members calculation and values to operate with.
     *
     * @param src The start matrix
     * @param dst The end matrix
     */
    fun initMatrices(src: Matrix, dst: Matrix) {
        // The 9 values of the 3x3 matrix are read once and the deltas precomputed, so each frame
        // costs one multiply-add per entry.
        srcValues = FloatArray(9)
        src.getValues(srcValues)

        dstValues = FloatArray(9)
        dst.getValues(dstValues)

        deltas = FloatArray(9)
        var i = 0
        val len = deltas.size
        while (i < len) {
            deltas[i] = dstValues[i] - srcValues[i]
            i++
        }
    }
}
