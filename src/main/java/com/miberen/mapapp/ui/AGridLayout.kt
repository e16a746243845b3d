/*
 * Lays out children in a grid of equal cells, cols by rows. onMeasure derives one shared size from
 * the incoming specs and splits the measured width and height into colWidth and rowHeight. It
 * floors those to whole pixels and measures each child exactly to its span of cells. onLayout then
 * places each child at the cell in its AGridLayout.LayoutParams using those sizes, so a measure
 * pass must come first. getView and getViewPosition instead treat child order as row-major,
 * independent of the cell stored in the params, and an optional GestureDetector sees touches
 * before the children.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.miberen.mapapp.StyleableIds
import util.MathUtil

class AGridLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int =
    0) : ViewGroup(context, attrs, defStyle) {

    /**
     * Setting rows or cols below 1 throws IllegalArgumentException, and the values read from
     * attributes in init pass through the same setters.
     */
    var rows = 2
        set(rowCount) {
            if (rowCount < 1) {
                throw IllegalArgumentException("Row count must be greater 0!")
            }
            field = rowCount
        }

    var cols = 2
        set(colCount) {
            if (colCount < 1) {
                throw IllegalArgumentException("Column count must be greater 0!")
            }
            field = colCount
        }

    /**
     * Unrounded cell size in pixels: onMeasure sets it to the measured size divided by cols or
     * rows, and it stays 0 until the first measure pass.
     */
    var colWidth: Float = 0f
        private set
    var rowHeight: Float = 0f
        private set
    /**
     * Cell size floored to whole pixels and used for child specs and positions; a measured width
     * of 301 with 2 columns gives colWidth 150.5 and 150 here.
     */
    private var itemWidthRounded = 0
    private var itemHeightRounded = 0

    private var gestureDetector: GestureDetector? = null
    private var distributeEven = false

    init {
        // Both counts fall back to 1 when the attribute is absent.
        val ta = context.obtainStyledAttributes(attrs, StyleableIds.mapViewAttrs, defStyle, 0)
        rows = ta.getInt(StyleableIds.mapViewAttrIndex1, 1)
        cols = ta.getInt(StyleableIds.mapViewAttrIndex, 1)
        ta.recycle()
    }

    /**
     * Default params put a child at cell 0,0 with spans of 1 and MATCH_PARENT size.
     */
    override fun generateDefaultLayoutParams(): LayoutParams {
        return AGridLayout.LayoutParams(0, 0)
    }

    override fun generateLayoutParams(attrs: AttributeSet): AGridLayout.LayoutParams {
        return AGridLayout.LayoutParams(context, attrs)
    }

    /**
     * Converted params take the width and height of p but sit at cell 0,0 with spans of 1, so
     * children added with foreign params still satisfy the casts in onMeasure and onLayout.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams): AGridLayout.LayoutParams {
        return AGridLayout.LayoutParams(p)
    }

    /**
     * Row-major mapping between child index and cell: with cols 3, index 7 is column 1, row 2, and
     * getIndex(1, 2) gives 7 back.
     */
    private fun getColumn(viewIndex: Int): Int {
        return viewIndex % cols
    }

    private fun getIndex(col: Int, row: Int): Int {
        return row * cols + col
    }

    private fun getRow(viewIndex: Int): Int {
        return viewIndex / cols
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is AGridLayout.LayoutParams
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // When the detector reports an event consumed, super.dispatchTouchEvent is skipped and the
        // children never see that event.
        if (gestureDetector?.onTouchEvent(ev) == true) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Looks the child up by its position in child order rather than by the cell in its params; an
     * index at or past childCount gives null.
     */
    fun getView(col: Int, row: Int): View? {
        val idx = getIndex(col, row)
        return if (idx < childCount) {
            getChildAt(idx)
        } else null
    }

    /**
     * Hit rects are in this layout's coordinates, so x and y must be relative to this view; the
     * first child in child order containing the point is returned.
     */
    fun getViewAtScreenLocation(x: Int, y: Int): View? {
        val r = Rect()

        for (cnt in 0 until childCount) {
            val child = getChildAt(cnt)
            child.getHitRect(r)
            if (r.contains(x, y)) return child
        }
        return null
    }

    /**
     * Writes the column to reuse[0] and the row to reuse[1], derived from the child's index; reuse
     * needs two slots and is left untouched when false is returned.
     */
    fun getViewPosition(view: View?, reuse: IntArray): Boolean {
        if (view == null) return false

        for (cnt in 0 until childCount) {
            if (view == getChildAt(cnt)) {
                reuse[0] = getColumn(cnt)
                reuse[1] = getRow(cnt)
                return true
            }
        }
        return false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            val lp = child.layoutParams as AGridLayout.LayoutParams

            if (distributeEven) {
                val left = MathUtil.round(lp.column2 * colWidth) + lp.leftMargin
                val top = MathUtil.round(lp.row2 * rowHeight) + lp.topMargin
                child.layout(left, top, left + itemWidthRounded - lp.leftMargin - lp.rightMargin,
                    top + itemHeightRounded - lp.topMargin - lp.bottomMargin)
            } else {
                // Cell start is the floored cell size times the cell index plus the margin;
                // padding is not added.
                val left = itemWidthRounded * lp.column2 + lp.leftMargin
                val top = itemHeightRounded * lp.row2 + lp.topMargin
                // A child in the last column or row reaches the full view width or height, taking
                // up the pixels lost to flooring: width 301 with 2 columns puts column 0 at 0 to
                // 150 and column 1 at 150 to 301.
                val cr = if (lp.column2 < cols - 1) itemWidthRounded * lp.columnSpan + left - lp.leftMargin else width
                val cb = if (lp.row2 < rows - 1) itemHeightRounded * lp.rowSpan + top - lp.topMargin else height
                child.layout(left, top, cr - lp.rightMargin, cb - lp.bottomMargin)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val widthPadding = paddingLeft + paddingRight
        val heightPadding = paddingTop + paddingBottom

        // one size is used for both width and height when not measured exactly
        var neededSize: Int

        // With width unspecified the shared size follows the height; otherwise it is the width,
        // cut down to the height when that is bounded. Width AT_MOST 400 and height AT_MOST 300
        // without padding give 300, and the view measures 300 by 300.
        when (widthMode) {
            MeasureSpec.UNSPECIFIED -> neededSize = heightSize - heightPadding
            else -> {
                neededSize = widthSize - widthPadding
                if (heightMode != MeasureSpec.UNSPECIFIED) {
                    val maxHeight = heightSize - heightPadding
                    neededSize = neededSize.coerceAtMost(maxHeight)
                }
            }
        }

        // Cell sizes come from the measured dimensions; padding is not subtracted.
        colWidth = (if (widthMode == MeasureSpec.EXACTLY) widthSize else neededSize + widthPadding).toFloat() / cols
        rowHeight = (if (heightMode == MeasureSpec.EXACTLY) heightSize else neededSize + heightPadding).toFloat() / rows
        itemWidthRounded = Math.floor(colWidth.toDouble()).toInt()
        itemHeightRounded = Math.floor(rowHeight.toDouble()).toInt()

        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            val lp = child.layoutParams as AGridLayout.LayoutParams

            // Each child is offered exactly its span of floored cells; measureChildWithMargins
            // then takes off padding and margins and applies the child's own width and height
            // params.
            measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(itemWidthRounded * lp.columnSpan, MeasureSpec.EXACTLY), 0, MeasureSpec.makeMeasureSpec(itemHeightRounded * lp.rowSpan, MeasureSpec.EXACTLY), 0)
        }

        // Exact specs are kept as given; any other mode reports neededSize plus padding, the same
        // totals used for colWidth and rowHeight.
        setMeasuredDimension(if (widthMode == MeasureSpec.EXACTLY)
            widthSize
        else
            neededSize + widthPadding,
            if (heightMode == MeasureSpec.EXACTLY)
                heightSize
            else
                neededSize + heightPadding)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    fun setGestureDetector(gd: GestureDetector) {
        this.gestureDetector = gd
    }

    class LayoutParams : ViewGroup.MarginLayoutParams {

        private var row: Int = 0

        private var column: Int = 0

        /** How many cells does this view span horizontally.  */
        var columnSpan = 1
            private set

        /** How many cells does this view span vertically.  */
        var rowSpan = 1
            private set

        // the first constructor value is the column index, the second the row index
        val column2: Int
            get() = row

        val row2: Int
            get() = column

        /**
         * Cell coordinates come before spans; MATCH_PARENT size lets measureChildWithMargins fill
         * the offered cells.
         */
        constructor(row: Int, column: Int, columnSpan: Int = 1, rowSpan: Int = 1) : super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) {
            this.row = row
            this.column = column
            this.columnSpan = columnSpan
            this.rowSpan = rowSpan
        }

        /**
         * Spans are always 1 here; field row is read from mapTileAttrIndex2 and so feeds column2,
         * while index 0 feeds row2, both defaulting to 0.
         */
        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
            rowSpan = 1
            columnSpan = rowSpan

            val a = c.obtainStyledAttributes(attrs, StyleableIds.mapTileAttrs)
            row = a.getInt(StyleableIds.mapTileAttrIndex2, 0)
            column = a.getInt(0, 0)
            a.recycle()
        }

        constructor(p: ViewGroup.LayoutParams) : super(p) {
            rowSpan = 1
            columnSpan = rowSpan
        }
    }
}
