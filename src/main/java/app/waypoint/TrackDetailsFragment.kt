/*
 * Shows one track's details in a sheet over the map, fills its views from the track database, and
 * sends each button tap to a dialog, an activity or the map's track overlay. The fragment
 * registers with the track database and the default shared preferences in onCreate and unregisters
 * from both in onDestroy. A removal event that includes the shown track reloads it, and changes to
 * the track style preferences restyle the legend line. The peek height is set again once the
 * header container has been laid out.
 */
package app.waypoint

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.bulkdownload.TrackDatabase
import app.dialog2.DbItemsFragment
import app.dialog2.TrackEditDialogFragment as TrackEditFragment
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.Measurement
import app.geo.UnitFormatter
import app.geo.setStringOrHide
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapUpdateListener
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.TrackStylePrefs
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the details of a selected track.
 */
class TrackDetailsFragment : BaseSheetFragment<Long>(), MapUpdateListener, SharedPreferences.OnSharedPreferenceChangeListener {
    companion object

    /**
     * Stays -1 until loadTrack finds a track. onDetailsClick checks for -1, and onItemsRemoved
     * compares removed ids against this field, not against the id of a load still running.
     */
    private var trackId: Long = -1

    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView

    private lateinit var dateUtils: DateFormatter

    private lateinit var mapLegendView: MapLegendView
    private lateinit var trackManager: TrackDatabase

    private lateinit var containerPeek: View

    /**
     * One instance serves both the distance and the duration formatting in loadTrack.
     */
    private val distanceFormatter = Measurement()

