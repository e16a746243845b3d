package util

import android.graphics.Path
import geo2.FloatPoint

/** Starts a new contour of the path at the point. */
fun Path.moveTo(p: FloatPoint) = moveTo(p.x, p.y)

/** Adds a line from the last point of the path to the point. */
fun Path.lineTo(p: FloatPoint) = lineTo(p.x, p.y)
