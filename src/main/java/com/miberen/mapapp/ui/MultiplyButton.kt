/*
 * Cycles a speed factor through powers of two on each click and keeps the button text in step
 * through the property setter: 1, 2, 4 … 64, then 1 again.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A button showing a speed factor ("4x"); each click doubles it, wrapping from [MAX_FACTOR] back to 1.
 */
class MultiplyButton(ctx: Context, attrs: AttributeSet?) : AppCompatButton(ctx, attrs) {

    var multiplyFactor: Int = 1
        set(value) {
            field = value
            text = "${value}x"
        }

    init {
        // Assigning here runs the setter, so the text reads "1x" from the start; the property
        // initializer alone does not call the setter.
        multiplyFactor = 1
        setOnClickListener {
            multiplyFactor = if (multiplyFactor >= MAX_FACTOR) 1 else multiplyFactor * 2
        }
    }

    companion object {
        const val MAX_FACTOR = 64
    }
}
