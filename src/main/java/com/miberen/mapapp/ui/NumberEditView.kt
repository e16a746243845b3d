/*
 * Builds its three children in code and treats value as the single source of truth. Button clicks
 * and typed text both go through the value setter. The setter clamps the number, mirrors it into
 * the field, updates which buttons are enabled and calls the listener on a real change. The
 * updating flag stops the field's own watcher from reacting to text that the setter writes.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/**
 * An integer input: a number field between a minus and a plus button, kept within [minVal]..[maxVal].
 */
class NumberEditView(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    private val minusButton = Button(ctx).apply { text = "\u2212" }
    private val plusButton = Button(ctx).apply { text = "+" }
    private val editText = EditText(ctx).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        gravity = Gravity.CENTER
        setEms(3)
    }

    private var listener: ((Int) -> Unit)? = null
    private var updating = false

    var minVal: Int = 0
        set(v) {
            field = v
            // Narrowing the range reassigns value, which clamps it and may notify the listener.
            if (value < v) value = v
            updateButtons()
        }

    var maxVal: Int = 100
        set(v) {
            field = v
            if (value > v) value = v
            updateButtons()
        }

    var value: Int = 0
        set(v) {
            // If maxVal is below minVal the range collapses to minVal: with min 5 and max 3, every
            // value becomes 5.
            val nv = v.coerceIn(minVal, maxOf(minVal, maxVal))
            val changed = nv != field
            field = nv
            // The field is rewritten only when its text differs, so a valid number the user just
            // typed is left as it is.
            if (editText.text.toString() != nv.toString()) {
                updating = true
                editText.setText(nv.toString())
                updating = false
            }
            updateButtons()
            // The listener is called only after the field and buttons are updated, and only when
            // the clamped value differs from the old one.
            if (changed) listener?.invoke(nv)
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(minusButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(editText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(plusButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // The initial text is set before the watcher is added, so it does not pass through
        // afterTextChanged.
        editText.setText(value.toString())
        // Steps go through the setter, so pressing minus at minVal leaves the value unchanged and
        // calls no listener.
        minusButton.setOnClickListener { value -= 1 }
        plusButton.setOnClickListener { value += 1 }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (updating) return
                // Empty or non-numeric text is ignored and the value stays as it was.
                val typed = s?.toString()?.toIntOrNull() ?: return
                // A typed number outside the range is kept in the field until it is in range.
                if (typed in minVal..maxVal && typed != value) value = typed
            }
        })
        updateButtons()
    }

    /** Sets the function called with the new value whenever it changes. */
    fun setValueChangedListener(l: (Int) -> Unit) {
        listener = l
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        editText.isEnabled = enabled
        updateButtons()
    }

    private fun updateButtons() {
        // Each button follows the view's enabled state as well as its end of the range.
        minusButton.isEnabled = isEnabled && value > minVal
        plusButton.isEnabled = isEnabled && value < maxVal
    }
}
