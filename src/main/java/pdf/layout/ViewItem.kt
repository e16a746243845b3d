/*
 * Draws an Android View onto the page, shrinking it when it is larger than its parent. layout
 * works out the scale before the base layout runs, since wrap-content sizing reads the scaled
 * size, and draw applies the same scale after moving to the aligned position.
 */
package pdf.layout

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import kotlin.math.min
import kotlin.math.roundToInt

class ViewItem(private val m_view: View) : LayoutElement() {
    enum class ScaleMode {
        None,
        ScaleXY
    }
	
	private var m_scaleMode = ScaleMode.ScaleXY
    private var m_scaledWidth = 0
    private var m_scaledHeight = 0
    private var m_scale = 1.0f
	
	init {
		setVerticalAlign(VerticalAlign.Top)
	}
	
	
	override fun draw(canvas: Canvas) {
		val parent = getParent() ?: return
		
		canvas.save()
		
		// Right, Center and Bottom positions are computed from the parent's size rather than from
		// this element's left and top, so they ignore sibling offsets.
		val x = when (getHorizontalAlign()) {
			HorizontalAlign.Left -> {
				getLeft().toFloat()
			}
			HorizontalAlign.Right -> {
				(parent.getWidth() - parent.getMargin() - getPaddingBottom() - getWidth()).toFloat()
			}
			HorizontalAlign.Center -> {
				parent.getWidth() / 2.0f - getWidth() / 2.0f + getMargin()
			}
		}
		
		val y = when (getVerticalAlign()) {
			VerticalAlign.Top -> getTop().toFloat()
			VerticalAlign.Bottom -> {
				(parent.getHeight() - parent.getMargin() - getPaddingEnd() - getHeight()).toFloat()
			}
			VerticalAlign.Center -> {
				parent.getHeight() / 2.0f - getHeight() / 2.0f
			}
		}
		
		canvas.translate(x, y)
		// Scaling about the origin after translating keeps the view's top-left corner at x, y.
		if (m_scale != 1.0f) {
			canvas.scale(m_scale, m_scale, 0f, 0f)
		}
		
		m_view.draw(canvas)
		
		canvas.restore()
	}
	
	override fun layout(layoutInfo: LayoutInfo?) {
		val parent = getParent() ?: return
		
		// Uses the view's laid-out width and height, which are 0 until the view itself has been
		// laid out. Example: a 1200x800 view in a 595x842 parent with margin and paddings of 3
		// gets min(589/1194, 842/800) ≈ 0.493 and draws at 592x395.
		if (m_view.width <= parent.getWidth() && m_view.height <= parent.getHeight()) {
			m_scaledWidth = m_view.width
			m_scaledHeight = m_view.height
		} else {
			m_scale = min(
				(parent.getWidth() - parent.getMargin() * 2).toFloat() / (m_view.width - getPaddingTop() - getPaddingBottom()).toFloat(),
				parent.getHeight().toFloat() / m_view.height.toFloat()
			)
			
			m_scaledWidth = (m_view.width * m_scale).roundToInt()
			m_scaledHeight = (m_view.height * m_scale).roundToInt()
		}
		
		super.layout(layoutInfo)
	}
	
	override fun layoutWidth(layoutInfo: LayoutInfo, offsetX: Int) {
		val parent = getParent() ?: return
		
		if (getWidthSpec() == ViewGroup.LayoutParams.WRAP_CONTENT) {
			setLeft(parent.getMargin() + getPaddingTop())
			setRight(getLeft() + m_scaledWidth + getPaddingBottom() + getMargin())
		} else {
			super.layoutWidth(layoutInfo, offsetX)
		}
	}
	
	override fun layoutHeight(layoutInfo: LayoutInfo, offsetY: Int) {
		val parent = getParent() ?: return
		
		if (getHeightSpec() == ViewGroup.LayoutParams.WRAP_CONTENT) {
			val top = (if (layoutInfo.isFirst) parent.getMargin() + getPaddingStart() else getPaddingStart()) + offsetY
			setTop(top)

			var h = m_scaledHeight + getPaddingStart() + getPaddingEnd()
			if (layoutInfo.isFirst || layoutInfo.isLast) h += parent.getMargin()
			
			setBottom(getTop() + h)
		} else {
			super.layoutHeight(layoutInfo, offsetY)
		}
	}
}
