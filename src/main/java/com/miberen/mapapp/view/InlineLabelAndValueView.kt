/*
 * Lays out a label and a value side by side on one line, each as a single-line TextView that is
 * cut off with an ellipsis at its end. Styles, label text, gap and direction come from XML
 * attributes and fall back to dialog theme defaults. The label takes only the width it needs, and
 * the value fills the rest of the row. Setting reversed flips both views' alignment so the value
 * sits next to the label. Warning mode changes the value's color and can later restore the color
 * captured when the view was built.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import res.ColorRes
import res.Styleable

/**
 * A label-value pair in one line. Label on the left, value on the right.
 *
 * @param ctx The Context the view is running in, through which it can
 * access the current theme, resources, etc.
 * @param attr The attributes of the XML tag that is inflating the view.
 */
class InlineLabelAndValueView(ctx: Context, attr: AttributeSet?) : LinearLayout(ctx, attr) {

    /**
     * Resolves the resource with context.getText, so styled spans are kept, then passes the result
     * to the CharSequence overload.
     */
    fun setValueText(@StringRes valueResId: Int) {
        setValueText(context.getText(valueResId))
    }

    fun setValueText(cs: CharSequence?) {
        valueView.text = cs
    }

    fun getLabelText(): CharSequence {
        return labelView.text
    }

    fun getValueText(): CharSequence? {
        return valueView.text
    }


    fun setLabelText(cs: CharSequence) {
        labelView.text = cs
    }

    private val labelView: TextView
    private val valueView: TextView
    private var gap = 0f
    private var reversed = false

    private val normalColor: Int

    private var warning = false

    /**
     * Passing false restores normalColor, which was read once at the end of init, not whatever
     * color the view had just before.
     */
    fun setWarning(warn: Boolean) {
        val ctx = context
        if (warn) valueView.setTextColor(ContextCompat.getColor(ctx, ColorRes.warningText)) else valueView.setTextColor(normalColor)
        warning = warn
    }

    init {
        // These theme defaults apply unless the matching attribute is present, because
        // getResourceId returns its fallback when the attribute is missing.
        var labelSytleId = res.DialogTheme.inlineLabelText
        var valueStyleId = res.DialogTheme.inlineValueText
        var labelTxt: CharSequence? = null

        if (attr != null) {
            val a = context.obtainStyledAttributes(attr, Styleable.InlineLabelAndValueView)

            labelSytleId = a.getResourceId(Styleable.InlineLabelAndValueView_labelStyle, labelSytleId)
            valueStyleId = a.getResourceId(Styleable.InlineLabelAndValueView_valueStyle, valueStyleId)

            // The label is held here and applied only at the end of init, after the edit-mode
            // placeholder, so a label set in XML also shows in the layout editor.
            if (a.hasValue(res.Styleable.InlineLabelAndValueView_label)) labelTxt = a.getText(res.Styleable.InlineLabelAndValueView_label)
            if (a.hasValue(Styleable.InlineLabelAndValueView_gap)) {
                gap = a.getDimension(Styleable.InlineLabelAndValueView_gap, 0f)
            }

            reversed = a.getBoolean(Styleable.InlineLabelAndValueView_reversed, false)

            // Every value is read before recycle, since the TypedArray must not be touched after
            // it is released.
            a.recycle()
        }

        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // The chosen style id becomes the wrapper's theme and is also passed to the TextView
        // constructor.
        labelView = TextView(ContextThemeWrapper(ctx, labelSytleId), null, labelSytleId).apply {
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
        }

        val labelParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        labelParams.gravity = if (reversed) Gravity.END else Gravity.START
        // The gap is split between the label's end margin and the value's start margin, so each
        // gets half. For example, gap 16px gives 8 and 8, and gap 15px gives 7.5, which toInt
        // turns into 7 and 7.
        labelParams.marginEnd = (gap / 2).toInt()

        addView(labelView, labelParams)

        valueView = TextView(ContextThemeWrapper(ctx, valueStyleId), null, valueStyleId).apply {
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1

            // When not reversed, the value hugs the row's end. When reversed, it starts right
            // after the label, and the label itself is set to END gravity.
            gravity = if (reversed) Gravity.START else Gravity.END
            if (!reversed) {
                textAlignment = TEXT_ALIGNMENT_VIEW_END
            } else {
                textAlignment = TEXT_ALIGNMENT_VIEW_START
            }
        }

        // MATCH_PARENT lets the value take whatever width the label leaves over.
        val valueParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        valueParams.marginStart = (gap / 2).toInt()

        addView(valueView, valueParams)

        valueParams.gravity = if (reversed) Gravity.START else Gravity.END

        if (isInEditMode) {
            labelView.text = "Label"
            valueView.text = "Value"
        }

        if (labelTxt != null) {
            labelView.text = labelTxt
        }

        // This is read after the style is applied, so it is the styled color that
        // setWarning(false) brings back.
        normalColor = valueView.currentTextColor
    }
}
