/*
 * Stacks a label above a value in a vertical LinearLayout with equal padding on all four sides.
 * The two TextViews take their styles from XML attributes or fall back to dialog theme defaults.
 * Label text can be set in XML, and both texts can be read and changed at runtime.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import android.widget.TextView
import res.DimenRes
import res.Styleable

class LabelAndValueView(context: Context, attr: AttributeSet?) : LinearLayout(context, attr) {

    private val labelView: TextView
    private val valueView: TextView
    /**
     * The dimension resource is read before init runs, so the padding attribute can use it as its
     * fallback.
     */
    private var padding: Int = context.resources.getDimensionPixelSize(DimenRes.labelValuePadding)

    fun getLabelText(): CharSequence {
        return labelView.text
    }

    fun getValueText(): CharSequence? {
        return valueView.text
    }


    fun setLabelText(cs: CharSequence) {
        labelView.text = cs
    }

    fun setValueText(cs: CharSequence?) {
        valueView.text = cs
    }

    init {
        var labelTxt: CharSequence? = null
        var labelSytleId = res.DialogTheme.labelText
        var valueStyleId = res.DialogTheme.valueText

        if (attr != null) {
            val a = context.obtainStyledAttributes(attr, Styleable.LabelAndValueView)
            // If the attribute is missing, the dialog theme style is used directly.
            labelSytleId = a.getResourceId(Styleable.LabelAndValueView_labelStyle, res.DialogTheme.labelText)
            valueStyleId = a.getResourceId(Styleable.LabelAndValueView_valueStyle, res.DialogTheme.valueText)

            if (a.hasValue(res.Styleable.LabelAndValueView_label)) labelTxt = a.getText(res.Styleable.LabelAndValueView_label)

            // getDimensionPixelSize rounds the attribute value to whole pixels.
            padding = a.getDimensionPixelSize(res.Styleable.LabelAndValueView_padding, padding)
            a.recycle()
        }

        orientation = VERTICAL
        // The same value is applied to left, top, right and bottom.
        setPadding(padding, padding, padding, padding)

        labelView = TextView(ContextThemeWrapper(context, labelSytleId), null,
            labelSytleId)
        addView(labelView)

        valueView = TextView(ContextThemeWrapper(context, valueStyleId), null,
            valueStyleId)
        addView(valueView)

        // The label is applied only if XML gave one, otherwise the label view starts empty.
        if (labelTxt != null) {
            labelView.text = labelTxt
        }
    }
}
