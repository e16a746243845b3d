/*
 * Map overlay that shows city labels read from a local cities table. Each onDraw first checks
 * whether the map center moved more than 0.2 degrees or the zoom changed; if so, it stops any
 * running query thread and starts a new one for the visible bounding box. The query thread builds
 * a private list and swaps it into the cities list under a lock on that list, which onDraw also
 * holds while drawing, so labels never come from a half-built result. A city count is drawn on
 * every frame.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import app.geo.Logger
import app.overlay.MapOverlay2
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import res.DimenRes
import kotlin.math.abs

class CitiesOverlay(ctx: Context) : MapOverlay2() {

    private val database = CityDatabase.getOrCompute(ctx.applicationContext).database
    private val textPaint: Paint
    private val strokePaint: Paint

    private var lastLat = 0.0
    private var lastLon = 0.0
    /**
     * Reused for every projection, so drawing does not allocate a point per city.
     */
    private val tempPoint = FloatPoint(0f, 0f)
    private val cities = ArrayList<CityEntry>()
    /**
     * -1 makes the first onDraw start a query unless the map reports zoom -1.
     */
    private var lastZoom = -1
    private var queryThread: Thread? = null
    private val bbox = BoundingBox()
    private val center = GeoPoint(0.0, 0.0)

    init {
        textPaint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            textSize = ctx.resources.getDimension(DimenRes.overlayLabelTextSize)
            color = Color.BLACK
            typeface = Typeface.DEFAULT_BOLD
        }

        // Copies the text paint so size, alignment and typeface match, then turns it into a white
        // outline.
        strokePaint = Paint(textPaint).apply {
            strokeWidth = 1f
            style = Paint.Style.STROKE
            color = Color.WHITE
            alpha = 204 // 80 %
        }
    }

    private fun drawCity(c: Canvas, mapView: TiledMapView, entry: CityEntry) {
        mapView.projectLatLon(entry.lat, entry.lon, tempPoint, true)
        c.drawText(entry.label, tempPoint.x, tempPoint.y, textPaint)
        // The outline is drawn after the fill, so it sits on top of the black letters.
        c.drawText(entry.label, tempPoint.x, tempPoint.y, strokePaint)
    }

    private fun updateIfMoved(mapView: TiledMapView) {
        mapView.resolveMapCenter(center)
        val lat = center.latitude
        val lon = center.longitude
        val zoom = mapView.getZoomLevel()

        // Example: with lastLat 10.0, a center at 10.15 keeps the old result, while 10.25 starts a
        // new query. The last values are updated only when a query starts.
        if (lastZoom != zoom || abs(lat - lastLat) > .2 || abs(lon - lastLon) > .2) {
            mapView.computeVisibleBoundingBox(bbox)
            restartQuery(bbox)

            this.lastLat = lat
            this.lastLon = lon
            this.lastZoom = zoom
        }
    }

    private fun restartQuery(bbox: BoundingBox) {
        // The old thread is interrupted and joined before a new one starts, so the calling thread
        // waits until the old one ends.
        queryThread?.apply {
            if (isAlive) {
                interrupt()
                try {
                    join()
                } catch (e: InterruptedException) {
                    Logger.logError(e)
                }
            }
        }

        queryThread = Thread {
            queryCities(bbox)
        }.apply { start() }
    }

    private fun queryCities(bbox: BoundingBox) {
        val newCities = ArrayList<CityEntry>()

        val projection = arrayOf("label", "lat", "lon")

        val nw = GeoPoint(0.0, 0.0)
        bbox.fillNorthWest(nw)

        val se = GeoPoint(0.0, 0.0)
        bbox.fillSouthEast(se)

        // The order matches the placeholders: north latitude as upper bound, south as lower, west
        // longitude as lower and east as upper. At most 50 rows are returned.
        val selArgs = arrayOf(
            nw.latitude.toString(),
            se.latitude.toString(),
            nw.longitude.toString(),
            se.longitude.toString(),
        )

        val c = database.query(
            "cities",
            projection,
            "lat <=? AND lat >=? AND lon >=? AND lon <=?",
            selArgs,
            null,
            null,
            null,
            "50",
        )

        c?.use {
            if (it.moveToFirst()) {
                do {
                    val label = it.getString(it.getColumnIndex("label"))
                    val lat = it.getDouble(it.getColumnIndex("lat"))
                    val lon = it.getDouble(it.getColumnIndex("lon"))
                    newCities += CityEntry(label, lat, lon)
                } while (it.moveToNext())
            }
        }

        synchronized(this.cities) {
            cities.clear()
            cities.addAll(newCities)
        }
    }

    override fun getDescription(ctx: Context): String = "Cities DB"

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {
        updateIfMoved(mapView)
        c.drawText("#${cities.size}", textPaint.textSize, (mapView as View).height - 3 * textPaint.textSize, textPaint)
        if (cities.isEmpty()) {
            return
        }
        synchronized(cities) {
            for (entry in cities) {
                drawCity(c, mapView, entry)
            }
        }
    }

    private class CityEntry(val label: String, val lat: Double, val lon: Double)
}
