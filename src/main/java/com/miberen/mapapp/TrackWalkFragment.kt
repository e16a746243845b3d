/*
 * Displays one stored track as a detail screen, or a single segment of it when a segment index is
 * given. onCreateView reads trackId and the segment from the arguments, binds the views and calls
 * showWalkPanel; that starts a coroutine which loads the track, then fills the header, the speed
 * and acceleration charts and the elevation statistics. Once loading ends, startWalk can open a
 * timed walk: it builds a TimeTrackInterpolator and three chart markers, and onPlayClick runs a
 * Handler loop that advances playbackTime, moves the map marker and redraws the charts every 20
 * ms. The seekbar, the loop and the play button share playbackTime, currentStats and the
 * playing/playbackStopped flags. The options menu, the clickable text rows and onActivityResult
 * handle editing, deleting, exporting and elevation actions, and the detached flag makes the
 * loading coroutine stop after onDetach.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.AxisView
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.Marker
import com.miberen.mapapp.ui.MultiplyButton
import app.bulkdownload.ElevationProfileStore
import app.bulkdownload.TrackDatabase
import app.dialog2.ConfirmDialogFragment
import app.dialog2.DbItemsFragment
import app.dialog2.FileActionDialogFragment
import app.dialog2.GoogleEarthInstallDialog
import dialog.ShareDialogFragment
import app.dialog2.TrackEditDialogFragment
import geo2.ElevationProfile
import geo2.Track2
import geo2.TrackInfo
import geo2.TrackStats
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.R as LibR
import overlay.WalkOverlay
import app.geo.DeviceUtils as ActivityUtils
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.MapViewState
import app.geo.Measurement
import app.geo.NetworkUtils
import app.geo.SharedFileHelper
import app.geo.TimeTrackInterpolator
import app.geo.UnitFormatter
import app.geo.ViewAnimations

/**
 * Shows the details of a track or track segment: statistics, map preview,
 * elevation/speed/acceleration charts and a timed walk playback along the track.
 */
