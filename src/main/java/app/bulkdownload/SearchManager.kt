/*
 * Runs a place search across several search providers in parallel, merges their hits into
 * categories keyed by each result's category string, sorts and labels them, and keeps successful
 * terms in a local SQLite history table. The init block fills providers and locationProviders and
 * sizes the thread pool from the provider count, so both lists are complete before any search
 * runs. search calls runSearch, which submits one task per usable provider to a fresh executor,
 * waits, copies the shared result list and records the term; search then groups, sorts, labels and
 * stores the outcome in lastSnapshot. getSuggestions merges history, waypoint and city matches
 * into a MatrixCursor that SuggestionCursorAdapter displays. Instances come from the companion, a
 * LazyValue built on the private constructor.
 */
package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.cursoradapter.widget.SimpleCursorAdapter
import app.geo.Logger
import app.geo.NetworkUtils
import app.search.PlaceNameIndex
import app.search.order.ProviderOrder
import com.miberen.mapapp.SearchCategory
import com.miberen.mapapp.CityDatabase
import com.miberen.mapapp.CitySearchProvider
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.PlaceNameSearchProvider
import com.miberen.mapapp.StringRes
import geo.search.BearingDistanceSearchProvider
import geo.search.CoordinateSearchProvider
import geo.search.GoogleGeocoderProvider
import geo.search.LatLngSearchProvider
import geo.search.MgrsSearchProvider
import app.search.OsmSearchProvider
import geo.search.NominatimSearchProvider
import geo.search.PhotonSearchProvider
import geo.search.SearchProvider
import geo.search.SearchResult
import geo2.BoundingBox
import res.SharedStrings
import java.util.Collections
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

