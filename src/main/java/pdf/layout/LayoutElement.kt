/*
 * Base for everything placed on a page: it stores bounds relative to the parent, size specs,
 * paddings, margin, alignment and weight, and turns a LayoutInfo into bounds through layoutWidth
 * and then layoutHeight. A spec of MATCH_PARENT fills the parent's extent minus the offset, both
 * parent margins and the element's padding, and a spec of 0 takes a weighted share, while
 * subclasses handle WRAP_CONTENT. Width and height are derived from the bounds, so they only mean
 * something after layout.
 */
package pdf.layout

import android.graphics.Canvas
import android.view.ViewGroup
import kotlin.math.roundToInt

abstract class LayoutElement {
	enum class VerticalAlign {
		Top,
		Center,
		Bottom
	}
	
	enum class HorizontalAlign {
		Left,
		Center,
		Right
	}
	
	private var m_parent: GroupElement? = null
    private var m_left = 0
    private var m_top = 0
    private var m_right = 0
    private var m_bottom = 0
    private var m_widthSpec = ViewGroup.LayoutParams.WRAP_CONTENT
    private var m_heightSpec = ViewGroup.LayoutParams.WRAP_CONTENT
    private var m_paddingStart = 3
    private var m_paddingEnd = 3
    private var m_paddingTop = 3
    private var m_paddingBottom = 3
    private var m_margin = 3
    private var m_horizontalAlign = HorizontalAlign.Left
    private var m_verticalAlign = VerticalAlign.Top
    private var m_weight = 1.0
	
	fun setWidthSpec(widthSpec: Int) {
		this.m_widthSpec = widthSpec
	}
	
	fun setLeft(left: Int) {
		this.m_left = left
	}
	
	fun setPaddingEnd(paddingEnd: Int) {
		this.m_paddingEnd = paddingEnd
	}
	
	fun setPaddingTop(paddingTop: Int) {
        this.m_paddingTop = paddingTop
    }
	
	fun setPaddingBottom(paddingBottom: Int) {
        this.m_paddingBottom = paddingBottom
    }
	
	fun setPaddingStart(paddingStart: Int) {
        this.m_paddingStart = paddingStart
    }
	
	fun setMargin(margin: Int) {
        this.m_margin = margin
    }
	
	fun setParent(parent: GroupElement?) {
        this.m_parent = parent
    }
	
	fun setRight(right: Int) {
		this.m_right = right
	}
	
	fun setTop(top: Int) {
        this.m_top = top
    }
	
	fun setVerticalAlign(verticalAlign: VerticalAlign) {
        this.m_verticalAlign = verticalAlign
    }
	
	fun setBottom(bottom: Int) {
		this.m_bottom = bottom
	}
	
	fun setHorizontalAlign(horizontalAlign: HorizontalAlign) {
        this.m_horizontalAlign = horizontalAlign
    }
	
	fun setHeightSpec(heightSpec: Int) {
        this.m_heightSpec = heightSpec
    }
	
	fun setWeight(weight: Double) {
        this.m_weight = weight
    }
	
	fun getBottom() = m_bottom
	
	fun getHorizontalAlign() = m_horizontalAlign
	
	fun getHeight() = m_bottom - m_top
	
	fun getHeightSpec() = m_heightSpec
	
	fun getWidthSpec() = m_widthSpec
	
	fun getLeft() = m_left
	
	fun getPaddingEnd() = m_paddingEnd

	fun getWeight() = m_weight
	
	fun getPaddingTop() = m_paddingTop
	
	fun getPaddingStart() = m_paddingStart
	
	fun getPaddingBottom() = m_paddingBottom
	
	/**
	 * Counts ancestors: a page has depth 0 and its direct children 1, and toString indents by this
	 * count.
	 */
	protected fun getDepth(): Int {
		var parent = m_parent
		var depth = 0
		while (parent != null) {
			depth++
			parent = parent.getParent()
		}
		return depth
	}
	
