/*
 * Stores waypoints and waypoint groups in a SQLite database, keeps a photo table beside it, and
 * converts rows to and from NamedLocation objects, import and export files, and share text. The
 * companion holds the column list, the list of supported formats and the text-sharing helpers.
 * Each instance opens the database through WaypointDbHelper when it is built. Every find and load
 * method maps rows to objects through queryWaypoints, and imports write rows through insertGroup,
 * insertAll and insertWaypointRow. A group is a row with itemType 1, and other rows point to their
 * group through parentId, so deleting a group also deletes its children and their photo files in
 * one transaction. Registered MapUpdateListeners hear about deletes and updates.
 */
package app.bulkdownload

import android.app.Activity
import android.app.backup.BackupManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

import androidx.preference.PreferenceManager

import app.geo.CoordinateFormat
import app.geo.CoordinateFormats
import app.geo.DateFormatter
import app.geo.FileUtils
import app.geo.Logger
import app.geo.PhotoHelper
import app.geo.UnitFormatter

import app.kml.JsonWaypointImporter
import app.kml.CsvWriter
import app.kml.GpxParser
import app.kml.GpxWriter
import app.kml.ImportSettings
import app.kml.KmlReader
import app.kml.KmlWaypointWriter
import app.kml.KmzExporter
import app.kml.KmzReader
import app.kml.KmlReader2
import app.kml.TrackRecorder
import app.kml.WaypointZipExporter
import app.kml.WaypointZipImporter

import app.overlay.GroupProvider

import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.ImportCallback
import com.miberen.mapapp.MapUpdateListener
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.SqlHelperBase
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.WaypointJsonExporter

import export.ExportHub

import geo2.NamedLocation
import geo2.StoredItem

import util.UniqueList

import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException

/**
 * Waypoint storage.
 */
