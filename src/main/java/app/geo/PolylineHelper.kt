package app.geo

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import com.miberen.mapapp.MapView
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint2
import java.util.Arrays
import java.util.Comparator
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Helper class for stuff to do with poly lines.
 *
 */
class PolylineHelper {

    /**
     * Checks whether the segment between two geo points intersects a bounding box.
     */
    private val clipper = GeoMath()

    /**
     * These scratch points are reused across calls so that no point is allocated per segment. One
     * instance therefore should not be used from several threads at once.
     */
    private val tmpPoint = FloatPoint(0f,0f)
    private val tmpPointF = FloatPoint()
    private val endPoint = FloatPoint(0f,0f)
    private val startPoint = FloatPoint(0f,0f)
    private val probePoint = FloatPoint(0f,0f)

    /**
     * One Path is reused by drawPolylinePath and is reset at the start of every draw.
     */
    private val path: Path by lazy {
        Path()
    }

    /**
     * The angle is in degrees and measured from the y axis toward x. Example: angle 90, radius 10
     * gives x = 10, y ≈ 0.
     */
    fun polarToPoint(angle: Float, radius: Float, point: PointF) {
        val r = angle * 0.017453292519943295
        point.x = radius * sin(r).toFloat()
        point.y = radius * cos(r).toFloat()
    }

    /**
     * Return the interpolated value between the point A and B for the ration at value f.
     *
     * @param p0 Point A
     * @param p1 poin tB
     * @param f [0..1]
     * @param reuse the container for the result
     * @return [reuse]
     */
    fun interpolatePoints(p0: FloatPoint, p1: FloatPoint, f: Float, reuse: FloatPoint): FloatPoint {
        return interpolate(p0.x, p0.y, p1.x, p1.y, f, reuse)
    }

    /**
     * Return the interpolated point between (p0x, p0y) and (p1x, p1y) for the ratio [f].
     *
     * @param f [0..1]
     * @param reuse the container for the result
     * @return [reuse]
     */
    fun interpolate(p0x: Float, p0y: Float, p1x: Float, p1y: Float, f: Float, reuse: FloatPoint): FloatPoint {
        // A value of f outside [0..1] extrapolates beyond the end points. Example: f = 0.25
        // between (0,0) and (8,4) gives (2,1).
        reuse.x = p0x + (p1x - p0x) * f
        reuse.y = p0y + (p1y - p0y) * f
        return reuse
    }

    /**
     * Get the point for the distance on the line.
     *
     * @param points
     * @param dist
     */
    fun pointAlongLine(points: Array<FloatPoint>?, dist: Float, reuse: PointOnLine) {
        // With fewer than two points, reuse is left untouched. On the two early returns below only
        // reuse.point is set.
        if (points == null || points.size < 2) return

        val totalDist = polylineLength(points)

        // A dist of exactly zero, or at or beyond the total length, snaps to the first or last
        // point.
        if (dist == 0f) {
            reuse.point.setFrom(points[0])
            return
        } else if (dist >= totalDist) {
            reuse.point.setFrom(points[points.size - 1])
            return
        }

        var currDist = 0.0
        var lastSegDist = 0.0
        // Walks the segments until the running length reaches dist. The loop stops with i at the
        // end index of that segment.
        var i = 1
        while (i < points.size) {
            lastSegDist = pointDistance(points[i - 1], points[i])
            currDist += lastSegDist
            if (currDist >= dist) break
            i++
        }

        // Keeps i a valid index if the loop ran past the last point.
        if (i > points.size - 1) i = points.size - 1

        // This is the distance still to go inside segment i-1..i, measured from its start.
        // Example: with segment lengths 3 and 4 and dist 5, i = 2, currDist = 7 and the remainder
        // is 2.
        val remainingDist = (dist - (currDist - lastSegDist))
        val travelAngle = bearingBetween(points[i - 1], points[i])
        reuse.angle = travelAngle
        reuse.segmentIndex = i - 1

        // offsetPoint uses the same cos/sin convention as bearing(), so the result lies on the
        // segment.
        offsetPoint(points[i - 1], travelAngle, remainingDist, reuse.point)
    }

