/*
 * Runs an app-compat action mode for measuring a path or an area on the map through a
 * MeasureOverlay taken from the activity's overlay manager. onCreateActionMode builds the custom
 * value display, the optional cursor and radio panel and the spot image view, registers itself as
 * the overlay's listener, adds the menu items and may start loading a stored measurement or a set
 * of waypoints. Touch handlers and addPoint forward input to the overlay only while the mode is
 * active, and each change ends in refreshUi, which re-measures into a shared result object,
 * rewrites the texts and invalidates the menu so onPrepareActionMode re-checks the items.
 * Repository reads run on the IO dispatcher and their results are applied on Main.
 * onDestroyActionMode removes the panel and overlay 26 and unlocks the orientation.
 */
package app.map.actionmode

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.view.ActionMode
import app.bulkdownload.MeasurementStore
import app.bulkdownload.ShapeStore
import app.bulkdownload.WaypointStore
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.ExpandableListViewDialogFragment
import app.drawing.objects.GeoObjectHelper
import app.geo.LocationFactory
import app.geo.Logger.logError
import app.geo.Measurement
import app.geo.DialogHelper
import app.geo.ScreenUtils
import app.geo.ShareDialogHelper
import app.geo.UnitFormatter
import app.geo.ViewAnimations
import app.kml.KmlReader2
import app.kml.SaxKmlReader
import app.kml.TrackRecorder
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.DrawableResIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.MapStateProvider
import com.miberen.mapapp.MeasureOverlay
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StoredMeasurementsFragmentActivity
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import com.miberen.mapapp.views.OnScreenCursorsView
import geo2.BoundingBox
import geo2.GeoPoint
import geo2.ShapeItem as StoredMeasurement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.GridPosition
import app.geo.UtmMgrsConverter
import res.DimenRes
import res.StringIds

/**
 * Action mode for measuring paths and areas on the map.
 *
 * @param mapActivity the hosting map activity
 */
