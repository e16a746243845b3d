/*
 * Turns a Location and an Orientation into display strings, each held in its own LiveData for
 * observers to bind. applyUpdate forwards whichever inputs are non-null, while setLocation feeds
 * only the location. The most recent location is kept so getCurrentLocation can rebuild it as a
 * NamedLocation labelled with the current-location string. The coordinate formatter and date
 * format are created once, when the view model is constructed.
 */
package app.waypoint

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.miberen.mapapp.CM
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.views.BearingLabels
import geo2.NamedLocation
import geo2.Orientation
import app.geo.Measurement
import app.geo.UnitFormatter
import java.text.DateFormat

class RouteLocationViewModel(app: Application) : AndroidViewModel(app) {

    private val positionFormatter = CoordFormatFactory.fromPreferences(getApplication<Application>().applicationContext)
    private val timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)

    private val positionData = MutableLiveData<String?>()
    private val providerData = MutableLiveData<String?>()
    private val accuracyData = MutableLiveData<String?>()
    private val altitudeData = MutableLiveData<String?>()
    private val timeData = MutableLiveData<String?>()

    private val distanceFormat = Measurement()
    private val routeDistanceData = MutableLiveData<String?>()
    private val routeLabelData = MutableLiveData<String?>()

    private var lastLocation: Location? = null
    private var lastRoute: Orientation? = null

    /**
     * A null argument leaves the matching strings from the previous update in place instead of
     * clearing them.
     */
    fun applyUpdate(loc: Location?, route: Orientation?) {
        loc?.also {
            applyLocation(it)
        }

        route?.also {
            applyRoute(it)
        }
    }

    fun setLocation(loc: Location) = applyLocation(loc)

    private fun applyLocation(loc: Location?) {
        loc?.also { l ->
            val ctx = getApplication<Application>().applicationContext

            positionData.value = positionFormatter.formatLocation(l, " ")

            accuracyData.value = UnitFormatter.formatPlusMinus(l.accuracy, distanceFormat).formatWithValue(ctx)

            altitudeData.value = UnitFormatter.formatMeters(l.altitude, distanceFormat).formatWithValue(ctx)

            // Location.time is epoch milliseconds, formatted here in the default locale's medium
            // date and time style.
            timeData.value = timeFormat.format(l.time)

            providerData.value = CM.translate(l.provider)

            // Stored only after all the strings are set, so getCurrentLocation reflects the same
            // fix that is being shown.
            lastLocation = l
        }
    }

    private fun applyRoute(route: Orientation?) {
        route?.also { r ->
            val ctx = getApplication<Application>().applicationContext

            // Despite its name, routeDistanceData holds the azimuth formatted as an angle,
            // followed by " / " and its compass point.
            routeDistanceData.value = "${UnitFormatter.formatAngle(r.azimuth, distanceFormat).formatWithValue(
                ctx)} / ${UnitFormatter.toCompassPoint(r.azimuth)}"

            // Combines the orientation's source name with an accuracy label in parentheses.
            routeLabelData.value = "${r.getSourceName(ctx)} (${BearingLabels.getLabelText(ctx, r.accuracy)})"


        } ?: run {
            // A null route clears both route strings, so observers receive null rather than stale
            // text.
            routeDistanceData.value = null
            routeLabelData.value = null
        }
        lastRoute = route
    }

    fun getAccuracyData(): MutableLiveData<String?> = accuracyData
    fun getAltitudeData(): MutableLiveData<String?> = altitudeData
    fun getPositionData(): MutableLiveData<String?> = positionData
    fun getTimeData(): MutableLiveData<String?> = timeData
    fun getProviderData(): MutableLiveData<String?> = providerData

    fun getRouteLabelData(): MutableLiveData<String?> = routeLabelData
    fun getRouteDistanceData(): MutableLiveData<String?> = routeDistanceData

    /**
     * Returns null until a location has been applied. Otherwise it copies the latitude, longitude
     * and time of the last fix.
     */
    fun getCurrentLocation(): NamedLocation? = lastLocation?.let { l ->
        NamedLocation(getApplication<Application>().applicationContext.getString(StringRes.currentLocation), l.latitude, l.longitude, l.time)
    }
}
