package com.miberen.mapapp.ui

import android.widget.SeekBar
import kotlin.math.roundToInt

object SeekBarScale {

    fun bind(sb: SeekBar, min: Float, max: Float, step: Float, value: Float): SeekBarBinding {
        val diff = max - min
        // The number of steps is truncated. min 0, max 1, step 0.3 → 3.33 → max progress 3, so the
        // top value reachable is 0.9.
        sb.max = (diff / step).toInt()

        val binding = SeekBarBinding(sb, step, min, value)
        sb.progress = binding.valueToProgressOf(value)

        return binding
    }

    /**
     * These use a fixed 0..100 progress range, independent of any step. progress 50 on 10..20 →
     * 15.
     */
    fun progressToValue(progress: Int, min: Float, max: Float): Float {
        val scale: Float = progress / 100f
        val diff = max - min

        return scale * diff + min
    }

    fun valueToProgress(value: Float, min: Float, max: Float): Int {
        val diff = max - min
        val scale: Float = (value - min) / diff

        // On 10..20, the value 15 → 0.5 → progress 50. If min equals max, this divides by zero.
        return (scale * 100.0).roundToInt()
    }

    /**
     * Holder for an SeekBar and its scale.
     *
     * @param seekBar [SeekBar]
     * @param step Step size; eg. .01 gives a scale of 1/.01 = 100
     * @param minValue [Float].
     * @param initialValue [Float].
     */
    class SeekBarBinding(private val seekBar: SeekBar, step: Float, private val minValue: Float, private val initialValue: Float) {

        /**
         * step 0.01 → scale 100. A step of 0 gives an infinite scale.
         */
        private val scale: Float = 1f / step

        private fun progressToValueOf(progress: Int): Float {
            return progress / scale + minValue
        }

        fun valueToProgressOf(value: Float): Int {
            // The SeekBar clamps progress to 0..max, which is what caps the value.
            return ((value - minValue) * scale).roundToInt()
        }

        val value: Float
            get() = currentValueOf(seekBar)

        private fun currentValueOf(sb: SeekBar): Float {
            return progressToValueOf(sb.progress)
        }

        /**
         * Set the given input value as the currently selected one.
         * Note: it will be capped to the min/max value.
         *
         * @param v new value
         */
        fun setValue(v: Float) {
            seekBar.progress = valueToProgressOf(v)
        }
    }
}
