/*
 * ScrollView whose touch interception can be fixed by an attribute: when the attribute is set,
 * onInterceptTouchEvent always returns its value, otherwise ScrollView decides.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView
import com.miberen.mapapp.StyleableIds

class AScrollView(ctx: Context, attrs: AttributeSet?) : ScrollView(ctx, attrs) {
    private var interceptTouches = false
    private var interceptSet = false

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, StyleableIds.mapLegendAttrs)
            if (a.hasValue(StyleableIds.mapLegendAttrIndex)) {
                interceptTouches = a.getBoolean(StyleableIds.mapLegendAttrIndex, false)
                interceptSet = true
            }
            a.recycle()
        }
    }

    /**
     * A fixed true takes every gesture from the children; a fixed false leaves each gesture with
     * them.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (interceptSet) return interceptTouches
        return super.onInterceptTouchEvent(ev)
    }
}