class WaypointStore private constructor(context: Context) : DatabaseProvider, GroupProvider,
	FileExporter {

	/**
	 * The constructor is private, so code outside the class can only get instances through what
	 * SqlHelperBase does with this constructor reference.
	 */
	companion object : SqlHelperBase<WaypointStore>(::WaypointStore) {

		/**
		 * GPX, KML, KMZ and CSV only. importFile and writeFile also handle MIBEREN_WAYPOINT, and
		 * writeFile handles MIBEREN_SYNC_JSON, but neither is listed here.
		 */
		private val supportedFormats = listOf(
			ShareUtils.FileFormat.GPX,
			ShareUtils.FileFormat.KML,
			ShareUtils.FileFormat.KMZ,
			ShareUtils.FileFormat.CSV
		)

		/**
		 * Same order as the index table above queryWaypoints. queryWaypoints looks each column up
		 * by name, so this order does not change how rows are mapped. The source, tags and acc
		 * columns are not read.
		 */
		private val COLUMNS = arrayOf(
			"_id",
			"name",
			"desc",
			"lat",
			"lon",
			"timestamp",
			"zoom",
			"icon",
			"hasAlt",
			"alt",
			"itemType",
			"isPinned",
			"autostop",
			"parentId",
			"global_id"
		)

		val columns: Array<String>
			get() = COLUMNS

		val formats: List<ShareUtils.FileFormat>
			get() = supportedFormats

		/**
		 * Builds the object for a group row: coordinates and altitude 0, timestamp now,
		 * description from a string resource. Setting enabled makes insertWaypointRow write
		 * itemType 1 for it.
		 */
		fun createWaypoint(ctx: Context, name: String): NamedLocation {
			val wp = NamedLocation(name, 0.0, 0.0, 0.0, System.currentTimeMillis())
			wp.label2 = ctx.getString(StringRes.groupDescription)
			wp.enabled = true // item type is group
			return wp
		}

		/**
		 * Generate text for the given list of waypoints.
		 *
		 * @param activity Requires `Activity` to get the coordinate formatter.
		 * @param wps The list of waypoints
		 * @return The formatted text
		 */
		fun shareText(activity: Activity, wps: List<NamedLocation>): String {
			// lf supplies the default coordinate type and the coordinate and projection types
			// listed per waypoint. coordFmt formats the coordinates printed first.
			val lf = CoordinateFormats(activity)
			val ctx = activity.applicationContext
			val coordFmt = CoordFormatFactory.fromPreferences(ctx)


			val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

			// If the preference was never set, coordinates are included.
			val includeCords = prefs.getBoolean("cb_share_wp_text_include_coordinates", true)

		// Only the value "all" (also the default) turns on the extra formats. Any other value
		// prints just the first coordinate line.
		val includeAllFormats = prefs.getString(
			"pref_list_share_wp_coordinate_formats",
			"all"
		) == "all"

		val size = wps.size
		// Entries are numbered "1. ", "2. " only when more than one waypoint is shared. A single
		// waypoint gets no number.
		val multiple = size > 1

		val sb = StringBuilder()
		for (i in 0 until size) {
			val wp = wps[i]
			val loc = wp.location

			if (multiple) sb.append("${i + 1}. ")
			sb.append(describeWaypoint(ctx, wp) + "\n\n")
			sb.append(ShareUtils.googleMapsUrl(loc)).append("\n\n")
			if (includeCords) {
				sb.append(ctx.getString(StringRes.coordinates)).append(":\n\n")
				sb.append(coordFmt.formatLocationWithType(ctx, loc, " ")).append("\n\n")
				// The loop below skips the type equal to activeFmt, so each other coordinate and
				// projection type is written once, with its label in parentheses.
				val activeFmt = lf.loadDefaultCoordType(ctx)
				val avail = mutableListOf<CoordinateFormat>().apply {
					addAll(lf.coordTypes)
					addAll(lf.projTypes)
				}
				if (includeAllFormats) {
					for (fmt in avail) {
						if (fmt != activeFmt) {
							val s = lf.formatCoord(ctx, fmt, wp.latitude, wp.longitude)
							sb.append(s).append(" (${fmt.label})").append("\n\n")
						}
					}
				}
			}
		}

		// The footer is written once, after all waypoints: a separator, the app name and the store
		// URL.
		sb.append("\n---\n")
			.append(ctx.getString(branding.StringRes.appName))
			.append("\n")
				.append(AppHelper.getAppStoreUrl(ctx, true))

			return sb.toString()
		}

		/**
		 * The result is the label, then the description in parentheses if it is not blank, then a
		 * newline. An altitude line follows only when the altitude is set. For example, label
		 * "Hut" with description "Cabin" gives "Hut (Cabin)\n".
		 */
		private fun describeWaypoint(context: Context, wp: NamedLocation): String {
			val sb = StringBuilder().apply {
				append(wp.label)
				wp.label2?.let {
					if (!it.isNullOrBlank()) {
						append(" (${it})")
					}
				}
				append("\n")
				if (wp.isAltitudeSet) {
					append(context.getString(res.StringRes.altitude)).append(": ")
					val df = UnitFormatter.formatMeters(wp.altitude.toDouble(), null)
					append(df.formatWithValue(context))
				}
			}
			return sb.toString()
		}
	}

	/**
	 * The application context used by group creation, photo copying and thumbnail lookup.
	 */
	private val appContext = context.applicationContext

	/**
	 * The sqlite database to store the waypoints.
	 */
	private val db: SQLiteDatabase

	override fun getDatabase(): SQLiteDatabase
		= db

	/**
	 * Runs a new query on each access and returns only rows with itemType 1, sorted by name. Only
	 * _id and name are copied into each StoredItem, which is always marked true.
	 */
	override val groups: List<StoredItem>
		get() {
			val list = mutableListOf<StoredItem>()

			db.query(
				"waypoints",
				arrayOf("_id", "name", "desc", "timestamp", "icon", "itemType", "global_id"),
				"itemType=?",
				arrayOf("1"), // group
				null,
				null,
				"name ASC"
			)?.use { c ->
				while (c.moveToNext()) {
					val id = c.getLong(c.getColumnIndex("_id"))
					val name = c.getString(c.getColumnIndex("name"))
					list.add(StoredItem(id, name, true))
				}
			}

			return list
		}

	/**
	 * Getting writableDatabase runs WaypointDbHelper.onCreate or onUpgrade the first time the file
	 * is missing or older than version 14.
	 */
	init {
		val dbHelper = WaypointDbHelper(context)
		db = dbHelper.writableDatabase
	}

	/**
	 * Allows to backup via the Backup-API.
	 */
	private val backupManager = BackupManager(context)

	/**
	 * Listeners for to track add/remove actions.
	 */
	private val listeners = mutableListOf<MapUpdateListener>()


	/**
	 * 0 = _id (long)
	 * 1 = name (String)
	 * 2 = description (String)
	 * 3 = lat (double)
	 * 4 = lon (double)
	 * 5 = timestamp (long)
	 * 6 = zoom (int)
	 * 7 = icon (int)
	 * 8 = hasAlt (int, 0 or 1)
	 * 9 = alt (double)
	 * 10 = itemType (int)
	 * 11 = pin (int)
	 * 12 = stop (int)
	 * 13 = parentId (id = has parent)
	 * 14 = global_id (id)
	 */
	fun queryWaypoints(
		selection: String,
		selectionArgs: Array<String>,
		orderBy: String? = null,
		limit: String? = null
	): ArrayList<NamedLocation> {
		// Each row becomes one NamedLocation. If no row matches, or the database is null, the list
		// is empty. The cursor is closed by use.
		val list = ArrayList<NamedLocation>()
		database?.query(
			"waypoints",
			COLUMNS,
			selection,
			selectionArgs,
			null,
			null,
			orderBy,
			limit
		)?.use { c ->
			if (c.moveToFirst()) do {
				val wpId = c.getLong(c.getColumnIndex("_id"))
				val wpName = c.getString(c.getColumnIndex("name"))
				val wpDesc = c.getString(c.getColumnIndex("desc"))
				val lat = c.getDouble(c.getColumnIndex("lat"))
				val lon = c.getDouble(c.getColumnIndex("lon"))
				val timestamp = c.getLong(c.getColumnIndex("timestamp"))
				val icon = c.getInt(c.getColumnIndex("icon"))
				val zoom = c.getInt(c.getColumnIndex("zoom"))
				val itemType = c.getInt(c.getColumnIndex("itemType"))
				val parentId = c.getLong(c.getColumnIndex("parentId"))
				val globalId = c.getLong(c.getColumnIndex("global_id"))
				// Integer flags count as true when greater than 0, so the column default 0 reads
				// as false.
				val isPinned = c.getInt(c.getColumnIndex("isPinned")) > 0
				val autostop = c.getInt(c.getColumnIndex("autostop")) > 0

				val wp = NamedLocation(wpId, wpName, lat, lon, timestamp, zoom)
				wp.label2 = wpDesc
				// Row fields go onto the object's fields as follows: icon to rank, group flag to
				// enabled, isPinned to selected, autostop to selected2, parentId to lastUsed (the
				// column default is -1), global_id to offset. updateWaypoint and insertWaypointRow
				// read the same fields back.
				wp.rank = icon
				wp.enabled = itemType == 1
				wp.selected = isPinned
				wp.selected2 = autostop
				wp.lastUsed = parentId
				wp.offset = globalId

				// alt is read only when hasAlt is set. Otherwise the altitude stays as the
				// constructor left it.
				val hasAlt = c.getInt(c.getColumnIndex("hasAlt")) > 0
				if (hasAlt) {
					val altitude = c.getFloat(c.getColumnIndex("alt"))
					wp.altitude = altitude
				}

				list.add(wp)
			} while (c.moveToNext())
		}
		return list
	}

	/**
	 * Find all waypoints for the given parent id.
	 *
	 * @param parentId The parent id.
	 * @return A list of [NamedLocation] objects.
	 */
	private fun findChildren(parentId: Long): ArrayList<NamedLocation> {
		// Returns every row whose parentId equals the given id. Deleting a group uses this to
		// gather the group's members.
		return queryWaypoints("parentId=?", arrayOf(parentId.toString()))
	}

	/**
	 * Store the given list of waypoints.
	 *
	 * @param optParentName An optional parent name.
	 * @param waypoints The waypoints to insert/add.
	 * @return A list of row ids.
	 */
	private fun insertAll(optParentName: String?, waypoints: List<NamedLocation>): LongArray {
		// The group row is inserted first so that its new id can be written into each waypoint's
		// lastUsed and stored as parentId. With no parent name, groupId stays -1 and each waypoint
		// keeps its own lastUsed. All inserts are committed together. If an insert in the loop
		// throws, nothing is marked successful, so the whole transaction rolls back. Example: the
		// group gets id 42, so each waypoint is stored with parentId 42.
		db.beginTransaction()

		val groupId = if (optParentName != null) {
			insertWaypointRow(createWaypoint(appContext, optParentName))
		} else -1L

		val ids = mutableListOf<Long>()
		try {
			for (wp in waypoints) {
				if (groupId != -1L) {
					wp.lastUsed = groupId
				}

				val wpId = insertWaypointRow(wp)
				ids.add(wpId)
			}
			db.setTransactionSuccessful()
		} finally {
			db.endTransaction()
		}

		// Holds only the waypoints' row ids, in input order. The group row's id is not included.
		return ids.toLongArray()
	}

	/**
	 * @param title The optional title. If empty a default title that also shows a timestamp will be used.
	 * @param waypoints The waypoints to insert/add.
	 * @return A list of row ids.
	 */
	private fun insertGroup(title: String?, waypoints: List<NamedLocation>?): LongArray? {
		// A null or empty list writes nothing and returns null.
		if (null == waypoints || waypoints.isEmpty()) return null
		// A blank title counts as no title. Otherwise surrounding whitespace is trimmed.
		val t = if (title.isNullOrBlank()) null else title.trim()

		val parentName: String?
		if (waypoints.size == 1) {
			// A single waypoint gets no group row. The title, if any, replaces the waypoint's own
			// label.
			parentName = null
			if (null != t) waypoints.first().label = t
		} else if (waypoints.size > 1) {
			// With two or more waypoints, a group row is created, named by the title or by the
			// current date and time.
			parentName = if (null == t) {
				// create default title automatically
				DateFormatter.formatDateTime(System.currentTimeMillis())
			} else t
		} else {
			parentName = null
		}

		return insertAll(parentName, waypoints)
	}

	/**
	 * Import the waypoints of the given file. If no format is given it is detected from the uri.
	 *
	 * @return The row ids of the imported waypoints or `null` if the format is not supported.
	 */
	@Throws(IOException::class, JSONException::class)
	fun importFile(
		ctx: Context,
		format: ShareUtils.FileFormat?,
		uri: Uri,
		name: String?,
		settings: ImportSettings?,
		callback: ImportCallback?
	): LongArray? {
		// An explicit format wins. Only when it is null is the format taken from the uri.
		val fileFormat = format ?: ShareUtils.formatFromUri(ctx, uri)
		// CSV is read by JsonWaypointImporter. Any format not listed gives no reader, and the
		// method returns null without reading the file.
		val reader: KmlReader? = when (fileFormat) {
			ShareUtils.FileFormat.GPX -> GpxParser(true)
			ShareUtils.FileFormat.KML -> KmlReader2()
			ShareUtils.FileFormat.KMZ -> KmzReader(true)
			ShareUtils.FileFormat.CSV -> JsonWaypointImporter()
			ShareUtils.FileFormat.MIBEREN_WAYPOINT -> WaypointZipImporter()
			else -> null
		}
		if (reader != null) {
			try {
				// The reader fills a TrackRecorder, and only its waypoints are stored. The name
				// argument becomes the group title or the label of a single waypoint.
				val content = TrackRecorder()
				reader.readUri(ctx, content, uri, settings)
				return insertGroup(name, content.getWaypoints())
			} catch (e: SAXException) {
				// Parser errors are rethrown as IOException carrying the message, so callers only
				// handle the declared exception types.
				throw IOException(e.localizedMessage)
			}
		}
		return null
	}

	/**
	 * Writes name, description, coordinates, the location's time, icon and parentId, matched by
	 * row id. Altitude, zoom, itemType, pin and autostop are left unchanged. An id with no row
	 * updates nothing and raises no error.
	 */
	private fun updateWaypoint(wayPoint: NamedLocation) {
		val cv = ContentValues().apply {
			put("name", wayPoint.label)
			put("desc", wayPoint.label2)
			val loc = wayPoint.location
			put("lat", loc.latitude)
			put("lon", loc.longitude)
			put("timestamp", loc.time)
			put("icon", wayPoint.rank)
			put("parentId", wayPoint.lastUsed)
		}

		db.update("waypoints", cv, "_id=?", arrayOf(wayPoint.id.toString()))
	}

	/**
	 * Delete the given waypoints.
	 *
	 * @param wayPoints The list of waypoints to delete.
	 */
	private fun deleteWaypoints(wayPoints: List<NamedLocation>?) {
		// Null or empty input returns before any database work or listener call.
		if (wayPoints.isNullOrEmpty()) return

			// Rows flagged enabled are groups. The UniqueList matches by row id, so a waypoint
			// passed in and also found as a child of a passed group is deleted only once.
			val parents = mutableListOf<NamedLocation>()
			val children = UniqueList<NamedLocation>(WaypointIdComparator())
			for (el in wayPoints) {
				if (el.enabled) {
					parents.add(el)
				} else {
					children.add(el)
				}
			}

		// fill the children array with all waypoints from grouped waypoints
		if (parents.size > 0) {
				// Each group's members are loaded from the database, so children not passed in are
				// deleted too.
				for (wp in parents) {
					val childList = findChildren(wp.id)
					if (!childList.isEmpty()) {
						children.addAll(childList)
					}
				}
			}

			val deleted = mutableListOf<Long>()
			db.beginTransaction()
			try {
				// Children are deleted before groups, and each child's photo files and rows go
				// with it. Group rows get no deletePhotos call. For example, deleting group 5 with
				// members 7 and 8 reports ids [7, 8, 5].
				children.forEach {
					db.delete("waypoints", "_id=?", arrayOf(it.id.toString()))
					deletePhotos(it.id)
					deleted.add(it.id)
				}

				parents.forEach {
					db.delete("waypoints", "_id=?", arrayOf(it.id.toString()))
					deleted.add(it.id)
				}

				db.setTransactionSuccessful()
				// The listeners are notified through the "removed" callback. This happens before
				// endTransaction commits.
				for (l in listeners) l.onItemsRemoved(MapUpdateListener.ItemType.WAYPOINT, deleted.toLongArray())
			} finally {
				db.endTransaction()
			}
	}

	/**
	 * For each photo record, deletes the thumbnail that PhotoHelper names with the "thumb_wp_"
	 * prefix and the image file. The result of each file delete is ignored. All wp_photos rows for
	 * the waypoint are then removed, even when none were found.
	 */
	fun deletePhotos(waypointId: Long) {
		val photos = findPhotos(waypointId)
		if (photos.isNotEmpty()) {
			for (photo in photos) {
				val f = File(photo.fPath)
				// remove thumb
				val thumbFile = PhotoHelper.getThumbFile(appContext, "thumb_wp_", f.name)
				if (thumbFile.exists()) thumbFile.delete()
				// remove image file
				f.delete()
			}
		}

		db.delete("wp_photos", "fk_wp_id=?", arrayOf(waypointId.toString()))
	}
	
	/**
	 * Delete the waypoint with the given id.
	 *
	 * @param id The row id.
	 */
	fun deleteWaypoint(id: Long) {
		// Goes through deleteAll, so a group id also removes the group's members.
		deleteAll(longArrayOf(id))
	}

	/**
	 * Delete all waypoints with the given ids.
	 *
	 * @param wpIds Waypoint row-ids.
	 */
	fun deleteAll(wpIds: LongArray) {
		// Ids with no row are dropped by loadWaypoints, so unknown ids delete nothing.
		deleteWaypoints(loadWaypoints(wpIds))
	}

	/**
	 * Changes the given objects: each waypoint that has photos gets only its first photo file as
	 * the "wp_photo_file" extra. Returns true if at least one waypoint had a photo.
	 */
	private fun assignPhotoFiles(toExport: List<NamedLocation>): Boolean {
		var hasPhotosToExport = false
		toExport.forEach { wp ->
			val photos = findPhotos(wp.id)
			if (!photos.isNullOrEmpty()) {
				hasPhotosToExport = true
				val first = photos.first().fPath
				wp.putExtra("wp_photo_file", File(first))
			}
		}
		return hasPhotosToExport
	}

	/**
	 * Export the given list of waypoints to a file of type [type].
	 *
	 * @param ctx The context.
	 * @param type The output format.
	 * @param toDir The output directory.
	 * @param fileName An optional file name.
	 * @param waypoints The waypoints to write.
	 */
	fun writeFile(
		ctx: Context,
		type: ShareUtils.FileFormat,
		toDir: File,
		fileName: String?,
		waypoints: List<NamedLocation>
	): File {
		// A given name only gets the format's extension added. Without one, ShareUtils builds the
		// name from two string resources and the waypoints.
		val formatted = if (fileName != null) {
			ShareUtils.withExtension(fileName, type)
		} else {
			val prefix = ctx.getString(res.StringRes.waypoints)
			val suffix = ctx.getString(StringRes.fileNameSuffix)

			ShareUtils.makeFileName(
				type,
				prefix,
				suffix,
				waypoints.toList()
			)
		}


		val file = File(toDir, formatted)
		// Photo files are attached before the KMZ and MIBEREN_WAYPOINT writers run, but only
		// KmzExporter is told whether any exist. A format not listed throws before anything is
		// written.
		val writer = when (type) {
			ShareUtils.FileFormat.GPX -> {
				val trackName = ctx.getString(branding.StringRes.appName)
				GpxWriter(trackName)
			}
			ShareUtils.FileFormat.KML -> KmlWaypointWriter(ctx)
			ShareUtils.FileFormat.KMZ -> {
				val hasPhotosToExport = assignPhotoFiles(waypoints)
				KmzExporter(ctx, hasPhotosToExport)
			}
			ShareUtils.FileFormat.CSV -> CsvWriter()
			ShareUtils.FileFormat.MIBEREN_WAYPOINT -> {
				assignPhotoFiles(waypoints)
				WaypointZipExporter()
			}
			ShareUtils.FileFormat.MIBEREN_SYNC_JSON -> WaypointJsonExporter(this)
			else -> throw IllegalArgumentException("unsupported format")
		}
		// Passes the original fileName, which may be null, not the name with the extension added.
		writer.export(ctx, file, waypoints, fileName)

		return file
	}

	/**
	 * Load all waypoints matching the given ids.
	 *
	 * @param ids Waypoint row ids.
	 * @return A list of waypoints, may be `null` if `ids` was `null`.
	 */
	fun loadWaypoints(ids: LongArray?): ArrayList<NamedLocation>? {
		// Null ids return null. Ids with no row are skipped, so the list can be shorter than ids.
		// It keeps the order of ids.
		val idsa = ids ?: return null
		val count = idsa.size
		val wayPoints = ArrayList<NamedLocation>()

		// All lookups run in one transaction.
		db.beginTransaction()
		try {
			for (i in 0 until count) {
				findWaypoint(idsa[i])?.let { wayPoints.add(it) }
			}
			db.setTransactionSuccessful()
		} finally {
			db.endTransaction()
		}

		return wayPoints
	}

	fun exportJson(vararg itemIDs: Long): JSONObject {
		return ExportHub().exportWaypoint(appContext, db, 14, itemIDs)
	}

	fun findAutostop(): List<NamedLocation> {
		return queryWaypoints("autostop ==?", arrayOf("1"))
	}

	/**
	 * Collects every name trimmed and lowercased, then tries "001" up to "998" and returns the
	 * first one not taken. Example: names "001" and " 002" exist, so the result is "003". Only if
	 * all 998 candidates are taken is fallbackName returned.
	 */
	fun nextUniqueName(fallbackName: String): String {
		val existingNames = mutableListOf<String>()
		db.query("waypoints", arrayOf("_id", "name"), null, null, null, null, null)?.use { c ->
			while (c.moveToNext()) {
				val name = c.getString(c.getColumnIndex("name"))
				existingNames.add(name.trim().lowercase(Locale.ROOT))
			}
		}

		val df = DecimalFormat("#000")
		for (i in 1 until 999) {
			val nextCandidate = df.format(i)
			if (!existingNames.contains(nextCandidate)) {
				return nextCandidate
			}
		}
		return fallbackName
	}

	/**
	 * Keeps one photo path per waypoint. With no record, a row is inserted. Otherwise the old
	 * image files are deleted and every row for the waypoint is pointed at the new file. Old
	 * thumbnails are not removed here. Any exception is logged and swallowed, so callers cannot
	 * tell that it failed.
	 */
	fun insertPhoto(waypointId: Long, localFile: File) {
		try {
			val cv = ContentValues().apply {
				put("fk_wp_id", waypointId)
				put("localFilePath", localFile.absolutePath)
			}

			val photos = findPhotos(waypointId)
			if (photos.isEmpty()) {
				db.insert("wp_photos", "_id", cv)
			} else {
				// remove old files
				for (previousPhoto in photos) {
					val previousFile = File(previousPhoto.fPath)
					if (previousFile.exists()) {
						previousFile.delete()
					}
				}

				db.update("wp_photos", cv, "fk_wp_id=?", arrayOf(waypointId.toString()))
			}
		} catch (e: Exception) {
			Logger.logException(e)
		}
	}

	fun findPhotos(waypointId: Long): List<PhotoRecord> {
		return queryPhotos("fk_wp_id=?", arrayOf(waypointId.toString()))
	}

	/**
	 * With the default null selection, every photo row is returned.
	 */
	fun queryPhotos(selection: String? = null, selectionArgs: Array<String>? = null): List<PhotoRecord> {
		val list = mutableListOf<PhotoRecord>()

		db.query(
			"wp_photos",
			arrayOf("_id", "fk_wp_id", "localFilePath"),
			selection,
			selectionArgs,
			null,
			null,
			null
		)?.use { c ->
			while (c.moveToNext()) {
				val id = c.getLong(c.getColumnIndex("_id"))
				val wpId = c.getLong(c.getColumnIndex("fk_wp_id"))
				val localFilePath = c.getString(c.getColumnIndex("localFilePath"))
				list.add(PhotoRecord(id, wpId, localFilePath))
			}
		}

		return list
	}

	private fun notifyUpdated(itemIds: LongArray) {
		for (l in listeners) {
			l.onItemsRemoved(MapUpdateListener.ItemType.WAYPOINT, itemIds)
		}
	}

	private fun notifyInserted(itemIds: LongArray) {
		for (l in listeners) {
			l.onItemsAdded(MapUpdateListener.ItemType.WAYPOINT, itemIds)
		}
	}

	/**
	 * Allows to register an [MapUpdateListener] that will get notified when some items were added
	 * or removed from the database.
	 *
	 * @param listener The listener to register.
	 */
	fun addListener(listener: MapUpdateListener) {
		// Adding and removing both lock the list itself.
		synchronized(listeners) {
			listeners.add(listener)
		}
	}

	/**
	 * Store a [NamedLocation].
	 *
	 * @param wayPoint The object to store.
	 * @return The db row id.
	 */
	fun insertWaypointRow(wayPoint: NamedLocation, backup: Boolean = false): Long {
		// Always writes the current time as timestamp, not the location's time. sourceType is
		// stored in zoom, the backup flag in source, the group flag in itemType, and lastUsed in
		// parentId. Listeners are not notified.
		val cv = ContentValues()

		cv.put("name", wayPoint.label)
		cv.put("desc", wayPoint.label2)
		val loc = wayPoint.location
		cv.put("lat", loc.latitude)
		cv.put("lon", loc.longitude)

		if (wayPoint.isAltitudeSet) {
			cv.put("hasAlt", 1)
			cv.put("alt", wayPoint.altitude)
		} else {
			cv.put("hasAlt", 0)
		}

		cv.put("timestamp", System.currentTimeMillis())

		cv.put("zoom", wayPoint.sourceType)
		cv.put("icon", wayPoint.rank)

		cv.put("source", if (backup) 1 else 0)
		cv.put("itemType", if (wayPoint.enabled) 1 else 0)
		cv.put("parentId", wayPoint.lastUsed)

		// The new row id is written back to the object. Android's insert returns -1 on failure,
		// and that -1 is then stored as the id.
		val result = db.insert("waypoints", "name", cv)
		wayPoint.id = result

		// Only non-group rows with an "img_path" extra get a photo. The path is resolved inside
		// the cache directory.
		if (!wayPoint.enabled && wayPoint.hasExtra("img_path")) {
			val ctx = appContext.applicationContext
			val dataDir = ctx.cacheDir
			val sourceFile = File(dataDir, wayPoint.getExtra("img_path") as String)
			if (sourceFile.exists()) {
				// For example, row id 12 and file "a.jpg" give "12_a.jpg" in the pictures
				// directory, so the same source name can be used by several waypoints.
				val fileNameWithWpId = "${wayPoint.id}_${sourceFile.name}"
				val picturesDir = PhotoHelper.getPicturesDir(ctx)
				val destFile = File(picturesDir, fileNameWithWpId)
				FileUtils.copyFile(sourceFile, destFile)

				insertPhoto(wayPoint.id, destFile)
			}
		}

		// Backup is requested after every single insert, including each row of an import.
		backupManager.dataChanged()

		return result
	}

	/**
	 * Update the given waypoint in the database.
	 *
	 * @param wayPoint The waypoint to update.
	 */
	fun updateAndNotify(wayPoint: NamedLocation) {
		// Listeners hear about the id even if no row matched.
		updateWaypoint(wayPoint)
		notifyUpdated(longArrayOf(wayPoint.id))
	}

	/**
	 * Update the given list of waypoints.
	 *
	 * @param wayPoints The waypoints to update.
	 */
	fun updateWaypoints(wayPoints: List<NamedLocation>) {
		// All updates commit together. Listeners are called only if any are registered, with ids
		// in list order, before endTransaction commits.
		db.beginTransaction()
		try {
			for (wp in wayPoints) {
				updateWaypoint(wp)
			}
			db.setTransactionSuccessful()

			if (listeners.isNotEmpty()) {
				val updatedIds = LongArray(wayPoints.size) { wayPoints[it].id }
				notifyUpdated(updatedIds)
			}
		} finally {
			db.endTransaction()
		}
	}

	/**
	 * Update the given values for the given row.
	 *
	 * @param id Row id.
	 * @param cv Values.
	 * @return Success.
	 */
	fun updateValues(id: Long, cv: ContentValues): Boolean {
		// Counts as success only when at least one row changed. Only then are listeners notified.
		val success = db.update("waypoints", cv, "_id=?", arrayOf(id.toString())) > 0
		if (success) {
			notifyUpdated(longArrayOf(id))
		}

		return success
	}

	/**
	 * Writes only the isPinned column and notifies no listener. updateAutostop does the same for
	 * autostop.
	 */
	fun updatePinned(wp: NamedLocation) {
		val cv = ContentValues()
		cv.put("isPinned", wp.selected)

		db.update("waypoints", cv, "_id=?", arrayOf(wp.id.toString()))
	}

	fun updateAutostop(wp: NamedLocation) {
		val cv = ContentValues()
		cv.put("autostop", wp.selected2)

		db.update("waypoints", cv, "_id=?", arrayOf(wp.id.toString()))
	}

	fun findPinned(): List<NamedLocation> {
		return queryWaypoints("isPinned ==?", arrayOf("1"))
	}

	/**
	 * Find the waypoint for the given id.
	 *
	 * @param id The row id of the waypoint.
	 * @return The [NamedLocation] or `null`. May throw exceptions from the underlying database.
	 */
	fun findWaypoint(id: Long): NamedLocation? {
		// The id is the primary key, so at most one row matches. With no match the result is null.
		return queryWaypoints("_id=?", arrayOf(id.toString())).firstOrNull()
	}

	/**
	 * Remove an [MapUpdateListener].
	 *
	 * @param listener The listener to remove.
	 * @return `true` if successfully removed.
	 */
	fun removeListener(listener: MapUpdateListener): Boolean {
		synchronized(listeners) {
			return listeners.remove(listener)
		}
	}

	override fun export(
		ctx: Context,
		format: ShareUtils.FileFormat,
		toDir: File,
		name: String?,
		itemIDs: LongArray
	): File? {
		// loadWaypoints returns null only for null ids. Unknown ids are skipped, so an empty list
		// can still be written to a file.
		val wayPoints = loadWaypoints(itemIDs) ?: return null
		return writeFile(ctx, format, toDir, name, wayPoints)
	}

	fun countAll(): Long {
		return try {
			val sql = "SELECT COUNT(_id) FROM waypoints"
			// Returns -1 on any exception. Callers must treat -1 as a failure, not as a count.
			db.compileStatement(sql).simpleQueryForLong()
		} catch (e: Exception) {
			Logger.logException(e)
			-1L
		}
	}

	fun countAutostop(): Long {
		return try {
			// Counts only rows whose autostop is exactly 1.
			val sql = "SELECT COUNT(_id) FROM waypoints WHERE autostop=1"
			db.compileStatement(sql).simpleQueryForLong()
		} catch (e: Exception) {
			Logger.logException(e)
			-1L
		}
	}

	/**
	 * Schema version 14. onCreate builds the full current schema, and onUpgrade brings older files
	 * up step by step.
	 */
	class WaypointDbHelper(context: Context) : SQLiteOpenHelper(context, "waypoints.db", null, 14) {

		companion object {}

		override fun onCreate(db: SQLiteDatabase) {
			// Includes every column that the upgrade steps add. parentId and global_id default to
			// -1, which means no parent and no global id.
			db.execSQL("CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT NOT NULL,desc TEXT,icon INTEGER,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,zoom INTEGER,hasAlt INTEGER DEFAULT 0,alt DOUBLE,acc FLOAT,timestamp INTEGER,tags INTEGER DEFAULT 0,isPinned INTEGER DEFAULT 0,autostop INTEGER DEFAULT 0,source INTEGER DEFAULT 0,itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1,global_id INTEGER DEFAULT -1);")
			// Each photo row refers to a waypoints row through fk_wp_id.
			db.execSQL("CREATE TABLE IF NOT EXISTS wp_photos (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,fk_wp_id INTEGER NOT NULL,localFilePath TEXT,FOREIGN KEY(fk_wp_id) REFERENCES waypoints(_id) );")
		}

		override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
			// Each step runs when the old version is below its threshold and the new one is at or
			// above it, each in its own transaction, in ascending order. Example: going from 9 to
			// 14 runs the steps for 10, 11, 12 and 14. There are no steps for 7, 8, 9 or 13.
			if (oldVersion < 4 && newVersion >= 4) {
				db.beginTransaction()
				try {
					db.execSQL("ALTER TABLE waypoints ADD COLUMN itemType INTEGER DEFAULT 0;")
					db.execSQL("ALTER TABLE waypoints ADD COLUMN parentId INTEGER DEFAULT -1;")
					db.setTransactionSuccessful()
				} finally {
					db.endTransaction()
				}
			}
			if (oldVersion < 5 && newVersion >= 5) {
				db.beginTransaction()
				try {
					db.execSQL("ALTER TABLE waypoints ADD COLUMN hasAlt INTEGER DEFAULT 0;")
					db.setTransactionSuccessful()
				} finally {
					db.endTransaction()
				}
			}
			if (oldVersion < 6 && newVersion >= 6) {
				db.beginTransaction()
				try {
					db.execSQL("ALTER TABLE waypoints ADD COLUMN global_id INTEGER DEFAULT -1;")
					db.setTransactionSuccessful()
				} finally {
					db.endTransaction()
				}
			}
			if (oldVersion < 10 && newVersion >= 10) {
				db.beginTransaction()
				try {
					// Drops and recreates wp_photos, so any existing photo rows are lost in this
					// step.
					db.execSQL("DROP TABLE IF EXISTS wp_photos")
					db.execSQL("CREATE TABLE IF NOT EXISTS wp_photos (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,fk_wp_id INTEGER NOT NULL,localFilePath TEXT,FOREIGN KEY(fk_wp_id) REFERENCES waypoints(_id) );")
					db.setTransactionSuccessful()
				} finally {
					db.endTransaction()
				}
			}
			if (oldVersion < 11 && newVersion >= 11) {
				db.beginTransaction()
				try {
					db.execSQL("ALTER TABLE waypoints ADD COLUMN tags INTEGER DEFAULT 0;")
					db.setTransactionSuccessful()
				} finally {
					db.endTransaction()
				}
			}
			if (oldVersion < 12 && newVersion >= 12) {
				db.beginTransaction()
				try {
					db.execSQL("ALTER TABLE waypoints ADD COLUMN isPinned INTEGER DEFAULT 0;")
					db.setTransactionSuccessful()
				} finally {
					db.endTransaction()
				}
			}
			if (oldVersion < 14 && newVersion >= 14) {
				db.beginTransaction()
				try {
					db.execSQL("ALTER TABLE waypoints ADD COLUMN autostop INTEGER DEFAULT 0;")
					db.setTransactionSuccessful()
				} finally {
					db.endTransaction()
				}
			}
		}
	}

	/**
	 * Of the three values, only fPath can be read from outside.
	 */
	class PhotoRecord(private val id: Long, private val wpId: Long, val fPath: String)

	/**
	 * Treats two waypoints as the same element if their row ids match.
	 */
	class WaypointIdComparator : UniqueList.ElementMatcher<NamedLocation> {
		/**
		 * Two objects count as the same if their row ids match, whatever their other fields.
		 */
		override fun isSame(o0: NamedLocation, o1: NamedLocation): Boolean {
			return o0.id == o1.id
		}
	}
}
