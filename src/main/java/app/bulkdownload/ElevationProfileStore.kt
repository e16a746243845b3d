/*
 * Caches elevation profiles of tracks in a local SQLite database and fetches missing ones from the
 * web API on a background task. Each profile is one summary row in elevation_profiles keyed by
 * item type, item id and segment, and its altitude and distance samples are rows in
 * elevation_alts_and_dists linked by ep_id. getOrFetchProfileAsync first looks for stored profile
 * ids. If any segment is missing, it starts an ElevationFetchTask that calls the API, writes the
 * rows inside a transaction and reports an ElevationResult to the callback on the main thread.
 * Readers such as getProfile rebuild ElevationProfile objects from those rows, and all methods
 * share the one writable database opened when the store is created.
 */
package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.AsyncTask
import app.geo.Logger
import app.geo.getErrorMessage
import app.geo.getLongOr
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.MapWebApi
import geo2.ElevationProfile
import geo2.GeoPoint
import org.json.JSONObject

/**
 * Stores fetched elevation profiles so the server isn't queried every time again.
 *
 */
class ElevationProfileStore private constructor(ctx: Context) {

    /**
     * A profile request result.
     * If the request was about more than one profile, the request result contains child-results.
     * */
    class ElevationResult {

        enum class ResultStatus {
            OK, ERROR, ERROR_NO_NETWORK
        }

        /**
         * Starts as OK. Only the error constructor and addChild change it, and addChild copies any
         * non-OK child status.
         */
        var status: ResultStatus = ResultStatus.OK
            private set

        /**
         * Holds the server's took value, or -1 when it is absent or the result is an error.
         * addChild adds the children's values into it.
         */
        private var took: Long
        /**
         * This is the _id of the stored profile row, or -1 for an aggregate parent result or an
         * error.
         */
        val itemId: Long
        var errorMessage: String? = null
            private set

        private val children = ArrayList<ElevationResult>()

        /**
         * Success result for one stored profile. With itemId -1 it is an empty parent that
         * children are added to.
         */
        constructor(itemId: Long, took: Long) {
            this.itemId = itemId
            this.took = took
        }

        /**
         * Error result that refers to no profile, so itemId and took are both -1.
         */
        constructor(errMsg: String) {
            this.status = ResultStatus.ERROR
            this.itemId = -1L
            this.took = -1L
            this.errorMessage = errMsg
        }

        /**
         * Resets status to OK, then walks every child. The status ends as that of the last non-OK
         * child in list order, and errorMessage takes the last non-blank child message. Example:
         * children OK, ERROR, OK leave the status ERROR.
         */
        fun addChild(childResult: ElevationResult) {
            status = ResultStatus.OK
            children.add(childResult)
            children.forEach {
                took += it.took
                val msg = it.errorMessage
                if (!msg.isNullOrBlank()) {
                    errorMessage = msg
                }
                if (it.status != ResultStatus.OK) {
                    status = it.status
                }
            }
        }
    }

    /**
     * Called either right away on the caller's thread when the profiles are already stored, or
     * from onPostExecute after a fetch.
     */
    interface ProfileCallback {
        fun onResult(result: ElevationResult)
    }

    /**
     * The companion passes the private constructor to LazyValue, so callers reach the store only
     * through the companion.
     */
    companion object : LazyValue<ElevationProfileStore>(::ElevationProfileStore) {
        internal const val SEGMENT_LIMIT = 8
        /**
         * Columns read by readProfile. The spellings mintAlt and maxtAlt must match the table
         * definitions in ElevationDbHelper.
         */
        private val PROJECTION_COLUMNS = arrayOf(
            "_id", "itemID", "itemType", "segment",
            "length", "mintAlt", "maxtAlt", "gain", "loss"
        )
    }

    /**
     * Only the application context is kept. It is used for the track database, the web API and
     * error messages.
     */
    private val appContext = ctx.applicationContext

    /**
     * Opened once at construction and shared by every query, every delete and the fetch task's
     * inserts.
     */
    val database = ElevationDbHelper(appContext).writableDatabase

