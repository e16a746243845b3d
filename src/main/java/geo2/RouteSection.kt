/*
 * Carries one route section's id, count, bounding box and point list.
 */
package geo2

import java.util.ArrayList

class RouteSection(private val id: Long, val count: Int, val bbox: BoundingBox, val fdPoints: ArrayList<*>)
