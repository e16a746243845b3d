/*
 * Runs map search inside an action mode whose custom bar holds a SearchView. Typed text fills the
 * suggestion dropdown from SearchManager. Submitting a query, or picking a non-waypoint
 * suggestion, calls search. search runs the lookup off the main thread, closes the action mode and
 * then shows no result, a result list or a single result. The idle flag and searchJob let a new
 * submit cancel a search that is still running.
 */
package app.map.actionmode

import android.content.Context
import android.database.MatrixCursor
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.SearchCategory
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.bulkdownload.SearchManager
import app.bulkdownload.WaypointStore
import app.geo.DeviceUtils
import app.geo.LocationFactory
import app.geo.Logger

/**
 * Callback for [ActionMode] object to manage user interactions
 * related to searching for objects on the map.
 */
class SearchActionCallback(tileMapActivity: MapActivity) : ActionMode.Callback {

    private val activity = tileMapActivity
    private val appContext = activity.applicationContext
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var tvSearchTerm: TextView
    /**
     * The !! makes construction throw if SearchManager.getInstance returns null.
     */
    private val searchManager: SearchManager = SearchManager.getInstance(appContext)!!
    private var searchJob: Job? = null
    /**
     * This is false only while a search coroutine is between its start and the end of the
     * background lookup.
     */
    private var idle = true
    private var error: Throwable? = null
    private lateinit var searchView: SearchView

    /**
     * Returning false tells ActionMode that the menu was not changed, because the bar uses only
     * the custom view.
     */
    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        return false
    }

    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        return false
    }

    /**
     * This undoes hideToolbar from onCreateActionMode and drops the controller's reference to this
     * mode, however the mode ends.
     */
    override fun onDestroyActionMode(actionMode: ActionMode) {
        activity.showToolbar()

        activity.mapController?.searchActionMode = null
    }

    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val inflater = LayoutInflater.from(activity)

        val customView = inflater.inflate(LayoutIds.actionmode_search, null, false)
        viewFlipper = customView.findViewById(ViewIds.viewflipper)
        tvSearchTerm = customView.findViewById(ViewIds.tv_search_term)

        searchView = customView.findViewById(ViewIds.searchview)
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(s: String): Boolean {
                // Blank text leaves the current suggestions adapter in place.
                if (s.isBlank()) return false

                val items = searchManager.getSuggestions(appContext, s)
                // The adapter is swapped only when there are suggestions, so an empty cursor keeps
                // the previous dropdown.
                if (items.count > 0) {
                    searchView.suggestionsAdapter = SearchManager.SuggestionCursorAdapter(activity, items)
                    return true
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                val pending = searchJob
                // Only a search still in flight is cancelled, so its late results cannot override
                // the new query.
                if (pending != null && !idle) {
                    pending.cancel()
                }
                search(query)

                val imm = appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The keyboard is hidden so that it does not cover the progress display and
                // results.
                imm.hideSoftInputFromWindow(searchView.windowToken, 0)
                return true
            }
        })
        searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
            override fun onSuggestionClick(position: Int): Boolean {
                val cursor = searchView.suggestionsAdapter.getItem(position) as MatrixCursor

                val term = cursor.getString(cursor.getColumnIndex("term"))
                val resultType = cursor.getInt(cursor.getColumnIndex("sugType"))
                // A sugType of 2 carries a waypoint id in itemId, so it is shown directly without
                // a text search.
                if (resultType == 2) {
                    val wpId = cursor.getLong(cursor.getColumnIndex("itemId"))
                    WaypointStore.getOrCompute(appContext).findWaypoint(wpId)?.let {
                        activity.displayWaypoints(listOf(it))
                    }

                    activity.mapController?.searchActionMode?.finish()

                } else {
                    // Passing submit=true sends the suggestion through onQueryTextSubmit and so
                    // into search.
                    searchView.setQuery(term, true)
                }
                return true
            }

            override fun onSuggestionSelect(position: Int): Boolean {
                return false
            }
        })
        actionMode.customView = customView
        searchView.requestFocus()

        activity.hideToolbar()

        return true
    }

    private fun search(searchTerm: String) {
        // The location is read once and used both to rank the search and to open the result list.
        val currentLocation = LocationFactory.currentLocation(appContext)

        // The coroutine runs on the Main dispatcher, so the view updates before and after
        // withContext happen on the UI thread.
        searchJob = CoroutineScope(Dispatchers.Main).launch {
            idle = false
            tvSearchTerm.text = searchTerm.trim()
            viewFlipper.displayedChild = 1
            activity.showProgressFragment(appContext.getString(StringRes.searching))

            // Any exception in the lookup is logged and turns into a null result, which the user
            // then sees as a no-results toast.
            val searchResults = withContext(Dispatchers.Default) {
                var sr: ArrayList<SearchCategory>? = null
                try {
                    val bb = activity.mapView.computeVisibleBoundingBox(geo2.BoundingBox())
                    sr = searchManager.search(appContext, searchTerm, bb, currentLocation)
                } catch (e: Exception) {
                    Logger.logException(e)
                    error = e
                }
                sr
            }

            idle = true

            // By this point the activity may have been finished, so the UI is touched only if it
            // is still usable.
            if (DeviceUtils.isActivityUsable(activity)) {
                activity.dismissProgressFragment()

                activity.mapController?.searchActionMode?.finish()

                // As an example, two categories, or one category with 3 results, open the list,
                // while one category with exactly one result goes to showSearchResults.
                if (searchResults.isNullOrEmpty()) {
                    Toast.makeText(appContext,
                            appContext.getString(StringRes.no_results_for_x, searchTerm),
                            Toast.LENGTH_SHORT).show()
                } else if (searchResults.size > 1 || searchResults[0].results.size > 1) {
                    activity.openSearchResults(searchTerm, currentLocation, searchResults)
                } else {
                    activity.showSearchResults(listOf(searchResults.first().results.first()))
                }
            }
        }
    }
}
