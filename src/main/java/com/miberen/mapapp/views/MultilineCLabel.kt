/*
 * Supplies the value view of its base label from a multiline layout, inflated without a parent and
 * tinted with valueColor.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import common.LayoutRes

class MultilineCLabel(context: Context, attrs: AttributeSet?) : CLabelWithBottomLeftTextView(context, attrs) {

    override fun createValueView(ctx: Context, attrs: AttributeSet?): AdjustingTextView {
        val tv = View.inflate(ctx, LayoutRes.multiline_value_view, null) as AdjustingTextView
        tv.setTextColor(valueColor)
        return tv
    }
}
