package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.content.ContextCompat
import app.geo.DistanceCalculator
import app.geo.Geodesic
import app.geo.HgtReader
import app.geo.Logger
import util.lineTo
import util.moveTo
import com.miberen.mapapp.DimenResIds
import geo2.FloatPoint
import geo2.GeoLine
import geo2.GeoPoint
import java.io.File
import res.ColorRes

/**
 * Surface view to display an elevation profile for a line segment.
 */
class ElevationProfileSurfaceView(ctx: Context, attrs: AttributeSet?) : SurfaceView(ctx, attrs), SurfaceHolder.Callback {

    /**
     * The segment to show the elevation-profile for.
     */
    var profileSegment: GeoLine? = null

    /**
     * The [File]-container for SRTM files.
     */
    var srtmFileCache: File? = null

    private var renderThread: RenderThread? = null

    private var surfaceWidth = 0f
    private var surfaceHeight = 0f
    private var centerX = 0f
    private var centerY = 0f

    /**
     * The application's context.
     */
    private val appContext = ctx.applicationContext

    /**
     * Reader for SRTM elevation data.
     */
    private val srtmReader = HgtReader()

    /**
     * The Geo-Distance calculator used for calculating distance and bearing between the segment's start- and end-point.
     */
    private val geoCalculator = DistanceCalculator()
    /**
     * Thee Geo-Coordinate calculator used for calculating the point for the distance from start used for elevation sampling.
     */
    private val elevationSampler = Geodesic.VincentyGeodesic()

    init {
        holder.addCallback(this)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceWidth = width.toFloat()
        surfaceHeight = height.toFloat()
        centerX = 0.5f * surfaceWidth
        centerY = 0.5f * surfaceHeight
        // The thread is started on the first surfaceChanged only; later calls leave the running
        // thread as it is.
        renderThread?.activate()
        if (renderThread?.state == Thread.State.NEW) renderThread?.start()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        renderThread = RenderThread(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // join is retried until it completes without interruption, so the reader is closed only
        // once rendering has stopped.
        while (true) {
            try {
                renderThread?.setRunning(false)
                renderThread?.join()
                srtmReader.close()
                break
            } catch (iEx: InterruptedException) {
                Logger.logError(iEx)
            }
        }

    }

    /**
     * Thread for rendering the profile's visuals.
     */
    private inner class RenderThread(private val holder: SurfaceHolder) : Thread() {
        private var running = false

        /**
         * The last segment that was used to get into the 'updatePath()' method.
         */
        private var lastSegment: GeoLine? = null

        /**
         * The distance between start- and end-point.
         */
        private var segmentLength = 0.0

        /**
         * The max. value for the vertical scale in (m) for the elevation scale.
         */
        private var verticalScale = 200.0

        /**
         * Paint for stroking the elevation-graph's path.
         */
        private val linePaint = Paint().apply {
            strokeWidth = resources.getDimension(DimenResIds.profileStrokeWidth)
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(appContext, ColorRes.elevationLine)
        }

        /**
         * Paint for filling the elevation-graph's path to create the impression of topographic profile filling.
         */
        private val fillPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#33126f00")
        }

        /**
         * Path for the elevation-graph.
         */
        private val linePath = Path()

        /**
         * Path for the filling ('linePath' and two lines to the left and right border; enclosed to vertically fill the space between view-bottom and profile-line)
         */
        private val fillPath = Path()

        /**
         * Re-usable [GeoPoint] to return the coordinate from 'VincentyGeodesic.getDestination(...)'
         */
        private val point = GeoPoint()

        /**
         * Re-usable [FloatPoint] to return the pixel-coordinate from 'projectPoint(...)'
         */
        private val pixelPoint = FloatPoint()

        fun activate() {
            running = true
        }

        fun setRunning(running: Boolean) {
            this.running = running
        }

        /**
         * Project a point from a horizontal range (m) and a vertical range (meter above datum) to
         * surface coordinates (pixel).
         */
        private fun projectPoint(distance: Double, elevation: Double, p: FloatPoint) {
            // Distance along the segment maps linearly onto the width; elevation maps onto the
            // height with 0 m at the bottom and verticalScale at the top, higher values leave the
            // view.
            val x = ((distance / segmentLength) * surfaceWidth).toFloat()
            val y = surfaceHeight - ((elevation / verticalScale) * surfaceHeight).toFloat()
            p.x = x
            p.y = y
        }

        private fun updatePath() {
            // The paths are rebuilt only when the segment changes; lastSegment holds a copy so
            // later changes to profileSegment are noticed.
            if (lastSegment != null && lastSegment == profileSegment) return

            fillPath.reset()
            linePath.reset()

            if (profileSegment != null) {
                fillPath.moveTo(0f, surfaceHeight)

                val start = profileSegment!!.p0
                val end = profileSegment!!.p1
                segmentLength = geoCalculator.distanceMeters(start, end)
                val startEndBearing = geoCalculator.bearingDegrees(start, end)

                // Fifty steps give about 51 samples; the loop runs one step past the end so the
                // last sample reaches the end point.
                val elevationSampleStepWidth = segmentLength / 50.0

                var d = 0.0
                var i = 0
                while (elevationSampleStepWidth > 0.0 && d <= segmentLength + elevationSampleStepWidth) {
                    elevationSampler.destination(start, d, startEndBearing, point)
                    val elevation = srtmReader.getElevation(srtmFileCache!!, point)
                    projectPoint(d, elevation, pixelPoint)

                    if (i == 0) linePath.moveTo(pixelPoint) else linePath.lineTo(pixelPoint)
                    fillPath.lineTo(pixelPoint)

                    d += elevationSampleStepWidth
                    ++i
                }
                fillPath.lineTo(surfaceWidth, surfaceHeight)
                fillPath.close()

                // lastSegment is allocated once and then overwritten via set to avoid a new object
                // each rebuild.
                if (lastSegment == null) lastSegment = GeoLine()
                lastSegment!!.set(profileSegment!!)

            } else {
                // Without a segment a flat line across the middle is drawn.
                linePath.moveTo(0f, centerY)
                linePath.lineTo(surfaceWidth, centerY)
            }
        }

        override fun run() {
            while (running) {
                // This loop spins without sleeping until the surface becomes valid.
                if (!holder.surface.isValid) continue
                updatePath()
                val canvas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) holder.lockHardwareCanvas() else holder.lockCanvas()
                if (canvas != null) {
                    // The translucent black background is painted over each frame before the
                    // profile.
                    canvas.drawARGB(0x99, 0x00, 0x00, 0x00)
                    canvas.drawPath(fillPath, fillPaint)
                    canvas.drawPath(linePath, linePaint)
                    holder.unlockCanvasAndPost(canvas)
                }
            }
        }
    }
}