class TrackWalkFragment : Fragment(), View.OnClickListener,
    TileMapPreviewFragment.TapListener {

    private lateinit var axisViewAcc: AxisView
    internal lateinit var mapFrag: TileMapPreviewFragment
    internal lateinit var btCollapseExpandWalk: ImageButton
    private lateinit var btPlayWalk: ImageButton
    private lateinit var seekbarWalk: SeekBar
    private lateinit var tvWalkTime: TextView
    private lateinit var walkContainer: View
    private lateinit var btSpeedMultiply: MultiplyButton
    /**
     * True while the walk panel is shown; toggleWalkPanel flips it, and the map marker and chart
     * markers follow it.
     */
    private var walkExpanded = false
    /**
     * Set once the interpolator and markers have been built, so later clicks on the walk button
     * only toggle the panel instead of rebuilding.
     */
    private var walkInitialized = false
    private var walkSession: TimeTrackInterpolator? = null
    /**
     * A single instance reused for every interpolation: session.update writes position, time,
     * distance, altitude and speed values into it, and the map marker, labels and charts then read
     * them from it.
     */
    private val currentStats = MapViewState()
    private var walkMarker: WalkOverlay.Waypoint? = null
    /**
     * Absolute track time in milliseconds, within the session's minMillis..maxMillis; set from the
     * seekbar when play starts and advanced on every handler tick.
     */
    private var playbackTime = 0L
    /**
     * Set by a pause click, a seekbar drag, collapsing the panel and onPause; the handler loop
     * checks it after each tick and stops rescheduling once it is true.
     */
    private var playbackStopped = false
    /**
     * Position markers on the speed, elevation and acceleration charts; they stay null until
     * startWalk builds them, so updateChartsAt and updateAxisViews skip them before then.
     */
    private var speedSeries: Marker? = null
    private var elevationSeries: Marker? = null
    private var accSeries: Marker? = null
    private var trackPath: Track2? = null
    private var trackInfo: TrackInfo? = null
    private var trackData: TrackStats? = null
    private var noDataView: View? = null
    /**
     * -1 means no track; loadElevationData and the enabled state of menu item 8 both test for it.
     */
    internal var trackId: Long = -1L
    /**
     * -1 means the whole track. Any other value selects a segment: name, activity and description
     * become read-only, the description stays empty, and the charts are offset.
     */
    internal var segmentIndex: Int = -1
    private val unitFormat = Measurement()
    /**
     * Stays null until loading reaches the elevation step; read by the PDF and CSV exports and by
     * onPrepareOptionsMenu.
     */
    internal var elevationProfile: ElevationProfile? = null
    private lateinit var root: View
    /**
     * Flipped on every play click; updatePlayButtonState combines it with playbackStopped.
     */
    private var playing = false
    private lateinit var mapContainer: View
    private var playbackHandler: Handler? = null
    private lateinit var tvDate: TextView
    private lateinit var dateUtils: DateFormatter
    private lateinit var tvName: TextView
    private lateinit var tvActivity: TextView
    /**
     * Set in onDetach; the loading coroutine checks it between suspensions so it can stop before
     * writing to views.
     */
    private var detached = false
    /**
     * Maps the clickable parent row of a text view to its request code (1601 name, 1602
     * description, 1603 activity); onClick looks the clicked row up here.
     */
    private val viewRequestCodes = HashMap<View, Int>()
    private lateinit var tvDesc: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvStartTime: TextView
    private lateinit var tvSpeedMax: TextView
    private lateinit var tvPointsLabel: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvSpeedAvg: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvAltGain: TextView
    private lateinit var tvAltLoss: TextView
    internal lateinit var viewflipperElevProfile: ViewFlipper
    internal lateinit var axisViewElevation: ElevationProfileView
    private lateinit var tvAltDataSource: TextView
    private lateinit var tvElevationXYScale: TextView
    private lateinit var axisViewSpeed: AxisView

    /**
     * Shows or hides each walk marker on its chart, and redraws only the charts whose marker
     * already exists; toggleWalkPanel passes walkExpanded, so markers are visible only while the
     * panel is open.
     */
    private fun updateAxisViews(pressed: Boolean) {
        if (speedSeries != null) {
            speedSeries?.setVisible(pressed)
            axisViewSpeed.invalidate()
        }
        if (elevationSeries != null) {
            elevationSeries?.setVisible(pressed)
            axisViewElevation.invalidate()
        }
        if (accSeries != null) {
            accSeries?.setVisible(pressed)
            axisViewAcc.invalidate()
        }
    }

    /**
     * With a profile that has data, fills min/max altitude, gain (up arrow), loss (down arrow),
     * the data source and the chart's xy scale text; this needs an attached context, otherwise
     * nothing changes. Without data, the parent rows of the three altitude fields are hidden.
     * Called from loading and from the elevation store callback.
     */
    internal fun showElevationStats(profile: ElevationProfile?) {
        if (profile != null && profile.hasData()) {
            val ctx = context
            if (ctx != null) {
                tvAltMinMax.text = StringHelper.join(
                    UnitFormatter.formatMeters(profile.minAltitude, unitFormat).formatWithValue(ctx),
                    " / ",
                    UnitFormatter.formatMeters(profile.maxAltitude, unitFormat).formatWithValue(ctx)
                )
                tvAltGain.text = StringHelper.join(
                    "\u2197",
                    UnitFormatter.formatMeters(profile.altitudeGain, unitFormat).formatWithValue(ctx)
                )
                tvAltLoss.text = StringHelper.join(
                    "\u2198",
                    UnitFormatter.formatMeters(profile.altitudeLoss, unitFormat).formatWithValue(ctx)
                )
                tvAltDataSource.text = getString(R.string.data_source) + ": " + profile.getSourceLabel(ctx)
                tvAltDataSource.visibility = View.VISIBLE
                tvElevationXYScale.text = axisViewElevation.xyScaleString
            }
        } else {
            tvAltMinMax.setText(LibR.string.not_available)
            setTextOrHideParent(tvAltMinMax)
            setTextOrHideParent(tvAltGain)
            setTextOrHideParent(tvAltLoss)
        }
    }

    /**
     * Builds the walk marker's label: the formatted distance followed by the speed in brackets,
     * plus a second line with the altitude when the stats carry one. For a distance text of "1.2
     * km" the first line reads "1.2 km (<speed>)". Does nothing without a context or before the
     * marker exists.
     */
    private fun buildStatsText(stats: MapViewState, formattedDist: String) {
        val ctx = context ?: return
        val waypoint = walkMarker ?: return
        val sb = StringBuilder(formattedDist)
        sb.append(" (")
        sb.append(UnitFormatter.formatSpeed(stats.tilt, unitFormat).formatWithValue(ctx))
        sb.append(")")
        if (stats.hasAltitude()) {
            sb.append("\n")
            sb.append(getString(LibR.string.altitude))
            sb.append(": ")
            sb.append(UnitFormatter.formatMeters(stats.altitude, unitFormat).formatWithValue(ctx))
        }
        waypoint.setLabel(sb.toString())
    }

    /**
     * Used after an edit dialog returns. Non-blank text is set and its parent row fades in, so a
     * row hidden earlier can come back. Null or blank fades the row out and leaves the old text in
     * place.
     */
    private fun setOrHideText(s: String?, tv: TextView) {
        val parent: ViewGroup = tv.parent as ViewGroup
        if (s != null && !s.isBlank()) {
            tv.text = s
            ViewAnimations.fadeIn(context, parent)
        } else {
            ViewAnimations.fadeOut(context, parent)
        }
    }

    /**
     * Hides the text's direct parent for null or blank text; nothing on this path shows the parent
     * again.
     */
    private fun setDescriptionText(s: String?, tv: TextView) {
        setTextOrHide(s, tv, tv.parent as ViewGroup)
    }

    private fun setTextOrHide(s: String?, tv: TextView, container: View) {
        if (s != null && !s.isBlank()) {
            tv.text = s
        } else {
            container.visibility = View.GONE
        }
    }

    /**
     * Converts absolute milliseconds into whole seconds since session start, truncated: with
     * minMillis 1_000_000 and millis 1_045_900 the progress becomes 45. walkSession must already
     * be set.
     */
    private fun updateSeekbarProgress(millis: Long) {
        val sec = ((millis - walkSession!!.minMillis) / 1000.0).toInt()
        seekbarWalk.progress = sec
    }

    /**
     * load track, compute statistics, then update header + map
     */
    private fun showWalkPanel(trackId: Long) {
        // root is hidden in onCreateView and only shown here, just before loading starts.
        root.visibility = View.VISIBLE
        noDataView?.visibility = View.GONE
        loadTrackData(trackId)
    }

    /**
     * The coroutine runs in its own CoroutineScope on the main dispatcher, so it is not cancelled
     * with the fragment; the detached checks after its suspensions decide whether views are still
     * written.
     */
    private fun loadTrackData(trackId: Long) {
        val ctx = requireContext()
        val trackDb = TrackDatabase.getInstance(ctx)

        CoroutineScope(Dispatchers.Main).launch {
            mapFrag.getStatusTextView().apply {
                setText(LibR.string.loading)
                visibility = View.VISIBLE
            }

            // Track info and points are read in a single IO hop; if either is null the load ends
            // at once.
            val (info, path) = withContext(Dispatchers.IO) {
                Pair(trackDb.getTrackInfo(trackId), trackDb.getTrack(trackId, segmentIndex))
            }

            if (path == null || info == null || detached) {
                return@launch
            }

            trackInfo = info
            trackPath = path

            // The callback hides the loading status text that was shown above.
            mapFrag.showTrack(path, true, trackId, segmentIndex) {
                mapFrag.getStatusTextView().visibility = View.GONE
            }

            // Statistics are computed on the Default dispatcher. They are stored in trackData,
            // which startWalk, the PDF export and computeElevationProfile read later.
            val td = withContext(Dispatchers.Default) {
                TrackDataSetBuilder(path, info).build()
            }
            trackData = td
            if (detached) {
                return@launch
            }

            activity?.apply {
                title = StringHelper.join(getString(LibR.string.track), " \"", info.name, "\"")
            }

            tvName.text = info.name
            setDescriptionText(info.activity, tvActivity)
            // Only the whole track shows a description; a segment passes null, which hides the
            // row.
            val desc = if (segmentIndex == -1) info.description else null
            setDescriptionText(desc, tvDesc)

            tvDate.text = dateUtils.formatDate(info.time)

            // Chooses the duration text. The computed duration wins when positive. Otherwise a
            // segment, or a stored duration of zero or less, gives null and hides the row. For
            // example, td.duration 0 on the whole track with info.duration 3600 formats the stored
            // 3600 seconds.
            val dur = if (td.duration > 0L) {
                UnitFormatter.formatSeconds(td.duration)
            } else if (segmentIndex != -1 || info.duration <= 0L) {
                null
            } else {
                UnitFormatter.formatSeconds(info.duration)
            }
            setDescriptionText(dur, tvDuration)
            tvDistance.text = UnitFormatter.formatDistanceDefault(td.distance, unitFormat).formatWithValue(ctx)

            // Only the whole track with more than one segment shows a combined count: 850 points
            // in 3 segments gives "850 / 3", and the label gets both words joined by a slash.
            val showSegments = segmentIndex == -1 && info.segmentCount > 1
            if (showSegments) {
                tvPointsLabel.text = StringBuilder(getString(R.string.points)).append("/")
                    .append(getString(R.string.segments)).toString()
            }
            tvPoints.text = if (!showSegments) {
                td.pointCount.toString()
            } else {
                "${td.pointCount} / ${max(1, info.segmentCount)}"
            }

            if (info.hasTimestamps()) {
                tvStartTime.text = dateUtils.formatDateTime(td.startTime)
            } else {
                setTextOrHideParent(tvStartTime)
            }

            // True for recorded tracks, and for planned tracks that carry computed or recorded
            // speed; the max speed row appears only then. The average speed row needs timestamps.
            val nonWalkTrack = !info.isPlanned() || (info.hasComputedSpeed() || info.hasRecordedSpeed())
            val speedMax = if (nonWalkTrack) UnitFormatter.formatSpeed(td.maxSpeed, unitFormat).formatWithValue(ctx) else null
            setDescriptionText(speedMax, tvSpeedMax)
            val speedAvg = if (info.hasTimestamps()) UnitFormatter.formatSpeed(td.avgSpeed, unitFormat).formatWithValue(ctx) else null
            setDescriptionText(speedAvg, tvSpeedAvg)

            // All charts and the elevation profile are built only with more than two points; below
            // that, elevationProfile stays null and the charts are left as inflated.
            if (td.pointCount > 2) {
                // Planned tracks label a chart as calculated when its values come from neither
                // recorded nor computed data.
                if (info.isPlanned()) {
                    val autoLabelSpeed = "[" + getString(R.string.calculated) + "]"
                    val labelTextSizeDim = resources.getDimension(R.dimen.chart_label_text_size)
                    if (!info.hasComputedSpeed() && !info.hasRecordedSpeed()) {
                        axisViewSpeed.viewLabel = autoLabelSpeed
                        axisViewSpeed.viewLabelTextSize = labelTextSizeDim
                    }
                    if (!info.hasAcceleration()) {
                        axisViewAcc.viewLabel = autoLabelSpeed
                        axisViewAcc.viewLabelTextSize = labelTextSizeDim
                    }
                }
                val res = resources
                // Half the marker size is passed to setCurve as the snap size, and the line width
                // becomes the curve's stroke width.
                val snapSize = res.getDimension(LibR.dimen.marker_size) / 2.0f
                val centeringMargin = res.getDimension(LibR.dimen.line_width)

                // The speed chart is hidden when the fragment has detached or the track is
                // planned, and no speed data exists. Otherwise segment boundary labels and the
                // curve are prepared on the Default dispatcher, and the view is invalidated back
                // on the main thread.
                if ((detached || info.isPlanned()) && !info.hasRecordedSpeed() && !info.hasComputedSpeed()) {
                    (axisViewSpeed.parent as View).visibility = View.GONE
                } else {
                    withContext(Dispatchers.Default) {
                        fillXAxisLabels(axisViewSpeed, td)
                        axisViewSpeed.setCurve(td.speedValues, buildPaint(Color.BLUE, centeringMargin), snapSize, ctx)
                    }
                    axisViewSpeed.invalidate()
                }

                // Same rule for the acceleration chart, keyed on hasAcceleration instead of speed
                // data.
                if ((detached || info.isPlanned()) && !info.hasAcceleration()) {
                    (axisViewAcc.parent as View).visibility = View.GONE
                } else {
                    withContext(Dispatchers.Default) {
                        fillXAxisLabels(axisViewAcc, td)
                        axisViewAcc.setCurve(td.accelerationValues, buildPaint(Color.RED, centeringMargin), snapSize, ctx)
                    }
                    axisViewAcc.invalidate()
                }

                if (detached) {
                    return@launch
                }
                // Runs only after trackData has been assigned, because the fallback in
                // computeElevationProfile builds the profile from trackData's points.
                val elevProfile = withContext(Dispatchers.Default) {
                    computeElevationProfile(info)
                }

                if (elevProfile != null && elevProfile.hasData()) {
                    // A later segment's elevation x axis starts at that segment's start distance,
                    // not at zero.
                    if (segmentIndex > 0) {
                        axisViewElevation.setXStartOffset(td.startDistance.toFloat())
                    }
                    axisViewElevation.setElevationProfile(elevProfile) {
                        tvElevationXYScale.text = axisViewElevation.xyScaleString
                    }
                    showElevationStats(elevProfile)
                } else {
                    // Flipper child 2 is shown when there is no elevation data; child 0 is shown
                    // while the store is loading, and child 1 is set when the view is created.
                    viewflipperElevProfile.displayedChild = 2
                }

                elevationProfile = elevProfile
            }

            // The walk button appears only for tracks with timestamps, since the walk steps
            // through time. Invalidating the menu makes onPrepareOptionsMenu run again now that
            // trackInfo and elevationProfile are set.
            if (ActivityUtils.isActivityUsable(activity)) {
                btCollapseExpandWalk.visibility = if (info.hasTimestamps()) View.VISIBLE else View.GONE
                activity?.invalidateOptionsMenu()
            }
        }
    }

    /**
     * Opens the item dialog with type 2 and this track's id; the export menu item uses the same
     * arguments plus export_only.
     */
    private fun showSaveDialog() {
        val df = DbItemsFragment()
        val args = Bundle()
        args.putInt("dbItemType", 2)
        args.putLongArray("dbItemIDs", longArrayOf(trackId))
        df.arguments = args
        DialogHelper.showDialog(this, df)
    }

    /**
     * Opens either the whole track or just the current segment; reached from menu item 1 and from
     * a tap on the preview map.
     */
    private fun openTrackView() {
        val act = activity ?: return
        if (segmentIndex == -1) {
            TrackDatabase.showTrack(act, trackId)
        } else {
            TrackDatabase.showTrackSegment(act, trackId, segmentIndex)
        }
    }

    /**
     * Each click flips playing. When that turns playback off while the loop still runs, it marks
     * the loop stopped and drops pending ticks. Every other case starts playback from the seekbar
     * position: a first click, a click after the loop ran to the end, or a click after a seekbar
     * drag set playbackStopped.
     */
    private fun onPlayClick() {
        playing = !playing

        if (!playing && !playbackStopped) {
            playbackStopped = true
            playbackHandler?.removeMessages(0)
        } else {
            val session = walkSession ?: return
            root.keepScreenOn = true

            // Seekbar progress counts seconds, so it is scaled back to milliseconds from the
            // session start.
            playbackTime = session.minMillis + seekbarWalk.progress * 1000

            // Starting within 2 s of the end restarts from the beginning: with maxMillis 600_000
            // and playbackTime 599_000, the difference of 1000 is below 2000.
            if (abs(walkSession!!.maxMillis - playbackTime) < 2000L) {
                playbackTime = walkSession!!.minMillis
            }

            // The handler is created once and reused; onPause clears it, so the next play creates
            // a fresh one.
            if (playbackHandler == null) {
                playbackHandler = object : Handler() {
                    private fun stopPlayback() {
                        removeMessages(0)
                        playing = false
                        updatePlayButtonState()
                        root.keepScreenOn = false
                    }

                    override fun handleMessage(msg: Message) {
                        val ctx = context ?: return
                        // multiplyFactor is set to 4 in onCreateView, so each tick adds 200 ms of
                        // track time; with a tick every 20 ms that is about ten times real speed,
                        // before drawing time is counted.
                        val dStep = btSpeedMultiply.multiplyFactor * 50
                        // Fills currentStats for the current playbackTime; everything below on
                        // this tick reads from it.
                        session.update(playbackTime, currentStats)
                        val timeStr = dateUtils.formatDateTime(currentStats.time)
                        tvWalkTime.text = timeStr
                        session.update(playbackTime, currentStats)
                        walkMarker!!.point.set(currentStats.position)
                        val formatedDist = UnitFormatter.formatDistanceDefault(currentStats.distance, unitFormat).formatWithValue(ctx)
                        buildStatsText(currentStats, formatedDist)
                        updateSeekbarProgress(playbackTime)
                        val mvm = mapFrag.previewMapView()
                        //update map data
                        mvm.setMapCenter(walkMarker!!.point)
                        mvm.refreshIfNeeded()
                        //update charts
                        updateChartsAt(currentStats.distance.toFloat(), currentStats)
                        playbackTime += dStep
                        // The loop reschedules only while not stopped and still inside the
                        // session. Past the end it clamps to maxMillis and moves the seekbar to
                        // it. When stopped, it goes straight to stopPlayback without clamping.
                        if (!playbackStopped) {
                            if (playbackTime <= walkSession!!.maxMillis) {
                                playbackHandler!!.sendEmptyMessageDelayed(0, 20L)
                                return
                            }
                            playbackTime = walkSession!!.maxMillis
                            updateSeekbarProgress(playbackTime)
                        }
                        stopPlayback()
                    }
                }
            }

            // The flag must be cleared before the first message, or that first tick would stop the
            // loop at once.
            playbackStopped = false
            playbackHandler?.sendEmptyMessage(0)
        }

        updatePlayButtonState()
    }

    /**
     * Collapsing sets playbackStopped so a running loop ends on its next tick, fades the panel out
     * and redraws the whole track on the map. Expanding fades the panel in, zooms to the tiled
     * layer's maximum zoom level and centers the map on the marker. Afterwards the map marker and
     * the chart markers follow walkExpanded.
     */
    private fun toggleWalkPanel() {
        walkExpanded = !walkExpanded
        updatePlayButtonState()
        btCollapseExpandWalk.isSelected = walkExpanded

        if (!walkExpanded) {
            playbackStopped = true
            ViewAnimations.fadeOut(activity, walkContainer)
            mapFrag.showTrack(trackPath!!, true)
        } else {
            ViewAnimations.fadeIn(activity, walkContainer)
            mapFrag.previewMapView().apply {
                getTiledMapLayer()?.let {
                    zoomTo(it.maxZoomLevel)
                }
                walkMarker?.let { setMapCenter(it.point) }
            }
        }
        walkMarker?.setVisible(walkExpanded)
        mapFrag.previewMapView().refreshIfNeeded()
        updateAxisViews(walkExpanded)
    }

    /**
     * Needs trackData, trackInfo, at least two track points and a context, otherwise returns
     * silently. The first opening builds the interpolator and markers on the Default dispatcher.
     * It then sets the seekbar maximum to the duration in whole seconds rounded up, so 90_500 ms
     * gives 91, and scrolls a ScrollView root down towards the map before toggling. Later calls
     * only toggle.
     */
    private fun startWalk() {
        val stats = trackData ?: return
        val info = trackInfo ?: return
        val points = stats.trackPoints ?: return
        if (points.size < 2) return
        val ctx = context ?: return

        if (!walkExpanded && !walkInitialized) {
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.Default) {
                    walkSession = TimeTrackInterpolator(points)
                    walkMarker = WalkOverlay.Waypoint(ctx, info)
                    speedSeries = Marker(ctx, 0f, 0f)
                    elevationSeries = Marker(ctx, 0f, 0f)
                    accSeries = Marker(ctx, 0f, 0f)
                }
                val session = walkSession
                if (session != null) {
                    tvWalkTime.text = dateUtils.formatDateTime(session.minMillis)
                    seekbarWalk.max = ceil(session.durationMillis / 1000.0).toInt()
                    walkInitialized = true
                    if (root is ScrollView) {
                        val loc = IntArray(2)
                        root.getLocationOnScreen(loc)
                        val rootY = loc[1]
                        mapContainer.getLocationInWindow(loc)
                        val dy = loc[1] - rootY
                        if (dy > 0) {
                            (root as ScrollView).smoothScrollBy(0, dy)
                        }
                    }
                    toggleWalkPanel()
                }
            }
        } else {
            toggleWalkPanel()
        }
    }

    /**
     * Moves each chart marker to distance x, with that chart's value and formatted label; the
     * speed chart uses stats.tilt formatted as a speed.
     */
    private fun updateChartsAt(x: Float, stats: MapViewState) {
        val ctx = context ?: return
        speedSeries?.let {
            it.update(x, stats.tilt.toFloat(), UnitFormatter.formatSpeed(stats.tilt, unitFormat).formatWithValue(ctx))
            axisViewSpeed.invalidate()
        }
        elevationSeries?.let {
            it.update(x, stats.altitude.toFloat(), UnitFormatter.formatMeters(stats.altitude, unitFormat).formatWithValue(ctx))
            axisViewElevation.invalidate()
        }
        accSeries?.let {
            it.update(x, stats.acceleration, UnitFormatter.formatAcceleration(stats.acceleration, unitFormat).formatWithValue(ctx))
            axisViewAcc.invalidate()
        }
    }

    /**
     * The button is selected whenever playback isn't running, meaning playing is false or the
     * stopped flag is set.
     */
    private fun updatePlayButtonState() {
        btPlayWalk.isSelected = !playing || playbackStopped
    }

    /**
     * Adds the start distance of each segment after the first as an extra x-axis label, so 3
     * segments give 2 labels. The labels are appended to the view's list on every call.
     */
    private fun fillXAxisLabels(view: AxisView, data: TrackStats) {
        val chunks = data.segmentStats
        val size = chunks.size
        if (size > 1) {
            for (i in 1 until size) {
                view.xAxisExtraLabels.add(chunks[i].startDistance.toFloat())
            }
        }
    }

    /**
     * The parent row, not the text view, becomes the click target; its tag holds the text view,
     * and its request code is recorded for onClick.
     */
    private fun bindClickTarget(view: TextView, requestCode: Int) {
        val v = view.parent as View
        v.tag = view
        v.setOnClickListener(this)
        viewRequestCodes[v] = requestCode
    }

    /**
     * export pdf
     */
    private fun exportTrackPdf(share: Boolean = false) {
        // Map controls and the walk button are hidden before the map container and charts are
        // handed to the report generator, so they don't appear in the rendered views. The file
        // name is made unique by the current milliseconds. The share flag is passed to the
        // callback: menu item 14 passes true, item 12 the default false.
        val t = trackInfo ?: return
        val ctx = context ?: return

        mapFrag.hideMapControls()

        btCollapseExpandWalk.visibility = View.GONE

        val out = SharedFileHelper.getSharedDir(ctx)
        val fileName = "trackp_" + System.currentTimeMillis() + ".pdf"
        val outputFile = File(out, fileName)

        val report = PdfReportGenerator()
        val input = PdfReportGenerator.ReportInput(
            t,
            trackData,
            elevationProfile,
            mapContainer,
            axisViewElevation,
            axisViewSpeed
        )
        report.generateAsync(ctx, input, outputFile, PdfExportCallback(share, this, ctx))
    }

    /**
     * Builds a stroke-only, anti-aliased paint with round joins for the chart curves.
     */
    private fun buildPaint(color: Int, strokeWidth: Float): Paint {
        return Paint().apply {
            this.color = color
            this.strokeWidth = strokeWidth
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeMiter = 2f
        }
    }

    /**
     * load the elevation profile through the elevation store
     */
    private fun loadElevationData() {
        // Skipped when no track id is set. Otherwise it switches the flipper to its loading child,
        // and the store's result arrives in ElevationResultCallback.
        if (trackId != -1L) {
            viewflipperElevProfile.displayedChild = 0

            val ctx = requireContext()

            val store = ElevationProfileStore.getInstance(ctx)
            store.loadElevationProfile(trackId, segmentIndex, ElevationResultCallback(store, this, ctx))
        }
    }

    /**
     * stored elevation profile, else one built from the track points
     */
    private fun computeElevationProfile(trackInfo: TrackInfo): ElevationProfile? {
        // A stored profile for this track and segment wins. Otherwise, when the track has altitude
        // and trackData is set, a profile is built from the track points. Segment indices are
        // passed when segmentIndex is below 1, which covers the whole track (-1) and segment 0.
        // The source type is 3 for planned tracks and 1 for others. Returns null when neither path
        // applies. Runs on the Default dispatcher during loading.
        val ctx = requireContext()
        val elevation = ElevationProfileStore.getInstance(ctx).getElevationProfile(trackId, segmentIndex)
        if (elevation != null) {
            return elevation
        }
        val data = trackData
        var profile: ElevationProfile? = null
        if (trackInfo.hasAltitude() && data != null) {
            val stream = data.trackPoints
            profile = ElevationProfile()
            val segmentIndices = if (segmentIndex < 1) trackData?.segmentIndices else null
            profile.setPoints(stream!!, segmentIndices)
            profile.setSourceType(if (trackInfo.isPlanned()) 3 else 1)
        }
        return profile
    }

    /**
     * Only the parent ViewGroup is hidden; the text itself is left unchanged.
     */
    private fun setTextOrHideParent(tv: TextView) {
        val parent = tv.parent
        if (parent != null && parent is ViewGroup) {
            parent.visibility = View.GONE
        }
    }

    /**
     * Only RESULT_OK is handled. Codes 1601-1603 come back from the edit dialog: a returned name
     * replaces the title text, and the description and activity rows are set or faded out. Code 4
     * is the delete confirmation: the track is deleted on the IO dispatcher and then the hosting
     * activity is finished.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1601, 1602, 1603 -> {
                    data?.getStringExtra("name")?.let {
                        tvName.text = it
                    }

                    setOrHideText(data?.getStringExtra("desc"), tvDesc)
                    setOrHideText(data?.getStringExtra("activity"), tvActivity)
                }
                // Delete confirmed: the track goes and its details close.
                4 -> {
                    val db = TrackDatabase.getInstance(requireContext())
                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.IO) { db.deleteTrack(trackId) }
                        activity?.finish()
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        // Rows not found in the map fall back to 1603. The request code becomes the "fcsd"
        // argument: 1602 maps to 1, 1603 to 2 and 1601 to 0. The same code is set on the target
        // fragment, so onActivityResult receives it back.
        val reqCode = viewRequestCodes[v] ?: 1603
        val frag = TrackEditDialogFragment()
        val args = Bundle()
        args.putLong("track_id", trackId)
        args.putInt("fcsd", when (reqCode) {
            1602 -> 1
            1603 -> 2
            else -> 0
        })
        frag.arguments = args
        frag.setTargetFragment(this, reqCode)
        DialogHelper.showDialog(this, frag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu would not run. dateUtils is created here, before
        // onCreateView starts the loading coroutine that uses it.
        setHasOptionsMenu(true)
        val ctx = requireContext()
        dateUtils = DateFormatter(ctx)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Every item goes into group 123, so onPrepareOptionsMenu can hide them all until
        // trackInfo is loaded.
        menu.add(123, 5, 0, R.string.export)
        menu.add(123, 6, 0, R.string.save)
        menu.add(123, 1, 0, R.string.show_on_map)
        menu.add(123, 8, 0, R.string.load_elevation)
        menu.add(123, 14, 0, R.string.pdf)
        menu.add(123, 9, 0, R.string.view_in_google_earth)
        menu.add(123, 11, 0, R.string.share)
        menu.add(123, 3, 0, R.string.edit)
        menu.add(123, 12, 0, R.string.open_pdf)
        menu.add(123, 22, 0, R.string.elevation_csv)
        menu.add(123, 23, 0, R.string.charts)
        menu.add(123, 4, 0, LibR.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.frag_track_details, container, false)

        // The arguments are read before the views are bound, because segmentIndex decides whether
        // the name, activity and description rows become editable or hidden.
        arguments?.let { args ->
            if (args.containsKey("trackId"))
                trackId = args.getLong("trackId")
            if (args.containsKey("track.segment"))
                segmentIndex = args.getInt("track.segment")
        }

        root = v.findViewById(R.id.root)
        mapContainer = v.findViewById(R.id.map_container)

        tvName = v.findViewById<TextView>(R.id.tv_name).apply {
            if (segmentIndex != -1) {
                setTextOrHideParent(this)
            } else {
                bindClickTarget(this, 1601)
            }
        }
        tvDate = v.findViewById(R.id.tv_date)
        tvActivity = v.findViewById<TextView>(R.id.tv_activity).apply {
            if (segmentIndex != -1) {
                setTextOrHideParent(this)
            } else {
                bindClickTarget(this, 1603)
            }
        }
        tvDesc = v.findViewById<TextView>(R.id.tv_desc).apply {
            if (segmentIndex != -1) {
                setTextOrHideParent(this)
            } else {
                bindClickTarget(this, 1602)
            }
        }
        tvDuration = v.findViewById(R.id.tv_duration)
        tvDistance = v.findViewById(R.id.tv_distance)
        tvStartTime = v.findViewById(R.id.tv_start_time)
        tvSpeedMax = v.findViewById(R.id.tv_speed_max)
        tvSpeedAvg = v.findViewById(R.id.tv_speed_avg)

        tvAltMinMax = v.findViewById(R.id.tv_alt_min_max)
        tvAltGain = v.findViewById(R.id.tv_alt_gain)
        tvAltLoss = v.findViewById(R.id.tv_alt_loss)

        tvPointsLabel = v.findViewById(R.id.tv_points_label)
        tvPoints = v.findViewById(R.id.tv_points)

        viewflipperElevProfile = v.findViewById(R.id.viewflipper_elev_profile)
        axisViewElevation = v.findViewById(R.id.elevation_profile_view)
        // The flipper starts on child 1; loading switches it to child 2 when there is no data.
        viewflipperElevProfile.displayedChild = 1
        tvAltDataSource = v.findViewById(R.id.tv_alt_data_source)
        tvElevationXYScale = v.findViewById(R.id.tv_elevation_xy_scale)

        val retryBT = v.findViewById<Button>(R.id.bt_retry)
        retryBT.setOnClickListener { loadElevationData() }

        axisViewSpeed = v.findViewById(R.id.axis_view_speed)
        axisViewAcc = v.findViewById(R.id.axis_view_acc)

        val ctx = requireContext()
        // The map preview is a child fragment inside the inflated layout. When createMapConfig
        // returns null, initMap is skipped.
        mapFrag =
            this.childFragmentManager.findFragmentById(R.id.map_fragment) as TileMapPreviewFragment
        mapFrag.createMapConfig(ctx)?.apply {
            mapFrag.initMap(ctx, this)
        }
        mapFrag.tapListener = this

        // Hidden until showWalkPanel runs at the end of this method.
        root.visibility = View.GONE
        noDataView = v.findViewById(R.id.no_data)

        tvWalkTime = v.findViewById(R.id.tv_walk_time)

        btCollapseExpandWalk = v.findViewById(R.id.bt_collapse_expand_walk)
        // Stays hidden until loading finds timestamps.
        btCollapseExpandWalk.visibility = View.GONE
        btCollapseExpandWalk.setOnClickListener { startWalk() }

        btPlayWalk = v.findViewById(R.id.bt_play_walk)
        btPlayWalk.isSelected = true
        btPlayWalk.setOnClickListener { onPlayClick() }

        btSpeedMultiply = v.findViewById(R.id.bt_speed_multiply)
        // A factor of 4 gives 200 ms of track time per 20 ms tick in the playback loop.
        btSpeedMultiply.multiplyFactor = 4

        walkContainer = v.findViewById(R.id.walk_container)
        walkContainer.visibility = if (!walkExpanded) View.GONE else View.VISIBLE

        seekbarWalk = v.findViewById(R.id.seekbar_walk)
        // Only user drags act here. Setting playbackStopped makes a running loop stop on its next
        // tick. The marker, label and charts are then moved to the dragged second. The map
        // recenters only in follow mode or when the marker is off screen. walkSession must exist,
        // which holds once the walk panel has been opened.
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser && context != null) {
                    playbackStopped = true
                    updatePlayButtonState()
                    val timeMillis = walkSession!!.minMillis + progress * 1000
                    walkSession?.update(timeMillis, currentStats)
                    tvWalkTime.text = dateUtils.formatDateTime(timeMillis)
                    walkMarker?.point?.set(currentStats.position)

                    val formatedDist = UnitFormatter.formatDistanceDefault(currentStats.distance, unitFormat).formatWithValue(context!!)
                    buildStatsText(currentStats, formatedDist)
                    if (walkMarker!!.isFollowMode() || !walkMarker!!.isVisibleOnMap()) {
                        mapFrag.previewMapView().setMapCenter(walkMarker!!.point)
                    }
                    mapFrag.previewMapView().refreshIfNeeded()
                    updateChartsAt(currentStats.distance.toFloat(), currentStats)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // Called last so every view the loading coroutine writes to is already bound.
        showWalkPanel(trackId)
        return v
    }

    /**
     * Handles the numeric item ids added in onCreateOptionsMenu plus ids 21 and 24; every handled
     * id returns true and any other falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                openTrackView()
                true
            }
            14 -> {
                exportTrackPdf(true)
                true
            }
            3 -> {
                val intent = Intent(activity, EditTrackActivity::class.java)
                intent.putExtra("trackId", trackId)
                startActivity(intent)
                true
            }
            4 -> {
                val df = ConfirmDialogFragment()
                val args = Bundle()
                args.putString("title", getString(LibR.string.delete))
                args.putString("msg", getString(R.string.delete_track_confirm))
                args.putString("bt.pos.txt", getString(LibR.string.delete))
                args.putInt("action", 4)
                df.arguments = args
                // The confirmation is answered in onActivityResult under request code 4.
                df.setTargetFragment(this, 4) // the answer comes back to onActivityResult

                DialogHelper.showDialog(this, df)
                true
            }
            5 -> {
                val df = DbItemsFragment()
                val args = Bundle()
                args.putBoolean("export_only", true)
                args.putInt("dbItemType", 2)
                args.putLongArray("dbItemIDs", longArrayOf(trackId))
                df.arguments = args
                DialogHelper.showActivityDialog(activity, df)
                true
            }
            6 /* Save */ -> {
                showSaveDialog()
                true
            }
            8 -> {
                loadElevationData()
                true
            }
            9 /* View in Google Earth */ -> {
                try {
                    val ctx = requireContext()
                    // Opens the export in the external viewer only when its package is installed;
                    // otherwise an install dialog is shown. Any exception is logged and the item
                    // still counts as handled.
                    if (AppHelper.isPackageInstalled(ctx, "com.google.earth")) {
                        TrackDatabase.exportAndOpenEarth(requireActivity(), trackId)
                    } else {
                        val df = GoogleEarthInstallDialog()
                        df.show(childFragmentManager, GoogleEarthInstallDialog()::class.java.name)
                    }
                } catch (e: Exception) {
                    Logger.logException(e)
                }
                true
            }
            11 /* Share */ -> {
                // The map bitmap is captured on the IO dispatcher; the share dialog opens only if
                // a bitmap came back.
                CoroutineScope(Dispatchers.Main).launch {
                    val bmp: Bitmap? = withContext(Dispatchers.IO) {
                        mapFrag.getMapBitmap()
                    }
                    if (bmp != null) {
                        val df = ShareDialogFragment()
                        val args = Bundle()
                        args.putParcelable("bmp", bmp)
                        df.arguments = args
                        DialogHelper.showDialog(this@TrackWalkFragment, df)
                    }
                }
                true
            }
            12 -> {
                exportTrackPdf()
                true
            }
            21 -> {
                val ctx = requireContext()
                val store = ElevationProfileStore.getInstance(ctx)
                // Deletes the stored elevation profile and switches the flipper to its no-data
                // child. The in-memory elevationProfile is left as it was.
                if (store.deleteElevationProfile(trackId, segmentIndex)) {
                    Toast.makeText(context, "Elevation data deleted", Toast.LENGTH_SHORT).show()
                    viewflipperElevProfile.displayedChild = 2
                } else {
                    Toast.makeText(context, "Nothing to delete", Toast.LENGTH_SHORT).show()
                }
                true
            }
            22 -> {
                // Without a loaded profile nothing is exported, and the item still counts as
                // handled.
                val profile = elevationProfile ?: return true
                val dir = AppHelper.getExportDir(requireContext())
                val elevCsvFile = ElevationCsvExport.exportCsv(
                    profile,
                    dir,
                    "elevation.csv"
                )

                val df = FileActionDialogFragment()
                val args = Bundle()
                args.putParcelable("furi", Uri.fromFile(elevCsvFile))
                df.arguments = args

                DialogHelper.showActivityDialog(activity, df)
                true
            }
            23 -> {
                // Passes the current map layer, center and zoom, plus item type 1 for the whole
                // track or 2 with the segment index.
                val intent = Intent(activity, ChartActivity::class.java)

                val mvm = mapFrag.previewMapView()

                mvm.getTiledMapLayer()?.let {
                    intent.putExtra("layer_id", it.layerId)
                }
                intent.putExtra("map_center", mvm.getMapCenter())
                intent.putExtra("zoom", mvm.getZoomLevel())

                if (segmentIndex == -1) {
                    intent.putExtra("item_type", 1)
                } else {
                    intent.putExtra("item_type", 2)
                    intent.putExtra("segment", segmentIndex)
                }
                intent.putExtra("item_id", trackId)

                startActivity(intent)
                true
            }
            24 -> {
                val ctx = requireContext()
                val db = TrackDatabase.getInstance(ctx)
                // Listeners are notified only when updateStats returns a value.
                val retVal = db.updateStats(trackId)
                if (retVal != null) {
                    TrackUpdateNotifier.from(requireContext()).notifyChanged()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        // Drops pending ticks and the handler, and marks playback stopped, so the loop ends while
        // the fragment is paused.
        playbackHandler?.let {
            it.removeMessages(0)
            playbackStopped = true
            playbackHandler = null
        }
        super.onPause()
    }

    override fun onDetach() {
        // The loading coroutine reads this flag after its suspensions.
        detached = true
        super.onDetach()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // The whole group stays hidden until the track info has loaded.
        menu.setGroupVisible(123, trackInfo != null)
        menu.findItem(9)?.let {
            // Enabled only when the track is known not to be planned; with no trackInfo the
            // comparison with false fails, so the item is disabled.
            it.isEnabled = trackInfo?.isPlanned() == false
        }
        menu.findItem(8)?.let {
            val profile = elevationProfile
            // Loading elevation needs a track id and a network connection, and is disabled while
            // the profile's state is 2.
            it.isEnabled = trackId != -1L
                    && NetworkUtils.isOnline(requireContext())
                    && !(profile != null && profile.state == 2)
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        // A confirmed tap on the preview map opens the same view as menu item 1.
        openTrackView()
        return true
    }
}
