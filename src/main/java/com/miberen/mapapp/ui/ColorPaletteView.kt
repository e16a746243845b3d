package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.geo.ColorUtils2
import app.geo.Logger
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.DrawableResIds
import kotlin.math.min
import res.ArrayRes
import res.ColorRes
import res.DimenRes
import colorpicker.ColorPickedListener

/**
 * View for choosing from a color palette.
 *
 * Uses a color-array which is given in the layout XML as attribute 'colorpalette'.
 *
 * Example:
 * <pre>
 * &lt;resources&gt;
 *      &lt;integer-array name="my_palette"&gt;
 *          &lt;item&gt;#ff0000&lt;/item&gt;
 *          ...
 *      &lt;/integer-array&gt;
 * &lt;/resources&gt;
 * </pre>
 *
 * And in the layout-XML something like:
 * <pre>
 *         app:colorpalette="@array/my_palette"
 * </pre>
 */
class ColorPaletteView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * The different modes how to display color palette's items.
     *
     * Default will be 'rectangles'.
     *
     */
    enum class DisplayMode {
        Rectangles,
        Circles
    }

    /**
     * The color palette.
     */
    private var palette: IntArray? = null

    /**
     * Flag to indicate if there is a pre-selected color.
     *
     * This can only be true if 'setSelectedColor(Int)' was called.
     */
    private var hasSelection = false

    /**
     * Flag to indicate if there is a default-color to be displayed extra.
     */
    private var hasDefaultColor = false

    /**
     * The default-color for displaying extra (only in use if 'hasDefaultColor' is true)
     */
    var defaultColor: Int = 0
        private set

    /**
     * Set the display mode (defines how the palette's colors are displayed; as circles or rectangles)
     */
    var displayMode = DisplayMode.Rectangles

    /**
     * Listener to get notified about selection changes.
     */
    var colorSelectListener: ColorPickedListener? = null

    /**
     * View's width.
     */
    private var viewWidth = 0f

    /**
     * View's height.
     */
    private var viewHeight = 0f

    /**
     * Number of columns for the palette to be displayed.
     */
    private var columns = 0

    /**
     * Number of rows for the palette to be displayed.
     */
    private var rows = 0

    /**
     * The size of the items (either rectangle or circle)
     */
    private var cellSize = 0f

    /**
     * Spacing in layout, due to even distribution of the items.
     */
    private val spacing: Float

    /**
     * X-Offset for display in layout to be all items centered in the view.
     */
    private var offsetX = 0f

    /**
     * Y-Offset for display in layout to be all items centered in the view.
     */
    private var offsetY = 0f

    /**
     * The view's orientation (0: portrait, 1: landscape)
     */
    private var orientation = 0

    /**
     * Selected row; -1 if none was selected yet.
     */
    private var selectedRow = -1

    /**
     * Selected column; -1 if none was sleected yet.
     */
    private var selectedColumn = -1

    /**
     * If it comes to setting the selected color, the size of the palette is not yet known.
     * So the selected color is stored temporarily in this value and applied, when the view's
     * size was calculated.
     *
     * Value -1 indicates that no value must be applied.
     */
    private var pendingIndex = -1

    /**
     * Paint for filling rectangles or circles of the palette's view with color.
     */
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
    }

    /**
     * Paint for the selection marking of a colored rectangle or circle.
     */
    private val highlightPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#ccffffff")
        strokeWidth = resources.getDimension(DimenResIds.highlightStrokeWidth)
        isAntiAlias = true
    }

    /**
     * Border-line for each color-item.
     */
    private val borderPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(DimenResIds.borderStrokeWidth)
        color = ContextCompat.getColor(context, ColorRes.paletteBorder)
        isAntiAlias = true
    }

    /**
     * Extra color-item for the default-color
     */
    private val defaultColorPaint = Paint().apply {
        color = ContextCompat.getColor(context, ColorRes.paletteBorder)
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    private val cellRect = RectF()

    private val marker: Drawable?

    init {
        if (attrs != null) {     // read the palette from XML
            readPaletteAttribute(attrs)
        }

        spacing = resources.getDimension(DimenRes.paletteSpacing)
        marker = ContextCompat.getDrawable(context, DrawableResIds.selectionMarker)
        val markerSize = resources.getDimensionPixelSize(DimenRes.markerSize)
        marker?.setBounds(-markerSize, -markerSize, markerSize, markerSize)
    }

    private fun readPaletteAttribute(attrs: AttributeSet) {
        try {
            val defaultPaletteResId = ArrayRes.defaultPalette
            val paletteAttrId = attrs.getAttributeResourceValue("http://miberen.com", "colorpalette", defaultPaletteResId)
            palette = resources.getIntArray(paletteAttrId)
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    private fun drawMarker(canvas: Canvas, x: Float, y: Float) {
        val m = marker ?: return
        canvas.save()
        canvas.translate(x, y)
        m.draw(canvas)
        canvas.restore()
    }

    /**
     * Return the ARGB color-value of the paltte at a specific position inside the grid (row and column).
     * Returns -1 of no palette has been set.
     */
    private fun colorAt(row: Int, col: Int): Int {
        val pal = palette ?: return -1
        // The grid is always three cells wide in portrait and three cells high in landscape, so
        // the index maps row-major in portrait and column-major in landscape. Example: portrait
        // row 2, column 1 gives index 7; landscape row 1, column 2 gives index 7 as well. An index
        // outside the palette yields -1.
        val index = paletteIndex(row, col, orientation)
        return if (index !in pal.indices) -1 else pal[index]
    }

    /** The palette index of the cell at [row], [col]: row-major, or column-major in landscape (orientation 1). */
    private fun paletteIndex(row: Int, col: Int, orientation: Int) = if (orientation == 1) row + (3 * col) else col + (3 * row)

    private fun setSelectedColorFromIndex(index: Int) {
        // Before the first onSizeChanged there is no grid yet, so the index is parked in
        // pendingIndex and applied once the size is known.
        if (columns == 0 || rows == 0) {
            pendingIndex = index
            return
        }

        if (index != -1) {
            if (orientation == 0) {
                // The min calls clamp the cell into the grid, so an index beyond the last full row
                // or column lands on the last one instead of outside.
                selectedColumn = min(index % columns, columns - 1)
                selectedRow = min(index / columns, rows - 1)
            } else {
                selectedColumn = min(index / rows, columns - 1)
                selectedRow = min(index % rows, rows - 1)
            }
            postInvalidate()
        }
    }

    /**
     * Returns the selected color. -1 if none selected.
     */
    val selectedColor: Int
        get() {
            return if (selectedColumn == -1 || selectedRow == -1) {
                -1
            } else {
                colorAt(selectedRow, selectedColumn)
            }
        }

    override fun onDraw(canvas: Canvas) {

        val length = palette?.size ?: return

        var cnt = 0

        for (row in 0 until rows) {
            for (column in 0 until columns) {
                // cnt counts drawn cells; since rows and columns come from paletteSize / 3, the
                // grid never holds more cells than the palette has entries.
                if (cnt > length) return
                val left = offsetX + (column * cellSize) + (column * spacing)
                val top = offsetY + (row * cellSize) + (row * spacing)
                cellRect.set(left, top, left + cellSize, top + cellSize)
                val color = colorAt(row, column)
                fillPaint.color = color
                when (displayMode) {
                    DisplayMode.Circles -> {
                        val radius = cellSize / 2f
                        val cx = cellRect.centerX()
                        val cy = cellRect.centerY()
                        canvas.drawCircle(cx, cy, radius, fillPaint)
                        canvas.drawCircle(cx, cy, radius - borderPaint.strokeWidth, borderPaint)
                        // Only the circle mode checks hasSelection; the rectangle branch
                        // highlights whatever cell selectedRow and selectedColumn name, including
                        // one set by touch or restore.
                        if (hasSelection && selectedColumn == column && selectedRow == row) {
                            // The complement of the cell color keeps the highlight ring visible on
                            // any fill.
                            highlightPaint.color = ColorUtils2.INSTANCE.getComplementWithAlpha(fillPaint.color, 255)
                            canvas.drawCircle(cx, cy, radius - highlightPaint.strokeWidth, highlightPaint)
                            drawMarker(canvas, cx, cy)
                        } else if (hasDefaultColor && color == defaultColor) {
                            canvas.drawCircle(cx, cy, radius / 9f, defaultColorPaint)
                        }
                    }

                    else -> {
                        canvas.drawRect(cellRect, fillPaint)
                        if (selectedColumn == column && selectedRow == row) {
                            highlightPaint.color = ColorUtils2.INSTANCE.getComplementWithAlpha(fillPaint.color, 255)
                            canvas.drawRect(cellRect, highlightPaint)
                            drawMarker(canvas, cellRect.centerX(), cellRect.centerY())
                        }
                    }
                }
                cnt++
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val hMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        val paletteSize = palette?.size ?: 0
        // The orientation here must match the one onSizeChanged derives from w > h, otherwise the
        // measured height would be computed for the other grid shape.
        val landscape = measuredWidth > measuredHeight

        val rows = if (landscape) 3 else paletteSize / 3
        val columns = if (landscape) paletteSize / 3 else 3

        when {
            wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.AT_MOST -> {
                // Width minus (columns + 2) spacings, split over the columns. Example: width 300,
                // spacing 10, 3 columns gives (300 - 50) / 3 = 83.3 per cell.
                val cellSize = (measuredWidth - (columns + 2) * spacing) / columns
                val totalViewHeight = (rows * cellSize) + (rows * spacing)
                if (totalViewHeight < measuredHeight) {
                    setMeasuredDimension(measuredWidth, totalViewHeight.toInt())
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                }
            }

            wMode == MeasureSpec.AT_MOST && hMode == MeasureSpec.AT_MOST -> {
                // Comparing columns * width with rows * height decides which dimension limits the
                // grid; the limiting side then takes three quarters of the available space and the
                // other side follows from the cell size.
                if (measuredWidth * rows < measuredHeight * columns) {
                    val width = (measuredWidth * 0.75f).toInt()
                    val cellSize = (width - (columns + 2) * spacing) / columns
                    val totalHeight = (rows * cellSize) + (rows * spacing)
                    setMeasuredDimension(width, totalHeight.toInt())
                } else {
                    val height = (measuredHeight * 0.75f).toInt()
                    val cellSize = (height - (rows + 2) * spacing) / rows
                    val totalWidth = (columns * cellSize) + (columns * spacing)
                    setMeasuredDimension(totalWidth.toInt(), height)
                }
            }

            else -> {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state !is ColorPaletteSavedState) {
            super.onRestoreInstanceState(state)
        } else {
            super.onRestoreInstanceState(state.superState)
            if (state.selectedColumn != -1 && state.selectedRow != -1) {
                // The saved cell is turned into its palette index with the saved orientation; the
                // grid of the new size then selects that index, so the same color stays selected
                // when the grid turned.
                val index = paletteIndex(state.selectedRow, state.selectedColumn, state.orientation)
                setSelectedColorFromIndex(index)
                // The listener is told again after a restore so its owner sees the restored color.
                colorSelectListener?.onColorSelected(palette?.getOrNull(index) ?: -1)
            }
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        // The selection is only saved when there is one; otherwise the plain super state is
        // returned.
        return if (superState == null || selectedColumn == -1 || selectedRow == -1) {
            superState
        } else {
            val savedState = ColorPaletteSavedState(superState)
            savedState.selectedColumn = selectedColumn
            savedState.selectedRow = selectedRow
            savedState.orientation = orientation
            savedState
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        // Landscape (1) only when strictly wider than tall; a square view counts as portrait.
        orientation = if (w > h) 1 else 0
        val paletteSize = palette?.size ?: 0

        if (orientation == 0) {
            columns = 3
            rows = paletteSize / 3
        } else {
            rows = 3
            columns = paletteSize / 3
        }

        val cellWidth = (viewWidth - ((columns + 2) * spacing)) / columns
        val cellHeight = (viewHeight - ((rows + 2) * spacing)) / rows

        // Cells stay square, so the smaller of the two fitted sizes wins and the other axis gets
        // leftover space.
        cellSize = min(cellWidth, cellHeight)

        val totalPaletteWidth = (cellSize * columns) + ((columns - 1) * spacing)
        val totalPaletteHeight = (cellSize * rows) + ((rows - 1) * spacing)

        // The leftover space is split evenly to center the grid. Example: width 300, cell 80,
        // spacing 10, 3 columns gives total 260 and offsetX 20.
        offsetX = (viewWidth - totalPaletteWidth) / 2f
        offsetY = (viewHeight - totalPaletteHeight) / 2f

        if (pendingIndex != -1) {
            setSelectedColorFromIndex(pendingIndex)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        // Every non-UP event is consumed so the UP that ends the gesture is still delivered here.
        if (event.action != MotionEvent.ACTION_UP) {
            return true
        } else {
            // Each cell plus its following gap forms one step; a touch in the gap counts as the
            // cell to its left or above.
            val column = ((event.x - offsetX) / (cellSize + spacing)).toInt()
            if (column < 0 || column >= columns) return false

            val row = ((event.y - offsetY) / (cellSize + spacing)).toInt()
            if (row < 0 || row >= rows) return false

            val color = colorAt(row, column)
            selectedColumn = column
            selectedRow = row

            invalidate()

            colorSelectListener?.onColorSelected(color)
            return true
        }
    }

    fun setColorPalette(paletteResId: Int) {
        palette = resources.getIntArray(paletteResId)
    }

    /**
     * Sets a default color for the 'palette' view to be displayed. Make sure that any desired
     * repaint is done by your code!
     */
    fun setDefaultColor(color: Int) {
        hasDefaultColor = true
        defaultColor = color
    }

    /**
     * Sets the color to be selected when presenting the view.
     * This could be immediately if the view is already measured before ot later on when
     * 'onSizeChanged(...)' is called
     */
    fun setSelectedColor(color: Int) {
        val palette = palette ?: return

        // Only the first matching entry is selected if the palette holds the same color more than
        // once.
        val index = palette.indexOfFirst { it.compareTo(color) == 0 }

        // An unknown color leaves hasSelection and the current selection unchanged.
        if (index != -1) hasSelection = true
        setSelectedColorFromIndex(index)
    }

    private class ColorPaletteSavedState: BaseSavedState {
        var selectedColumn = -1
        var selectedRow = -1
        var orientation = -1

        constructor(superState: Parcelable) : super(superState)

        private constructor(parcel: Parcel) : super(parcel) {
            selectedColumn = parcel.readInt()
            selectedRow = parcel.readInt()
            orientation = parcel.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(selectedColumn)
            out.writeInt(selectedRow)
            out.writeInt(orientation)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ColorPaletteSavedState> = object : Parcelable.Creator<ColorPaletteSavedState> {
                override fun createFromParcel(parcel: Parcel): ColorPaletteSavedState {
                    return ColorPaletteSavedState(parcel)
                }

                override fun newArray(size: Int): Array<ColorPaletteSavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