    /**
     * Opens the database items dialog for this track alone, passing an item type code and a
     * one-element id array.
     */
    private fun onExportClick(v: View) {
        val df = DbItemsFragment().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 2)
                putLongArray("dbItemIDs", longArrayOf(trackId))
            }
        }
        DialogHelper.showDialogIfAlive(activity, df)
    }

    /**
     * Copies the field first, so the check and the extra use the same value; while the id is -1,
     * nothing starts.
     */
    private fun onDetailsClick(v: View) {
        val tid = trackId
        if (tid != -1L) {
            val intent = Intent(activity, TrackDetailsFragmentActivity::class.java)
            intent.putExtra("trackId", tid)
            startActivity(intent)
        }
    }

    /**
     * Removes only this track from the overlay, then invalidates the map so the line disappears
     * before the sheet closes.
     */
    private fun onHideClick(v: View) {
        val mapActivity = activity as TileMapActivity
        val overlayManager = mapActivity.getOverlayManager()
        overlayManager?.getTrackOverlay()
            ?.removeTracks(longArrayOf(trackId))
        mapActivity.mapView.invalidate()
        closeSheet()
    }

    private fun onStyleClick(v: View) {
        val intent = Intent(activity, V11TrackStylePreferenceActivity::class.java)
        intent.putExtra("trackId", trackId)
        startActivity(intent)
    }

    private fun onEditClick(v: View) {
        DialogHelper.showDialogIfAlive(activity, TrackEditFragment().apply {
            arguments = Bundle().apply {
                putLong("track_id", trackId)
            }
        })
    }

    /**
     * Left empty: additions never change the track shown here.
     */
    override fun onItemsAdded(type: MapUpdateListener.ItemType, ids: LongArray) {
    }

    /**
     * A removal batch that contains the shown track triggers a reload; if no info comes back,
     * loadTrack leaves the views as they are.
     */
    override fun onItemsRemoved(type: MapUpdateListener.ItemType, ids: LongArray) {
        val ctx = context ?: return
        if (type == MapUpdateListener.ItemType.TRACK && isAdded) {
            if (ids.contains(trackId)) {
                loadTrack(ctx, trackId)
            }
        }
    }

    fun loadTrack(ctx: Context, trackId: Long) {
        // Runs on Main so the views can be set after the IO lookup; the scope is not tied to the
        // fragment, so the result is dropped once the fragment is no longer added.
        CoroutineScope(Dispatchers.Main).launch {
            val info = withContext(Dispatchers.IO) {
                trackManager.getTrackInfo(trackId)
            }
            // The fragment may have been removed while the IO lookup ran, so the view writes below
            // are skipped in that case.
            if (!isAdded) return@launch
            if (info != null) {
                val overlayManager = (activity as TileMapActivity).getOverlayManager()
                overlayManager?.getTrackOverlay()?.let { trackOverlay ->
                    mapLegendView.setLineColor(trackOverlay.getTrackColor(trackId))
                    mapLegendView.invalidate()
                }
                tvName.text = info.label
                tvDesc.setStringOrHide(info.getDescription())
                tvActivity.setStringOrHide(info.getLabel3())
                tvDate.text = dateUtils.formatDate(info.getTime())
                tvDistance.text = UnitFormatter.formatDistanceDefault(
                    info.getDistance(),
                    distanceFormatter
                ).formatWithValue(ctx)
                // When the visibility flag is false, the duration view is hidden instead of
                // showing a value.
                if (info.isVisible()) {
                    tvDuration.text = UnitFormatter.formatDuration(
                        info.getDuration(),
                        distanceFormatter
                    ).formatWithValue(ctx)
                } else {
                    tvDuration.visibility = View.GONE
                }
                // The field changes only after a successful load, so a failed lookup keeps the
                // previous id for the buttons and the removal check.
                this@TrackDetailsFragment.trackId = trackId
                // Called only after the views hold the new content.
                scheduleExpand()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()

        // Registers on the shared database instance; onDestroy removes this registration, so the
        // two calls must stay paired.
        trackManager = TrackDatabase.instance(ctx).apply {
            addListener(this@TrackDetailsFragment)
        }
        dateUtils = DateFormatter(ctx)

        // Unregistered in onDestroy, and only when a context is still available there.
        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val result = inflater.inflate(LayoutIds.fragmentTrackDetails, container, false)

        containerPeek = result.findViewById(ViewIds.containerPeek)
        // the peek height depends on the laid out header
        containerPeek.post {
            updatePeekHeight()
        }

        mapLegendView = result.findViewById<MapLegendView>(ViewIds.mapLegendView).also {
            it.type = MapLegendView.MapLegendType.LINE
        }

        tvName = result.findViewById(ViewIds.tvName)
        tvDesc = result.findViewById(ViewIds.tvDesc)

        tvActivity = result.findViewById(ViewIds.tvActivity)

        tvDate = result.findViewById(ViewIds.tvDate)
        tvDistance = result.findViewById(ViewIds.tvDistance)
        tvDuration = result.findViewById(ViewIds.tvDuration)

        result.findViewById<Button>(ViewIds.btDetails)
            .setOnClickListener { v -> onDetailsClick(v) }
        result.findViewById<Button>(ViewIds.btEdit)
            .setOnClickListener { v -> onEditClick(v) }
        result.findViewById<Button>(ViewIds.btExport)
            .setOnClickListener { v -> onExportClick(v) }
        result.findViewById<Button>(ViewIds.btStyle)
            .setOnClickListener { v -> onStyleClick(v) }
        result.findViewById<Button>(ViewIds.btHide)
            .setOnClickListener { v -> onHideClick(v) }

        val arguments = arguments
        // A null arguments bundle gives -1. A bundle without the key gives 0, because
        // Bundle.getLong defaults to 0.
        val trackId = arguments?.getLong("trackId") ?: -1

        val ctx = requireContext()
        // Started only after every view field is bound, because loadTrack writes to all of them.
        loadTrack(ctx, trackId)

        return result
    }

    override fun onDestroy() {
        trackManager.removeListener(this@TrackDetailsFragment)
        context?.let { ctx ->
            PreferenceManager.getDefaultSharedPreferences(ctx).unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    /**
     * Only the colour and line width keys change the legend. Any other key returns before the
     * redraw.
     */
    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        if (sp == null || key == null) return
        when (key) {
            "pref_track_style_color" -> {
                // If the stored colour is missing, the legend keeps its current colour.
                mapLegendView.setLineColor(sp.getInt(key, mapLegendView.getLineColor()))
            }
            "pref_track_style_line_width_int" -> {
                mapLegendView.setLineWidth(TrackStylePrefs.getTrackLineWidth(requireContext(), sp))
            }
            else -> return
        }
        // postInvalidate queues a redraw and works from any thread.
        mapLegendView.postInvalidate()
    }

    /**
     * Once laid out, a 120 px header plus the extra dimension gives the peek. Before layout, the
     * default dimension is used alone.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            resources.getDimensionPixelSize(DimenResIds.peekHeightExtra) + containerPeek.height
        } else {
            resources.getDimensionPixelSize(DimenResIds.peekHeightDefault)
        }
    }

    private fun updatePeekHeight() {
        val ctx = context ?: return
        // Does nothing while the base class has no sheet behaviour.
        sheetBehavior?.peekHeight = getPeekHeight(ctx)
    }
}