    /**
     * Uses the C-S algorithm to check if the given line with the given points is (at least partially) visible within the given rect.
     *
     * @param p0
     * @param p1
     * @param rect
     */
    fun isSegmentVisible(p0: FloatPoint, p1: FloatPoint, rect: RectF): Boolean {
        // Outcode bits are 1 left, 2 right, 4 below, 8 above; 0 means inside.
        var o1 = outcode(p0, rect)
        var o2 = outcode(p1, rect)

        // at least one end point is inside
        if (o1 == 0 || o2 == 0) return true
        // If both ends lie beyond the same edge, the segment cannot cross the rect.
        if (o1 and o2 != 0) return false

        var x1 = p0.x
        var y1 = p0.y
        var x2 = p1.x
        var y2 = p1.y
        val dx = x2 - x1
        val dy = y2 - y1

        // Taking min and max makes the test work whichever way the rect's y axis points.
        val bottom = Math.min(rect.bottom, rect.top)
        val top = Math.max(rect.bottom, rect.top)
        val left = rect.left
        val right = rect.right

        // Each pass moves an outside end point onto the edge it violates and recomputes its
        // outcode. The loop ends when both ends are inside (visible) or share an outside bit
        // (hidden).
        while (o1 != 0 || o2 != 0) {
            if (o1 and o2 != 0) return false

            if (o1 != 0) {
                if (o1 and OC_LEFT != 0) {
                    // dx is non-zero here. A vertical segment with one end left or right of the
                    // rect has both ends there, so it was rejected earlier.
                    y1 += (left - x1) * dy / dx
                    x1 = left
                } else if (o1 and OC_RIGHT != 0) {
                    y1 += (right - x1) * dy / dx
                    x1 = right
                }

                // The vertical check uses y as updated by the horizontal clip, because that y can
                // still be outside.
                if (o1 and OC_BOTTOM != 0) {
                    x1 += (bottom - y1) * dx / dy
                    y1 = bottom
                } else if (o1 and OC_TOP != 0) {
                    x1 += (top - y1) * dx / dy
                    y1 = top
                }

                o1 = 0
                if (y1 < bottom) o1 = o1 or OC_BOTTOM
                if (y1 > top) o1 = o1 or OC_TOP
                if (x1 < left) o1 = o1 or OC_LEFT
                if (x1 > right) o1 = o1 or OC_RIGHT

                if (o1 and o2 != 0) return false
            }
            if (o2 != 0) {
                if (o2 and OC_LEFT != 0) {
                    y2 += (left - x2) * dy / dx
                    x2 = left
                } else if (o2 and OC_RIGHT != 0) {
                    y2 += (right - x2) * dy / dx
                    x2 = right
                }

                if (o2 and OC_BOTTOM != 0) {
                    x2 += (bottom - y2) * dx / dy
                    y2 = bottom
                } else if (o2 and OC_TOP != 0) {
                    x2 += (top - y2) * dx / dy
                    y2 = top
                }

                o2 = 0
                if (y2 < bottom) {
                    o2 = o2 or OC_BOTTOM
                }
                if (y2 > top) {
                    o2 = o2 or OC_TOP
                }

                if (x2 < left) {
                    o2 = o2 or OC_LEFT
                }
                if (x2 > right) {
                    o2 = o2 or OC_RIGHT
                }
            }
        }

        return true
    }

    /**
     * Check whether the view point ([cx], [cy]) lies within [paddingViewPx] of the given polyline.
     *
     * @param mapView
     * @param bbox
     * @param polyLine
     * @param cx
     * @param cy
     * @param paddingViewPx
     */
    fun isNearPolyline(mapView: MapView, bbox: BoundingBox, polyLine: ArrayList<GeoPoint2>?, cx: Float, cy: Float, paddingViewPx: Float): Boolean {
        if (polyLine == null) return false

        val ptCount = polyLine.size
        if (ptCount < 2) return false

        // This tracks whether tmpPointF still holds pt0 in screen coordinates. Once false it stays
        // false, so every later visible segment projects its start point again.
        var firstInView = true
        var pt0 = polyLine[0]
        var pt1: GeoPoint2
        mapView.toScreenPoint(pt0, tmpPointF)


        var i = 1
        while (i < ptCount) {
            pt1 = polyLine[i]
            // Segments that miss the bbox are skipped without any screen projection.
            if (!clipper.segmentIntersectsBbox(pt0, pt1, bbox)) {
                firstInView = false
            } else {
                if (!firstInView) {
                    mapView.toScreenPoint(pt0, tmpPointF)
                }
                mapView.toScreenPoint(pt1, probePoint)
                if (distanceToSegment(tmpPointF.x, tmpPointF.y, probePoint.x, probePoint.y, cx, cy) <= paddingViewPx) return true
                // The end of this segment becomes the start of the next, so it is not projected
                // twice.
                tmpPointF.setFrom(probePoint)
            }
            pt0 = pt1
            ++i
        }

        return false
    }

