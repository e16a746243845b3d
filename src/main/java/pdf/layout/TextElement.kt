/*
 * A single line of text, sized from its measured glyph bounds and drawn with a paint whose
 * alignment follows the element's horizontal alignment. layout measures the text first because the
 * wrap-content width and height both read those bounds.
 */
package pdf.layout

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.view.ViewGroup

class TextElement(private val m_text: String) : LayoutElement() {
    private val m_paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.LEFT
    }

    private val m_bounds = Rect()

    init {
		setHeightSpec(ViewGroup.LayoutParams.WRAP_CONTENT)
		setVerticalAlign(VerticalAlign.Center)
		setWidthSpec(ViewGroup.LayoutParams.WRAP_CONTENT)
		setHeightSpec(ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setTextSize(size: Float) {
		m_paint.textSize = size
    }
	
	fun setTypeface(tf: Typeface) {
		m_paint.typeface = tf
	}

	fun getTextSize() = m_paint.textSize

	fun getTypeface(): Typeface = m_paint.typeface ?: Typeface.DEFAULT

    override fun draw(canvas: Canvas) {
        canvas.save()

        // Setting textAlign makes x the left edge, the center or the right edge of the drawn text,
        // matching the chosen alignment.
        val x = when (getHorizontalAlign()) {
            HorizontalAlign.Left -> {
				m_paint.textAlign = Paint.Align.LEFT
                (getLeft() + getMargin()).toFloat()
            }
            HorizontalAlign.Center -> {
				m_paint.textAlign = Paint.Align.CENTER
                getLeft().toFloat() + getWidth() / 2.0f
            }
            HorizontalAlign.Right -> {
				m_paint.textAlign = Paint.Align.RIGHT
                getRight().toFloat() - getMargin()
            }
        }

        // For the other alignments, subtracting bounds.top, which is negative for text above the
        // baseline, puts the top of the glyphs at top plus margin.
        val y = when (getVerticalAlign()) {
            // Centering puts the center of the text bounds half their height below the top, offset
            // by the bounds' center since drawText takes y as the baseline.
            VerticalAlign.Center -> (getTop() + getMargin()).toFloat() + m_bounds.height().toFloat() / 2.0f - m_bounds.exactCenterY()
            else -> (getMargin() + getTop()).toFloat() - m_bounds.top
        }
		
        canvas.drawText(m_text, x, y, m_paint)
        canvas.restore()
    }

    override fun layout(layoutInfo: LayoutInfo?) {
        m_paint.getTextBounds(m_text, 0, m_text.length, m_bounds)
        super.layout(layoutInfo)
    }

    override fun layoutWidth(layoutInfo: LayoutInfo, offsetX: Int) {
        val parent = getParent() ?: return

        // Wrap-content width is the text width plus padding and this element's margin, starting
        // after the parent margin.
        if (getWidthSpec() == ViewGroup.LayoutParams.WRAP_CONTENT) {
			setLeft(parent.getMargin() + getPaddingTop())
            setRight(getLeft() + m_bounds.width() + getPaddingBottom() + getMargin())
        } else {
            super.layoutWidth(layoutInfo, offsetX)
        }
    }

    override fun layoutHeight(layoutInfo: LayoutInfo, offsetY: Int) {
        val parent = getParent() ?: return

        if (getHeightSpec() == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Example with 12-pixel-high text and all values at 3: a first child gets top 3 + 3 +
            // 0 = 6 and height 12 + 6 + 3 = 21, so its bottom is 27, and the next vertical sibling
            // starts at top 3 + 27 = 30.
            var top = if (layoutInfo.isFirst) {
                parent.getMargin() + getPaddingStart()
            } else {
                getPaddingStart()
            }
			top += offsetY
			setTop(top)

            var h = m_bounds.height() + getPaddingStart() + getPaddingEnd()
            if (layoutInfo.isFirst || layoutInfo.isLast) h += parent.getMargin()
			setBottom(getTop() + h)
        } else {
            super.layoutHeight(layoutInfo, offsetY)
        }
    }
}