    /**
     * Deletes the sample rows first and then the profile row in one transaction, so a failure
     * leaves both tables unchanged. Any exception is logged and yields false. Inside
     * deleteAllForTrack this runs as a nested transaction.
     */
    private fun deleteProfile(profileId: Long): Boolean {
        return try {
            database.beginTransaction()
            val idArg = profileId.toString()
            database.delete("elevation_alts_and_dists", "ep_id=?", arrayOf(idArg))
            val pRowsDeleted = database.delete("elevation_profiles", "_id=?", arrayOf(idArg))
            database.setTransactionSuccessful()
            pRowsDeleted != -1
        } catch (e: Exception) {
            Logger.logException(e)
            false
        } finally {
            database.endTransaction()
        }
    }

    /**
     * For a whole track (segment -1) with more than one stored profile, it reads the first profile
     * in segment order and appends each later one to it. Later profiles that cannot be read are
     * skipped, and a null first profile yields null. Otherwise it looks up the exact key, so a
     * track with a single stored profile is found only when that row was saved with the same
     * segment value.
     */
    private fun findProfile(itemType: Int, itemId: Long, segment: Int): ElevationProfile? {
        // item type 1 is a track
        if (itemType == 1 && segment == -1) {
            val profileIds = queryProfileIds(itemId)
            if (profileIds != null && profileIds.size > 1) {
                var profile = readProfile(profileIds.first())
                val cnt = profileIds.size
                for (j in 1 until cnt) {
                    val epToAppend = readProfile(profileIds[j])
                    if (epToAppend != null && profile != null) {
                        profile.append(epToAppend)
                    }
                }
                return profile
            }
        }

        val profileId = queryProfileId(itemType, itemId, segment)
        return if (profileId != -1L) readProfile(profileId) else null
    }

    /**
     * Looks up track profiles only, with itemType fixed at 1. Returns -1 when nothing is stored.
     */
    private fun findProfileId(itemId: Long, segment: Int): Long {
        return queryProfileId(1, itemId, segment)
    }