    fun distance(x0: Double, y0: Double, x1: Double, y1: Double): Double {
        val xDiff = abs(x0 - x1)
        val yDiff = abs(y0 - y1)
        return sqrt(xDiff * xDiff + yDiff * yDiff)
    }
    fun planarDistance(x0: Float, y0: Float, x1: Float, y1: Float): Double {
        val xDiff = abs(x0 - x1).toDouble()
        val yDiff = abs(y0 - y1).toDouble()
        return sqrt(xDiff * xDiff + yDiff * yDiff)
    }

    private fun distanceToSegment(x1: Float, y1: Float, x2: Float, y2: Float, px: Float, py: Float): Double {
        val dx = x2 - x1
        val dy = y2 - y1

        // t is the projection of the point onto the segment, clamped to [0,1] to get the nearest
        // point on the segment. For a zero-length segment t is NaN, both clamps fail and the
        // result is NaN, which never compares <= padding.
        var t = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy)

        if (t > 1) {
            t = 1f
        } else if (t < 0) {
            t = 0f
        }

        val ix = (x1 + dx * t - px)
        val iy = (y1 + dy * t - py)
        return Math.sqrt((ix * ix + iy * iy).toDouble())
    }

    fun isPointInRect(rect: RectF, p: FloatPoint): Boolean {
        return containsPoint(rect, p.x, p.y)
    }

    private fun containsPoint(r: RectF, x: Float, y: Float): Boolean {
        // An empty or inverted rect contains nothing. Edges are inclusive.
        if (r.left < r.right && r.top < r.bottom) {  // check for empty first
            return x in r.left..r.right && y >= r.top && y <= r.bottom
        }
        return false
    }

    /**
     * Count the distance between two points.
     *
     * @param p0
     * @param p1
     * @return The distance in the same metric unit as the given points.
     */
    fun pointDistance(p0: FloatPoint, p1: FloatPoint) = planarDistance(p0.x, p0.y, p1.x, p1.y)

    private val comparator by lazy {
        PointDistanceComparator()
    }

    /**
     * Sort given points by distance to the given reference point.
     *
     * @param points
     * @param refPoint
     */
    fun sortByDistance(points: Array<FloatPoint>?, refPoint: FloatPoint) {
        if (points == null || points.size < 2) return
        // The comparator is shared and its reference is overwritten on each call, so sorts on one
        // instance must not overlap.
        comparator.reference.setFrom(refPoint)
        Arrays.sort(points, comparator)
    }

    /**
     * Compares based on the distance to the reference point.
     */
    internal class PointDistanceComparator : Comparator<FloatPoint> {

        private val referencePoint = FloatPoint(0f, 0f)
        val reference: FloatPoint
            get() = referencePoint


        fun compareDistance(lhs: FloatPoint, rhs: FloatPoint): Int {
            // Squared distances keep the same order, so no square root is needed.
            val dx1 = abs(lhs.x - referencePoint.x)
            val dy1 = abs(lhs.y - referencePoint.y)
            val dist1 = dx1 * dx1 + dy1 * dy1

            val dx2 = abs(rhs.x - referencePoint.x)
            val dy2 = abs(rhs.y - referencePoint.y)
            val dist2 = dx2 * dx2 + dy2 * dy2

            return dist1.compareTo(dist2)
        }

        override fun compare(lhs: FloatPoint, rhs: FloatPoint): Int {
            return compareDistance(lhs, rhs)
        }
    }

    /**
     * Count the length of the given polyline
     *
     * @param points
     */
    fun polylineLength(points: Array<FloatPoint>?): Double {
        var dist = 0.0
        if (points != null && points.size >= 2) {
            var p0: FloatPoint? = null
            var p1: FloatPoint? = null
            var idx = 0
            val len = points.size
            while (idx < len) {
                // On the first pass p0 and p1 are the same point and add zero. Later passes add
                // segment idx-1..idx. Example: (0,0), (3,4), (3,7) gives 0 + 5 + 3 = 8.
                p0 = if (p0 == null) points[idx] else points[idx - 1]
                p1 = points[idx]
                dist += pointDistance(p0, p1)
                ++idx
            }
        }
        return dist
    }

    /**
     * Find the intersection point of two line-segments, or out-of-bounds.
     *
     * @param start0              The firs line start point
     * @param end0                The first line end point
     * @param start1              The second line start point
     * @param end1                The second line end point
     * @param intersectionPointReuse reusable container
     * @param infinite            If `false`, the intersection has to lie on both segments; if `true`, the lines are treated as lines without end.
     * @return  `true` if there is an intersection point, `false` if the lines are parallel or the segments do not intersect.
     */
    fun intersectSegments(start0: FloatPoint, end0: FloatPoint, start1: FloatPoint, end1: FloatPoint, infinite: Boolean, intersectionPointReuse: FloatPoint): Boolean {

        // The application of the intersection point formula follows
        val denom: Float = (end1.y - start1.y) * (end0.x - start0.x) - (end1.x - start1.x) * (end0.y - start0.y)
        val numerator0: Float = (end1.x - start1.x) * (start0.y - start1.y) - (end1.y - start1.y) * (start0.x - start1.x)
        val numerator1: Float = (end0.x - start0.x) * (start0.y - start1.y) - (end0.y - start0.y) * (start0.x - start1.x)

        // A zero denominator covers both parallel and collinear lines.
        if (denom == 0.0f) {
            return false    // Parallel
        }

        val uA = numerator0 / denom
        val uB = numerator1 / denom

        // uA and uB are the parametric positions along each segment. Both must lie in [0,1] for
        // the crossing to be on both segments.
        if (!infinite && !(uA >= 0 && uA <= 1 && uB >= 0 && uB <= 1)) return false

        // The point is built from the first segment's parametric form.
        intersectionPointReuse.x = start0.x + uA * (end0.x - start0.x)
        intersectionPointReuse.y = start0.y + uA * (end0.y - start0.y)

        return true
    }


    /**
     * Return the bearing between the line between the two given points [p0] and [p1].
     *
     * @param p0
     * @param p1
     */
    fun bearingBetween(p0: FloatPoint, p1: FloatPoint): Double = bearing(p0.x, p0.y, p1.x, p1.y)


    private fun bearing(x0: Float, y0: Float, x1: Float, y1: Float): Double {
        val dy = (y1 - y0).toDouble()
        val dx = (x1 - x0).toDouble()
        // The result is in degrees in (-180, 180], measured from +x toward +y. With screen y
        // pointing down, positive values turn clockwise on screen.
        return atan2(dy, dx) * 57.295779513082320876798154814105
    }

    /**
     * Draw a simple cross.
     *
     * @param canvas
     * @param p
     * @param length
     * @param angle
     * @param paint
     */
    fun drawCross(canvas: Canvas, p: FloatPoint, length: Float, angle: Float, paint: Paint) {
        // save/restore keeps the translate and rotate from leaking into the caller's canvas.
        canvas.save()
        canvas.translate(p.x, p.y)
        canvas.rotate(angle)
        val lengthNeg = -length
        canvas.drawLine(0f, lengthNeg, 0f, length, paint)
        canvas.drawLine(lengthNeg, 0f, length, 0f, paint)
        canvas.restore()
    }

    /**
     * Draw the polyline defined by the given points.
     *
     * @param c
     * @param mapView
     * @param bbox
     * @param rPoints
     * @param paint
     */
    fun drawPolyline(c: Canvas, mapView: MapView, bbox: BoundingBox, rPoints: List<GeoPoint2>, paint: Paint, shadowPaint: Paint? = null) {
        val ptCount = rPoints.size
        if (ptCount < 2) return
        var pt0: GeoPoint2 = rPoints[0]
        var pt1: GeoPoint2
        // Same reuse of startPoint as in isNearPolyline: once a segment is skipped, each visible
        // segment projects its start again.
        var firstInView = true
        mapView.toScreenPoint(pt0, startPoint)
        var i = 1
        while (i < ptCount) {
            pt1 = rPoints[i]
            if (!clipper.segmentIntersectsBbox(pt0, pt1, bbox)) {
                firstInView = false
            } else {
                if (!firstInView) {
                    mapView.toScreenPoint(pt0, startPoint)
                }
                mapView.toScreenPoint(pt1, endPoint)
                // The shadow is drawn first so the main line lies on top of it.
                if (shadowPaint != null) {
                    c.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, shadowPaint)
                }

                c.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint)
                startPoint.setFrom(endPoint)
            }
            pt0 = pt1
            ++i
        }
    }

    /**
     * Draw a path.
     *
     * @param c
     * @param mapView
     * @param mapViewBBox
     * @param rPoints
     * @param paint
     */
    fun drawPolylinePath(
        c: Canvas,
        mapView: MapView,
        mapViewBBox: BoundingBox,
        rPoints: List<GeoPoint2>,
        paint: Paint,
        shadowPaint: Paint? = null
    ) {
        val ptCount = rPoints.size
        if (ptCount < 2) return

        path.reset()
        var pt0: GeoPoint2 = rPoints[0]
        var pt1: GeoPoint2
        var firstInView = true
        mapView.toScreenPoint(pt0, startPoint)

        // The path always starts at the first point, even when that point is outside the view.
        path.moveTo(startPoint)
        var i = 1
        while (i < ptCount) {
            pt1 = rPoints[i]
            if (!clipper.segmentIntersectsBbox(pt0, pt1, mapViewBBox)) {
                firstInView = false
            } else {
                if (!firstInView) {
                    mapView.toScreenPoint(pt0, startPoint)
                    // After a gap a moveTo starts a new subpath, so skipped segments are not
                    // bridged by a straight line.
                    path.moveTo(startPoint)
                }
                mapView.toScreenPoint(pt1, endPoint)
                path.lineTo(endPoint.x, endPoint.y)
                startPoint.setFrom(endPoint)
            }
            pt0 = pt1
            ++i
        }

        // The shadow pass comes first so the main stroke covers it.
        if (shadowPaint != null) c.drawPath(path, shadowPaint)
        c.drawPath(path, paint)
    }

    fun outcode(p: FloatPoint, rect: RectF): Int {
        val bottom: Float = min(rect.bottom, rect.top)
        val top: Float = max(rect.bottom, rect.top)
        val left: Float = rect.left
        val right: Float = rect.right

        var outCode = INSIDE_VIEW

        when {
            p.y < bottom -> outCode = outCode or OC_BOTTOM
            p.y > top -> outCode = outCode or OC_TOP
        }
        when {
            p.x < left -> outCode = outCode or OC_LEFT
            p.x > right -> outCode = outCode or OC_RIGHT
        }
        return outCode
    }

    companion object {

        /**
         * For Cohen-Sutherland algorithm
         */
        private const val INSIDE_VIEW = 0          //             0000

        private const val OC_LEFT = 1              //             0001

        private const val OC_RIGHT = 2             //             0010

        private const val OC_BOTTOM = 4            //             0100

        private const val OC_TOP = 8               //             1000

        private val nextViewId = AtomicInteger(1)

        fun generateViewId(): Int {
            // This delegates to the platform's unique view id generator.
            return View.generateViewId()
        }

        /**
         * Planar destination coordinates after moving [distance] in the direction [angle] (degrees)
         * from point [p].
         *
         * @param p
         * @param angle
         * @param distance
         * @param reuse
         */
        fun offsetPoint(p: FloatPoint, angle: Double, distance: Double, reuse: FloatPoint) {
            // The angle is in degrees from +x toward +y, matching bearing(). Example: from (1,1),
            // angle 90 and distance 5 give (1,6).
            val rad = angle * 0.017453292519943295
            reuse.x = (p.x + cos(rad) * distance).toFloat()
            reuse.y = (p.y + sin(rad) * distance).toFloat()
        }
    }

    class PointOnLine {
        val point = FloatPoint(0f, 0f)
        var segmentIndex = 0
        var angle = 0.0
    }
}
