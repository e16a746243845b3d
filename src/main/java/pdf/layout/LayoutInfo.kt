/*
 * Carries a child's starting offset: the previous sibling's bottom edge in a vertical parent or
 * its right edge in a horizontal one, and 0 for the first child.
 */
package pdf.layout

class LayoutInfo(parent: GroupElement, element: LayoutElement?, val isFirst: Boolean, val isLast: Boolean) {
    private var offsetX = 0
    private var offsetY = 0
	
	init {
		if (element != null) {
			when (parent.getOrientation()) {
				GroupElement.Orientation.Vertical -> {
					offsetY = element.getBottom()
				}
				GroupElement.Orientation.Horizontal -> {
					offsetX = element.getRight()
				}
			}
		}
	}
	
	fun getOffsetX() = offsetX;
	fun getOffsetY() = offsetY;
}
