/*
 * Gives the track details screen the member names it uses, as extension properties and functions
 * that forward to the track, statistics, elevation profile, playback, map, dialog and PDF layout
 * classes. Most are one-line forwards. A few compute something: segment distance marks on a
 * profile, a bitmap snapshot of the preview map, a stepwise zoom-in, and stored track statistics
 * recomputed and written back. Several values are read from fields named for other things, so any
 * change to how those classes use their fields must be mirrored here. The extensions keep no state
 * of their own.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.bulkdownload.ElevationProfileStore
import app.bulkdownload.TrackDatabase
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.MapViewState
import app.geo.SharedFileHelper
import app.geo.TimeTrackInterpolator
import com.miberen.mapapp.ui.Marker
import geo2.ElevationProfile
import geo2.GeoPoint
import geo2.GeoPosition
import geo2.GeoRecord
import geo2.RouteMeasure
import geo2.TrackInfo
import geo2.TrackPoint
import geo2.TrackStats
import android.graphics.Typeface
import app.geo.Measurement
import pdf.layout.GroupElement
import pdf.layout.LayoutElement
import pdf.layout.TextElement

// The names the track details screen (TrackWalkFragment, PdfReportGenerator) gives to members that the
// track, statistics, profile and map classes have under other names.

/** Track: the name, description, start time, duration and the kinds of values its points carry. */
val TrackInfo.name: String get() = label
val TrackInfo.description: String get() = getDescription()
val TrackInfo.time: Long get() = getTime()
val TrackInfo.duration: Long get() = getDuration()
val TrackInfo.distance: Double get() = getDistance()
fun TrackInfo.hasTimestamps() = isTimeSet
fun TrackInfo.hasAltitude() = isAltitudeSet
fun TrackInfo.hasRecordedSpeed() = isSpeedSet
fun TrackInfo.hasComputedSpeed() = isPaceSet
fun TrackInfo.hasAcceleration() = isAccuracySet
/** A track read from a file (planned or imported), not one recorded by the app. */
fun TrackInfo.isPlanned() = isImported

/** Statistics of a track (GeoRecord keeps distance in minLat, highest speed in maxLat). */
val TrackStats.distance: Double get() = minLat
val TrackStats.pointCount: Int get() = count
val TrackStats.maxSpeed: Double get() = maxLat
val TrackStats.avgSpeed: Double get() = averageSpeed
val TrackStats.speedValues: ArrayList<PointF> get() = points
val TrackStats.accelerationValues: ArrayList<PointF> get() = lines
val TrackStats.segmentStats: List<RouteMeasure> get() = chunks
/**
 * Takes the first segment's distance from the track start, or 0.0 for a track with no segments.
 */
val TrackStats.startDistance: Double get() = chunks.firstOrNull()?.startDistance ?: 0.0
/** The points of all segments, in order. */
@Suppress("UNCHECKED_CAST")
val TrackStats.trackPoints: List<TrackPoint>? get() = getPoints3() as List<TrackPoint>?
/** Index in [trackPoints] of the first point of each segment after the first. */
val TrackStats.segmentIndices: List<Int>
    get() = chunks.dropLast(1).runningFold(0) { i, c -> i + c.count }.drop(1)
/** A segment's distance from the track start (RouteMeasure keeps it in minLon). */
val GeoRecord.startDistance: Double get() = minLon

/** Elevation profile. */
fun ElevationProfile.hasData() = hasElevationData()
val ElevationProfile.minAltitude: Double get() = minElevation
val ElevationProfile.maxAltitude: Double get() = maxElevation
val ElevationProfile.altitudeGain: Double get() = ascent
val ElevationProfile.altitudeLoss: Double get() = descent
/** Where the altitudes come from (2 = fetched online). */
val ElevationProfile.state: Int get() = source
fun ElevationProfile.getSourceLabel(ctx: Context) = getSourceName(ctx)
/**
 * Writes the same source field that state reads.
 */
fun ElevationProfile.setSourceType(type: Int) { source = type }
/** Profile of the track points, with a distance mark at each segment start in [segmentIndices]. */
fun ElevationProfile.setPoints(pts: List<TrackPoint>, segmentIndices: List<Int>?) {
    // fromGeoPoints fills points; when it leaves them null, the function returns without adding
    // any marks.
    fromGeoPoints(pts)
    val pp = points ?: return
    // Each index picks the distance of that profile point as a segment mark. For segments of 10, 5
    // and 8 points, segmentIndices folds the counts of all but the last into [0, 10, 15] and drops
    // the 0, giving [10, 15]. A track with one or no segment gives an empty list and no marks. An
    // index outside the profile's points is skipped rather than throwing.
    segmentIndices?.forEach { if (it in pp.indices) distanceMarks.add(pp[it].distance) }
}

fun ElevationProfileStore.getElevationProfile(trackId: Long, segment: Int) = getProfile(trackId, segment)
fun ElevationProfileStore.loadElevationProfile(trackId: Long, segment: Int, cb: ElevationProfileStore.ProfileCallback) =
    getOrFetchProfileAsync(trackId, segment, cb)
fun ElevationProfileStore.deleteElevationProfile(trackId: Long, segment: Int) = deleteForItem(trackId, segment)

/** Walk playback along a track by time. */
val TimeTrackInterpolator.minMillis: Long get() = startTime
val TimeTrackInterpolator.maxMillis: Long get() = endTime
val TimeTrackInterpolator.durationMillis: Long get() = duration
fun TimeTrackInterpolator.update(time: Long, state: MapViewState) = interpolateAt(time, state)

