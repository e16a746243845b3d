/*
 * Produces a compass heading from accelerometer and magnetometer readings. start registers this
 * object for both sensors only when both exist. Each event smooths its own vector, and once a
 * rotation matrix can be built, magnetometer events turn the azimuth into a 0 to 360 heading,
 * corrected for display rotation, for the listener. Accuracy callbacks report the lower of the two
 * sensor accuracies, and only when it changes; the companion converts accuracy codes and angle
 * units.
 */
package app.geo

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Display
import android.view.Surface
import android.view.WindowManager

@Suppress("PrivatePropertyName", "SameParameterValue")
internal class LocationTracker(ctx: Context, private val sensorDelay: Int = SensorManager.SENSOR_DELAY_UI) : SensorEventListener {

    enum class RegisterResult {
        /* success */
        OK,

        /* no sensors */
        NO_SENSOR,
    }

    interface TrackerListener {
        fun onAccuracyChanged(accuracy: Int)
        fun onHeadingChanged(azimuth: Float, accuracy: Int)
    }

    private val sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    private val rotationMatrix = FloatArray(9)
    private val inclinationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    /**
     * Filtered sensor vectors; they start at zero and build up over successive events.
     */
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)

    private var aAccuracy = 0
    private var mAccuracy = 0
    private var lastAccuracyReported: Int = -1

    private val display: Display = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    /**
     * Filter weight kept from the previous value, so each event contributes 1 - α = 0.03. A steady
     * 9.81 reading reaches only about 0.29 after the first event.
     */
    private val α = 0.97f
    private var listener: TrackerListener? = null

    fun start(trackerListener: TrackerListener): RegisterResult {
        return if (aSensor != null && mSensor != null) {
            listener = trackerListener
            sensorManager.registerListener(this, aSensor, sensorDelay)
            sensorManager.registerListener(this, mSensor, sensorDelay)
            RegisterResult.OK
        } else {
            RegisterResult.NO_SENSOR
        }
    }

    /**
     * Unregisters this object from all its sensors when a listener is set, and clears the listener
     * so later callbacks notify nobody.
     */
    fun stop(trackerListener: TrackerListener) {
        if (listener != null) {
            listener = null
            sensorManager.unregisterListener(this)
        }
    }

    private fun adjustForRotation(azimuth: Float): Float {
        // Adds the screen rotation so the heading follows the display; for example, 270 with
        // ROTATION_90 gives 360 % 360 = 0. Any exception is logged and yields 0.
        return try {
            (azimuth + rotationDegrees(display.rotation)) % 360
        } catch (e: Exception) {
            Logger.logError(e)
            0f
        }
    }

    // display rotation constant to degrees
    private fun rotationDegrees(rotation: Int): Int {
        return when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        when (sensor.type) {
            Sensor.TYPE_MAGNETIC_FIELD -> mAccuracy = accuracy
            Sensor.TYPE_ACCELEROMETER -> aAccuracy = accuracy
        }
        // Both stored accuracies start at 0, so the minimum stays at most 0 until each sensor has
        // reported. lastAccuracyReported suppresses repeats of the same value.
        this.listener?.let { l ->
            minOf(aAccuracy, mAccuracy).let { a ->
                if (a != lastAccuracyReported) {
                    l.onAccuracyChanged(a)
                    lastAccuracyReported = a
                }
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // apply low-pass filter
            gravity[0] = α * gravity[0] + (1 - α) * event.values[0]
            gravity[1] = α * gravity[1] + (1 - α) * event.values[1]
            gravity[2] = α * gravity[2] + (1 - α) * event.values[2]
        }

        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            // apply low-pass filter
            geomagnetic[0] = α * geomagnetic[0] + (1 - α) * event.values[0]
            geomagnetic[1] = α * geomagnetic[1] + (1 - α) * event.values[1]
            geomagnetic[2] = α * geomagnetic[2] + (1 - α) * event.values[2]
        }

        // Skipped while getRotationMatrix returns false, so no heading is sent then.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotationMatrix, orientationAngles)

            if (listener != null && event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                // orientationAngles[0] is in radians from -π to π; +360 and % 360 map it to 0 to
                // 360, so -90 becomes 270. Headings fire only on magnetometer events and carry
                // that event's accuracy.
                val azimuth = ((Math.toDegrees(orientationAngles[0].toDouble()).toFloat() + 360) % 360)
                listener!!.onHeadingChanged(adjustForRotation(azimuth), event.accuracy)
            }
        }
    }

    enum class AccuracyLevel(val value: Float) {
        High(60f),
        Medium(180f),
        Low(360f)
        ;
    }

    companion object {
        /**
         * HIGH and MEDIUM map to their own levels; any other status falls to Low.
         */
        fun toAccuracyLevel(accuracy: Int): AccuracyLevel {
            return when (accuracy) {
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> AccuracyLevel.High
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> AccuracyLevel.Medium
                else -> AccuracyLevel.Low
            }
        }

        /**
         * A circle is 6400 mils, so 90 degrees gives 1600 and milsToDegrees(3200) gives 180.
         */
        fun degreesToMils(degrees: Float): Float {
            return (degrees / 360.0 * 6400.0).toFloat()
        }

        fun milsToDegrees(mils: Int): Float {
            return (mils / 6400.0 * 360.0).toFloat()
        }

        fun formatAngle(ctx: Context, headingUnit: Int, format: Measurement.FormatStyle = Measurement.FormatStyle.SHORT): String {
            // Unit codes other than 10 and 11 yield an empty string.
            return when (headingUnit) {
                10 -> Measurement.unitName(ctx, Measurement.MeasureUnit.DEGREES, format)
                11 -> Measurement.unitName(ctx, Measurement.MeasureUnit.MILS_NATO_6400, format)
                else -> ""
            }
        }
    }

}