class OptionItems(private val mapActivity: MapActivity, private val measurementId: Long = -1, private val wayPointIds: LongArray? = null) :
    ActionMode.Callback,
    MapStateProvider {

    /**
     * Formatting helper handed to every UnitFormatter call here, so the value display and the
     * save-dialog suggestions share the same settings.
     */
    private val formatter = Measurement()
    /**
     * getDimension returns pixels as a float, so each cursor press moves the selected point this
     * many screen pixels, not a fixed map distance.
     */
    private val cursorStep = mapActivity.resources.getDimension(DimenRes.b)
    /**
     * Reused result object: updateValueViews fills it through measure() and buildValueText reads
     * it later, so suggestions show the values of the last refresh rather than a new measurement.
     */
    private val measureResult = MeasureOverlay.Measurement()

    /**
     * `true` if the action mode is active.
     */
    private var active = false

    /*
    Controls the state of the action mode value display state.
     */
    private lateinit var viewSwitcher: ViewSwitcher

    /*
    Text to display length.
     */
    private lateinit var lengthText: TextView

    /*
    Text to display area.
     */
    private lateinit var areaText: TextView

    /*
    Text to display perimeter.
     */
    private lateinit var perimeterText: TextView

    /**
     * Format options for length values
     */
    var lengthUnit: UnitFormatter.FormatOptions? = null

    /**
     * Format options for area values
     */
    var areaUnit: UnitFormatter.FormatOptions? = null

    /*
    For fine positioning of the measurements.
     */
    private var cursorsLayout: View? = null

    /*
    Image view handed to the measure overlay as its spot view.
     */
    private var hintView: ImageView? = null

    /**
     * For fine positioning of the measurements.
     */
    private var cursorsView: OnScreenCursorsView? = null

    private var pathRadio: RadioButton? = null
    private var areaRadio: RadioButton? = null

    /**
     * One-shot flag: set by onShapeKindChanged before it checks a radio from code, cleared by the
     * radio listeners on their next callback.
     */
    private var ignoreCheckChanges = false

    /**
     * Reads the activity's map view each time, so it reflects whatever view the activity holds at
     * the moment of the call.
     */
    override fun getMapView(): TiledMapView
        = mapActivity.mapView

    /**
     * Assigned in onCreateActionMode from overlay id 26; while it is null, menu actions, touch
     * forwarding, loading and value updates all return early or do nothing.
     */
    private var measureModel: MeasureOverlay? = null

    /**
     * Set only by startActionMode; while it is null, refreshUi skips the menu invalidation and
     * finishActionMode does nothing.
     */
    private var actionMode: ActionMode? = null

    /**
     * Storage for measured values.
     */
    private val measurementRepo: MeasurementStore = MeasurementStore.get(mapActivity)

    /*
    For access to the waypoint repo
     */
    private val wayPointRepo: WaypointStore = WaypointStore.get(mapActivity)

    /**
     *
     * @return `true` if the action mode is active; `false` if not
     */
    fun isActive(): Boolean {
        return active
    }

    override fun onShapeKindChanged(type: StoredMeasurement.ShapeKind) {
        // Raises the flag before checking a radio from code, so the radio's change listener skips
        // calling changeType and only the UI is refreshed. The radios exist only when
        // onCreateActionMode added the cursors layout (the view in one grid zone).
        ignoreCheckChanges = true
        when (type) {
            StoredMeasurement.ShapeKind.PATH -> pathRadio?.isChecked = true
            StoredMeasurement.ShapeKind.AREA -> areaRadio?.isChecked = true
        }
        refreshUi()
    }

    /**
     * Picks the display dialog for paths and the options dialog for areas, each with its own
     * request code (4565 or 4566); with no model no dialog opens.
     */
    private fun showUnitDialog() {
        measureModel?.let {
            when (it.type) {
                StoredMeasurement.ShapeKind.PATH -> ShareDialogHelper.showTrackDisplayDialog(mapActivity, 4565)
                StoredMeasurement.ShapeKind.AREA -> ShareDialogHelper.showTrackOptionsDialog(mapActivity, 4566)
            }
        }
    }

    /**
     * Texts are updated first, then the menu is invalidated, which makes the framework call
     * onPrepareActionMode to re-enable undo and redo and re-check item visibility. The direction
     * cursors are shown only while the overlay has a selected point, because nudging works on that
     * point.
     */
    private fun refreshUi() {
        updateValueViews()
        actionMode?.invalidate()
        // enable disable the directions view
        cursorsView?.let { view -> view.visibility = if (measureModel?.selectedPoint != null) View.VISIBLE else View.GONE }
    }

    /**
     * Start this options menu
     */
    fun startActionMode() {
        // Keeps the returned mode for refreshUi and finishActionMode; the framework calls
        // onCreateActionMode during this call, before the field is assigned.
        actionMode = mapActivity.startSupportActionMode(this)
    }

    /**
     * Updates the length/area [TextView]s
     */
    fun updateValueViews() {
        // measureModel is assigned in onCreateActionMode before the lateinit text views, so this
        // early return also keeps them from being read before they exist.
        val model = measureModel ?: return
        // Fills measureResult with the current length and area of the overlay's points.
        model.measure(measureResult)

        // Child 0 of the switcher shows the length text for paths and child 1 shows area and
        // perimeter; the child is reassigned only when it differs from the current one.
        when (model.type) {
            StoredMeasurement.ShapeKind.PATH -> {
                val valueStr = UnitFormatter.formatDistanceDetailed(measureResult.length, lengthUnit, formatter)
                lengthText.text = valueStr.formatWithValue(mapActivity)
                if (viewSwitcher.displayedChild != 0) viewSwitcher.displayedChild = 0
            }

            StoredMeasurement.ShapeKind.AREA -> {
                areaText.text = UnitFormatter.formatArea(measureResult.area, areaUnit, formatter).formatWithValue(mapActivity)
                // Perimeter is the label string followed by the measured length, formatted with
                // the same length unit as the path display.
                perimeterText.text = "${mapActivity.getString(StringRes.N3)}: ${UnitFormatter.formatDistanceDetailed(measureResult.length, lengthUnit, formatter).formatWithValue(mapActivity)}"

                if (viewSwitcher.displayedChild != 1) viewSwitcher.displayedChild = 1
            }
        }
    }

    /**
     * Called when action item clicked.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // Item ids match those added in onCreateActionMode; a handled item returns true and
        // anything else falls through to false.
        when (item.itemId) {
            // Undo and redo refresh only when the overlay reports a change; otherwise the click is
            // reported as not handled.
            1 -> {
                if (measureModel?.undo() == true) {
                    refreshUi()
                    return true
                }
            }

            2 -> {
                if (measureModel?.redo() == true) {
                    refreshUi()
                    return true
                }
            }

            3 -> {
                showUnitDialog()
                return true
            }

            // Turns the points into a polyline group for a path or a polygon group for an area and
            // saves it under the default name string with the type name; the shape list opens only
            // when the save returns an id other than -1.
            10 -> {
                measureModel?.also { measureModel ->
                    val fc = when (measureModel.type) {
                        StoredMeasurement.ShapeKind.PATH -> GeoObjectHelper.createPolylineGroup(mapActivity, measureModel.points)
                        StoredMeasurement.ShapeKind.AREA -> GeoObjectHelper.createPolygonGroup(mapActivity, measureModel.points)
                    }
                    ShapeStore.getInstance(mapActivity).saveFeatureCollection(
                        fc,
                        mapActivity.getString(StringRes.R2),
                        measureModel.getTypeName(mapActivity)
                    ).also { result -> if (result != -1L) mapActivity.startActivity(Intent(mapActivity, ShapeListFragmentActivity::class.java)) }
                }
                return true
            }

            // Opens the stored-measurements list for a result with request code 45764.
            6 -> {
                mapActivity.startActivityForResult(
                    Intent(mapActivity, StoredMeasurementsFragmentActivity::class.java),
                    45764
                )
                return true
            }

            // The target activity class name comes from a string resource and is resolved by
            // reflection; a missing class is only logged and the click still counts as handled.
            4 -> {
                try {
                    val className = mapActivity.getString(StringRes.j4)
                    val cls = Class.forName(className)
                    val intent = Intent(mapActivity, cls)
                    mapActivity.startActivity(intent)
                } catch (e: ClassNotFoundException) {
                    logError(e)
                }
                return true
            }

            // Reads the bundled KML asset into a TrackRecorder and adds every point of the first
            // segment of the first track to the overlay, then centres and zooms the map on their
            // bounding box. first() throws if the recorder holds no track or the track has no
            // segment.
            11 -> {
                mapActivity.mapView?.also { mapView ->
                    // read a kml file
                    val kmlReader: SaxKmlReader = KmlReader2()
                    val trackRecorder = TrackRecorder()
                    kmlReader.readStream(mapActivity, trackRecorder, mapActivity.assets.open("Umriss_BRD.kml"), null)

                    // get the track positions
                    val trackData = trackRecorder.getTracks().first()
                    val trackSegItem = trackData.segments.first()

                    trackSegItem.points?.let { points ->
                        // use the found coordinates to measure some shaping
                        points.forEach { hp ->
                            measureModel?.addPoint(mapView, GeoPoint(hp.latitude, hp.longitude))
                        }
                        val bb = BoundingBox.fromPoints(*points.toTypedArray())
                        mapView.setMapCenter(bb.center())
                        mapActivity.setZoomLevel(mapView.getZoomLevelForBox(bb))
                        mapView.release()
                        refreshUi()
                    }
                }
                return true
            }

            // Opens the name and description dialog; this item is visible only with more than one
            // point (see onPrepareActionMode).
            5 -> {
                showSuggestionDialog()
                return true
            }

            // Opens the waypoint list dialog in mode 1 with request code 2318, passing the current
            // map centre as the location used for ordering.
            12 -> {
                val orderLoc = mapActivity.mapView.getMapCenter()
                val frag = mapActivity.supportFragmentManager.fragmentFactory.instantiate(mapActivity.classLoader, "app.dialog2.WaypointListFragment") as androidx.fragment.app.DialogFragment
                val args = Bundle()
                args.putInt("mode", 1)
                args.putInt("reqCode", 2318)
                args.putParcelable("orderLoc", LocationFactory.fromGeoPoint(orderLoc))
                frag.arguments = args
                DialogHelper.showDialogIfAlive(mapActivity, frag)
            }
        }
        return false
    }

    /**
     * Sets up the overlay, views, listeners and menu in one pass; the load at the end runs last,
     * so it finds the model, the listener and the views already in place.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // The orientation stays locked for the whole mode and is unlocked again in
        // onDestroyActionMode.
        ScreenUtils.setOrientationLocked(mapActivity, true)

        //setup measureModel overlay
        val overlayManager = mapActivity.overlayManager
        // A null result from the lookup leaves measureModel null, and every measuring feature of
        // the mode then becomes a no-op.
        measureModel = overlayManager?.getOverlay(26) as MeasureOverlay?

        val mapView = mapActivity.mapView
        val inflater = mapActivity.layoutInflater

        // the special layout for the upper part
        val layout = inflater.inflate(LayoutIds.resIdLowerG, mapActivity.rootView, false)

        // find the different sub-views in the special layout
        viewSwitcher = layout.findViewById(ResourceIds.resId2131297582)
        lengthText = layout.findViewById(ResourceIds.resId2131297456)
        areaText = layout.findViewById(ResourceIds.resId2131297361)
        perimeterText = layout.findViewById(ResourceIds.resId2131297487)
        // Starts the perimeter text at a zero distance with default options until the first area
        // refresh overwrites it.
        perimeterText.text = UnitFormatter.formatDistanceDetailed(0.0, null, null).formatWithValue(mapActivity)

        // initialize and add the bottom view for fine positioning of the point
        try {
            // Converts the top-left and bottom-right corners of the rectangle to grid positions
            // and adds the cursor panel only when both share a grid code. Any exception inside
            // this block is logged and skips the panel, so cursorsView and both radios stay null.
            val utmConverter = UtmMgrsConverter()
            val visRect = Rect()
            mapView.invalidateRect(visRect)
            val visRectLtLatLon = GeoPoint().also { mapView.screenToLatLon(visRect.left.toFloat(), visRect.top.toFloat(), it) }
            visRectLtLatLon.normalize()
            val visRectRbLatLon = GeoPoint().also { mapView.screenToLatLon(visRect.right.toFloat(), visRect.bottom.toFloat(), it) }
            visRectRbLatLon.normalize()
            val ltGridPos = GridPosition().also { utmConverter.formatGeoPoint(visRectLtLatLon, it) }
            val rbGridPos = GridPosition().also { utmConverter.formatGeoPoint(visRectRbLatLon, it) }
            // display the cursors view only when both corners of the visible area lie in the same grid
            if (ltGridPos.getGridCode() == rbGridPos.getGridCode()) {
                cursorsLayout = inflater.inflate(LayoutIds.resIdLowerE, mapActivity.rootView, false).also { cursorLayout ->
                    cursorsView = cursorLayout.findViewById<OnScreenCursorsView>(ResourceIds.resId2131297010).also { cursorsView ->
                        cursorsView.listener = (object : OnScreenCursorsView.DirectionListener {
                            // Up and Left move by minus cursorStep on y or x and Down and Right by
                            // plus, so each press shifts the selected point one step in screen
                            // pixels before the map is released and the UI refreshed.
                            override fun onDirectionPressed(hitDir: OnScreenCursorsView.Direction) {
                                val measureOverlay = measureModel
                                when (hitDir) {
                                    OnScreenCursorsView.Direction.Up -> measureOverlay?.nudgeSelected(mapView, 0f, -cursorStep)
                                    OnScreenCursorsView.Direction.Down -> measureOverlay?.nudgeSelected(mapView, 0f, cursorStep)
                                    OnScreenCursorsView.Direction.Left -> measureOverlay?.nudgeSelected(mapView, -cursorStep, 0f)
                                    OnScreenCursorsView.Direction.Right -> measureOverlay?.nudgeSelected(mapView, cursorStep, 0f)
                                    else -> {}
                                }
                                mapView.release()
                                refreshUi()
                            }
                        })
                    }

                    // A user check switches the overlay to that shape kind; a check made by
                    // onShapeKindChanged is skipped through ignoreCheckChanges, so the overlay is
                    // not converted twice.
                    pathRadio = cursorLayout.findViewById<RadioButton>(ResourceIds.resId2131296472).also {
                        it.setOnCheckedChangeListener { _, isChecked ->
                            if (!ignoreCheckChanges && isChecked) {
                                measureModel?.changeType(mapView, StoredMeasurement.ShapeKind.PATH)
                                refreshUi()
                            }
                            // Cleared on every check change, checked or not, so the suppression
                            // set in onShapeKindChanged covers a single callback only.
                            ignoreCheckChanges = false
                        }
                    }

                    areaRadio = cursorLayout.findViewById<RadioButton>(ResourceIds.resId2131296471).also {
                        it.setOnCheckedChangeListener { _, isChecked ->
                            if (!ignoreCheckChanges && isChecked) {
                                measureModel?.changeType(mapView, StoredMeasurement.ShapeKind.AREA)
                                refreshUi()
                            }
                            ignoreCheckChanges = false
                        }
                    }

                    // Initially hide the directions view
                    cursorLayout.visibility = View.GONE
                    val bottomView = mapActivity.rootView
                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    bottomView.addView(cursorLayout, params)
                    ViewAnimations.fadeIn(mapActivity, cursorLayout)
                }
            }
        } catch (e: Exception) {
            logError(e)
        }

        // Tapping the value display opens the same unit dialog as menu item 3.
        layout.setOnClickListener {
            showUnitDialog()
        }
        mode.customView = layout

        val r = mapActivity.resources

        // The spot view is built only the first time, because hintView is never cleared, not even
        // in onDestroyActionMode; later modes keep the first view and the overlay's attachment to
        // it.
        if (hintView == null) {
            // spot view for the measure overlay
            val padding = r.getDimensionPixelSize(DimenResIds.dimenIdA)
            val iv = ImageView(mapActivity)
            iv.setBackgroundColor(Color.parseColor("#ffcccccd"))
            iv.visibility = View.GONE
            iv.setPadding(padding, padding, padding, padding)
            // The square side is a third of the smaller screen size; for example 1080 gives (1080
            // / 3.0).toInt() = 360 pixels.
            val size = (ScreenUtils.getMinScreenSize(mapActivity) / 3.0).toInt()
            val ivParams = RelativeLayout.LayoutParams(size, size)
            ivParams.addRule(RelativeLayout.ALIGN_LEFT)
            ivParams.topMargin = r.getDimensionPixelSize(DimenResIds.dimenIdP)
            ivParams.leftMargin = r.getDimensionPixelSize(DimenResIds.dimenIdR)
            mapActivity.rootView.addView(iv, ivParams)

            measureModel?.attachSpotView(iv)
            hintView = iv
        }

        // Registers for shape-kind callbacks, which arrive in onShapeKindChanged and keep the
        // radios in step with the overlay.
        measureModel?.listener = this

        // Undo (1) and redo (2) are always shown as icons; 3, 4, 10 and 12 go to the overflow; 5
        // and 6 use the default placement. onPrepareActionMode and onActionItemClicked rely on
        // these same ids.
        menu.add(0, 1, 0, StringRes.p6).setIcon(DrawableResIds.drawableIdV0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, 2, 0, StringRes.y4).setIcon(DrawableResIds.drawableIdJ0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, 3, 0, StringRes.q6).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 4, 0, StringRes.f4).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 5, 0, StringRes.U4)
        menu.add(0, 6, 0, StringRes.G5)
        menu.add(0, 10, 0, com.miberen.mapapp.R.string.save_as_shape).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 12, 0, StringRes.C).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        mapActivity.hideToolbar()

        mapActivity.hideZoomControlsIfVisible()

        active = true

        // At most one source is loaded, and a measurement id other than -1 wins over waypoint ids.
        // Both loads are asynchronous, so their points arrive after this method has returned.
        when {
            (measurementId != -1L) -> {
                loadMeasurement(measurementId)
            }

            (null != wayPointIds) -> {
                loadWaypoints(wayPointIds)
            }
        }

        return true
    }

    /**
     * Removes the cursor panel and overlay 26 and restores the toolbar and zoom controls; the spot
     * view stays in the root layout.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        cursorsLayout?.also { cursorsLayout ->
            ViewAnimations.fadeOut(mapActivity, cursorsLayout)
            mapActivity.rootView.removeView(cursorsLayout)
        }

        mapActivity.also { mapActivity ->
            mapActivity.overlayManager?.removeOverlay(26)
            mapActivity.showToolbar()
            mapActivity.hideMapDatafields()
            mapActivity.showZoomControls()
        }
        ScreenUtils.setOrientationLocked(mapActivity, false)
        // From here on the touch handlers and hitTestCursor return false, passing every event back
        // to the caller.
        active = false
    }

    /**
     * Runs after each refreshUi through the menu invalidation, so item states follow every point
     * change.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Items 1 and 2 are enabled only while the model reports that undo or redo is possible. A
        // null model disables both.
        menu.findItem(1).isEnabled = measureModel?.canUndo() == true
        menu.findItem(2).isEnabled = measureModel?.canRedo() == true
        // The waypoint item shows only when at least one waypoint is stored, the name dialog (5)
        // only with two or more points, and the stored list (6) only when at least one measurement
        // exists; no model counts as zero points.
        menu.findItem(12).isVisible = wayPointRepo.countAll() > 0
        menu.findItem(5).isVisible = (measureModel?.points?.size ?: 0) > 1
        menu.findItem(6).isVisible = measurementRepo.countMeasurements() > 0
        return true
    }

    /**
     * adds a point to the measurement overlay
     *
     * @param gp        the geo-point on the map
     * @param centerMap if `true`, the map will be centered on [gp]
     */
    fun addPoint(gp: GeoPoint, centerMap: Boolean = true) {
        // Without a model the point is dropped silently, with no refresh and no map move.
        val model = measureModel ?: return
        model.addPoint(mapActivity.mapView, gp)
        refreshUi()

        mapActivity.mapView?.also { mapView ->
            if (centerMap) mapView.setMapCenter(gp)
            mapView.release()
        }
    }

    /**
     * Hit-tests the measure overlay at the given screen position.
     */
    fun hitTestCursor(mapX: Float, mapY: Float): Boolean {
        // Starts a drag only while active and a model exists; otherwise false lets the map handle
        // the touch itself.
        return if (active) measureModel?.startDrag(mapX, mapY, mapView) ?: false else false
    }

    /**
     * Passes a tap to the measure overlay.
     */
    fun handleTouchDown(ev: MotionEvent): Boolean {
        // A tap the overlay consumes triggers a refresh, since it may add or select a point and so
        // changes the values and the cursor visibility.
        if (!active) return false

        measureModel?.also {
            if (it.onTap(ev, mapView)) {
                refreshUi()
                return true
            }
        }
        return false
    }

    /**
     * Passes a drag event to the measure overlay.
     */
    fun handleTouchUp(ev: MotionEvent): Boolean {
        // Every event the overlay consumes returns true, but the UI refreshes only on ACTION_UP;
        // moves in between change the overlay alone.
        if (!active) return false

        val measure = measureModel
        if (measure?.onDrag(ev, mapActivity.mapView) == true) {
            if (ev.action == MotionEvent.ACTION_UP) {
                refreshUi()
            }
            return true
        }
        return false
    }

    /**
     * Use the existing data to create a stored measurement
     * and save it to the database.
     */
    fun saveMeasurement(name: String, desc: String) {
        // Stores the centre of the points' bounding box as the position, the current map zoom, the
        // type value and a copy of the points under id -1. The !! on points throws if the overlay
        // has none.
        val mm = measureModel ?: return
        val repo = MeasurementStore.get(mapActivity)
        val wp = BoundingBox.fromPoints(*mm.points!!.toTypedArray()).center()
        val m = StoredMeasurement(
            -1,
            name,
            desc,
            System.currentTimeMillis(),
            mm.type.value,
            wp.latitude,
            wp.longitude,
            mapView.zoomLevel,
            ArrayList<geo2.GeoPoint2>(mm.points!!)
        )
        repo.insertMeasurement(m)

        // After the insert the user sees a toast, the mode finishes and the stored-measurements
        // list opens.
        Toast.makeText(mapActivity, StringRes.a0, Toast.LENGTH_LONG).show()
        finishActionMode()
        mapActivity.startActivity(Intent(mapActivity, StoredMeasurementsFragmentActivity::class.java))
    }

    /**
     * Finishes this action mode.
     */
    fun finishActionMode() {
        actionMode?.finish()
    }

    /**
     * Parcelable wrapper for a measurement unit, written and read back through Java serialization
     * so the item can travel inside dialog arguments.
     */
    class UnitState(val unit: Measurement.MeasureUnit) : ExpandableListViewDialogFragment.Item() {
        private constructor(parcel: Parcel) : this(parcel.readSerializable() as Measurement.MeasureUnit)

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeSerializable(unit)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<UnitState> = object : Parcelable.Creator<UnitState> {
                override fun createFromParcel(parcel: Parcel): UnitState {
                    return UnitState(parcel)
                }

                override fun newArray(size: Int): Array<UnitState?> {
                    return arrayOfNulls(size)
                }
            }
        }

    }

    /**
     * Removes the stored measurements fragment if it is shown, otherwise finishes the action mode.
     */
    fun closeStoredMeasurements() {
        // Closing the stored-measurements fragment comes first; only when no fragment with that
        // tag exists does the whole mode finish.
        val allMeasurements = mapActivity.supportFragmentManager.findFragmentByTag("stored_measurements")
        if (null != allMeasurements) {
            mapActivity.supportFragmentManager.beginTransaction().remove(allMeasurements).commit()
        } else {
            finishActionMode()
        }
    }

    /**
     * Populate this action mode with waypoints
     *
     * @param wpIDs the IDs of the waypoints
     */
    fun loadWaypoints(wpIDs: LongArray) {
        // The load and the bounding box run on IO; a null list changes nothing. Otherwise the
        // overlay is hidden, its history and points cleared and the waypoints added in order, so
        // undo cannot return to the old shape.
        val waypointRepo = WaypointStore.get(mapActivity)
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                waypointRepo.loadWaypoints(wpIDs)?.let { wpList -> wpList to BoundingBox.fromPoints(*wpList.toTypedArray()) }
            }
            if (result != null) {
                measureModel?.also { measure ->
                    measure.setVisible(false)
                    measure.history.clear()
                    measure.points.clear()

                    result.first.forEach { wp ->
                        measure.addPoint(mapActivity.mapView, wp.point)
                    }

                    measure.setVisible(true)
                }

                refreshUi()

                // Fits the map to the waypoints' bounding box: the zoom is computed first, then
                // the centre is set and the zoom applied.
                mapActivity.mapView?.also { tmv ->
                    val bb = result.second
                    val tc = tmv.getZoomLevelForBox(bb)
                    tmv.setMapCenter(bb.center())
                    mapActivity.setZoomLevel(tc)
                    tmv.release()
                }
            }
        }
    }

    /**
     * Loads the [StoredMeasurement] with the given [id] and adds it to the model.
     */
    fun loadMeasurement(id: Long) {
        // Same flow as loadWaypoints for one stored record: a null result from the IO read changes
        // nothing, and history and points are cleared before the stored points are added.
        val measurementRepo = MeasurementStore.get(mapActivity)
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) { measurementRepo.loadMeasurement(id) }?.also { sm ->
                measureModel?.also { measure ->
                    measure.setVisible(false)
                    measure.history.clear()
                    measure.points.clear()

                    sm.polygon.forEach { geoPoint ->
                        measure.addPoint(mapActivity.mapView, GeoPoint(geoPoint))
                    }

                    // a stored type of 0 is a path, anything else an area
                    val mType = if (sm.pointCount == 0) StoredMeasurement.ShapeKind.PATH else StoredMeasurement.ShapeKind.AREA
                    // The type is set on the overlay before onShapeKindChanged, which then checks
                    // the matching radio with the listener suppressed, so changeType is not called
                    // again.
                    if (mType != measure.type) {
                        measure.type = mType
                        onShapeKindChanged(mType)
                    }
                    measure.setVisible(true)
                }

                refreshUi()

                // The map is centred through the record's minLat and maxLat, and the zoom comes
                // from its style value.
                mapActivity.mapView?.also { mapView ->
                    mapView.centerOn(sm.minLat, sm.maxLat)
                    mapActivity.setZoomLevel(sm.style)
                    mapView.release()
                }
            }
        }
    }

    /**
     * Shows a dialog to enter name and description, prefilled with suggestions.
     */
    private fun showSuggestionDialog() {
        // The dialog gets a title, two field hints and two prefilled suggestions (a position text
        // and the measured values); action 34542 identifies the result when the dialog returns.
        val context = mapActivity
        val appContext = context.applicationContext

        val d = EnterMultiTextDialogFragment()
        Bundle().apply {
            putString("title", appContext.getString(StringRes.U4))
            putStringArray("text.hints", arrayOf(appContext.getString(StringIds.T), appContext.getString(StringRes.C0)))
            putStringArray("text.sugs", arrayOf(
                buildSuggestionText(this@OptionItems, appContext),
                buildValueText(this@OptionItems, appContext)
            ))
            putInt("action", 34542)
            d.arguments = this
        }

        DialogHelper.showDialog(context.supportFragmentManager, d)
    }

    companion object {
        /**
         * Builds the value text from measureResult as it stood at the last refresh; without a
         * model the suggestion is an empty string.
         */
        private fun buildValueText(j: OptionItems, context: Context): String {
            return j.measureModel?.let { measure ->
                when (measure.type) {
                    StoredMeasurement.ShapeKind.PATH -> {
                        val lengthString = UnitFormatter.formatDistanceDetailed(j.measureResult.length, j.lengthUnit, j.formatter)
                        lengthString.formatWithValue(context)
                    }

                    StoredMeasurement.ShapeKind.AREA -> {
                        val areaString = UnitFormatter.formatArea(j.measureResult.area, j.areaUnit, j.formatter)
                        val lengthString = UnitFormatter.formatDistanceDetailed(j.measureResult.length, j.lengthUnit, j.formatter)
                        "${areaString.formatWithValue(context)} / ${j.mapActivity.getString(StringRes.N3)}: ${lengthString.formatWithValue(context)}"
                    }
                }
            } ?: ""
        }

        /**
         * Formats the centre of the points' bounding box with the coordinate format from
         * preferences and a space between parts; with no model or no point list it falls back to
         * the default name string.
         */
        private fun buildSuggestionText(j: OptionItems, context: Context): String {
            return j.measureModel?.points?.let { measuredPoints ->
                val bb = BoundingBox.fromPoints(*measuredPoints.toTypedArray())
                val cp = bb.center()
                val cFormat = CoordFormatFactory.fromPreferences(context)
                cFormat.formatObject(cp, " ")
            } ?: context.getString(StringRes.R2)
        }
    }

}
