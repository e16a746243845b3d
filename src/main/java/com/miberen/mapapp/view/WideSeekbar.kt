/*
 * A horizontal row of a weighted seekbar and a value text, driven by a pluggable ValueMapper. The
 * mapper supplies the step count and the starting position, and each progress change is handed to
 * it; the text is then refreshed from its label. The mapper owns the value, while the seekbar
 * holds only an integer position. List and decimal mappers report changes to their own listeners.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.text.DecimalFormat
import kotlin.math.roundToInt

/**
 * A seekbar over the full width with the current value's text beside it; a [ValueMapper] turns the seekbar
 * positions into values (a list of labels, or decimals in a range).
 */
class WideSeekbar(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    /** Called with the new value when the seekbar moves. */
    fun interface ValueChangeListener<T> {
        fun onValueChanged(newValue: T, fromUser: Boolean)
    }

    /** Turns seekbar positions 0..[steps] into values and their labels. */
    abstract class ValueMapper {
        abstract val steps: Int
        abstract val position: Int
        abstract fun label(): String
        abstract fun onPositionChanged(position: Int, fromUser: Boolean)
    }

    /** Positions are the indexes of [labels]; starts at [initialLabel] (or the first one when it is not listed). */
    class ListValueMapper(private val labels: List<String>, initialLabel: String?) : ValueMapper() {

        /** Called with the selected index and label. */
        fun interface SelectionListener {
            fun onSelected(index: Int, label: String)
        }

        /**
         * indexOf gives -1 for an unlisted or null label, which the coercion turns into index 0;
         * for example, labels [a, b, c] with "x" start at a.
         */
        var selectedIndex: Int = labels.indexOf(initialLabel).coerceAtLeast(0)
            private set

        private var listener: SelectionListener? = null

        fun setSelectionListener(l: SelectionListener) {
            listener = l
        }

        /**
         * The seekbar runs from 0 to size-1; an empty list still gives 0 rather than -1.
         */
        override val steps: Int get() = (labels.size - 1).coerceAtLeast(0)
        override val position: Int get() = selectedIndex
        /**
         * An empty list shows an empty label instead of throwing.
         */
        override fun label(): String = labels.getOrElse(selectedIndex) { "" }

        override fun onPositionChanged(position: Int, fromUser: Boolean) {
            // Unchanged and out-of-range positions are dropped, so the listener hears only real
            // moves to an existing label.
            if (position == selectedIndex || position !in labels.indices) return
            selectedIndex = position
            listener?.onSelected(position, labels[position])
        }
    }

    /** Decimal values from [min] to [max] in [stepCount] steps. */
    class DecimalValueMapper(private val min: Float, private val max: Float, private val stepCount: Int = 100) : ValueMapper() {

        private var current: Float = min
        private var listener: ValueChangeListener<Float>? = null
        private val format = DecimalFormat("0.##")

        fun setCurrentValue(value: Float) {
            // Clamps between whichever bound is smaller and whichever is larger, so a reversed
            // range works too; this setter does not notify the listener.
            current = value.coerceIn(minOf(min, max), maxOf(min, max))
        }

        fun getCurrentValue(): Float = current

        fun setListener(l: ValueChangeListener<Float>) {
            listener = l
        }

        override val steps: Int get() = stepCount
        override val position: Int
            get() = if (max == min) 0 else ((current - min) / (max - min) * stepCount).roundToInt()

        /**
         * The pattern "0.##" keeps at most two decimals and drops trailing zeros, so 1.0 shows as
         * 1 and 0.333 as 0.33.
         */
        override fun label(): String = format.format(current.toDouble())

        override fun onPositionChanged(position: Int, fromUser: Boolean) {
            // Linear from min at position 0 to max at stepCount; for example, 0..2 in 100 steps
            // gives 0.5 at position 25.
            val v = min + (max - min) * position / stepCount
            if (v == current) return
            current = v
            listener?.onValueChanged(v, fromUser)
        }
    }

    private val seekBar = SeekBar(ctx)
    private val valueText = TextView(ctx).apply {
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        // A minimum width of three ems keeps short labels from resizing the seekbar.
        minEms = 3
    }
    private var mapper: ValueMapper? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Weight 1 with zero width lets the seekbar take all the space the value text leaves.
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(valueText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                val m = mapper ?: return
                m.onPositionChanged(progress, fromUser)
                valueText.text = m.label()
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
    }

    /** Sets the mapper and shows its current value. */
    fun setValueMapper(m: ValueMapper) {
        // The mapper is detached first because setting max and progress below fires
        // onProgressChanged; those setup changes must not be fed back into the new mapper as
        // position changes.
        mapper = null
        seekBar.max = m.steps
        seekBar.progress = m.position
        valueText.text = m.label()
        // Attached only once the seekbar already shows the mapper's position.
        mapper = m
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The child seekbar does not follow the parent's enabled state by itself, so the state is
        // passed on.
        seekBar.isEnabled = enabled
    }
}