    /**
     * Returns the _id of every stored profile of the track, sorted by segment so that appending in
     * findProfile keeps route order. The list is empty when none exist, and the result is null
     * only when the query gives no cursor.
     */
    private fun queryProfileIds(itemId: Long): ArrayList<Long>? {
        val c = database.query("elevation_profiles", arrayOf(
            "_id", "itemType", "itemID", "segment"), "itemType=? AND itemID=?", arrayOf(
            "1", itemId.toString()), null, null,
            "segment ASC")

        c?.use {
            val ids = ArrayList<Long>()
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndex("_id")))
            }
            return ids
        }
        return null
    }

    /**
     * Returns the _id of the first matching row, or -1 when no row matches. If several rows share
     * the key, whichever the cursor returns first is used.
     */
    private fun queryProfileId(itemType: Int, itemId: Long, segment: Int): Long {
        val c = database.query("elevation_profiles", arrayOf(
            "_id", "itemType", "itemID", "segment"), "itemType=? AND itemID=? AND segment=?", arrayOf(
            itemType.toString(), itemId.toString(), segment.toString()), null, null, null)

        c?.use {
            return if (c.moveToFirst()) {
                c.getLong(c.getColumnIndex("_id"))
            } else {
                -1L
            }
        }
        return -1L
    }

    /**
     * Wraps each deleteProfile call in one outer transaction. Returns true whenever at least one
     * profile was found, whatever each deleteProfile returned, and returns false when the track
     * has none.
     */
    fun deleteAllForTrack(itemId: Long): Boolean {
        val result: Boolean
        val profileIds = queryProfileIds(itemId)
        result = if (profileIds != null && profileIds.isNotEmpty()) {
            try {
                database.beginTransaction()
                for (id in profileIds) {
                    deleteProfile(id)
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            true
        } else {
            false
        }
        return result
    }

    /**
     * Segment -1 removes every stored profile of the track, whatever its segment value. Any other
     * segment removes only that row and its samples.
     */
    fun deleteForItem(itemId: Long, segment: Int): Boolean {
        val result: Boolean
        if (segment == -1) {
            result = deleteAllForTrack(itemId)
        } else {
            val profileId = queryProfileId(1, itemId, segment)
            result = if (profileId != -1L) {
                deleteProfile(profileId)
            } else {
                false
            }
        }
        return result
    }

    /**
     * Empties both tables in one transaction, sample rows first. Exceptions are not caught:
     * endTransaction rolls back and the exception propagates.
     */
    fun clearAll() {
        try {
            database.beginTransaction()
            database.delete("elevation_alts_and_dists", null, null)
            database.delete("elevation_profiles", null, null)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Reads the summary row first, then all sample rows with that ep_id, and builds the profile
     * from both. Samples come in the order the query returns them, because no sort column is
     * given. If the summary row is missing, it logs and returns null.
     */
    fun readProfile(profileId: Long): ElevationProfile? {
        // id stays -1 unless the summary row is found, and that decides below whether a profile is
        // built.
        var id = -1L
        var len: Double = 0.0
        var mintAlt: Double = 0.0
        var maxtAlt: Double = 0.0
        var gain: Double = 0.0
        var loss: Double = 0.0

        database.query("elevation_profiles", PROJECTION_COLUMNS, "_id=?", arrayOf(profileId.toString()),
                null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                id = c.getLong(c.getColumnIndex("_id"))
                len = c.getDouble(c.getColumnIndex("length"))
                mintAlt = c.getDouble(c.getColumnIndex("mintAlt"))
                maxtAlt = c.getDouble(c.getColumnIndex("maxtAlt"))
                gain = c.getDouble(c.getColumnIndex("gain"))
                loss = c.getDouble(c.getColumnIndex("loss"))
            }
        }

        if (id != -1L) {
            val alts = ArrayList<Double>()
            val dists = ArrayList<Double>()

            val cAltsAndDists = database.query("elevation_alts_and_dists", arrayOf(
                "ep_id", "alts", "dists"), "ep_id=?", arrayOf(id.toString()), null, null, null)

            cAltsAndDists?.use {
                while (it.moveToNext()) {
                    alts.add(it.getDouble(it.getColumnIndex("alts")))
                    dists.add(it.getDouble(it.getColumnIndex("dists")))
                }
            }
            // alts and dists are paired by index, as they were inserted together per sample row.
            return ElevationProfile().also {
                it.fromValues(alts, dists, len, mintAlt, maxtAlt, gain, loss)
                it.source = 2
            }
        } else {
            Logger.logDebug("Error fetching elevation profile !!!")
        }
        return null
    }


    /**
     * Tries to fetch a stored [ElevationProfile] for the given [Track].
     * If there was no stored profile found `null` is returned.
     *
     * If the profile is about a [Track]-segment the `segment >= 0` otherwise `-1`.
     *
     */
    fun getProfile(itemId: Long, segment: Int): ElevationProfile? {
        // With segment -1 this may return several stored segments joined into one profile.
        return findProfile(1, itemId, segment)
    }

    /**
     *
     * If the profile is about a [Track]-segment the `segment >= 0` otherwise `-1`.
     *
     */
    fun getOrFetchProfileAsync(trackId: Long, segment: Int, callback: ProfileCallback) {
        Logger.logMessage("getOrFetchElevationProfileForTrackAsync#trackId=$trackId&segment=$segment")

        val trackInfo = TrackDatabase.getInstance(appContext).getTrackInfo(trackId)
        // An unknown track counts as one segment, so it takes branch B and the fetch task reports
        // the missing track info.
        val segmentCount: Int = trackInfo?.segmentCount ?: 1

        // A) Calculate profile for many segments in a track.
        if (segment == -1 && segmentCount >= 2) {
            // Parent result with itemId -1. Each stored segment is added as a child whose itemId
            // is that profile's _id.
            val result = ElevationResult(-1L, 0L)
            // Each segment from 0 until segmentCount must be stored on its own. A single missing
            // one makes the whole track be fetched again.
            var allStored = true
            val ids = ArrayList<Long>()
            for (i in 0 until segmentCount) {
                val profileId = findProfileId(trackId, i)
                if (profileId == -1L) {
                    allStored = false
                } else {
                    ids.add(profileId)
                }
            }

            if (allStored) {
                for (id in ids) {
                    val resultChild = ElevationResult(id, 0L)
                    result.addChild(resultChild)
                }
                // Here the callback runs synchronously on the calling thread, unlike on the fetch
                // path.
                callback.onResult(result)
            } else {
                // The task fetches every segment of the track, not only the missing ones.
                ElevationFetchTask(trackId, -1, callback).execute()
            }

        } else {
            // B) Calculate profile for one segment of a track.
            val profileId = findProfileId(trackId, segment)
            if (profileId != -1L) {
                // A stored profile answers at once with took 0 and no network call.
                val result = ElevationResult(profileId, 0L)
                callback.onResult(result)
                return
            }
            // Segment -1 only reaches this line for tracks with fewer than two segments, and the
            // task then stores the profile under segment -1.
            ElevationFetchTask(trackId, segment, callback).execute()
        }
    }

    /**
     * Owns the schema: one summary row per profile and one row per sample, linked by ep_id.
     */
    class ElevationDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "elevations.db", null, 9) {

        companion object {}

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS elevation_profiles (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "itemID INTEGER NOT NULL," +
                    "itemType INTEGER NOT NULL," +
                    "segment INTEGER DEFAULT 0," +
                    "length DOUBLE NOT NULL," +
                    "mintAlt DOUBLE NOT NULL," +
                    "maxtAlt DOUBLE NOT NULL," +
                    "gain DOUBLE NOT NULL," +
                    "loss DOUBLE NOT NULL" +
                    ");")

            // The deletes in this class remove the sample rows explicitly before their profile
            // row.
            db.execSQL("CREATE TABLE IF NOT EXISTS elevation_alts_and_dists  (" +
                    "ep_id INTEGER NOT NULL," +
                    "alts DOUBLE NOT NULL," +
                    "dists DOUBLE NOT NULL," +
                    "FOREIGN KEY(ep_id) REFERENCES elevation_profiles(_id) " +
                    ");")
        }

        /**
         * The helper's version is 9, so newVersion is always at least 6 here. Every upgrade
         * therefore drops and recreates both tables, and all stored profiles are discarded until
         * they are fetched again.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // elevation_alts_and_dists is dropped together with elevation_profiles, so no point
            // rows outlive the profiles they belong to.
            if (newVersion >= 6) {
                db.execSQL("DROP TABLE IF EXISTS elevation_alts_and_dists")
                db.execSQL("DROP TABLE IF EXISTS elevation_profiles")
                db.execSQL("CREATE TABLE IF NOT EXISTS elevation_profiles (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "itemID INTEGER NOT NULL," +
                        "itemType INTEGER NOT NULL," +
                        "segment INTEGER DEFAULT 0," +
                        "length DOUBLE NOT NULL," +
                        "mintAlt DOUBLE NOT NULL," +
                        "maxtAlt DOUBLE NOT NULL," +
                        "gain DOUBLE NOT NULL," +
                        "loss DOUBLE NOT NULL" +
                        ");")

                db.execSQL("CREATE TABLE IF NOT EXISTS elevation_alts_and_dists  (" +
                        "ep_id INTEGER NOT NULL," +
                        "alts DOUBLE NOT NULL," +
                        "dists DOUBLE NOT NULL," +
                        "FOREIGN KEY(ep_id) REFERENCES elevation_profiles(_id) " +
                        ");")
            }
        }
    }

    /**
     * Runs the fetch off the main thread and hands its result to the callback on the main thread.
     * It is an inner class so that it can use the store's database and appContext.
     */
    private inner class ElevationFetchTask(
        private val trackId: Long,
        private val segment: Int,
        private val callback: ProfileCallback
    ) : AsyncTask<Void, Void, ElevationResult>() {

        /**
         * Fetches the altitudes for the given coordinates and stores the resulting profile.
         */
        private fun storeProfile(coords: ArrayList<GeoPoint>, segment: Int): ElevationResult {
            // began records whether this call opened a transaction, so finally ends only a
            // transaction it began.
            var began = false
            try {
                // The network call runs before the transaction is opened, and nothing is inserted
                // unless a response arrives and parses completely.
                val response = MapWebApi.fetchAltitudeJson(appContext, coords)
                if (response != null) {
                    database.beginTransaction()
                    began = true
                    // A missing key or malformed JSON throws and is caught below. The transaction
                    // then ends without being marked successful, so the inserts roll back.
                    val mainObj = JSONObject(response)
                    val resultObj = mainObj.getJSONObject("result")
                    val jAlts = resultObj.getJSONArray("alts")
                    val jDists = resultObj.getJSONArray("dists")
                    val took = resultObj.getLongOr("took", -1L)

                    val values = ContentValues()
                    values.put("length", resultObj.getDouble("length"))
                    // The response keys minAlt and maxAlt are stored in the columns mintAlt and
                    // maxtAlt.
                    values.put("mintAlt", resultObj.getDouble("minAlt"))
                    values.put("maxtAlt", resultObj.getDouble("maxAlt"))
                    values.put("gain", resultObj.getDouble("gain"))
                    values.put("loss", resultObj.getDouble("loss"))

                    values.put("itemType", 1)
                    values.put("itemID", trackId)
                    values.put("segment", segment)

                    // insert returns the new row's _id, which becomes the ep_id of every sample
                    // row.
                    val elevationId = database.insert("elevation_profiles", "_id", values)

                    // The same ContentValues is reused. After clear, ep_id stays fixed while alts
                    // and dists are overwritten on each pass.
                    values.clear()
                    values.put("ep_id", elevationId)
                    // The sample count follows alts, so dists must have at least as many entries
                    // or getDouble throws.
                    val size = jAlts.length()
                    for (i in 0 until size) {
                        values.put("alts", jAlts.getDouble(i))
                        values.put("dists", jDists.getDouble(i))
                        database.insert("elevation_alts_and_dists", "ep_id", values)
                    }
                    database.setTransactionSuccessful()
                    // Returning inside try still runs finally, which commits because success was
                    // marked.
                    return ElevationResult(elevationId, took)
                }
            } catch (e: Exception) {
                // The error text comes from getErrorMessage, using the app context.
                return ElevationResult(e.getErrorMessage(appContext))
            } finally {
                if (began) database.endTransaction()
            }
            // This is reached only when fetchAltitudeJson returned null. No transaction is opened
            // then.
            return ElevationResult("Sth. went wrong !!!")
        }

        override fun doInBackground(vararg params: Void?): ElevationResult? {
            val trackDb = TrackDatabase.getInstance(appContext)
            val trackInfo = trackDb.getTrackInfo(trackId)

            if (trackInfo != null) {
                // All segments share one outer transaction, and each storeProfile call nests its
                // own transaction inside it.
                if (segment == -1 && trackInfo.segmentCount >= 2) {
                    val result = ElevationResult(-1L, 0L)
                    try {
                        database.beginTransaction()
                        val cnt = trackInfo.segmentCount
                        var allOk = true
                        for (i in 0 until cnt) {
                            val coords = trackDb.queryLatLngsOfSegment(trackId, i)
                            // Returning here skips setTransactionSuccessful, so finally rolls back
                            // every segment stored earlier in this run.
                            if (coords.isNullOrEmpty()) {
                                return ElevationResult("No data for given item!")
                            }
                            val resultChild = storeProfile(coords, i)
                            // One failed segment keeps the outer transaction unsuccessful, so
                            // nothing from this run is kept, while the parent result still lists
                            // every child.
                            if (resultChild.status != ElevationResult.ResultStatus.OK) allOk = false
                            result.addChild(resultChild)
                        }
                        if (allOk) database.setTransactionSuccessful()
                    } finally {
                        database.endTransaction()
                    }
                    return result
                } else {
                    // The segment value is passed on as given, including -1 for a single-segment
                    // track.
                    val coords = trackDb.queryLatLngsOfSegment(trackId, segment)
                    return if (coords.isNullOrEmpty()) {
                        ElevationResult("No data for given item!")
                    } else {
                        storeProfile(coords, segment)
                    }
                }
            }
            return ElevationResult("TrackInfo null for track $trackId")
        }

        override fun onPostExecute(result: ElevationResult?) {
            // Runs on the main thread. Every path of doInBackground returns a non-null result, so
            // the callback is always reached.
            result?.let { callback.onResult(it) }
        }
    }
}