	fun getMargin() = m_margin
	
	fun getParent() = m_parent
	
	fun getRight() = m_right
	
	fun getTop() = m_top
	
	fun getVerticalAlign() = m_verticalAlign
	
	fun getWidth() = m_right - m_left
	
	/**
	 * Without a LayoutInfo nothing is computed and the current bounds stay as they are.
	 */
	open fun layout(layoutInfo: LayoutInfo? = null) {
		if (layoutInfo == null) {
			return
		}
		
		layoutWidth(layoutInfo, layoutInfo.getOffsetX())
		layoutHeight(layoutInfo, layoutInfo.getOffsetY())
	}
	
	/**
	 * Returns early for an element without a parent, which keeps a root's bounds as set from
	 * outside. Worked example for MATCH_PARENT with defaults of 3 and a 595-wide parent at offset
	 * 0: left = 3 + 3 = 6, right = 6 + (595 - 0 - 6 - 6) = 589.
	 */
	protected open fun layoutWidth(layoutInfo: LayoutInfo, offsetX: Int) {
		val parent = m_parent ?: return
		
		when (m_widthSpec) {
			ViewGroup.LayoutParams.MATCH_PARENT -> {
				m_left = parent.getMargin() + m_paddingTop + offsetX
				m_right = m_left + (parent.getWidth() - offsetX - parent.getMargin() * 2 - (m_paddingTop + m_paddingBottom))
			}
			// A spec of 0 shares the parent's width by weight
			0 -> {
				// With parent width 595, weight 1 and total weight 2 the share is 297.5, rounded
				// to 298; removing 6 of padding gives 292, and the first or last child adds the
				// parent margin back for 295. Only the first child gets the parent margin in its
				// left edge, and later ones start after the previous sibling's right edge.
				val totalWeight = parent.getTotalWeight()
				val width = parent.getWidth() * m_weight / totalWeight
				m_left = (if (layoutInfo.isFirst) parent.getMargin() + m_paddingTop else m_paddingTop) + offsetX
				var adjustedWidth = width.roundToInt() - (m_paddingTop + m_paddingBottom)
				if (layoutInfo.isFirst || layoutInfo.isLast) adjustedWidth += parent.getMargin()
				m_right = m_left + adjustedWidth
			}
		}
	}
	
	protected open fun layoutHeight(layoutInfo: LayoutInfo, offsetY: Int) {
		val parent = m_parent ?: return
		
		when (m_heightSpec) {
			ViewGroup.LayoutParams.MATCH_PARENT -> {
				m_top = parent.getMargin() + m_paddingStart + offsetY
				m_bottom = m_top + (parent.getHeight() - offsetY - parent.getMargin() * 2 - (m_paddingStart + m_paddingEnd))
			}
			// A spec of 0 shares the parent's height by weight
			0 -> {
				// Same weighted split as for width, except that rounding happens once at the end
				// on the bottom edge instead of on the share.
				val totalWeight = parent.getTotalWeight()
				val height = parent.getHeight() * m_weight / totalWeight
				m_top = (if (layoutInfo.isFirst) parent.getMargin() + m_paddingStart else m_paddingStart) + offsetY
				var adjustedHeight = height - (m_paddingStart + m_paddingEnd)
				if (layoutInfo.isFirst || layoutInfo.isLast) adjustedHeight += parent.getMargin()
				m_bottom = (m_top + adjustedHeight).roundToInt()
			}
		}
	}
	
	abstract fun draw(canvas: Canvas)
	
	override fun toString(): String {
		val stringBuilder = StringBuilder()
		val depth = getDepth()
		for (i in 0 until depth) {
			stringBuilder.append(" ")
		}
		stringBuilder.append(javaClass.name)
		stringBuilder.append(" (left: $m_left, right: $m_right, top: $m_top, bottom: $m_bottom, width: ${getWidth()}, height: ${getHeight()})")
		
		return stringBuilder.toString()
	}
}