/** The walk state TimeTrackInterpolator fills (distance in speed, speed in tilt, altitude in scale). */
val MapViewState.position: GeoPoint get() = center
val MapViewState.distance: Double get() = speed
val MapViewState.altitude: Double get() = scale
val MapViewState.acceleration: Float get() = zoom
val MapViewState.time: Long get() = lastUpdate
fun MapViewState.hasAltitude() = isRotationEnabled

fun GeoPoint.set(other: GeoPosition) = copyFromPoint(other)

fun Marker.update(x: Float, y: Float, label: String) = showAt(x, y, label)

fun DateFormatter.formatDateTime(millis: Long) = DateFormatter.formatDateTime(millis)

/**
 * parentFragmentManager throws IllegalStateException when the fragment is not attached, so call
 * this only while it is; showActivityDialog takes a nullable activity instead.
 */
fun DialogHelper.showDialog(fragment: Fragment, dlg: DialogFragment) = showDialog(fragment.parentFragmentManager, dlg)
fun DialogHelper.showActivityDialog(activity: FragmentActivity?, dlg: DialogFragment) = showDialogIfAlive(activity, dlg)

/**
 * The receiver is not used; the folder comes from SharedFileHelper for the given context.
 */
fun AppHelper.getExportDir(ctx: Context) = SharedFileHelper.getSharedDir(ctx)

/** Preview map of the details screen. */
fun TileMapPreviewFragment.previewMapView() = getMapView(0)
fun TileMapPreviewFragment.getStatusTextView(): TextView = tvInitLabel
fun TileMapPreviewFragment.hideMapControls() = hideControls()
fun TileMapPreviewFragment.createMapConfig(ctx: Context) = createInitConfig(ctx)
/**
 * Takes a MapInitConfig such as the one createMapConfig builds for the same context.
 */
fun TileMapPreviewFragment.initMap(ctx: Context, cfg: TileMapPreviewFragment.MapInitConfig) = applyInitConfig(ctx, cfg)
/** The map as drawn now, or null before it has a size. */
fun TileMapPreviewFragment.getMapBitmap(): Bitmap? {
    val v = getMapView(0)
    // A view not yet laid out has a width or height of 0, and Bitmap.createBitmap throws for such
    // a size, so null is returned instead.
    if (v.width <= 0 || v.height <= 0) return null
    // Each call allocates a new ARGB_8888 bitmap at 4 bytes per pixel, so a 1080 × 1920 view takes
    // 8,294,400 bytes; draw renders the view's current content into it.
    return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
}
/**
 * postInvalidate may be called from any thread; the redraw itself runs on the UI thread.
 */
fun ScreenTileMapView2.refreshIfNeeded() = postInvalidate()
fun ScreenTileMapView2.zoomTo(zoom: Int) {
    // The loop runs target minus current times, so going from 12 to 15 makes at most three zoomIn
    // calls and stops adding levels once canZoomIn is false; a target at or below the current
    // level gives a count of zero or less, and repeat then does nothing.
    repeat(zoom - getZoomLevel()) { if (canZoomIn()) zoomIn(null) }
}

/** Statistics of a stored track computed again from its points and written to its row; null if unchanged. */
fun TrackDatabase.updateStats(trackId: Long): ContentValues? {
    // An unknown id returns null without writing anything.
    val track = getTrack(trackId) ?: return null
    val stats = TrackStats(track)
    val values = ContentValues().apply {
        // The distance is read from minLat, where GeoRecord keeps it.
        put("distance", stats.minLat)
        put("points", stats.count)
        put("segments", stats.chunks.size)
        put("duration", stats.duration)
    }
    // values is returned only when updateTrack reports success, so a caller can tell a written row
    // from a failed write.
    return if (updateTrack(trackId, values)) values else null
}

/** The PDF report's layout elements, set as properties by PdfReportGenerator. */
var LayoutElement.widthSpec: Int
    get() = getWidthSpec()
    set(v) = setWidthSpec(v)
var LayoutElement.heightSpec: Int
    get() = getHeightSpec()
    set(v) = setHeightSpec(v)
var LayoutElement.horizontalAlign: LayoutElement.HorizontalAlign
    get() = getHorizontalAlign()
    set(v) = setHorizontalAlign(v)
var LayoutElement.paddingStart: Int
    get() = getPaddingStart()
    set(v) = setPaddingStart(v)
var LayoutElement.paddingEnd: Int
    get() = getPaddingEnd()
    set(v) = setPaddingEnd(v)
var LayoutElement.paddingTop: Int
    get() = getPaddingTop()
    set(v) = setPaddingTop(v)
var LayoutElement.paddingBottom: Int
    get() = getPaddingBottom()
    set(v) = setPaddingBottom(v)
var LayoutElement.margin: Int
    get() = getMargin()
    set(v) = setMargin(v)
var LayoutElement.weight: Double
    get() = getWeight()
    set(v) = setWeight(v)
var TextElement.textSize: Float
    get() = getTextSize()
    set(v) = setTextSize(v)
var TextElement.typeface: Typeface
    get() = getTypeface()
    set(v) = setTypeface(v)
var GroupElement.orientation: GroupElement.Orientation
    get() = getOrientation()
    set(v) = setOrientation(v)
var GroupElement.totalWeight: Double
    get() = getTotalWeight()
    set(v) = setTotalWeight(v)

fun Measurement.formatValue(ctx: Context) = formatWithValue(ctx)
