/*
 * Shares the view lookup, the distance line and the peek height of the place sheets. Subclasses
 * must call bindPlaceViews in onCreateView before anything else here, since the views are lateinit
 * and throw if read first. getPeekHeight returns the container's bottom plus its top: for example,
 * top 16 and bottom 120 give 136, which repeats the gap above the container below it; before
 * layout it falls back to the height of the whole view.
 */
package app.waypoint

import android.content.Context
import android.location.Location
import android.view.View
import android.widget.TextView
import app.geo.DistanceCalculator
import app.geo.LocationFactory
import app.geo.Measurement
import app.geo.UnitFormatter
import com.miberen.mapapp.R

/**
 * A bottom sheet that shows a place tapped on the map: name, description, coordinates and its distance from the
 * current position.
 */
abstract class PlaceSheetFragment<T> : BaseSheetFragment<T>() {

    private lateinit var containerPeek: View
    protected lateinit var tvName: TextView
    protected lateinit var tvDesc: TextView
    protected lateinit var tvCoords: TextView
    private lateinit var tvDistance: TextView

    internal val distanceCalc = DistanceCalculator()
    private val distanceFormat = Measurement()

    /** Finds the place views in the sheet's layout. */
    protected fun bindPlaceViews(v: View) {
        containerPeek = v.findViewById(R.id.containerPeek)
        tvName = v.findViewById(R.id.tvName)
        tvDesc = v.findViewById(R.id.tvDesc)
        tvCoords = v.findViewById(R.id.tvCoords)
        tvDistance = v.findViewById(R.id.tvDistance)
    }

    /** Shows the distance from the current position, measured by [meters]; hidden while the position is unknown. */
    protected fun showDistance(ctx: Context, meters: (Location) -> Double) {
        // The caller's lambda is run only when a current position exists, so it never receives a
        // null location.
        val current = LocationFactory.currentLocation(ctx)
        if (current != null) {
            // The metres are passed through the default distance formatting with this sheet's
            // Measurement before they are shown.
            tvDistance.text = UnitFormatter.formatDistanceDefault(meters(current), distanceFormat).formatWithValue(ctx)
            tvDistance.visibility = View.VISIBLE
        } else {
            tvDistance.visibility = View.GONE
        }
    }

    /** The peek shows the name and distance with the sheet's padding above and below them. */
    override fun getPeekHeight(ctx: Context): Int = if (containerPeek.isLaidOut) containerPeek.bottom + containerPeek.top else super.getPeekHeight(ctx)
}