class SearchManager
private constructor(ctx: Context) {

    // Flattens every category's results into one list at construction time, so later changes to
    // the categories do not show up in resultList or totalCount.
    class SearchSnapshot(
        query: String,
        location: Location?,
        results: ArrayList<SearchCategory>
    ) : SearchSnapshotBase(query, location, results) {
        private val resultList = ArrayList<SearchResult>()
        /**
         * Equals the summed size of all categories, for example 3 + 2 = 5 for two categories
         * holding three and two results.
         */
        private val totalCount: Int

        init {
            var count = 0
            for (category in results) {
                resultList.addAll(category.results)
                count += category.results.size
            }
            totalCount = count
        }
    }

    // Keeps the query and location private and exposes only the category list.
    abstract class SearchSnapshotBase(
        private val query: String,
        private val location: Location?,
        val results: ArrayList<SearchCategory>
    )

    class DistanceComparator : Comparator<SearchResult> {
        override fun compare(sr0: SearchResult, sr1: SearchResult): Int {
            // Float values are compared directly, so distances closer than 1 apart are still
            // ordered; for example 3.4 sorts before 3.9.
            return sr0.distance.compareTo(sr1.distance)
        }
    }

    class CategoryComparator : Comparator<SearchCategory> {
        override fun compare(sr0: SearchCategory, sr1: SearchCategory): Int {
            // Compared directly like DistanceComparator: relevance values less than 1 apart are
            // still ordered.
            return sr0.relevance.compareTo(sr1.relevance)
        }
    }

    class RelevanceComparator(searchTerm: String) : Comparator<SearchResult> {
        /**
         * The term is lowercased once with Locale.ROOT, like the titles below, so the comparison
         * does not change with the device locale.
         */
        private val lowerTerm: String = searchTerm.lowercase(Locale.ROOT)

        override fun compare(isr0: SearchResult, isr1: SearchResult): Int {
            val lowerTitle0 = isr0.title.lowercase(Locale.ROOT)
            val lowerTitle1 = isr1.title.lowercase(Locale.ROOT)

            // Only the zero case of these comparisons is used, which is true only when a title
            // equals the term exactly after lowercasing.
            val c0 = lowerTerm.compareTo(lowerTitle0)
            val c1 = lowerTerm.compareTo(lowerTitle1)

            return when {
                // Each branch returns a fixed value near Int.MIN_VALUE or Int.MAX_VALUE, ranking
                // exact title matches first, then titles starting with the term, then titles
                // containing it; titles in the same rank, and everything else, fall back to
                // alphabetical order of the lowercased titles.
                c0 == 0 -> if (c1 == 0) 0 else Int.MIN_VALUE + 1
                c1 == 0 -> Int.MAX_VALUE
                // Example with term "paris": "paris hotel" against "le paris" returns
                // Int.MIN_VALUE + 2, so the title that starts with the term sorts before the one
                // that only contains it.
                lowerTitle0.startsWith(lowerTerm) -> if (lowerTitle1.startsWith(lowerTerm)) lowerTitle0.compareTo(lowerTitle1) else Int.MIN_VALUE + 2
                lowerTitle1.startsWith(lowerTerm) -> Int.MAX_VALUE - 1
                lowerTitle0.contains(lowerTerm) -> if (lowerTitle1.contains(lowerTerm)) lowerTitle0.compareTo(lowerTitle1) else Int.MIN_VALUE + 3
                lowerTitle1.contains(lowerTerm) -> Int.MAX_VALUE - 2
                else -> lowerTitle0.compareTo(lowerTitle1)
            }
        }
    }

    // Creates the searches table on first open; the database is at version 1 and onUpgrade does no
    // migration.
    private class SearchDbHelper(ctx: Context) :
        SQLiteOpenHelper(ctx, "search.db", null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // nothing at the moment
        }

        companion object DbHelperCompanion {
            const val DATABASE_VERSION = 1
            /**
             * Columns are an autoincrement _id, time in epoch milliseconds and term;
             * saveSearchTerm, getSuggestions and getHistoryCount depend on these names.
             */
            const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS searches (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "time INTEGER NOT NULL," + "term TEXT NOT NULL" + ");"
        }
    }

    // Being a data class, equality covers term, type and itemId, so the HashSet in getSuggestions
    // drops a suggestion only when all three match; a history term and a city with the same text
    // both remain.
    private data class SearchSuggestion(val term: String, val type: Int, val itemId: Long = -1)

    private class SuggestionTermComparator : Comparator<SearchSuggestion> {
        override fun compare(first: SearchSuggestion, second: SearchSuggestion): Int {
            // Plain String.compareTo is case-sensitive, so uppercase initials sort before
            // lowercase ones.
            return first.term.compareTo(second.term)
        }

    }

    // Threads are named by a counter that starts at 1, use the security manager's thread group
    // when one is installed, and run at minimum priority as non-daemon threads.
    class SearchThreadFactory : ThreadFactory {
        private val securityManager = System.getSecurityManager()
        private val threadGroup: ThreadGroup =
            securityManager?.threadGroup ?: Thread.currentThread().threadGroup
        private val threadCounter = AtomicInteger(1)

        override fun newThread(r: Runnable): Thread {
            // A stack size of 0 leaves the VM default in place.
            val t = Thread(threadGroup, r, "" + threadCounter.getAndIncrement(), 0)
            if (t.isDaemon) {
                t.isDaemon = false
            }
            t.priority = Thread.MIN_PRIORITY
            return t
        }

    }

    // The application context is kept instead of the passed context, and the writable database
    // below is opened once and held for the lifetime of the instance.
    private val appContext = ctx.applicationContext
    private val db: SQLiteDatabase = SearchDbHelper(appContext).writableDatabase
    private val providers = ArrayList<SearchProvider>()
    private val locationProviders = ArrayList<SearchProvider>()
    // The class includes % and _, which LIKE treats as wildcards, so any text containing them
    // skips every LIKE query in getSuggestions.
    private val specialCharPattern: Pattern = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]~-]")
    private val poolMax: Int
    private val poolCore: Int
    private val connectivityManager: ConnectivityManager
    // Twenty-six letters used for result labels; alphabetChar wraps its index modulo this size.
    private val alphabet = arrayOf(
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
        'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'
    )

    // Must run after sorting so labels follow the final order; with three categories, the third
    // result of the second category gets "2c", and with a single category results get "1", "2",
    // "3".
    private fun assignLabels(categories: ArrayList<SearchCategory>) {
        val totalCategories = categories.size

        for ((ci, cat) in categories.withIndex()) {
            for ((ri, sr) in cat.results.withIndex()) {
                val label = formatLabel(ci, ri, totalCategories)
                sr.label = label
            }
        }
    }

    private fun alphabetChar(index: Int): Char {
        // Index 26 maps back to 'a', so from the 27th result of a category onward the labels
        // repeat.
        return alphabet[index % alphabet.size]
    }

    private fun formatLabel(categoryIndex: Int, resultIndex: Int, totalCategories: Int): String {
        return if (totalCategories > 1) {
            "" + (categoryIndex + 1) + alphabetChar(resultIndex)
        } else {
            "${resultIndex + 1}"
        }
    }

    private fun hasSpecialChars(text: String): Boolean {
        return specialCharPattern.matcher(text).find()
    }

    // Core and maximum size both equal the number of entries in providers, and the unbounded queue
    // accepts every task; with 10 providers plus 2 location providers, 10 tasks start at once and
    // 2 wait in the queue.
    private fun createExecutor(): ThreadPoolExecutor {
        val executor = ThreadPoolExecutor(
            poolCore,
            poolMax,
            5000,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>()
        )
        executor.setThreadFactory(SearchThreadFactory())
        return executor
    }

    private fun runSearch(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BoundingBox,
        location: Location?,
        sort: Boolean
    ): ArrayList<SearchResult>? {
        // Offline, only providers whose isEnabled is true are queried; online, every provider is.
        val isOnline = NetworkUtils.isOnline(ctx)
        // A new executor is created for every search and shut down before this method returns.
        val executor = createExecutor()
        // Worker threads append to this list, so every access is made under synchronized(results).
        val results = ArrayList<SearchResult>()

        // without location
        var queued = false
        for (provider in providers) {
            if (isOnline || provider.isEnabled) {
                executor.submit {
                    queryWithoutLocation(
                        provider, ctx, searchTerm, mapViewBounds, results
                    )
                }

                queued = true
            }
        }

        // with location
        if (location != null) {
            for (provider in locationProviders) {
                if (isOnline || provider.isEnabled) {
                    executor.submit {
                        queryWithLocation(
                            provider,
                            ctx,
                            searchTerm,
                            mapViewBounds,
                            location,
                            results
                        )
                    }

                    queued = true
                }
            }
        }

        // Returning null when no provider qualified lets search treat it the same as an empty
        // result.
        if (!queued) return null

        try {
            // shutdown lets the queued tasks finish, and awaitTermination waits at most 5 seconds;
            // its return value is ignored, so hits that arrive after the wait are absent from the
            // copy taken below.
            executor.shutdown()
            executor.awaitTermination(5000L, TimeUnit.MILLISECONDS)

            // Working on a copy keeps sorting and distance updates apart from threads that may
            // still be writing to results.
            val resultsCopy = ArrayList<SearchResult>()
            synchronized(results) {
                resultsCopy.addAll(results)
            }

            // search passes sort = false, so from there this branch only fills in distances and
            // sorting happens per category.
            if (sort) {
                sortResults(resultsCopy, location, searchTerm)
            } else if (location != null) {
                // This loop walks the copy, which holds the same SearchResult objects as the
                // shared list, so distances land on the returned items.
                for (result in resultsCopy) {
                    result.distance = result.location.distanceTo(location)
                }
            }

            if (resultsCopy.isNotEmpty()) {
                // The term is stored trimmed, and only when at least one result came back.
                saveSearchTerm(searchTerm.trim())
            }
            return resultsCopy
        } catch (e: InterruptedException) {
            Logger.logException(e)
        }

        return null
    }

    // The lookup ignores case, so searching "paris" when "Paris" is stored only refreshes the time
    // of the existing row and keeps its original spelling; otherwise a new row is inserted.
    private fun saveSearchTerm(term: String) {
        val cv = ContentValues()
        val c = db.rawQuery(
            "SELECT _id , term FROM searches WHERE term =? COLLATE NOCASE;", arrayOf(term)
        )
        var entryPresent = false
        c.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex("_id"))
                cv.put("time", System.currentTimeMillis())
                db.update("searches", cv, "_id=?", arrayOf(id.toString()))
                Logger.logDebug("Search term $term already present, db entry updated...")
                entryPresent = true

            }
        }

        if (!entryPresent) {
            cv.put("time", System.currentTimeMillis())
            cv.put("term", term)
            // The second argument is SQLite's null-column hack, and the insert sets both columns.
            db.insert("searches", "term", cv)
        }
    }

    private fun sortCategories(categories: ArrayList<SearchCategory>) {
        // Categories are ordered by ascending relevance, which search fills with a distance, so
        // the nearest category comes first.
        Collections.sort(categories, CategoryComparator())
    }

    private fun sortResults(
        resultList: ArrayList<SearchResult>?, location: Location?, searchTerm: String
    ) {
        // A null list is left untouched.
        if (resultList == null) return

        // With a location, results sort by distance, nearest first, after the distances are
        // computed; without one, the relevance ranking of RelevanceComparator is used.
        val comp: Comparator<SearchResult> = if (location != null) {
            // calculate distance to current position
            for (result in resultList) {
                val distance = result.location.distanceTo(location)
                result.distance = distance
            }
            DistanceComparator()
        } else {
            RelevanceComparator(searchTerm)
        }
        Collections.sort(resultList, comp)
    }

    fun clearHistory() {
        db.execSQL("delete from searches")
    }

    // Returns -1 when the query fails, which callers can tell apart from an empty history of 0.
    fun getHistoryCount(): Int {
        var ret: Int
        try {
            val stmt = db.compileStatement("SELECT COUNT(_id) FROM searches")
            ret = stmt.simpleQueryForLong().toInt()
        } catch (e: Exception) {
            Logger.logException(e)
            ret = -1
        }

        return ret
    }

    fun isExtraSuggestionsEnabled(ctx: Context): Boolean {
        return false
    }

    // Blank text or text with special characters returns an empty cursor that still has all four
    // columns; otherwise prefix matches come from history (type 0), waypoints (type 2, with their
    // row id) and cities (type 1).
    fun getSuggestions(ctx: Context, text: String): Cursor {
        val suggestions = HashSet<SearchSuggestion>()
        if (!text.isBlank() && !hasSpecialChars(text)) {
            try {
                db.query(
                    "searches", arrayOf("term"), "term LIKE ?", arrayOf("$text%"), null, null, null
                ).use { c ->
                    while (c.moveToNext()) {
                        val term = c.getString(c.getColumnIndex("term"))
                        suggestions.add(SearchSuggestion(term, 0))
                    }
                }

                WaypointStore.getInstance(ctx).database.query(
                    "waypoints", arrayOf("name", "_id"), "name LIKE ?", arrayOf("$text%"), null, null, null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val term = cursor.getString(cursor.getColumnIndex("name"))
                        val itemId = cursor.getLong(cursor.getColumnIndex("_id"))
                        suggestions.add(SearchSuggestion(term, 2, itemId))
                    }
                }

                MapAppSpecificsProvider.getSpecifics(ctx)

                CityDatabase.getInstance(ctx).database.query(
                    "cities", arrayOf("label"), "label LIKE ?", arrayOf("$text%"), null, null, null
                )?.use { cursor ->
                    while (cursor.moveToNext() && suggestions.size < 25) {
                        val term = cursor.getString(cursor.getColumnIndex("label"))
                        suggestions.add(SearchSuggestion(term, 1))
                    }
                }

                if (isExtraSuggestionsEnabled(ctx) && PlaceNameIndex.isSupportedLanguage()) {
                    // get suggestions of place names
                    val placeNameIdx = PlaceNameIndex.getInstance(ctx)
                    val suggestionsList = placeNameIdx.findMatches(text)
                    for (term in suggestionsList) {
                        suggestions.add(SearchSuggestion(term, 11))
                    }
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }

        // CursorAdapter needs a column named _id, so rows get sequential ids from 0 in sorted
        // order; itemId holds the waypoint row id, or -1 for the other types.
        val projection = arrayOf("_id", "term", "sugType", "itemId")
        val res = MatrixCursor(projection)
        var id = 0
        for (item in suggestions.sortedWith(SuggestionTermComparator())) {
            val row = res.newRow()

            row.add("_id", id)
            row.add("term", item.term)
            row.add("sugType", item.type)
            row.add("itemId", item.itemId)
            id++
        }

        return res
    }

    // Always returns a list, possibly empty, and always replaces lastSnapshot.
    fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BoundingBox,
        location: Location?
    ): ArrayList<SearchCategory> {
        val list = ArrayList<SearchCategory>()
        val resultList: ArrayList<SearchResult>? =
            runSearch(ctx, searchTerm, mapViewBounds, location, false)

        if (resultList != null && !resultList.isEmpty()) {
            val categoriesMap = HashMap<String, SearchCategory>()
            var index = 1
            for (sr in resultList) {
                // Indexes run from 1 in the order the merged results came back, before any
                // sorting.
                sr.index = index++

                val key = sr.category
                val category = categoriesMap[key]
                if (category != null) {
                    category.results.add(sr)
                    // Relevance is overwritten by each added result, so it ends as the distance of
                    // the category's last result in merge order; results at 500 m and then 200 m
                    // leave 200.
                    category.relevance = sr.distance
                } else {
                    val cat = SearchCategory(key)
                    cat.results.add(sr)
                    cat.relevance = sr.distance
                    categoriesMap[key] = cat
                }
            }

            // HashMap iteration order is unspecified, so without a location the order of
            // categories is arbitrary.
            for (key in categoriesMap.keys) {
                val cat = categoriesMap[key]
                if (cat != null) {
                    sortResults(cat.results, location, searchTerm)
                    list.add(cat)
                }
            }

            if (!list.isEmpty() && location != null) {
                sortCategories(list)
            }

            assignLabels(list)
        }

        lastSnapshot = SearchSnapshot(searchTerm, location, list)

        return list
    }

    var lastSnapshot: SearchSnapshot? = null
        private set
    var pendingSnapshot: SearchSnapshot? = null
        private set

    // Maps the term column to text1 and sugType to text2, and both go through
    // SuggestionViewBinder.
    class SuggestionCursorAdapter(ctx: Context, c: Cursor) :
        SimpleCursorAdapter(
            ctx,
            LayoutIds.searchSuggestion,
            c,
            arrayOf("term", "sugType"),
            intArrayOf(android.R.id.text1, android.R.id.text2),
            0
        ) {

        init {
            setViewBinder(SuggestionViewBinder())
        }

        class SuggestionViewBinder : SimpleCursorAdapter.ViewBinder {
            override fun setViewValue(
                view: View,
                cursor: Cursor,
                columnIndex: Int
            ): Boolean {

                if (columnIndex == cursor.getColumnIndex("term")) {
                    val termView = view as TextView
                    termView.text = cursor.getString(columnIndex)
                    return true
                } else if (columnIndex == cursor.getColumnIndex("sugType")) {
                    // The type code picks the second-line label: 0 history, 2 waypoint, 11 place,
                    // 10 coordinate; cities (1) and unknown codes get no label, and the view is
                    // hidden.
                    val sugType = cursor.getInt(columnIndex)
                    var label: String? = null
                    val ctx = view.getContext()
                    when (sugType) {
                        0 -> label = ctx.getString(SharedStrings.searchHistory)
                        1 -> {}
                        2 -> label = ctx.getString(SharedStrings.searchWaypoint)
                        11 -> label = ctx.getString(StringRes.searchPlace)
                        10 -> label = ctx.getString(StringRes.searchCoordinate)
                    }

                    if (label == null || label.isBlank()) {
                        view.setVisibility(View.GONE)
                    } else {
                        val tvText2 = view as TextView
                        tvText2.text = label
                        tvText2.visibility = View.VISIBLE
                    }
                    return true
                }
                // Returning false lets SimpleCursorAdapter apply its default binding to any other
                // column.
                return false
            }
        }
    }


    companion object : LazyValue<SearchManager?>(::SearchManager) {
        const val MAX_THREADS = 8

        private val COLUMNS = arrayOf("_id", "term", "time")

        /**
         * CityDatabase is reset after the base reset.
         */
        override fun onReset() {
            super.onReset()
            CityDatabase.reset()
        }

        /**
         * No lock is held during the provider call, so providers run concurrently; the lock is
         * taken per result, and contains relies on SearchResult equality to drop hits already
         * added by another provider.
         */
        private fun queryWithLocation(
            geoSearch: SearchProvider,
            ctx: Context,
            searchTerm: String,
            mapViewBounds: BoundingBox,
            location: Location,
            results: ArrayList<SearchResult>
        ) {
            val resultList =
                geoSearch.search(ctx, searchTerm, mapViewBounds, location)
            if (resultList != null && resultList.size > 0) {
                for (sr in resultList) {
                    synchronized(results) {
                        if (!results.contains(sr)) {
                            results.add(sr)
                        }
                    }
                }
            }
        }

        /**
         * Unlike queryWithLocation, this takes the lock once for the whole batch.
         */
        private fun queryWithoutLocation(
            geoSearch: SearchProvider,
            ctx: Context,
            searchTerm: String,
            mapViewBounds: BoundingBox,
            results: ArrayList<SearchResult>
        ) {
            val resultList = geoSearch.search(ctx, searchTerm, mapViewBounds)
            if (resultList != null && !resultList.isEmpty()) {
                synchronized(results) {
                    for (sr in resultList) {
                        if (!results.contains(sr)) {
                            results.add(sr)
                        }
                    }
                }
            }
        }
    }

    init {
        // Failures in CitySearchProvider or in resolving the extra providers are only logged, and
        // construction continues with the rest.
        try {
            providers.add(CitySearchProvider(appContext))
        } catch (la: Exception) {
            Logger.logException(la)
        }
        providers.add(CoordinateSearchProvider())
        providers.add(LatLngSearchProvider())
        providers.add(MgrsSearchProvider())
        try {
            // Resolved providers are sorted with ProviderOrder and added between the coordinate
            // parsers and the online geocoders.
            val resolved =
                MapAppSpecificsProvider.getSpecifics(appContext)
                    .resolveProviders(appContext)
                    .sortedWith(ProviderOrder())

            if (resolved.isNotEmpty()) {
                for (provider in resolved) {
                    providers.add(provider)
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        providers.add(PhotonSearchProvider())
        providers.add(NominatimSearchProvider())
        providers.add(GoogleGeocoderProvider())
        providers.add(PlaceNameSearchProvider())

        // need location
        locationProviders.add(OsmSearchProvider())
        locationProviders.add(BearingDistanceSearchProvider())

        // The pool size is fixed here from providers alone; location providers add no threads and
        // wait in the executor queue instead.
        poolCore = providers.size
        poolMax = poolCore

        val s = appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
        connectivityManager = s as ConnectivityManager
    }
}
