/*
 * Turns a run of points into a map overlay: a single index gives a circle of radius 15.0, and a
 * range gives a polygon band of half-width 15.0 around the path. Each point is offset both ways,
 * perpendicular to the mean of its incoming and outgoing bearings. The two sides are collected
 * separately, then the second side is reversed and appended so the outline closes.
 */
package com.miberen.mapapp

import android.content.Context
import app.drawing.objects.GeoCircle
import app.drawing.objects.Overlay
import app.drawing.objects.PolygonObject
import app.geo.Geodesic
import app.geo.PointOffsetCalculator
import geo2.GeoPoint

class CurvePathBuilder(private val ctx: Context) {

    private val geoCalculator = Geodesic.VincentyGeodesic()
    private val offsetCalculator = PointOffsetCalculator()

    fun buildCurve(points: ArrayList<GeoPoint>, from: Int, to: Int): Overlay {
        if (from == to) {
            val p = points[from]
            return GeoCircle(ctx, nextId(), p, 15.0)
        }
        val offSets1 = ArrayList<GeoPoint>()
        val offSets2 = ArrayList<GeoPoint>()

        val linePoly = PolygonObject(ctx, nextId())
        val lineFrom = from
        val lineTo = to
        var idx: Int
        if (lineFrom <= lineTo) {
            idx = lineFrom
            while (true) {
                val p1 = points[idx]
                // The next point is used only while idx is below lineTo, so the last point
                // reuses p1 and gets the incoming bearing only.
                val p2 = (if (idx < lineTo) points.get(idx + 1) else p1)
                val p0 = (if (idx > 0) points.get(idx - 1) else p1)

                val a1 = geoCalculator.inverse(p0, p1)

                val a2 = geoCalculator.inverse(p1, p2)

                val seg1FB = a1.finalBearing

                val seg2IB = a2.initialBearing

                // perpendicular to the mean bearing at this point
                val perpBearing = seg1FB + ((seg2IB - seg1FB + 540.0) % 360.0 - 180.0) / 2.0 + 90

                val pair = offsetCalculator.perpendicularOffsets(p1, 15.0, perpBearing)

                offSets1.add(pair.p0)
                offSets2.add(pair.p1)

                if (idx == lineTo) {
                    break
                }
                idx += 1
            }
        }

        // Reversed so the outline runs out along one side and back along the other.
        offSets2.reverse()

        offSets1 += offSets2

        offSets1.forEach { op -> linePoly.addPoint(op) }

        return linePoly
    }

    companion object {
        private var id = 0L

        fun nextId(): Long = id++
    }
}
