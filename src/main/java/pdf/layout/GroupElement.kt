/*
 * Holds an ordered list of child elements, lays them out one after another along a vertical or
 * horizontal axis, and draws them inside its own translated bounds. Each add call re-runs layout
 * over the whole subtree, where a LayoutInfo built from the previous sibling gives each child its
 * starting offset. Drawing translates the canvas to this group's top-left corner, so children's
 * coordinates are relative to the group.
 */
package pdf.layout

import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup
import kotlin.math.max

open class GroupElement : LayoutElement() {
	enum class Orientation {
		Vertical,
		Horizontal
	}
	
	private var mOrientation = Orientation.Vertical
	val children = ArrayList<LayoutElement>()
	val drawBorder = false
	/**
	 * Children whose size spec is 0 divide this group's width or height by this total, so it
	 * should equal the sum of their weights: two weight-1 children need 2.0. A total of 0 gives an
	 * infinite or NaN share.
	 */
	private var m_totalWeight = 1.0
	
	private val m_paint = Paint().apply {
		isAntiAlias = true
		strokeWidth = 3f
		style = Paint.Style.STROKE
	}
	
	init {
		setWidthSpec(ViewGroup.LayoutParams.MATCH_PARENT)
		setHeightSpec(ViewGroup.LayoutParams.MATCH_PARENT)
	}
	
	fun setTotalWeight(totalWeight: Double) {
        this.m_totalWeight = totalWeight
    }
	
	fun setOrientation(orientation: Orientation) {
		this.mOrientation = orientation
	}
	
	/**
	 * Re-lays out every child after each addition and returns this group rather than the child.
	 */
	fun add(child: LayoutElement): LayoutElement {
		children.add(child)
		child.setParent(this)
		layoutChildren(this)
		return this
	}
	
	private fun layoutChildren(group: GroupElement) {
		val count = group.children.size
		
		group.children.forEachIndexed { index, child ->
			child.layout(LayoutInfo(group, if (index > 0) group.children[index - 1] else null, index == 0, index == count - 1))
			
			if (child is GroupElement) {
				layoutChildren(child)
			}
		}
	}
	
	fun getTotalWeight() = m_totalWeight
	
	fun getOrientation() = mOrientation
	
	override fun draw(canvas: Canvas) {
		canvas.save()
		canvas.translate(getLeft().toFloat(), getTop().toFloat())
		
		children.forEach {
			canvas.save()
			it.draw(canvas)
			canvas.restore()
		}
		
		if (drawBorder) {
			canvas.drawRect(0f, 0f, getWidth().toFloat(), getHeight().toFloat(), m_paint)
		}
		
		canvas.restore()
	}
	
	override fun toString(): String {
		val stringBuilder = StringBuilder()
		val depth = getDepth()
		for (i in 0 until depth) {
			stringBuilder.append(" ")
		}
		stringBuilder.append(javaClass.name)
		stringBuilder.append(" (left: ${getLeft()}, right: ${getRight()}, top: ${getTop()}, bottom: ${getBottom()}, width: ${getWidth()}, height: ${getHeight()})")
		
		children.forEach {
			stringBuilder.append("\n")
			stringBuilder.append(it.toString())
		}
		
		return stringBuilder.toString()
	}
	
	override fun layoutHeight(layoutInfo: LayoutInfo, offsetY: Int) {
		val parent = getParent() ?: return
		
		if (getHeightSpec() == ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (mOrientation == Orientation.Horizontal) {
				var height = 0
				children.forEach {
					height = max(height, it.getHeight())
				}
				setTop(parent.getMargin() + getPaddingStart() + offsetY)
				setBottom(getTop() + height)
			}
			
			// Vertical groups keep their current bounds here
		} else {
			super.layoutHeight(layoutInfo, offsetY)
		}
	}
}
