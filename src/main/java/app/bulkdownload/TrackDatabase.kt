/*
 * Stores tracks and folders in one SQLite database: a tracks table for track and folder rows,
 * trackpoints for every point, tracksegments for segments stored as inclusive ranges of trackpoint
 * ids, and fastdraw tables for simplified copies used in drawing. Imports parse GPX, KML, KMZ or
 * TCX into a TrackRecorder, and insertTracks then writes the rows in one transaction, placing
 * several tracks under a new folder row. Live recording appends points under track id 64558;
 * markSegmentEnd closes ranges, and saveRecordedTrack moves the rows to a new track id. Reads
 * rebuild Track2 objects from the ranges. Deletes and updates notify the registered
 * MapUpdateListener objects.
 */
package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.Uri
import android.text.format.DateUtils
import androidx.annotation.NonNull
import androidx.annotation.WorkerThread
import androidx.fragment.app.FragmentActivity
import app.geo.BitMaskUtils
import app.geo.DateFormatter
import app.geo.Logger
import app.geo.PathSimplifier
import app.geo.IntListCodec.MinMax
import app.geo.TrackUtils
import app.kml.CsvExporter
import app.kml.GpxParser
import app.kml.GpxTrackWriter
import app.kml.ImportSettings
import app.kml.KmlReader2
import app.kml.KmlTrackExporter
import app.kml.KmlTrackWriter2
import app.kml.KmzExporter
import app.kml.KmzReader
import app.kml.TcxImporter
import app.kml.TrackRecorder
import export.ExportHub
import app.overlay.ItemProvider
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.Flag
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MapUpdateListener
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.ShareUtils.FileFormat
import com.miberen.mapapp.SqlHelperBase
import com.miberen.mapapp.StringRes
import common.CommonStrings
import export.ExportStrings
import geo2.BoundingBox
import geo2.FastDrawTrack
import geo2.GeoPoint
import geo2.RouteSection
import geo2.StoredItem
import geo2.Track2
import geo2.Track2.TrackSegment
import geo2.TrackInfo
import geo2.TrackInfo.Timing as TrackSegmentRange
import geo2.TrackPoint
import geo2.TrackStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException
import java.io.File
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max

/**
 * Holds all the track data.
 */
class TrackDatabase private constructor(context: Context) : DatabaseProvider, ItemProvider, FileExporter {

    /**
     * The application context is kept instead of the passed one; it supplies string resources, the
     * date formatter for import folder names and the elevation profile store.
     */
    private val appContext = context.applicationContext
    /**
     * Opened writable once, when the instance is built; SQLiteOpenHelper runs onCreate or
     * onUpgrade during this first open, so construction can block on disk work.
     */
    private val db: SQLiteDatabase = TrackDatabaseHelper(appContext).writableDatabase
    /**
     * Receivers of onItemsChanged and onItemsRemoved calls. addListener and removeListener lock on
     * this list.
     */
    private val listeners = ArrayList<MapUpdateListener>()

    override fun getDatabase() = db

    /**
     * Rebuilds a track only from the simplified fastdraw rows that createFastDrawData wrote, never
     * from the full point table. A segment of -1 loads every index; any other value loads only
     * that index. Returns null when the track row is missing or when no section could be loaded,
     * for example before createFastDrawData has run for this track.
     */
    fun loadFastDrawTrack(trackId: Long, segment: Int = -1): FastDrawTrack? {
        val track = FastDrawTrack(trackId)

        val trackInfo = getTrackInfo(trackId) ?: return null
        // The range 0..segmentCount is inclusive, so with segmentCount 2 the indices 0, 1 and 2
        // are tried; an index with no stored section yields null and adds nothing.
        for (i in 0..trackInfo.segmentCount) {
            if (segment == -1 || segment == i) {
                loadFastDrawSegment(trackId, i)?.let {
                    track.sections.add(it)
                }
            }
        }

        return if (track.sections.isEmpty()) null else track
    }

    /**
     * Get the track info for the given track id.
     *
     * @param trackId the track id
     * @return the track info or `null` if not found.
     */
    fun getTrackInfo(trackId: Long): TrackInfo? {
        // Folder rows live in the same table, so a folder id also yields a TrackInfo here. Only
        // the first row is used, and _id is the primary key.
        return queryTrackInfos("_id=?", arrayOf(trackId.toString()), null).firstOrNull()
    }

    /**
     * Query track items, optionally filtered and sorted. Folders come first.
     */
    @NonNull
    @WorkerThread
    fun queryTrackInfos(whereClause: String?, whereArgs: Array<String>?, orderBy: String?): ArrayList<TrackInfo> {
        // Folders have itemType 1 and plain tracks 0, so folders always sort first, and the
        // caller's order only applies inside each group. For example, orderBy "name ASC" becomes
        // "itemType DESC, name ASC".
        val sortOrderBuilder = StringBuilder("itemType DESC")
        orderBy?.let { sortOrderBuilder.append(", $orderBy") }

        val result = ArrayList<TrackInfo>()

        // Columns are looked up by name, so every name read below must be in TRACK_COLUMNS. A null
        // cursor leaves the result empty, and use closes the cursor when reading ends.
        db.query("tracks", TRACK_COLUMNS, whereClause, whereArgs, null, null, sortOrderBuilder.toString())?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex("_id"))
                val label = cursor.getString(cursor.getColumnIndex("name"))
                val actType = cursor.getString(cursor.getColumnIndex("activity"))
                val desc = cursor.getString(cursor.getColumnIndex("desc"))
                val length = cursor.getDouble(cursor.getColumnIndex("distance"))
                val duration = cursor.getInt(cursor.getColumnIndex("duration"))
                val trackPointCount = cursor.getInt(cursor.getColumnIndex("points"))
                val segmentCount = cursor.getInt(cursor.getColumnIndex("segments"))
                val startTime = cursor.getLong(cursor.getColumnIndex("time"))
                val bitStore = cursor.getInt(cursor.getColumnIndex("imported"))
                val info = TrackInfo(id, label, actType, desc, length, duration, trackPointCount, segmentCount, startTime)
                // saveRecordedTrack writes 0 here, and insertTrack always sets bit value 1 for
                // imported rows, so any nonzero value marks an import. The flag values tested
                // below (2 time, 4 altitude, 8 speed, 16 pace, 32 accuracy) are the ones
                // insertTrack combines.
                info.isImported = bitStore > 0
                if (info.isImported) {
                    info.isTimeSet = BitMaskUtils.hasFlag(bitStore, 2)
                    info.isAltitudeSet = BitMaskUtils.hasFlag(bitStore, 4)
                    info.isPaceSet = BitMaskUtils.hasFlag(bitStore, 16)
                    info.isSpeedSet = BitMaskUtils.hasFlag(bitStore, 8)
                    info.isAccuracySet = BitMaskUtils.hasFlag(bitStore, 32)
                } else {
                    // A recorded track is taken to have time, altitude, speed and accuracy for
                    // every point. isPaceSet is not assigned in this branch and keeps the value
                    // TrackInfo gives it.
                    info.isAccuracySet = true
                    info.isSpeedSet = info.isAccuracySet
                    info.isAltitudeSet = info.isSpeedSet
                    info.isTimeSet = info.isAltitudeSet
                }
                // itemType 1 is the folder marker that createTrack writes and queryFolders filters
                // on; the same test sets showOnMap.
                info.setShowOnMap(cursor.getInt(cursor.getColumnIndex("itemType")) == 1)
                info.parentId = cursor.getLong(cursor.getColumnIndex("parentId"))
                info.globalId = cursor.getLong(cursor.getColumnIndex("global_id"))

