/*
 * RadarView draws a radar-style display on its own background thread while the surface exists.
 * RadarThread redraws about every 40 ms: it grows the pulse radius, clears the frame, draws the
 * grid rotated against the heading, then draws either a dot or a border arrow for the target,
 * followed by the distance and accuracy text. The location and target come only from setLocation
 * and setTarget, and the heading comes from onHeadingChanged. The drawing thread reads these
 * fields as they stand. Surface callbacks size, start and join the thread.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.location.Location
import android.media.SoundPool
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.animation.AccelerateDecelerateInterpolator
import app.geo.GeoMath
import app.geo.LocationTracker
import app.geo.Measurement
import app.geo.UnitFormatter
import util.MathUtil

/**
 * Surface view that shows the position of a target relative to the current location,
 * together with the distance to it.
 *
 * The target is drawn as a pulsing dot while it lies inside the view, otherwise an
 * arrow at the border points towards it.
 */
class RadarView(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs),
    SurfaceHolder.Callback, LocationTracker.TrackerListener {

    /**
     * This is a var because a started Thread cannot be restarted, so surfaceCreated replaces it
     * with a new instance.
     */
    private var radarThread: RadarThread
    private val distanceFormat = Measurement()
    private var soundPool: SoundPool? = null
    private var soundId = 0
    /**
     * This is set to true the first time the target is drawn inside the view with a SoundPool
     * present, and nothing here resets it, so the sound plays at most once.
     */
    private var alerted = false

    private val whitePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL_AND_STROKE
    }

    private val ringPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 2f
        color = Color.parseColor("#553333dd")
    }

    private val outlinePaint = Paint().apply {
        color = Color.parseColor("#222222")
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    private val tickPaint = Paint().apply {
        color = Color.parseColor("#cc33cd")
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    private val accuracyPaint = Paint().apply {
        color = Color.parseColor("#55cc11cd")
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    private val labelPaint = Paint().apply {
        color = Color.parseColor("#111112")
        textSize = 10f
        typeface = Typeface.SANS_SERIF
        textAlign = Paint.Align.RIGHT
    }

    private var bearing = 0f
    private var location: Location? = null
    private var target: Location? = null
    /**
     * pulseStep cycles from 0 to 9 in nextPulseColor, and pulseRadius grows from 8 to 64 in
     * RadarThread.run.
     */
    private var pulseStep = 0
    private var pulseRadius = 8f

    /**
     * projectLocation writes into this point so that no PointF is allocated each frame.
     */
    private val targetPoint = PointF()

    private val interpolator = AccelerateDecelerateInterpolator()

    private val locationTracker: LocationTracker = LocationTracker(context)

    init {
        @Suppress("LeakingThis") val holder = holder
        holder.addCallback(this)
        radarThread = RadarThread(holder)
        isFocusable = true
    }

    /**
     * The red channel rises from 170 towards 255 with easing, and blue stays at 0x33. For example,
     * step 5 gives an interpolation of 0.5, so red is 170+42=212 and the result is 0xD40033. There
     * is no alpha channel, so callers OR one in.
     */
    private fun nextPulseColor(): Int {
        if (pulseStep >= 10) {
            pulseStep = 0
        }
        val red = 170 + (85 * interpolator.getInterpolation(pulseStep / 10f)).toInt()
        val colBlue = 0x33
        val colRed = red shl 16
        pulseStep++

        return colRed or colBlue
    }


    private inner class RadarThread(private val holder: SurfaceHolder) : Thread() {
        private var width = 0f
        private var height = 0f
        private var running = true
        private val clearPaint = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }

        fun setRunning(running: Boolean) {
            this.running = running
        }

        /**
         * This locks on holder, the same lock run holds while drawing, so the size cannot change
         * halfway through a frame.
         */
        fun setSize(width: Int, height: Int) {
            synchronized(holder) {
                this.width = width.toFloat()
                this.height = height.toFloat()
            }
        }

        override fun run() {
            while (running) {
                var canvas: Canvas? = null
                try {
                    canvas = holder.lockCanvas(null)
                    synchronized(holder) {
                        // The radius grows by 0.8 per frame, so it takes about 70 frames to go
                        // from 8 to 64 before it snaps back to 8.
                        pulseRadius = if (pulseRadius < 64) pulseRadius + 0.8f else 8f
                        drawFrame(canvas!!)
                    }

                    try {
                        // The sleep happens outside the holder lock, so setSize is not blocked
                        // between frames.
                        sleep(40)
                    } catch (ignored: InterruptedException) {
                    }
                } finally {
                    if (canvas != null) {
                        // Do this in a finally so that if an exception is thrown
                        // during the above, we don't leave the Surface in an
                        // inconsistent state
                        holder.unlockCanvasAndPost(canvas)
                    }

                }
            }
        }

        private fun drawFrame(canvas: Canvas) {
            val cx = width / 2f
            val cy = height / 2f

            canvas.drawRect(0f, 0f, width, height, clearPaint)

            canvas.save()
            // Rotating by 360 minus bearing turns the grid opposite to the device heading. save()
            // lets the later restore() undo this before the text is drawn.
            canvas.rotate(360 - bearing, cx, cy)

            canvas.drawCircle(cx, cy, 8f, tickPaint)
            canvas.drawCircle(cx, cy, 16f, tickPaint)
            canvas.drawCircle(cx, cy, 24f, tickPaint)
            canvas.drawCircle(cx, cy, 32f, tickPaint)

            // The crosshair lines stop 8 px short of the centre, leaving a gap inside the
            // innermost ring.
            val step = 8
            canvas.drawLine(cx, 0f, cx, cy - step, tickPaint)
            canvas.drawLine(cx, cy + step, cx, height, tickPaint)
            canvas.drawLine(0f, cy, cx - step, cy, tickPaint)
            canvas.drawLine(cx + step, cy, width, cy, tickPaint)

            // The fields are copied into locals, so the null check and every later use see the
            // same references even if the setters run meanwhile.
            val myLoc = location
            val dstLoc = target

            if (myLoc == null || dstLoc == null) {
                return
            }

            accuracyPaint.color = 0xAA33EE33.toInt()
            canvas.drawCircle(cx, cy, pulseRadius, accuracyPaint)

            accuracyPaint.color = 0xAA00BB00.toInt()
            canvas.drawCircle(cx, cy, pulseRadius + 4, accuracyPaint)
            if (pulseRadius > 12f) canvas.drawCircle(cx, cy, pulseRadius - 4, accuracyPaint)

            // The accuracy ring's radius is at least 8 px. An accuracy of 20 gives a 20 px ring,
            // and an accuracy of 5 or no accuracy gives 8 px.
            val accrMyLoc = if (myLoc.hasAccuracy() && myLoc.accuracy > 8f) myLoc.accuracy else 8f
            canvas.drawCircle(cx, cy, accrMyLoc, ringPaint)

            val pRef = projectLocation(dstLoc, targetPoint) ?: return

            // This bounds test uses the thread's size from setSize, while projectLocation centres
            // on the view's own width and height.
            if (pRef.x < 0f || pRef.x > width || pRef.y < 0f || pRef.y > height) {
                // bearingTo from the target to the current location plus 180 gives the direction
                // towards the target. The chevron near the top edge of the rotated canvas then
                // points at it.
                val arrowBearing = dstLoc.bearingTo(myLoc)
                canvas.rotate(arrowBearing + 180, cx, cy)

                val halfSize = 6
                canvas.drawLine(cx, 2f, cx - halfSize, 8f, outlinePaint)
                canvas.drawLine(cx, 2f, cx + halfSize, 8f, outlinePaint)
            } else {
                if (!alerted && soundPool != null) {
                    soundPool!!.play(soundId, 1f, 1f, 1, 0, 1f)
                    alerted = true
                }

                val cDot = nextPulseColor()
                // The dot's radius is half the accuracy, so 30 gives 15 px. The alpha of
                // -0x56000000 is 0xAA, while the fixed 4 px dot uses the opaque 0xFF alpha.
                if (myLoc.hasAccuracy() && myLoc.accuracy > 8f) {
                    val r = (0.5 * myLoc.accuracy).toFloat()
                    whitePaint.color = cDot or -0x56000000
                    canvas.drawCircle(pRef.x, pRef.y, r, whitePaint)
                } else {
                    whitePaint.color = cDot or -0x1000000
                    canvas.drawCircle(pRef.x, pRef.y, 4f, whitePaint)
                }
            }


            // The rotations are restored before the labels, so the text stays upright.
            canvas.restore()

            // The distance is drawn right-aligned at the bottom-right corner.
            val distMeasurement = UnitFormatter.formatDistanceWith(
                myLoc.distanceTo(dstLoc).toDouble(), true, distanceFormat
            )
            val txt = distMeasurement.formatWithValue(context.applicationContext)
            labelPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(txt, width - 2, height - 8f, labelPaint)

            if (myLoc.hasAccuracy()) {
                labelPaint.textAlign = Paint.Align.LEFT
                // The accuracy is printed as the raw float, left-aligned at the top-left.
                val accTxt = "±${myLoc.accuracy}"
                canvas.drawText(accTxt, 2f, 14f, labelPaint)
            }
        }
    }

    /**
     * This maps a location to view pixels around the centre. Each axis measures distance along one
     * coordinate only and halves it. For example, 100 units north and 40 east gives (halfW+20,
     * halfH-50). It returns null when either location is null.
     */
    private fun projectLocation(src: Location?, dst: PointF): PointF? {
        if (location == null || src == null) {
            return null
        }

        val halfW = width / 2
        val halfH = height / 2

        val lat = src.latitude
        val lon = src.longitude
        val refLat = location!!.latitude
        val refLon = location!!.longitude

        val calc = GeoMath.calc

        // Longitude is held fixed, so only the latitude difference counts. North becomes a
        // negative y because screen y grows downwards.
        var yDst = calc.distance(lat, refLon, refLat, refLon) * 0.5
        if (lat > refLat) {
            yDst *= -1.0
        }

        var xDst = calc.distance(refLat, lon, refLat, refLon) * 0.5
        if (lon < refLon) {
            xDst *= -1.0
        }

        dst.x = MathUtil.toFloatValue(halfW + xDst)
        dst.y = MathUtil.toFloatValue(halfH + yDst)

        return dst
    }

    override fun onAccuracyChanged(status: Int) {
        // ignore
    }

    /**
     * The drawing thread redraws every frame anyway, and it picks up the new bearing on its next
     * frame.
     */
    override fun onHeadingChanged(bearing: Float, accuracy: Int) {
        this.bearing = bearing
        postInvalidate()
    }

    override fun onAttachedToWindow() {
        // In the layout editor, the tracker is not started.
        if (isInEditMode) return
        locationTracker.start(this)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        locationTracker.stop(this)
        super.onDetachedFromWindow()
    }

    /**
     * Only this setter writes location. No shown tracker callback updates it.
     */
    fun setLocation(loc: Location) {
        this.location = loc
    }

    fun setTarget(target: Location) {
        this.target = target
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        radarThread.setSize(width, height)
    }

    /**
     * The existing thread is reused only while it is still NEW. Otherwise, a fresh one is built on
     * the current holder.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (radarThread.state != Thread.State.NEW) {
            radarThread = RadarThread(holder)
        }
        radarThread.setRunning(true)
        // A Thread can be started only once. A second surfaceCreated on the same view therefore
        // starts a fresh drawing thread.
        radarThread.start()
    }

    /**
     * setRunning(false) ends the loop after the current frame and sleep. The join is retried on
     * interruption, so this returns only once the thread has stopped touching the surface.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        var retry = true
        radarThread.setRunning(false)
        while (retry) {
            try {
                radarThread.join()
                retry = false
            } catch (ignored: InterruptedException) {
            }

        }
    }

    companion object
}
