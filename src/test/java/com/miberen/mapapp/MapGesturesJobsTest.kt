/*
 * Checks the main map's touch gestures and on-screen controls by feeding built MotionEvents and
 * clicks to the map view that MainMap.open returns. Expected positions come from the Web Mercator
 * formulas written out in latPx and pxLat, independent of the map's own projection code. Each test
 * moves the main looper's clock forward with idle, so animations and gesture timeouts finish
 * before the asserts run.
 */
package com.miberen.mapapp

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/** The map view's gestures and controls: drag, zoom buttons and double tap, two-finger rotation
 *  with north-up, base scale; each on the main map as the program opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapGesturesJobsTest {

    @After
    fun noServers() {
        // Clears the properties MainMap.launch sets, so the next test does not inherit them.
        System.clearProperty("mapapp.osm.url")
        System.clearProperty("mapapp.webapi.url")
    }

    /**
     * Moves the looper clock by ms and runs what comes due, such as the zoom animations.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** One touch event at [t] ms after [down] with the pointers at [xy] (x0, y0, x1, y1, ...), as fingers give it. */
    private fun touch(map: View, down: Long, t: Long, action: Int, vararg xy: Float) {
        // Pointers come as x,y pairs, so the integer division drops an odd trailing value.
        val n = xy.size / 2
        // Pointer ids run from 0 to n-1 in argument order, and the same id keeps a finger
        // identified across events.
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        // The event time is down + t. The trailing zeros are meta state, button state, device id,
        // edge flags, source and flags, and the two 1f values are the x and y precision.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    // Web Mercator world pixels at [z] for 256 px tiles, written out here as the check
    private fun latPx(lat: Double, z: Int) = (1 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2 * (256 shl z)
    /**
     * Inverse of latPx: y = 1024 at z = 3 gives sinh(0) = 0, which is latitude 0.
     */
    private fun pxLat(y: Double, z: Int) = Math.toDegrees(atan(sinh(PI * (1 - 2 * y / (256 shl z)))))

    @Test
    fun draggingByNPixelsMovesTheCentreByNPixelsOfTheZoomShown() {
        val map = MainMap.open().mapView
        val z = map.zoomLevel
        val start = map.resolveMapCenter(geo2.GeoPoint())
        val cx = map.width / 2f
        val cy = map.height / 2f
        val t = SystemClock.uptimeMillis()
        // Down, two moves in steps of (20, 15), then up, each 20 ms apart.
        touch(map, t, 0, MotionEvent.ACTION_DOWN, cx, cy)
        touch(map, t, 20, MotionEvent.ACTION_MOVE, cx + 20f, cy + 15f)
        touch(map, t, 40, MotionEvent.ACTION_MOVE, cx + 40f, cy + 30f)
        touch(map, t, 60, MotionEvent.ACTION_UP, cx + 40f, cy + 30f)
        idle(500)
        // the finger takes the map with it: the point 40 px left of and 30 px above the old centre is the centre now
        val now = map.resolveMapCenter(geo2.GeoPoint())
        // At z = 3, the 40 px are 40 * 360 / 2048 = 7.03125 degrees of longitude.
        assertEquals(start.longitude - 40.0 * 360 / (256 shl z), now.longitude, 1e-6)
        // A world pixel row 30 px higher on the map has a higher latitude.
        assertEquals(pxLat(latPx(start.latitude, z) - 30, z), now.latitude, 1e-6)
    }

    @Test
    fun theZoomButtonsStepTheZoomByOneAndADoubleTapZoomsInOnThePointTapped() {
        val act = MainMap.open()
        val map = act.mapView
        val z = map.zoomLevel
        act.findViewById<View>(R.id.bt_zoom_in).performClick()
        idle(400) // the zoom animation
        assertEquals(z + 1, map.zoomLevel)
        act.findViewById<View>(R.id.bt_zoom_out).performClick()
        idle(400)
        assertEquals(z, map.zoomLevel)
        // a double tap 60 px right of the centre: one level in, the point tapped becomes the centre
        val start = map.resolveMapCenter(geo2.GeoPoint())
        val x = map.width / 2f + 60f
        val y = map.height / 2f
        val t = SystemClock.uptimeMillis()
        // Two taps whose downs are 150 ms apart, which is within the platform's default double-tap
        // window.
        touch(map, t, 0, MotionEvent.ACTION_DOWN, x, y)
        touch(map, t, 50, MotionEvent.ACTION_UP, x, y)
        touch(map, t + 150, 0, MotionEvent.ACTION_DOWN, x, y)
        touch(map, t + 150, 50, MotionEvent.ACTION_UP, x, y)
        idle(400)
        assertEquals(z + 1, map.zoomLevel)
        // The shift uses the old zoom z, at which the point was tapped; at z = 3 it is 60 * 360 /
        // 2048 = 10.546875 degrees.
        assertEquals(start.longitude + 60.0 * 360 / (256 shl z), map.resolveMapCenter(geo2.GeoPoint()).longitude, 1e-6)
        // The tap was on the centre's row, so the latitude stays the same.
        assertEquals(start.latitude, map.resolveMapCenter(geo2.GeoPoint()).latitude, 1e-6)
    }

    @Test
    fun twoFingersTurningTurnTheMapAndNorthUpTurnsItBack() {
        val act = MainMap.open()
        val map = act.mapView
        val northUp = act.findViewById<View>(R.id.bt_north_up)
        // The north-up button is hidden while the map is not rotated.
        assertEquals(View.GONE, northUp.visibility)
        val cx = map.width / 2f
        val cy = map.height / 2f
        val t = SystemClock.uptimeMillis()
        // The pointer index is carried in the action's index bits; 1 shl
        // ACTION_POINTER_INDEX_SHIFT selects pointer index 1.
        val pointer1Down = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val pointer1Up = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        // the first finger stays, the second goes 30° clockwise around it (80 px apart)
        val a = Math.toRadians(30.0)
        // The second finger starts 80 px to the right of the first and ends at about (cx + 29.28,
        // cy + 40); screen y grows downward, so the turn is clockwise.
        val x1 = cx - 40f + (80 * cos(a)).toFloat()
        val y1 = cy + (80 * sin(a)).toFloat()
        touch(map, t, 0, MotionEvent.ACTION_DOWN, cx - 40f, cy)
        touch(map, t, 10, pointer1Down, cx - 40f, cy, cx + 40f, cy)
        touch(map, t, 40, MotionEvent.ACTION_MOVE, cx - 40f, cy, x1, y1)
        touch(map, t, 60, pointer1Up, cx - 40f, cy, x1, y1)
        touch(map, t, 70, MotionEvent.ACTION_UP, cx - 40f, cy)
        idle(100)
        // The map turns by the fingers' 30 degrees, and the heading of 330 asserted next is 360
        // minus that rotation.
        assertEquals(30f, map.mapRotation, 0.01f)
        assertEquals(330f, map.heading, 0.01f)
        assertEquals(View.VISIBLE, northUp.visibility)
        northUp.performClick()
        idle(400) // the turn back is animated
        assertEquals(0f, map.mapRotation, 0.01f)
        assertEquals(View.GONE, northUp.visibility)
    }

    @Test
    fun theScaleSliderSetsTheBaseScaleAndUndoReturnsToIt() {
        val act = MainMap.open()
        val map = act.mapView
        val mpp = map.metersPerPixel
        MainMap.pickMenu(act, R.string.zoom_levels)
        val slider = MainMap.shown(act.findViewById<android.widget.SeekBar>(R.id.sb_scale))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.scale_container).visibility)
        // the slider runs from 1.0 to 4.0 in steps of 0.1: progress 10 is 2.0, as a finger sets it
        ReflectionHelpers.callInstanceMethod<Any>(slider, "setProgressInternal",
            ClassParameter.from(Int::class.javaPrimitiveType, 10),
            ClassParameter.from(Boolean::class.javaPrimitiveType, true),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        // The reflective setProgressInternal call above passes fromUser true and animate false, so
        // the slider's listener applies the change at once, as it would for a user's.
        assertEquals(2f, map.baseScale, 1e-4f)
        assertEquals(mpp / 2, map.metersPerPixel, mpp * 1e-4) // tiles drawn twice as large
        // Undo brings back base scale 1 and the original metres per pixel.
        MainMap.shown(act.findViewById<View>(R.id.bt_undo)).performClick()
        assertEquals(1f, map.baseScale, 1e-4f)
        assertEquals(mpp, map.metersPerPixel, mpp * 1e-4)
    }
}
