/*
 * Runs a route query on a background thread, with the where clause, its arguments and the sort
 * order read once from the constructor bundle. When loading starts, a cached list is delivered
 * first, and a new query is forced if content changed or nothing is cached.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import androidx.loader.content.AsyncTaskLoader
import app.bulkdownload.RouteDatabase
import geo2.RouteInfo

/**
 * AsyncTaskLoader running a query with the optional where clause ("wc"), where arguments ("wa")
 * and order ("ob") given in the bundle.
 */
class PlacesLoader(context: Context, args: Bundle?) : AsyncTaskLoader<ArrayList<RouteInfo>?>(context) {
    private val repository: RouteDatabase = RouteDatabase.getInstance(context)
    private var cachedResult: ArrayList<RouteInfo>? = null
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null
    private var order: String? = null

    override fun loadInBackground(): ArrayList<RouteInfo> {
        // A bundle key that was left out keeps its field null, and that null is passed to
        // queryRoutes as it is.
        return repository.queryRoutes(selection, selectionArgs, order, null)
    }

    override fun onStartLoading() {
        // check for deliverable cached results
        cachedResult?.let {
            deliverResult(it)
        }

        // takeContentChanged also clears the pending-change flag, so one change notice causes one
        // reload.
        if (takeContentChanged() || cachedResult == null) {
            forceLoad()
        }
    }

    init {
        if (args != null) {
            if (args.containsKey("wc")) {
                selection = args.getString("wc")
            }
            if (args.containsKey("wa")) {
                selectionArgs = args.getStringArray("wa")
            }
            if (args.containsKey("ob")) {
                order = args.getString("ob")
            }
        }
    }

    companion object
}