                result.add(info)
            }
        }

        return result
    }

    /**
     * Builds one placeholder per id, so the ids are bound as arguments and not written into the
     * SQL. For example, ids [4, 9, 12] give "_id IN (?, ?, ?)" with arguments "4", "9" and "12".
     * Null input returns null. The result follows queryTrackInfos' sort order, not the input
     * order, and ids with no row are simply absent.
     */
    fun queryTrackInfosByIds(ids: List<Long>?): List<TrackInfo>? {
        if (ids == null) return null

        val idCount = ids.size
        val selectionArgsBuilder = StringBuilder("_id IN (")
        val idArgsStringArray = mutableListOf<String>()
        ids.forEachIndexed { index, id ->
            selectionArgsBuilder.append("?")
            if (index < (idCount - 1)) selectionArgsBuilder.append(", ")
            idArgsStringArray.add(id.toString())
        }
        selectionArgsBuilder.append(")")

        return queryTrackInfos(selectionArgsBuilder.toString(), idArgsStringArray.toTypedArray(), null)
    }

    fun queryTrackInfosByIdArray(ids: LongArray): List<TrackInfo>? {
        return queryTrackInfosByIds(ids.asList())
    }

    /**
     * Writes parsed tracks in one outer transaction and returns the new row ids. A null or blank
     * name is dropped. With one track, a given name becomes that track's label and no folder is
     * made. With several tracks, a folder row is created, named by the given name or by the
     * current time formatted by DateFormatter, and becomes every stored track's parent.
     */
    private fun insertTracks(trackList: List<Track2>?, tracksName: String?, src: String, importSettings: Flag?): LongArray? {
        // Returns before any transaction starts, so nothing is written for a null or empty list.
        if (trackList.isNullOrEmpty()) return null

        var importTitle = tracksName
        importTitle = if (importTitle == null || importTitle.isBlank()) null else importTitle.trim()

        if (trackList.size == 1) {
            if (importTitle != null) {
                trackList[0].getInfo()!!.label = importTitle
            }
            importTitle = null
        } else if (trackList.size > 1) {
            if (importTitle == null) {
                importTitle = DateFormatter(appContext).formatDate(System.currentTimeMillis())
            }
        } else {
            importTitle = null
        }

        // The folder insert from createTrack and every track insert share this transaction, so a
        // failure leaves neither the folder nor any of the tracks behind.
        db.beginTransaction()

        val parentId: Long = if (importTitle != null) createTrack(appContext, importTitle) else -1

        var label = tracksName
        val result = ArrayList<Long>()
        try {
            for (track in trackList) {
                // A track without segments is skipped and gets no id, so the returned array can be
                // shorter than trackList.
                if (track.hasSegments()) {
                    val trackInfo = track.getInfo()
                    // Each track keeps its own label, which for a single track is the import title
                    // when one is given; tracksName is only used when the track has no info.
                    if (parentId != -1L) {
                        trackInfo!!.parentId = parentId
                    }
                    label = trackInfo?.label ?: label
                    // insertTrack returns -1 on failure; its failed nested transaction rolls back
                    // the whole import, so no ids are returned then.
                    val id = insertTrack(track, label, src)
                    if (id == -1L) return null
                    result.add(id)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // Null is also returned when every track lacked segments, even though the folder row, if
        // one was made, has been committed.
        return if (result.isNotEmpty()) result.toLongArray() else null
    }

    /**
     * Insert a track into the database.
     *
     * @param track the track to insert
     * @param label label for the track
     * @param desc the description for the track
     * @return ID of inserted track or -1 on failure
     */
    private fun insertTrack(track: Track2, label: String?, desc: String): Long {
        // The length is computed before anything is written. The desc parameter receives the
        // import source label from importTrack, which is stored in the desc column.
        val totalLength = TrackUtils.getTotalLength(track)

        val info = track.getInfo()
        var trackId: Long = -1
        try {
            val trackValues = ContentValues()
            trackValues.put("name", label)
            trackValues.put("desc", desc)
            trackValues.put("points", track.getPointCount())
            trackValues.put("segments", track.getSegmentCount())

            // Activity and duration are only put when known, so the row keeps null in those
            // columns otherwise.
            info?.let { trackInfo ->
                if (!trackInfo.activity.isBlank()) {
                    trackValues.put("activity", info.activity)
                }
                if (info.isTimeSet) {
                    trackValues.put("duration", trackInfo.getDuration())
                }
            }

            trackValues.put("distance", totalLength)
            // The time column gets the import time, not the time of the track's first point.
            trackValues.put("time", System.currentTimeMillis())

            // Starts at 1 so that an import without any optional field is still nonzero, which is
            // what queryTrackInfos tests. Each flag below adds the value read back there: time 2,
            // altitude 4, speed 8, pace 16, accuracy 32. For a track with time and altitude the
            // stored flags hold the values 1, 2 and 4.
            var importedFlags = 1

            info?.let { trackInfo ->
                trackValues.put("parentId", trackInfo.parentId)
                if (trackInfo.isTimeSet) {
                    importedFlags = BitMaskUtils.combineFlags(importedFlags, 1 shl 1)
                }
                if (trackInfo.isAltitudeSet) {
                    importedFlags = BitMaskUtils.combineFlags(importedFlags, 1 shl 2)
                }
                if (trackInfo.isPaceSet) {
                    importedFlags = BitMaskUtils.combineFlags(importedFlags, 1 shl 4)
                }
                if (trackInfo.isSpeedSet) {
                    importedFlags = BitMaskUtils.combineFlags(importedFlags, 1 shl 3)
                }
                if (trackInfo.isAccuracySet) {
                    importedFlags = BitMaskUtils.combineFlags(importedFlags, 1 shl 5)
                }
            }

            trackValues.put("imported", importedFlags)

            // The track row is inserted before this method's nested transaction begins, but it is
            // still inside the outer transaction from insertTracks and rolls back with it.
            trackId = db.insert("tracks", "name", trackValues)

            db.beginTransaction()

            // One ContentValues object is reused for every point; track_id is put once. The
            // optional columns follow the same info flags for every point, so each point
            // overwrites the values of the one before it. When info is null, only lat and lon
            // change.
            val trackpointValues = ContentValues()
            trackpointValues.put("track_id", trackId)

            // Segment rows are written only for tracks with more than one segment. A
            // single-segment track gets none, and getTrack then reads all of its points by track
            // id.
            val createSegments = track.segments.size > 1
            track.segments.forEach { trackSegment ->
                val segPoints = trackSegment.points
                // The ids of the first and last point inserted for this segment form the inclusive
                // range that getTrack and queryLatLngsOfSegment later select with _id>= and _id<=.
                // A segment without points keeps -1 for both bounds.
                var startID = -1L
                var stopID = -1L
                val numSegPoints = segPoints?.size ?: 0
                for (n in 0 until numSegPoints) {
                    val p = segPoints!![n]
                    trackpointValues.put("lat", p.latitude)
                    trackpointValues.put("lon", p.longitude)

                    info?.let { trackInfo ->
                        if (trackInfo.isAltitudeSet) {
                            trackpointValues.put("alt", p.altitude)
                        }
                        if (trackInfo.isTimeSet) {
                            trackpointValues.put("time", p.time)
                        }
                        if (trackInfo.isSpeedSet || trackInfo.isPaceSet) {
                            trackpointValues.put("speed", p.speed)
                        }
                        if (trackInfo.isAccuracySet) {
                            trackpointValues.put("acc", p.accuracy)
                        }
                    }

                    // SQLiteDatabase.insert returns the new row id, or -1 if the row could not be
                    // written.
                    val trackpointID = db.insert("trackpoints", "track_id", trackpointValues)

                    if (createSegments) {
                        if (n == 0) {
                            startID = trackpointID
                        }
                        if (n == numSegPoints - 1) {
                            stopID = trackpointID
                        }
                    }
                }

                if (createSegments) {
                    val segmentValues = ContentValues()
                    segmentValues.put("track_id", trackId)
                    segmentValues.put("tpStartId", startID)
                    segmentValues.put("tpStopId", stopID)
                    db.insert("tracksegments", "track_id", segmentValues)
                }
            }
            db.setTransactionSuccessful()

        } catch (e: Exception) {
            Logger.logException(e)
            trackId = -1
        } finally {
            db.endTransaction()
        }

        return trackId
    }

    /**
     * Delegates to updateTrackRow without a transaction of its own.
     */
    fun updateTrackInfo(trackInfo: TrackInfo) {
        updateTrackRow(trackInfo)
    }

    /**
     * All rows are updated in one transaction. Listeners are notified per row from inside it,
     * before the commit.
     */
    fun updateTrackInfos(trackInfos: List<TrackInfo>) {
        db.beginTransaction()
        try {
            for (info in trackInfos) {
                updateTrackRow(info)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Only parentId is written, including -1, in one transaction. Reusing a single ContentValues
     * is safe because its one key is overwritten on each pass. No listener is notified.
     */
    fun updateParentIds(items: ArrayList<TrackInfo>) {
        db.beginTransaction()
        try {
            val cvs = ContentValues()
            for (info in items) {
                cvs.put("parentId", info.parentId)
                db.update("tracks", cvs, "_id=?", arrayOf(info.id.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Update the given columns of a track.
     *
     * @return `true` if a row was updated
     */
    fun updateTrack(trackId: Long, values: ContentValues): Boolean {
        // values may hold any tracks columns. Listeners are told only when the id matched a row.
        val updated = db.update("tracks", values, "_id=?", arrayOf(trackId.toString())) > 0
        if (updated) notifyTracksChanged(longArrayOf(trackId))
        return updated
    }

    /**
     * Same path as deleteTracks, with a one-element array.
     */
    fun deleteTrack(trackId: Long): Boolean {
        return deleteTrackRows(longArrayOf(trackId))
    }

    fun deleteTracks(trackIds: LongArray): Boolean {
        return deleteTrackRows(trackIds)
    }

    /**
     * Every listener gets the whole id array in a single call.
     */
    private fun notifyTracksRemoved(trackIds: LongArray) {
        if (listeners.isNotEmpty()) {
            for (listener in listeners) {
                listener.onItemsRemoved(MapUpdateListener.ItemType.TRACK, trackIds)
            }
        }
    }

    /**
     * Same pattern as notifyTracksRemoved, for changed items.
     */
    private fun notifyTracksChanged(trackIds: LongArray) {
        if (listeners.isNotEmpty()) {
            for (listener in listeners) {
                listener.onItemsChanged(MapUpdateListener.ItemType.TRACK, trackIds)
            }
        }
    }

    /**
     * Name, description and activity are always written. parentId and global_id are written only
     * when not -1, so -1 leaves the stored value unchanged instead of clearing it. Listeners hear
     * of the change only when a row matched.
     */
    private fun updateTrackRow(info: TrackInfo) {
        val cvsInfoUpd = ContentValues()
        cvsInfoUpd.put("name", info.label)
        cvsInfoUpd.put("desc", info.getDescription())
        cvsInfoUpd.put("activity", info.activity)
        if (info.parentId != -1L) cvsInfoUpd.put("parentId", info.parentId)
        if (info.globalId != -1L) cvsInfoUpd.put("global_id", info.globalId)
        val count = db.update("tracks", cvsInfoUpd, "_id=?", arrayOf(info.id.toString()))
        if (count > 0) notifyTracksChanged(longArrayOf(info.id))
    }

    /**
     * Reads the bounding box from fastdraw_info first; if no row exists, null is returned without
     * querying points. Points are read without a sort order. Null is also returned when the info
     * row exists but has no points.
     */
    private fun loadFastDrawSegment(trackId: Long, segment: Int): RouteSection? {
        val selectionArgs = arrayOf(trackId.toString(), segment.toString())
        val sectionBBox = db.query("fastdraw_info", arrayOf("track_id", "bbox"), "track_id=? AND segment=?", selectionArgs, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val strBBox = cursor.getString(cursor.getColumnIndex("bbox"))
                BoundingBox.parse(strBBox)
            } else {
                null
            }
        }
        sectionBBox ?: return null

        val fdPoints = ArrayList<GeoPoint>()

        db.query("fastdraw_points", arrayOf("track_id", "lat", "lon"), "track_id=? AND segment=?", selectionArgs, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val lat = cursor.getDouble(cursor.getColumnIndex("lat"))
                val lon = cursor.getDouble(cursor.getColumnIndex("lon"))
                fdPoints.add(GeoPoint(lat, lon))
            }
        }

        return if (fdPoints.isNotEmpty()) {
            RouteSection(trackId, segment, sectionBBox, fdPoints)
        } else {
            null
        }
    }

    /**
     * Store simplified copies of the track's segments which are used to draw it quickly.
     *
     * @param trackId the id of the track
     * @return `false` if the track couldn't be read
     */
    fun createFastDrawData(trackId: Long): Boolean {
        // Reads the full track, simplifies each segment with PathSimplifier using the tolerance
        // passed below, and stores per segment one bounding box row plus one row per kept point.
        // Returns false only when getTrack finds no track; the inserts follow in one transaction.
        val track = getTrack(trackId) ?: return false

        val simplifier = PathSimplifier(PathSimplifier.PointOps.VectorPointOps(), TrackPoint(0.0, 0.0))
        val sections = ArrayList<RouteSection>()
        // The counter rises for every segment, including ones whose points are null and which are
        // skipped, so stored indices stay aligned with the track's segment positions that
        // loadFastDrawSegment asks for.
        var segment = 0
        for (trackSegment in track.segments) {
            trackSegment.points?.let { points ->
                @Suppress("UNCHECKED_CAST")
                val simplified = simplifier.simplify(10000f, points) as ArrayList<TrackPoint>
                val bbox = BoundingBox.fromPointList(simplified)
                val fdPoints = ArrayList<GeoPoint>()
                for (p in simplified) {
                    fdPoints.add(GeoPoint(p.latitude, p.longitude))
                }
                sections.add(RouteSection(trackId, segment, bbox, fdPoints))
            }
            segment++
        }

        // Rows are only added here. deleteTrackRows removes them together with the track.
        try {
            db.beginTransaction()
            for (section in sections) {
                val infoValues = ContentValues()
                infoValues.put("track_id", trackId)
                infoValues.put("segment", section.count)
                infoValues.put("bbox", section.bbox.serialize())
                db.insert("fastdraw_info", "track_id", infoValues)

                val pointValues = ContentValues()
                pointValues.put("track_id", trackId)
                pointValues.put("segment", section.count)
                for (p in section.fdPoints) {
                    // The point list was filled with GeoPoint objects a few lines above, which is
                    // what this cast relies on.
                    pointValues.put("lat", (p as GeoPoint).latitude)
                    pointValues.put("lon", p.longitude)
                    db.insert("fastdraw_points", "track_id", pointValues)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return true
    }

    /**
     * Removes the track row and all point, segment and fastdraw rows for each id. An empty array
     * returns false and notifies no one. Each id has a nested transaction inside the outer one, so
     * an exception for any id rolls back all of them, is logged and returns false, which skips
     * both the elevation cleanup and the notification. On success, listeners get the full array,
     * including ids that matched no row.
     */
    private fun deleteTrackRows(trackIds: LongArray): Boolean {
        if (trackIds.isEmpty()) return false

        db.beginTransaction()
        try {
            for (trackId in trackIds) {
                val whereArgs = arrayOf(trackId.toString())
                db.beginTransaction()
                try {
                    db.delete("tracks", "_id=?", whereArgs)
                    db.delete("trackpoints", "track_id=?", whereArgs)
                    db.delete("tracksegments", "track_id=?", whereArgs)
                    db.delete("fastdraw_info", "track_id=?", whereArgs)
                    db.delete("fastdraw_points", "track_id=?", whereArgs)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            db.setTransactionSuccessful()
        } catch (e: java.lang.Exception) {
            Logger.logException(e)
            return false
        } finally {
            db.endTransaction()
        }

        // cleanup elevation profiles
        val elevStore = ElevationProfileStore.getOrCompute(appContext)
        for (i in trackIds.indices) {
            elevStore.deleteAllForTrack(trackIds[i])
        }
        notifyTracksRemoved(trackIds)
        return true
    }

    /**
     * Returns only folder rows (itemType 1, as createTrack writes them), ordered by name. Only _id
     * and name are read from the selected columns.
     */
    override fun queryFolders(): List<StoredItem> {
        val result = ArrayList<StoredItem>()

        db.query("tracks", arrayOf("_id", "name", "desc", "icon", "itemType", "global_id"), "itemType=?", arrayOf("1"), null, null, "name ASC")?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex("_id"))
                val label = cursor.getString(cursor.getColumnIndex("name"))
                result.add(StoredItem(id, label, true))
            }
        }
        return result
    }

    /**
     * True when at least one point is stored under the recording id. A closed database or a
     * failing query gives false; getRecordedTrack, and so saveRecordedTrack, depend on this check.
     */
    fun hasRecordedPoints(): Boolean {
        try {
            if (!db.isOpen) return false

            val columns = arrayOf("track_id",
                    "lat",
                    "lon",
                    "speed",
                    "alt",
                    "acc",
                    "time",
                    "dpc")
            // 64558 is the track id under which the running recording is stored
            db.query("trackpoints", columns, "track_id=64558", null, null, null, null)?.use { cursor ->
                return cursor.moveToFirst()
            } ?: return false
        } catch (e: Exception) {
            Logger.logException(e)
            return false
        }
    }

    /**
     * Uses an explicit component. If that app is not installed, startActivity throws
     * ActivityNotFoundException, which exportAndOpenEarth catches and logs. The file is passed as
     * a file URI with the KML MIME type.
     */
    private fun startEarthActivity(context: Context, file: File) {
        val i = Intent().setClassName("com.google.earth", "com.google.earth.EarthActivity")
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.setDataAndType(Uri.fromFile(file), "application/vnd.google-earth.kml+xml")
        i.putExtra("com.google.earth.EXTRA.tour_feature_id", "tour")
        context.startActivity(i)
    }

    /**
     * Query for all points of a track, sorted eventually.
     *
     * @param trackId The id of the track
     * @param sortOrder the optional order by part
     * @return list of TrackPoints
     */
    @WorkerThread
    fun queryPointsOfTrackSorted(trackId: Long, sortOrder: String?): ArrayList<TrackPoint>? {
        // sortOrder is raw ORDER BY text such as "time ASC"; null leaves the row order to SQLite.
        return queryPoints("track_id =?", arrayOf(trackId.toString()), sortOrder)
    }

    @WorkerThread
    fun queryPoints(where: String, whereArgs: Array<String>, sortOrder: String?): ArrayList<TrackPoint>? {
        return try {
            db.query("trackpoints", TRACKPOINT_COLUMNS, where, whereArgs, null, null, sortOrder)?.use { cursor ->
                if (!cursor.moveToFirst()) return null

                val result = ArrayList<TrackPoint>()
                do {
                    result.add(readTrackpoint(cursor))
                } while (cursor.moveToNext())
                result
            }
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    @WorkerThread
    private fun readTrackpoint(cursor: Cursor): TrackPoint {
        val lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"))
        val lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"))
        val speed = cursor.getFloat(cursor.getColumnIndexOrThrow("speed"))
        val alt = cursor.getDouble(cursor.getColumnIndexOrThrow("alt"))
        val course = cursor.getFloat(cursor.getColumnIndexOrThrow("course"))
        val acc = cursor.getFloat(cursor.getColumnIndexOrThrow("acc"))
        val time = cursor.getLong(cursor.getColumnIndexOrThrow("time"))
        val tp = TrackPoint(lat, lon, alt.toFloat(), speed, course, acc, time)
        tp.elapsed = cursor.getLong(cursor.getColumnIndex("_id"))
        return tp
    }

    /**
     * Query for all points of a track but do not sort them.
     *
     * @param trackId The id of the track
     * @return list of TrackPoints of the track
     */
    @WorkerThread
    fun queryPointsOfTrack(trackId: Long): ArrayList<TrackPoint>? {
        // Same as queryPointsOfTrackSorted with a null sort order, so it can also return null.
        return queryPointsOfTrackSorted(trackId, null)
    }

    /**
     * Covers every point of the track regardless of segments; null when none exist.
     */
    fun queryLatLngsOfTrack(trackId: Long, orderBy: String? = null): ArrayList<GeoPoint>? {
        return queryLatLngs("track_id =?", arrayOf(trackId.toString()), orderBy)
    }

    /**
     * Narrows the query to one stored segment range. It falls back to the whole track when segment
     * is negative, when the track has no segment rows (single-segment tracks), or when the index
     * is past the last range. For example, with ranges (10, 19) and (20, 35), segment 1 selects
     * track_id=? AND _id>=20 AND _id<=35.
     */
    fun queryLatLngsOfSegment(trackId: Long, segment: Int, orderBy: String? = null): ArrayList<GeoPoint>? {
        if (segment >= 0) {
            val slist = loadSegments(trackId)
            if (slist.isNotEmpty() && segment < slist.size) {
                val selArgs = arrayOf(trackId.toString(), slist[segment].start.toString(), slist[segment].end.toString())
                return queryLatLngs("track_id =? AND _id>=? AND _id<=?", selArgs, orderBy)
            }
        }
        return queryLatLngsOfTrack(trackId, orderBy)
    }

    /**
     * Query for the latlngs of a track.
     *
     * @param where the where clause
     * @param sortOrder the (optional) order by clause
     * @return list of latlngs or `null` if nothing found
     */
    @WorkerThread
    fun queryLatLngs(where: String, whereArgs: Array<String>, sortOrder: String?): ArrayList<GeoPoint>? {
        return try {
            db.query("trackpoints", arrayOf("_id", "track_id", "lat", "lon"), where, whereArgs, null, null, sortOrder)?.use { cursor ->
                if (!cursor.moveToFirst()) return null

                val result = ArrayList<GeoPoint>()
                do {
                    val lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"))
                    val lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"))
                    result.add(GeoPoint(lat, lon))
                } while (cursor.moveToNext())

                result
            }
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     * Query for the first point of a track.
     *
     * @param trackId query for this track id
     * @return the track point or `null`
     */
    fun loadFirstPoint(trackId: Long): TrackPoint? {
        // The limit "1" has no ORDER BY, so the row returned is whichever SQLite yields first for
        // this track.
        db.query("trackpoints", TRACKPOINT_COLUMNS, "track_id =?", arrayOf(trackId.toString()), null, null, null, "1")?.use { cursor ->
            if (cursor.moveToFirst()) {
                return readTrackpoint(cursor)
            }
        }
        return null
    }

    /**
     * Returns one TrackSegmentRange per tracksegments row, in query order, with start and end as
     * inclusive trackpoint id bounds; a null name becomes "". Errors are logged and the rows read
     * so far are returned, so an empty list can mean either failure or no segment rows.
     */
    private fun loadSegments(trackId: Long): ArrayList<TrackSegmentRange> {
        val items = ArrayList<TrackSegmentRange>()

        try {
            db.query("tracksegments", arrayOf("_id", "track_id", "name", "tpStartId", "tpStopId"), "track_id=?", arrayOf(trackId.toString()), null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val segmentId = cursor.getLong(cursor.getColumnIndex("_id"))

                    val label: String = cursor.getString(cursor.getColumnIndex("name")) ?: ""
                    val item = TrackSegmentRange(segmentId, label, trackId)
                    item.start = cursor.getLong(cursor.getColumnIndexOrThrow("tpStartId"))
                    item.end = cursor.getLong(cursor.getColumnIndexOrThrow("tpStopId"))

                    items.add(item)
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return items
    }

    @Throws(IOException::class, JSONException::class)
    fun importTrack(ctx: Context, tmpFileFormat: FileFormat?, uri: Uri, tracksName: String?, importSettings: ImportSettings?, importTrackFlag: Flag?): LongArray? {
        // The format comes from the parameter, else from the URI. When neither gives one,
        // IllegalArgumentException is thrown before anything is read.
        val fileFormatToUse = tmpFileFormat ?: ShareUtils.formatFromUri(ctx, uri) ?: throw IllegalArgumentException("format not handled")

        // src ends up in the desc column of every inserted track, through insertTracks and
        // insertTrack.
        var src = ctx.getString(StringRes.defaultImportSource)
        // Any format other than these four gives a null reader, and importTrack then returns null
        // without touching the database.
        val reader = when (fileFormatToUse) {
            FileFormat.GPX -> {
                src = "GPX Import"
                GpxParser(true)
            }

            FileFormat.KMZ -> {
                src = "KML Import"
                KmzReader()
            }

            FileFormat.KML -> {
                src = "KML Import"
                KmlReader2()
            }

            FileFormat.TCX -> {
                src = "TCX Import"
                TcxImporter(true, true)
            }

            else -> null
        }

        reader?.let { r ->
            try {
                // The reader fills this TrackRecorder. importSettings only reaches the reader,
                // while importTrackFlag is handed on to insertTracks.
                val builder = TrackRecorder(false)
                r.readUri(ctx, builder, uri, importSettings)
                if (builder.getTrackCount() > 0) {
                    return this.insertTracks(builder.getTracks(), tracksName, src, importTrackFlag)
                }
            } catch (e: SAXException) {
                Logger.logException(e)
                throw IOException(e.localizedMessage)
            }
        }

        return null
    }

    /**
     * Ids without a tracks row are skipped without notice. A null name lets exportToFile build one
     * from the remaining infos.
     */
    override fun export(ctx: Context, format: FileFormat, toDir: File, name: String?, itemIDs: LongArray): File {
        val trackInfos = ArrayList<TrackInfo>()
        for (id in itemIDs) {
            this.getTrackInfo(id)?.let {
                trackInfos.add(it)
            }
        }

        return exportToFile(ctx, format, toDir, name, trackInfos)
    }

    /**
     * Get a track by its id.
     *
     * @param trackId the id of the track to get
     * @param segmentIndex optional segment, otherwise the whole track
     * @return track or `null` if it couldn't be read
     */
    fun getTrack(trackId: Long, segmentIndex: Int = -1): Track2? {
        // For tracks with more than one segment, reads one TrackSegment per stored range, or only
        // the range at segmentIndex, counted in loadSegments order. Otherwise all points go into a
        // single segment and segmentIndex is ignored. A range with no matching points gets null as
        // its points, because queryPoints returns null.
        val trackInfo = getTrackInfo(trackId) ?: return null

        val result = Track2(trackInfo)
        if (trackInfo.segmentCount > 1) {
            var seg = 0
            loadSegments(trackId).forEach { segment ->
                if (segmentIndex == -1 || seg == segmentIndex) {
                    val trackSegment = TrackSegment()
                    trackSegment.points = (queryPoints("track_id=? AND _id>=? AND _id<=?", arrayOf(trackId.toString(), segment.start.toString(), segment.end.toString()), null))
                    result.addSegment(trackSegment)
                }
                seg++
            }
        } else {
            val segment = TrackSegment()
            segment.points = (queryPointsOfTrack(trackId))
            result.addSegment(segment)
        }

        return result
    }

    /**
     * Called by saveRecordedTrack inside its transaction. When the recording already has segment
     * rows and points beyond the highest stop id, the open tail is closed with markSegmentEnd and
     * counted. For example, 2 rows with highest stop 120 and newest point 150 add a range 121 to
     * 150 and return 3. With no segment rows it returns 0 and adds nothing, so the points are
     * saved as one unsegmented track.
     */
    private fun closeSegmentsAndCount(): Int {
        var result = countSegments(64558L).toInt()

        if (result > 0) {
            val stopId = maxStopIdOfSegment(64558L)
            val lastPointId = aggregateTrackpointValues(MinMax.MAX, 64558L)
            if (lastPointId > stopId) {
                markSegmentEnd()
                result++
            }
        } else {
            result = 0
        }
        return result
    }

    /**
     * Rebuilds the recording in progress, open tail included, without writing anything. Closed
     * ranges are loaded in query order while the highest end id is tracked; if the newest point id
     * differs, the points after that end form a final segment. For example, ranges ending at 80
     * and 120 with newest point 150 give a third segment from 121. Without segment rows, all
     * points form one segment. The Track2 is built without a TrackInfo argument.
     */
    fun getRecordedTrack(): Track2? {

        if (hasRecordedPoints()) {

            val track = Track2()

            if (countSegments(64558L).toInt() > 0) {
                var lastPointId = -1L
                loadSegments(64558L).forEach {
                    val segment = TrackSegment()
                    segment.points = (queryPoints("track_id=? AND _id>=? AND _id<=?",
                            arrayOf("64558", it.start.toString(), it.end.toString())
                            , null))
                    track.addSegment(segment)
                    lastPointId = max(lastPointId, it.end)
                }

                val lastTrackPointIdOfTrack = aggregateTrackpointValues(MinMax.MAX, 64558L)
                // When the newest point id equals the last closed end, there is no open tail and
                // no extra segment is added.
                if (lastTrackPointIdOfTrack != lastPointId) {
                    val segment = TrackSegment()
                    segment.points = (queryPoints("track_id=? AND _id>=?",
                            arrayOf("64558", (lastPointId + 1L).toString())
                            , null))
                    track.addSegment(segment)
                }
            } else {
                val segment = TrackSegment()
                segment.points = (queryPointsOfTrack(64558L))
                track.addSegment(segment)
            }

            return track
        }

        return null
    }

    /**
     * Unlike getRecordedTrack, this returns only closed segments and no open tail; it returns null
     * until markSegmentEnd has written a row. The TrackInfo carries the recording id and the
     * segment count, with -1 for distance, duration, point count and start time.
     */
    fun getRecordingTrack(): Track2? {
        val segCount = countSegments(64558L).toInt()

        if (segCount > 0) {
            val trackInfo = TrackInfo(64558L, "", null, null, -1.0, -1, -1, segCount, -1)
            val track = Track2(trackInfo)

            loadSegments(64558L).forEach { segment ->
                val trackSegment = TrackSegment()
                trackSegment.points = (queryPoints("track_id=? AND _id>=? AND _id<=?"
                        , arrayOf("64558", segment.start.toString(), segment.end.toString())
                        , null))
                track.addSegment(trackSegment)
            }

            return track
        }

        return null
    }

    /**
     * Count all tracks except the one being recorded.
     *
     * @return the number of tracks or -1 on failure
     */
    fun countTracks(): Long {
        // Counts every other row of tracks, folder rows included. Returns -1 when the statement
        // fails.
        var result = -1L
        try {
            val stat = db.compileStatement("SELECT COUNT(_id) FROM tracks where _id!=?")
            stat.bindLong(1, 64558L)
            result = stat.simpleQueryForLong()
        } catch (ise: Exception) {
            Logger.logException(ise)
        }
        return result
    }

    /**
     * No exception handling here. As the comment in markSegmentEnd notes, the result is 0 when the
     * track has no points.
     */
    private fun maxTrackpointId(trackId: Long): Long {
        val stat = db.compileStatement("SELECT MAX(_id) FROM trackpoints where track_id=?")
        stat.bindLong(1, trackId)
        return stat.simpleQueryForLong()
    }

    private fun minTrackpointId(trackId: Long): Long {
        val stat = db.compileStatement("SELECT MIN(_id) FROM trackpoints where track_id=?")
        stat.bindLong(1, trackId)
        return stat.simpleQueryForLong()
    }

    /**
     * Highest closed segment end for the track; 0 when it has no segment rows.
     * closeSegmentsAndCount only calls it after finding at least one row.
     */
    fun maxStopIdOfSegment(trackId: Long): Long {
        val stat = db.compileStatement("SELECT Max(tpStopId) FROM tracksegments where track_id=?")
        stat.bindLong(1, trackId)
        return stat.simpleQueryForLong()
    }

    /**
     * Aggregate values of a track by using the trackpoint ids of the track.
     *
     * @return the aggregated id or -1 on failure
     */
    private fun aggregateTrackpointValues(type: MinMax, trackId: Long): Long {
        // type.value supplies the SQL function name written into the statement, so only MinMax
        // values reach the SQL; the track id is bound. Returns -1 when the statement fails.
        try {
            val stat = db.compileStatement("SELECT " + type.value + "(_id) FROM trackpoints WHERE track_id=?")
            stat.bindLong(1, trackId)
            return stat.simpleQueryForLong()
        } catch (ise: Exception) {
            Logger.logException(ise)
        }
        return -1
    }

    /**
     * Runs over every row of tracks, folders included; folder rows carry their creation time from
     * createTrack. Returns -1 on failure.
     */
    fun aggregateTrackTimes(function: MinMax): Long {
        try {
            val stat = db.compileStatement("SELECT " + function.value + "(time) FROM tracks")
            return stat.simpleQueryForLong()
        } catch (ise: Exception) {
            Logger.logException(ise)
        }
        return -1

    }

    /**
     * Defaults to the recording; pass another id for a stored track. Returns -1 on failure.
     */
    fun aggregateTrackpointTimes(function: MinMax, trackId: Long = 64558L): Long {
        try {
            val stat = db.compileStatement("SELECT " + function.value + "(time) FROM trackpoints WHERE track_id=?")
            stat.bindLong(1, trackId)
            return stat.simpleQueryForLong()
        } catch (ise: Exception) {
            Logger.logException(ise)
        }
        return -1L
    }

    /**
     * Number of closed segment rows; callers treat any value above 0 as meaning segments exist.
     */
    private fun countSegments(trackId: Long): Long {
        val stat = db.compileStatement("SELECT Count(*) FROM tracksegments where track_id=?")
        stat.bindLong(1, trackId)
        return stat.simpleQueryForLong()
    }

    private fun maxStopIdOfSegments(trackId: Long): Long {
        val stat = db.compileStatement("SELECT MAX(tpStopId) FROM tracksegments where track_id=?")
        stat.bindLong(1, trackId)
        return stat.simpleQueryForLong()
    }

    /**
     * Appends one closed range running from the first point after the last closed segment to the
     * newest point, for example 121 to 150 when the last stop is 120 and the newest point is 150.
     * It opens no transaction of its own; through closeSegmentsAndCount it runs inside
     * saveRecordedTrack's transaction.
     */
    fun markSegmentEnd() {
        // calculate startId: the point after the last closed segment
        var startId = maxStopIdOfSegments(64558L)
        // -> if no segments exist, startId turns 0, so take then the first available point of the track.
        startId = if (startId != 0L) {
            startId + 1L
        } else {
            minTrackpointId(64558L)
        }

        // calculate stopId
        val stopId = maxTrackpointId(64558L)

        Logger.logMessage("markTrackSegmentEnd: startId: $startId stopId: $stopId")

        val values = ContentValues()
        values.put("track_id", 64558L)
        values.put("tpStartId", startId)
        values.put("tpStopId", stopId)
        db.insert("tracksegments", "track_id", values)
    }

    /**
     * Inserts a folder row with itemType 1, the import folder description and the creation time.
     * Returns the new id, or -1 as SQLiteDatabase.insert does on failure; insertTracks then stores
     * its tracks without a parent.
     */
    fun createTrack(ctx: Context, name: String): Long {
        val values = ContentValues()
        values.put("name", name)
        values.put("desc", ctx.getString(StringRes.importFolderDescription))
        values.put("time", System.currentTimeMillis())
        values.put("itemType", 1)
        return db.insert("tracks", "name", values)
    }

    /**
     * Add a point to the track that is being recorded.
     *
     * @param trackLoc the location to add
     * @param speed the speed at the location
     * @param course the course at the location
     */
    fun addRecordedPoint(trackLoc: Location, speed: Float, course: Float) {
        // Writes one row per call under the recording id, without a transaction and without
        // segment bookkeeping. Ranges are added later by markSegmentEnd. Speed and course come
        // from the parameters, the other fields from the Location.
        val values = ContentValues()
        values.run {
            put("track_id", 64558L)
            put("lat", trackLoc.latitude)
            put("lon", trackLoc.longitude)
            put("speed", speed)
            put("alt", trackLoc.altitude)
            put("course", course)
            put("acc", trackLoc.accuracy)
            put("time", trackLoc.time)
        }

        db.insert("trackpoints", "track_id", values)
    }

    /**
     * Turns the recording into a regular track. Returns -1 when nothing was recorded. Inside one
     * transaction it closes the open tail, inserts the tracks row with imported 0 (so
     * queryTrackInfos treats all point fields as present), then moves every trackpoints and
     * tracksegments row from the recording id to the new id, which leaves the recording empty.
     * Point ids are not changed, so the moved ranges stay valid.
     */
    fun saveRecordedTrack(trackInfo: TrackInfo): Long {
        // Read before the tail is closed; getRecordedTrack already adds the tail as its own
        // segment, so the stats cover every point.
        val track = getRecordedTrack()

        if (track == null || !track.hasSegments()) return -1L

        val stats = TrackStats(track)
        var trackId = -1L

        try {
            db.beginTransaction()

            // Must run before the rows are moved below; after the move, markSegmentEnd would find
            // no recording points.
            val numSegments = closeSegmentsAndCount()

            val startTime = pickStartTime(stats)

            val values = ContentValues()
            values.put("name", trackInfo.label)
            values.put("activity", trackInfo.activity)
            values.put("desc", trackInfo.getDescription())
            values.put("segments", numSegments)
            values.put("points", stats.count)
            values.put("distance", stats.minLat)
            values.put("duration", stats.duration)
            values.put("time", startTime) // startTime
            values.put("imported", 0)
            if (trackInfo.parentId != -1L) values.put("parentId", trackInfo.parentId)
            trackId = db.insert("tracks", "name", values)

            // Cleared and reused, so the two updates below change only track_id.
            values.clear()
            values.put("track_id", trackId)

            db.update("trackpoints", values, "track_id=?", arrayOf("64558"))
            db.update("tracksegments", values, "track_id=?", arrayOf("64558"))

            db.setTransactionSuccessful()
        } catch (ise: Exception) {
            Logger.logException(ise)
        } finally {
            db.endTransaction()
        }

        return trackId
    }

    /**
     * Keeps the first point's time when it is within one hour of now in either direction,
     * otherwise uses now. For example, a start 40 minutes ago is kept, while one 2 hours ago is
     * replaced by the current time.
     */
    private fun pickStartTime(stats: TrackStats): Long {
        val currentTime = System.currentTimeMillis()
        val statsTime = stats.startTime
        return if (abs(currentTime - stats.startTime) <= DateUtils.HOUR_IN_MILLIS) {
            statsTime
        } else {
            currentTime
        }
    }

    /**
     * Distinct activities in ascending order; null and blank values are skipped.
     */
    fun queryActivities(): ArrayList<String> {
        val result = ArrayList<String>()

        db.rawQuery("select distinct activity from tracks order by activity ASC", null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val str = cursor.getString(cursor.getColumnIndex("activity"))
                if (str != null && str.isNotBlank()) {
                    result.add(str)
                }
            }
        }

        return result
    }

    /**
     * Delegates the JSON building to ExportHub, passing the open database and the requested ids.
     */
    fun toJson(vararg itemIDs: Long): JSONObject {
        return ExportHub().exportTrack(appContext, db, 10, itemIDs)
    }

    /**
     * Writes one track as KML into the app's temporary directory, with a file name built from its
     * info. A missing track throws NullPointerException at the !!, which exportAndOpenEarth
     * catches.
     */
    fun exportKml(ctx: Context, trackId: Long): File {
        val outDir = AppHelper.getTmpDir(ctx)
        val t = getTrack(trackId)
        val info = t!!.getInfo()!!
        val fmt = ShareUtils.FileFormat.KML
        val f = File(outDir, buildExportFileName(fmt, listOf(info)))
        KmlTrackExporter(4).export(ctx, f, listOf(t))
        return f
    }

    /**
     * Synchronized on the list, as removeListener is.
     */
    fun addListener(l: MapUpdateListener) {
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    fun removeListener(l: MapUpdateListener): Boolean {
        synchronized(listeners) {
            return listeners.remove(l)
        }
    }

    /**
     * A given name gets the format's extension through ShareUtils.withExtension; otherwise the
     * name is built from the infos. Tracks that getTrack cannot read are skipped. Only GPX, KML,
     * KMZ and CSV have writers; any other format throws IllegalStateException before anything is
     * written.
     */
    private fun exportToFile(ctx: Context, format: FileFormat, toDir: File, name: String?, items: List<TrackInfo>): File {
        val fName = if (name != null) ShareUtils.withExtension(name, format) else buildExportFileName(format, items)

        val dstFile = File(toDir, fName)
        val tracks = ArrayList<Track2>()
        for (trackInfo in items) {
            getTrack(trackInfo.id)?.let {
                tracks.add(it)
            }
        }

        val exporter = when (format) {
            FileFormat.GPX -> GpxTrackWriter(ctx.getString(ExportStrings.creator))
            FileFormat.KML -> KmlTrackWriter2()
            FileFormat.KMZ -> KmzExporter()
            FileFormat.CSV -> CsvExporter()
            else -> throw IllegalStateException("not implemented")
        }
        return exporter.export(ctx, dstFile, tracks)
    }

    /**
     * Passes two name strings from resources and the items to ShareUtils.makeFileName, which
     * builds the final name.
     */
    private fun buildExportFileName(format: FileFormat, items: List<TrackInfo>) = ShareUtils.makeFileName(format, appContext.getString(CommonStrings.trackFileName), appContext.getString(StringRes.tracksFileName), items)

    /**
     * Creates the current schema on a fresh install and walks older databases forward step by step
     * in onUpgrade.
     */
    class TrackDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        // tpStartId and tpStopId hold an inclusive range of trackpoints _id values; track_id names
        // the owning tracks row.
        private val createTableTrackSegments = "CREATE TABLE IF NOT EXISTS tracksegments (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,track_id INTEGER NOT NULL,tpStartId INTEGER NOT NULL,tpStopId INTEGER NOT NULL);"
        // Most point queries in this class filter trackpoints by track_id.
        private val createIndexTrackpoints = "CREATE INDEX tp_track_ids ON trackpoints (track_id)"
        // bbox holds the text produced by BoundingBox.serialize and read back with
        // BoundingBox.parse.
        private val createTableFastDrawInfo = "CREATE TABLE IF NOT EXISTS fastdraw_info (track_id INTEGER,segment INTEGER,bbox TEXT NOT NULL,FOREIGN KEY(track_id) REFERENCES tracks(_id) );"
        private val createTableFastDrawPoints = "CREATE TABLE IF NOT EXISTS fastdraw_points (track_id INTEGER,segment INTEGER,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,FOREIGN KEY(track_id) REFERENCES tracks(_id) );"

        // A fresh install gets every table at the current version directly, so onUpgrade does not
        // run for it. SQLException is only logged.
        override fun onCreate(db: SQLiteDatabase) {
            try {
                // Includes the columns that later upgrades added (meta, segments, itemType,
                // parentId, global_id). The -1 defaults for parentId and global_id match the -1
                // checks in updateTrackRow.
                db.execSQL("CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT,activity TEXT,desc TEXT,icon INTEGER,distance DOUBLE,points INTEGER,segments INTEGER,time INTEGER,duration INTEGER,avg_speed DOUBLE,max_speed DOUBLE,imported INTEGER,itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1,global_id INTEGER DEFAULT -1,meta INTEGER DEFAULT 0);")
                db.execSQL("CREATE TABLE IF NOT EXISTS trackpoints  (_id INTEGER PRIMARY KEY AUTOINCREMENT,track_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,speed FLOAT,alt DOUBLE,course FLOAT,acc FLOAT,time INTEGER,dpc INTEGER);")
                db.execSQL(createTableTrackSegments)
                db.execSQL(createIndexTrackpoints)
                db.execSQL(createTableFastDrawInfo)
                db.execSQL(createTableFastDrawPoints)
            } catch (e: SQLException) {
                Logger.logException(e)
            }
        }

        // Each block runs when the upgrade crosses its version, so a jump runs every later step in
        // order. For example, 7 to 12 runs the blocks for 8, 9, 10 and 12; no block handles 11.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 6 && newVersion >= 6) {
                Logger.logMessage("Upgrading track database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE tracks ADD COLUMN meta INTEGER DEFAULT 0;")
            }
            if (oldVersion < 7 && newVersion >= 7) {
                Logger.logMessage("Upgrading track database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE tracks ADD COLUMN segments INTEGER;")
                // Rows that already exist get null in the new segments column.
                db.execSQL(createTableTrackSegments)
            }
            if (oldVersion < 8 && newVersion >= 8) {
                Logger.logMessage("Upgrading track database from version $oldVersion to $newVersion")
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE tracks ADD COLUMN itemType INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE tracks ADD COLUMN parentId INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    Logger.logMessage("Upgrading track db to version 9. Creating index...")
                    Logger.logMessage(createIndexTrackpoints)
                    db.execSQL(createIndexTrackpoints)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE tracks ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 12 && newVersion >= 12) {
                db.beginTransaction()
                try {
                    db.execSQL(createTableFastDrawInfo)
                    db.execSQL(createTableFastDrawPoints)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        companion object {
            private const val DB_NAME = "tracks.db"
            /**
             * Raising this needs a matching step in onUpgrade and the same change in onCreate.
             */
            private const val DB_VERSION = 12
        }
    }

    /**
     * The companion passes the private constructor to SqlHelperBase, which provides getInstance as
     * used by exportAndOpenEarth.
     */
    companion object : SqlHelperBase<TrackDatabase>(::TrackDatabase) {
        /**
         * Must list every column that queryTrackInfos reads by name.
         */
        private val TRACK_COLUMNS = arrayOf("_id",
                "name",
                "activity",
                "desc",
                "distance",
                "duration",
                "time",
                "points",
                "segments",
                "imported",
                "itemType",
                "parentId",
                "global_id")
        /**
         * Selected by queryPoints and loadFirstPoint; readTrackpoint requires each column it reads
         * to be present.
         */
        private val TRACKPOINT_COLUMNS = arrayOf("_id",
                "track_id",
                "lat",
                "lon",
                "speed",
                "alt",
                "course",
                "acc",
                "time",
                "dpc")

        private val SEGMENT_COLUMNS = arrayOf("_id",
                "name",
                "track_id",
                "tpStartId",
                "tpStopId")
        /**
         * Read-only access to the segment column names.
         */
        val segmentColumns
            get() = SEGMENT_COLUMNS

        /**
         * Export the track as KML and open it in Google Earth.
         *
         * @param activity the hosting activity
         */
        fun exportAndOpenEarth(activity: FragmentActivity, trackId: Long) {
            // The KML is written on the IO dispatcher, and the activity is started back on the
            // main dispatcher. IOException or NullPointerException from the export gives null, so
            // nothing is opened; any exception while starting the activity is logged.
            val trackDB = getInstance(activity)
            CoroutineScope(Dispatchers.Main).launch {

                val exportFile: File? = withContext(Dispatchers.IO) {
                    try {
                        trackDB.exportKml(activity, trackId)
                    } catch (ioe: IOException) {
                        Logger.logException(ioe)
                        null
                    } catch (npe: NullPointerException) {
                        Logger.logException(npe)
                        null
                    }
                }

                if (exportFile != null) {
                    try {
                        trackDB.startEarthActivity(activity, exportFile)
                    } catch (earthNotInstalled: Exception) {
                        Logger.logException(earthNotInstalled)
                    }
                }
            }

        }

        /**
         * Show/zoom to the given track.
         */
        fun showTrack(context: FragmentActivity, trackId: Long) {
            showTracks(context, longArrayOf(trackId))
        }

        /**
         * An explicit intent to the map's main activity. FLAG_ACTIVITY_SINGLE_TOP delivers it
         * through onNewIntent when that activity is already on top. The view kind track_segment is
         * paired with trackId and track.segment extras.
         */
        fun showTrackSegment(context: FragmentActivity, trackId: Long, segmentNo: Int) {
            val mapIntent = Intent(context, MapAppSpecificsProvider.getSpecifics(context).mainActivityClass)
            mapIntent.action = Intent.ACTION_VIEW
            mapIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            mapIntent.putExtra("com.miberen.view.what", "com.miberen.view.track_segment")
            mapIntent.putExtra("trackId", trackId)
            mapIntent.putExtra("track.segment", segmentNo)
            context.startActivity(mapIntent)
        }

        /**
         * Show/zoom to the given tracks.
         */
        fun showTracks(context: FragmentActivity, trackIds: LongArray, centerMapOnTrack: Boolean = true) {
            // Same intent pattern as showTrackSegment, with the view kind tracks and the extras
            // trackIds and centerMapOnTrack.
            val mapIntent = Intent(context, MapAppSpecificsProvider.getSpecifics(context).mainActivityClass)
            mapIntent.action = Intent.ACTION_VIEW
            mapIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            mapIntent.putExtra("com.miberen.view.what", "com.miberen.view.tracks")
            mapIntent.putExtra("trackIds", trackIds)
            mapIntent.putExtra("centerMapOnTrack", centerMapOnTrack)
            context.startActivity(mapIntent)
        }
    }
}
