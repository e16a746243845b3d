/*
 * Builds its views in onCreateView and fills them from the parcelled argument before returning, so
 * the scheduleExpand this triggers finds no view yet and is replayed by onViewCreated. Saving
 * writes a new waypoint named after the result and stamped with the current time on the IO
 * dispatcher, then shows a toast and closes the sheet on the main thread.
 */
package app.waypoint

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import app.bulkdownload.WaypointStore
import app.geo.setStringOrHide
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R
import geo.search.SearchResult
import geo2.NamedLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet for a search result or point of interest tapped on the map (argument "searchResult"): title,
 * description, coordinates and distance, with a button to store it as a waypoint.
 */
class SearchResultFragment : PlaceSheetFragment<SearchResult>() {

    private var searchResult: SearchResult? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.sheet_search_result, container, false)
        // Must run before showSearchResult, which writes into these views.
        bindPlaceViews(v)

        v.findViewById<Button>(R.id.btSave).setOnClickListener { saveAsWaypoint() }
        v.findViewById<Button>(R.id.btClose).setOnClickListener { closeSheet() }

        // Without the argument, the sheet stays empty until showSearchResult is called directly.
        arguments?.getParcelable<SearchResult>("searchResult")?.let { showSearchResult(requireContext(), it) }
        return v
    }

    /** Shows the given result in the sheet. */
    fun showSearchResult(ctx: Context, sr: SearchResult) {
        searchResult = sr
        tvName.text = sr.title
        // The description wins; the details are used only when it is null.
        tvDesc.setStringOrHide(sr.description ?: sr.details)
        tvCoords.text = CoordFormatFactory.fromPreferences(ctx).formatLatLon(sr.latitude, sr.longitude, " ")

        showDistance(ctx) { current -> distanceCalc.distanceMeters(current.latitude, current.longitude, sr.latitude, sr.longitude) }
        // Called again for each new result, so the peek height follows the new content.
        scheduleExpand()
    }

    /** Stores the shown result as a waypoint, unless the free version's waypoint limit is reached. */
    private fun saveAsWaypoint() {
        // Nothing has been shown yet, so there is nothing to save.
        val sr = searchResult ?: return
        val act = requireActivity()
        // The reminder takes the place of the save.
        if (AppHelper.maybeShowRateReminder(act)) return

        // The application context outlives the fragment, which may be gone by the time the insert
        // finishes.
        val ctx = act.applicationContext
        val wp = NamedLocation(sr.title, sr.latitude, sr.longitude, System.currentTimeMillis())
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) { WaypointStore.get(ctx).insertWaypointRow(wp) }
            Toast.makeText(ctx, ctx.getString(R.string.waypoint_added, wp.label), Toast.LENGTH_SHORT).show()
            // removeSheetFragment returns early when the sheet is no longer added, so this close
            // does nothing in that case.
            closeSheet()
        }
    }
}
