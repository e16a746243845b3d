package gestures

/**
 * Receives the touch gestures that the map's gesture detectors ([com.miberen.mapapp.TouchGestureDetector],
 * [com.miberen.mapapp.TwoFingerGestureDetector]) recognise.
 */
interface GestureListener {

    /** The first finger went down. */
    fun onDown()

    /** The finger moved by the given distance in pixels since the last report. */
    fun onMove(dx: Float, dy: Float)

    /** The last finger went up. */
    fun onUp()

    /** The gesture ended (finger up or cancelled) at the given position. */
    fun onGestureEnd(x: Float, y: Float)

    /**
     * Two fingers rotated by the given angle in degrees around the focus point.
     * @return true if the rotation was applied, so the next angle is measured from this event.
     */
    fun onRotate(focusX: Float, focusY: Float, angle: Float): Boolean
}
