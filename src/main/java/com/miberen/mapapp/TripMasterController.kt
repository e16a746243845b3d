/*
 * Shows a configurable set of trip fields, such as speeds, times, coordinates, sun times, a
 * compass, a speed gauge and an elevation profile, and fills them from a bound tracking service.
 * On construction it reads the coordinate format preferences and loads the stored field order, or
 * the config's defaults. It then pairs each configured view with a field id in viewsByType and
 * gives each view its label and style. Each refreshAllViews call copies the binder's values into
 * fields through refreshFromService, then sends each view to a type-specific updater. Context-menu
 * and dialog actions swap or reset fields and set dirty, so that saveFieldOrder writes the order
 * back to the config's own preferences file.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Typeface
import android.location.Location
import android.os.RemoteException
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.bulkdownload.RouteDatabase
import app.geo.BitMaskUtils
import app.geo.GridPosition
import app.geo.LocationFactory
import app.geo.LocationTracker
import app.geo.Logger
import app.geo.Measurement
import app.geo.MgrsConverter
import app.geo.SunTimes
import app.geo.UnitFormatter
import app.geo.UtmMgrsConverter
import app.geo.getErrorMessage
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.AdjustingValueView
import com.miberen.mapapp.views.TargetBearingView
import com.miberen.mapapp.views.LabeledValueView
import com.miberen.mapapp.views.SpeedGaugeView
import core.CoreStrings
import core.ServiceViewIds
import geo2.Orientation
import res.ResStrings
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Binds the trip master field views to the values delivered by the tracking service.
 */
open class TripMasterController(
    ctx: Context,
    inflater: LayoutInflater,
    private var config: FieldsConfig,
    private val clickListener: View.OnClickListener?
) :
    View.OnCreateContextMenuListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Pairs a group heading with its labelled fields; addFieldGroup builds these, sorted by label,
     * for getFieldGroups.
     */
    class FieldGroup(private val name: String, private val tmFields: ArrayList<LabelledField>) {
        fun getName(): String = name
        fun getTmFields(): ArrayList<LabelledField> = tmFields
    }

    /**
     * Holds a display label and its field id, so lists can be sorted by label and still map back
     * to ids.
     */
    class LabelledField(private val label: String, private val fieldId: Int) {
        fun getLabel(): String = label
        fun getFieldId(): Int = fieldId
    }

    /**
     * Orders fields by String.compareTo on the labels, which is case-sensitive and compares code
     * units; for example "ETA" sorts before "Watts", and any uppercase start sorts before a
     * lowercase one.
     */
    private class LabelComparator : Comparator<LabelledField> {
        override fun compare(o1: LabelledField, o2: LabelledField): Int {
            return compareLabels(o1, o2)
        }

        fun compareLabels(lt1: LabelledField, lt2: LabelledField): Int {
            return lt1.getLabel().compareTo(lt2.getLabel())
        }
    }

    companion object {

        const val COLUMN_COUNT = 8

        /**
         * Maps each id to a LabelledField in input order; callers such as addFieldGroup sort the
         * result afterwards.
         */
        private fun buildLabelList(ctx: Context, ids: ArrayList<Int>): ArrayList<LabelledField> {
            val len = ids.size
            val result = ArrayList<LabelledField>()
            for (i in 0 until len) {
                val fieldId = ids[i]
                result.add(LabelledField(labelFor(ctx, fieldId), fieldId))
            }
            return result
        }

        /**
         * Most ids take their label from string resources, a few return fixed English text, the
         * projected coordinate ids ask CrsSupport for a display name, and any other id falls back
         * to the invalid string.
         */
        fun labelFor(ctx: Context, id: Int): String {
            return when (id) {
                1 -> ctx.getString(R.string.speed_now)
                2 -> ctx.getString(R.string.speed_avg_moving)
                3 -> ctx.getString(R.string.speed_avg_total)
                4 -> ctx.getString(R.string.vert_speed)
                5 -> ctx.getString(R.string.field_label_5)
                6 -> ctx.getString(R.string.field_label_6)
                7 -> ctx.getString(R.string.accuracy)
                32 -> ctx.getString(R.string.avg_vert_speed)
                33 -> ctx.getString(R.string.locationtime)
                40 -> ctx.getString(R.string.utm)
                41 -> ctx.getString(R.string.mgrs)
                70 -> ctx.getString(R.string.clock)
                71 -> ctx.getString(R.string.fix_time)
                8 -> ctx.getString(R.string.altitude)
                9 -> ctx.getString(R.string.heading1)
                10 -> ctx.getString(R.string.elapsed_time)
                12 -> ctx.getString(ResStrings.destination)
                // Builds the label from two resources, giving "<average total label>
                // (<qualifier>)"; id 24 follows the same pattern.
                26 -> ctx.getString(R.string.speed_avg_total) + " (" + ctx.getString(R.string.field_qualifier) + ")"
                28 -> ctx.getString(R.string.bearing_degrees)
                14 -> ctx.getString(R.string.distance_to_destination)
                15 -> ctx.getString(R.string.course_to_destination)
                16 -> ctx.getString(R.string.field_label_16)
                18 -> ctx.getString(R.string.compass)
                19 -> ctx.getString(ResStrings.heading2)
                20 -> ctx.getString(R.string.field_label_20)
                21 -> ctx.getString(R.string.heading)
                22 -> ctx.getString(R.string.field_label_22)
                23 -> ctx.getString(R.string.gps_coordinates)
                24 -> ctx.getString(R.string.climb_rate) + " (" + ctx.getString(R.string.field_qualifier) + ")"
                50 -> ctx.getString(ResStrings.sunrise)
                51 -> ctx.getString(ResStrings.sunset)
                52 -> ctx.getString(R.string.message_sunrise_sunset)
                55 -> ctx.getString(R.string.field_label_55)
                56 -> "ETA"
                57 -> "ETR"
                58 -> ctx.getString(R.string.elapsed_moving)
                60 -> "Watts"
                61 -> "Calories"
                62 -> "GPS Status"
                63 -> "#Sat"
                64 -> ctx.getString(R.string.field_label_64)
                // This id list matches the projected-coordinate branches in updateValue,
                // updateViewStyle and getLocationFields, so all four must change together.
                2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 ->
                    CrsSupport.getInstance().getDisplayName(ctx, id)
                else -> ctx.getString(ResStrings.invalid)
            }
        }

    }

    /**
     * Filled by refreshFromService from the binder's maxSpeedAtStart and shown by field 3.
     */
    private var avgSpeed: Double = 0.toDouble()
    private var bearing: Float = 0.toFloat()
    private var orientation: Orientation? = null
    private var verticalSpeed: Float = 0.toFloat()
    private var climbRate: Float = 0.toFloat()

    private var sessionMaxSpeed: Float = 0.toFloat()
    private var acceleration: Float = 0.toFloat()
    private var location: Location? = null

    /**
     * Last coordinates shown; refreshAllViews compares the current location against them to decide
     * hasNewLocation, then updates them.
     */
    private var lastLongitude: Double = 0.toDouble()
    private var lastLatitude: Double = 0.toDouble()
    /**
     * Gates fields 7, 8, 23, 40, 41 and the projected fields, so their text is reformatted only
     * after the position changes and otherwise keeps its last value.
     */
    private var hasNewLocation = false
    /**
     * A value of -1 makes field 10 show "--".
     */
    private var elapsedTime: Long = 0
    private var movingTime: Long = 0
    private var showDistance: Boolean = false
    private var hasElevation: Boolean = false
    private var distanceToDest = 0f
    /**
     * Set together with showDistance in refreshFromService; updateNavView dereferences it whenever
     * showDistance is true.
     */
    private var destinationDistance: Measurement? = null
    private var courseToDestination = 0f
    private var destinationName: String? = null
    private var verticalAccuracy = 0f
    private var elevationScale = 0f
    /**
     * -1 means no route. It is updated only while both the distance flag and the elevation flag
     * are set.
     */
    private var elevationRouteId = -1L
    private var power = 0f
    private var calories = 0f
    private var gpsStatus = 0
    private var satelliteCount = 0

    /**
     * Raw state bits from the binder; showDistance and hasElevation are derived from them by flag
     * tests, and updateNavView applies orientation only while they are non-zero.
     */
    private var serviceFlags: Int = 0
    private var speed: Float = 0.toFloat()
    private var speedAverage: Float = 0.toFloat()
    /**
     * Fields 56 and 57 show "--" while this is null or not valid.
     */
    private var etaState: LocationFix? = null

    /** all field ids that can be placed, extended by the map app specifics */
    private val allFieldIds = arrayListOf(
        1, 2, 3, 22, 4, 23, 40, 41, 7, 8, 9, 28, 10, 33, 24, 26, 12, 14, 15, 16, 32, 19, 18, 50, 51, 52, 71
    )

    /**
     * While this is null, getCompassFields builds its list from the filter on every call; the
     * three lists below behave the same way.
     */
    private val compassFields: ArrayList<Int>? = null

    private val locationFields: ArrayList<Int>? = null
    private val coordConverter = UtmMgrsConverter()
    private val distanceFields: ArrayList<Int>? = null
    private val timeFields: ArrayList<Int>? = null
    private val mgrsConverter: MgrsConverter = MgrsConverter()
    /**
     * Views registered from outside, each with a field id; refreshAllViews updates them after the
     * main views, and the register and unregister calls change them only while holding the map's
     * lock.
     */
    private val viewTags = HashMap<View, Int>()
    private var trackingService: TrackingService.TrackingBinder? = null
    private var dirty = false
    /**
     * Per-view Measurement that holds unit state and is passed to every UnitFormatter call;
     * rebuildViews gives each paired view a fresh one.
     */
    private val viewUnits = HashMap<View, Measurement>()
    /**
     * Built by updateUnitFromConfig from coordFormat and coordRef; it stays null until a field 23
     * view is styled.
     */
    private var coordFormatter: CoordProvider? = null
    /**
     * Resolves the CrsSupport singleton on first use instead of at construction.
     */
    private val unitProviderLazy = lazy { CrsSupport.getInstance() }
    private val unitProvider: CrsSupport
        get() = unitProviderLazy.value

    /**
     * Defaults used until init or onSharedPreferenceChanged reads a stored value.
     */
    private var coordFormat: String = "pref_def_coords_latlon"
    private var coordRef: String = "epsg:4326"

    private val viewFactory: ViewTypeFactory = ViewTypeFactory(inflater)

    private var sunTimes: SunTimes? = null

    /**
     * Field id to view. Insertion order follows the display order, each id maps to one view, and
     * the key set doubles as the set of fields currently shown.
     */
    private var viewsByType: LinkedHashMap<Int, View> = LinkedHashMap()

    /** projected coordinate formatters by field id */
    private val unitFormatters = HashMap<Int, CoordProvider>()

    /**
     * Ordered field ids. Position i belongs to view i of the config, and saveFieldOrder persists
     * this order.
     */
    private val fieldIds = ArrayList<Int>()

    /**
     * The application context is kept rather than ctx, and it is used for every string, preference
     * and database lookup.
     */
    private val appContext: Context = ctx.applicationContext

    /** field ids whose values can be reset by the tracking service */
    private val stationaryFieldIds = listOf(2, 3, 4)

    /**
     * Reusable output object that coordConverter fills on each UTM update.
     */
    private val utmCoord: GridPosition = GridPosition()

    /**
     * Id of the route whose profile data was last loaded into the elevation view.
     */
    private var lastElevationRouteId = -1L

    /**
     * Cache for getFieldGroups; it stays null until the first call.
     */
    private var tmFieldGroups: ArrayList<FieldGroup>? = null

    /**
     * The coordinate preferences must be read before the views are bound, because binding field 23
     * builds coordFormatter from coordFormat and coordRef.
     */
    init {

        // Puts spaces between the MGRS components shown by field 41.
        mgrsConverter.setSeparator(" ")

        // get preferences, use coordinates format from there
        val defPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val format = defPrefs.getString("pref_def_coord_format", "pref_def_coords_latlon")
        if (format != null) {
            coordFormat = format
        }
        val ref = defPrefs.getString("pref_def_coord_ref", "epsg:4326")
        if (ref != null) {
            coordRef = ref
        }
        // From now on, changes to the coordinate format, coordinate reference or compass unit
        // reach onSharedPreferenceChanged.
        defPrefs.registerOnSharedPreferenceChangeListener(this)

        // Adds the app-specific EPSG codes to the pool of placeable ids, so they appear in
        // getHiddenFieldIds and getFieldIds.
        val ext = MapAppSpecificsProvider.getSpecifics(ctx).epsgCodes()
        if (null != ext && ext.isNotEmpty()) {
            for (cv in ext) allFieldIds.add(cv)
        }

        // determine the configuration
        fieldIds.clear()
        // Uses the stored "tm_fields" order if one exists, otherwise the config's defaults.
        fieldIds.addAll(getConfigFields(config))

        // instantiate the views
        rebuildViews(config.getViews(), fieldIds)
        // Each paired view gets its label and style, then the shared click listener on its button.
        for (type in viewsByType.keys) {
            val view = viewsByType[type]
            if (null != view) {
                bindView(view, type)
                bindButtonClick(view)
            } else
                Logger.logDebug("No view found for type $type !!!")
        }
    }

    /**
     * Caches a ProjectedFormatter for the id before updateEpsgValue reads it. It then builds the
     * unit caption from the units, then "/epsg:<code>" or, when no code string exists, "/<datum>";
     * with units "m" and code "X" the caption is "m/epsg:X".
     */
    private fun updateUnitText(c: AdjustingValueView, id: Int) {
        unitProvider.prepareTransform(id)
        if (!unitFormatters.containsKey(id)) {
            unitFormatters[id] = CoordFormatFactory.ProjectedFormatter(appContext, id)
        }
        val sb = StringBuilder()
        val units = unitProvider.getUnitsForCode(id)
        if (units != null) {
            sb.append(units)
        }
        val epsg = unitProvider.epsgToString(id)
        if (epsg != null) {
            if (sb.isNotEmpty()) {
                sb.append("/")
            }
            sb.append("epsg:").append(epsg)
        } else {
            val datum = unitProvider.getDatumName(id)
            if (datum != null) {
                if (sb.isNotEmpty()) {
                    sb.append("/")
                }
                sb.append(datum)
            }
        }
        c.getUnitView()?.text = sb.toString()
    }

    /**
     * Tries to create sun times from the last known location when no tracked location exists yet;
     * styling fields 50 and 51 relies on it.
     */
    private fun lastLocationSunTimes(): SunTimes? {
        val lastLocation = LocationFactory.currentLocation(appContext)
        return if (lastLocation != null) sunTimesFor(lastLocation) else null
    }

    /**
     * Only the first non-null location creates the sun times, and later locations return the same
     * instance.
     */
    private fun sunTimesFor(loc: Location?): SunTimes? {
        // Only the first non-null location creates the sun times. Once set, sunTimes is
        // returned unchanged for any later location.
        if (sunTimes == null && loc != null) {
            sunTimes = SunTimes(loc)
        }
        return sunTimes
    }

    /**
     * Works while holding the view's lock. A gauge only gets the unit label of a formatted zero
     * speed; other views get a label and, if they show values, a style.
     */
    private fun bindView(view: View, type: Int) {
        synchronized(view) {
            if (view is SpeedGaugeView) {
                // physical speedometer
                val m = UnitFormatter.formatSpeed(0.0, viewUnits[view])
                view.setUnitLabel(m.format(appContext))
            } else {
                if (view is LabeledValueView) {
                    updateLabel(view, type)
                }
                if (view is AdjustingValueView) {
                    updateViewStyle(view, type)
                }
            }
        }
    }

    /**
     * Despite the name, this returns true only for fields that the service can reset (ids 2, 3 and
     * 4), which decides whether the context menu offers the remove entry.
     */
    private fun isFieldShown(view: View): Boolean {
        val fieldId = getFieldId(view)
        return isFieldEnabled(fieldId)
    }

    /**
     * Offers every field not currently shown, sorted by label, and replaces the clicked field with
     * the one picked; the -1 means no entry starts out selected.
     */
    private fun onUnitMenuClick(view: View, it: MenuItem): Boolean {
        val builder = AlertDialog.Builder(view.context)
        val fieldId = getFieldId(view)
        builder.setTitle(appContext.getString(R.string.choose_unit_for_x, labelFor(appContext, fieldId)))

        val ids = getHiddenFieldIds()

        val uLabels = ArrayList<LabelledField>()
        for (id in ids) uLabels.add(LabelledField(labelFor(appContext, id), id))
        Collections.sort(uLabels, LabelComparator())
        val labels = arrayOfNulls<String>(uLabels.size)
        for (i in labels.indices) labels[i] = uLabels[i].getLabel()

        builder.setSingleChoiceItems(labels, -1) { dialog, which -> onUnitSelected(uLabels, fieldId, dialog, which) }

        val alert = builder.create()
        alert.show()

        return true
    }

    /**
     * which indexes the sorted uLabels, whose order matches the labels array shown in the dialog.
     */
    private fun onUnitSelected(uLabels: ArrayList<LabelledField>, fieldId: Int, dialog: DialogInterface, which: Int) {
        updateField(fieldId, uLabels[which].getFieldId())
        dialog.dismiss()
    }

    /**
     * Removing a field only sends its reset command; the view stays in place.
     */
    private fun onRemoveMenuClick(view: View, it: MenuItem): Boolean {
        removeField(view)
        return true
    }

    /**
     * The cast requires every field view to contain an ImageButton with the fieldButton id.
     */
    private fun bindButtonClick(view: View) {
        if (null != clickListener) {
            (view.findViewById<View>(ServiceViewIds.fieldButton) as ImageButton).setOnClickListener(clickListener)
        }
    }

    /**
     * Inserts the new view at the old one's index with the old layout params before removing the
     * old view, so the siblings keep their positions. It also swaps the view in the config list,
     * so later rebuilds see the new view.
     */
    @Synchronized
    private fun replaceView(old: View, new: View) {
        val parent = old.parent as ViewGroup
        val index = parent.indexOfChild(old)
        // new view created - copy stuff &  replace it in parent
        new.setId(old.getId())
        new.setBackground(old.getBackground())
        parent.addView(new, index, old.layoutParams)
        parent.removeView(old)
        // restore the button binding
        bindButtonClick(new)
        // The config's view list is changed only while holding its lock, which keeps readers from
        // seeing it half-updated.
        synchronized(config.getViews()) {
            val idx = config.getViews().indexOf(old)
            if (-1 != idx) {
                config.getViews().removeAt(idx)
                config.getViews().add(idx, new)
            }
        }
    }

    private fun removeField(view: View) {
        val id = getFieldId(view)
        sendServiceCommand(id)
    }

    /**
     * The default empty string clears the provider text.
     */
    private fun setBottomLeftTextViewText(c: AdjustingValueView, s: String = "") {
        val v = c.getBottomLeftIconView()
        if (v != null && v is TextView) {
            v.text = s
        }
    }

    private fun setBottomLeftProvider(c: AdjustingValueView, loc: Location) {
        setBottomLeftTextViewText(c, CommonUtils.getProviderName(loc.provider))
    }

    /**
     * Parses a ";"-separated id list, for example "1;8;23" into [1, 8, 23]. A trailing ";" is
     * ignored, and a non-numeric entry throws NumberFormatException.
     */
    private fun parseTmFields(fieldStr: String?): ArrayList<Int> {
        val fieldList = ArrayList<Int>()
        // Only a non-empty string is parsed, so "" yields an empty list and a single id such as
        // "8" yields one entry.
        if (fieldStr != null && fieldStr.isNotEmpty()) {
            val ids = fieldStr.split(Regex(";")).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (id in ids) fieldList.add(Integer.parseInt(id))
        }
        return fieldList
    }

    /**
     * Sets a field's text from the cached service values. Ids with no branch leave the view
     * unchanged, and location-based fields keep their old text when hasNewLocation is false.
     */
    private fun updateValue(id: Int, c: AdjustingValueView) {
        when (id) {
            1 -> c.setValue(UnitFormatter.formatSpeedFull(speed.toDouble(), false, true, viewUnits[c]))
            2 -> {
                // An average of zero or less shows "--" instead of a speed.
                if (speedAverage > 0) {
                    c.setValue(UnitFormatter.formatSpeedFull(speedAverage.toDouble(), false, true, viewUnits[c]))
                } else {
                    c.setValue("--")
                }
            }
            3 -> c.setValue(UnitFormatter.formatSpeed(avgSpeed, viewUnits[c]))
            4 -> c.setValue(UnitFormatter.formatDistanceDefault(verticalSpeed.toDouble(), viewUnits[c]))
            10 -> {
                if (elapsedTime != -1L) {
                    c.setValue(UnitFormatter.formatElapsed(elapsedTime, viewUnits[c]))
                } else {
                    c.setValue("--")
                }
            }
            12 -> c.setValue(destinationName ?: "--")
            15 -> {
                val m = UnitFormatter.formatAngle(courseToDestination, viewUnits[c])
                // Degree results use the value-with-unit text; other angle units are passed on as
                // a measurement.
                if (Measurement.MeasureUnit.DEGREES == m.unit) {
                    c.setValue(m.formatWithValue(appContext))
                } else {
                    c.setValue(m)
                }
            }
            14 -> {
                if (destinationDistance != null) {
                    c.setValue(destinationDistance!!)
                } else {
                    c.setValue("--")
                }
            }
            21 -> c.setValue(UnitFormatter.formatAcceleration(acceleration, viewUnits[c]))
            26 -> c.setValue(UnitFormatter.formatSpeed(sessionMaxSpeed.toDouble(), viewUnits[c]))
            // Accuracy and altitude also show the location's provider name in the bottom-left
            // text.
            7 -> if (hasNewLocation) {
                if (location != null) {
                    c.setValue(UnitFormatter.formatPlusMinus(location!!.accuracy, viewUnits[c]))
                    setBottomLeftProvider(c, location!!)
                } else {
                    c.setValue("--")
                    setBottomLeftTextViewText(c)
                }
            }
            8 -> if (hasNewLocation) {
                if (location != null) {
                    c.setValue(
                        UnitFormatter.formatMeters(location!!.altitude, viewUnits[c])
                    )
                    setBottomLeftProvider(c, location!!)
                } else {
                    c.setValue("--")
                    setBottomLeftTextViewText(c)
                }
            }
            // Fields 9 and 28 show the same bearing, one as a compass point and one in degrees.
            9 -> c.setValue(UnitFormatter.toCompassPoint(bearing))
            28 -> c.setValue(UnitFormatter.formatDegrees(bearing))
            24 -> c.setValue(UnitFormatter.formatDistanceDefault(climbRate.toDouble(), viewUnits[c]))
            60 -> c.setValue(power.roundToInt().toString())
            61 -> c.setValue(calories.roundToInt().toString())
            62 -> c.setValue(gpsStatusText(gpsStatus))
            63 -> c.setValue(satelliteCount.toString())
            58 -> {
                if (movingTime > 0)
                    c.setValue(UnitFormatter.formatElapsed(movingTime, viewUnits[c]))
                else
                    c.setValue("--")
            }
            23 -> {
                if (hasNewLocation) {
                    updateCoordinateValue(c)
                }
            }
            // The sun fields create SunTimes on demand from the tracked location; if none exists
            // yet, the view keeps its current text.
            50 -> {
                if (null == sunTimes) {
                    sunTimesFor(location)
                }
                if (null != sunTimes) {
                    c.setValue(sunTimes!!.getSunriseText())
                }
            }
            51 -> {
                if (null == sunTimes) {
                    sunTimesFor(location)
                }
                if (null != sunTimes) {
                    c.setValue(sunTimes!!.getSunsetText())
                }
            }
            52 -> {
                if (null == sunTimes) {
                    sunTimesFor(location)
                }
                if (null != sunTimes) {
                    updateLatLonArrows(c, sunTimes!!)
                }
            }
            70 -> c.setValue(UnitFormatter.formatTimeOfDay(System.currentTimeMillis(), viewUnits[c]))
            71 -> {
                if (location != null) {
                    c.setValue(UnitFormatter.formatTimeOfDay(location!!.getTime(), viewUnits[c]))
                } else {
                    c.setValue("--")
                }
            }
            33 -> {
                val loc = location
                if (loc != null) {
                    val now = System.currentTimeMillis()
                    // Clamps to zero when the fix time is ahead of the device clock; a fix 2000 ms
                    // in the future gives 0 instead of -2000.
                    val deltaTime = max(now - loc.time, 0L)
                    c.setValue(UnitFormatter.formatElapsed(deltaTime, viewUnits[c]))
                    setBottomLeftTextViewText(c, CommonUtils.getProviderName(loc.provider))
                } else {
                    c.setValue("--")
                    setBottomLeftTextViewText(c)
                }
            }
            32 -> c.setValue(UnitFormatter.formatDistanceWith(verticalAccuracy.toDouble(), false, viewUnits[c]))

            // ETA shows etaState's time as a time of day, while field 57 formats its
            // elapsedRealtime as a duration.
            56 -> {
                if (null != etaState && etaState!!.valid) {
                    c.setValue(UnitFormatter.formatTimeOfDay(etaState!!.time, viewUnits[c]))
                } else {
                    c.setValue("--")
                }
            }

            57 -> {
                if (null != etaState && etaState!!.valid) {
                    c.setValue(UnitFormatter.formatElapsed(etaState!!.elapsedRealtime, viewUnits[c]))
                } else {
                    c.setValue("--")
                }
            }
            40 -> {
                if (hasNewLocation) {
                    updateUtmValue(c)
                }
            }
            41 -> {
                if (hasNewLocation) {
                    updateLocationValue(c)
                }
            }
            // Each projected field formats through the formatter cached for its id by
            // updateUnitText.
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 -> {
                if (hasNewLocation) {
                    updateEpsgValue(c, id)
                }
            }
        }
    }

    /**
     * Loads profile data only when the route id changes and returns without moving the cursor;
     * later calls with the same id only update the cursor and redraw.
     */
    private fun updateElevationProfile(view: ElevationProfileView) {
        if (hasElevation) {
            val routeId = elevationRouteId
            // An elevationRouteId of -1 means none. Profile data is loaded only
            // when the id changes, and that call returns without moving the cursor. Later calls
            // with the same id update only the cursor.
            if (routeId != -1L && routeId != lastElevationRouteId) {
                lastElevationRouteId = routeId
                val store = RouteDatabase.getInstance(appContext)
                // The route must exist in the database; the !! throws otherwise.
                val route = store.getRoute(elevationRouteId)!!
                if (route.tracked) {
                    // The route's avoidTolls flag picks contour data over plain route points.
                    val routePoints: ArrayList<*>? = if (route.avoidTolls) {
                        store.getContour(elevationRouteId)
                    } else {
                        store.getRoutePoints(elevationRouteId)
                    }
                    if (routePoints != null) {
                        view.setData(routePoints, null)
                        return
                    }
                }
                // Returns even when the route is not tracked or has no points, so that call does
                // not move the cursor.
                return
            }
        }
        view.updateCursor(appContext, elevationScale.toDouble())
        view.invalidate()
    }

    /**
     * Shows the target course and distance only while the distance flag is set, then passes the
     * service's orientation when the compass has no sensor listener of its own.
     */
    private fun updateNavView(compass: TargetBearingView) {
        if (showDistance) {
            compass.setCourseToDestination(courseToDestination)
            // Relies on refreshFromService setting destinationDistance whenever showDistance is
            // true.
            compass.setDistanceLabel(destinationDistance!!)
            compass.updateActiveTarget(true)
        } else {
            compass.updateActiveTarget(false)
            compass.invalidate()
        }

        if (!compass.registerSensorListener && serviceFlags != 0) {
            val o = orientation
            if (null != o) {
                compass.setOrientation(o)
                // Checked again after setOrientation, because redrawing is needed only when the
                // view still uses the service's orientation.
                if (!compass.registerSensorListener) {
                    compass.invalidate()
                }
            }
        }
    }

    private fun updateCoordinateValue(c: AdjustingValueView) {
        if (location != null) {
            // Lines are separated by a space; while coordFormatter is null the value is set to
            // null.
            c.setValue(coordFormatter?.formatLocation(location!!, " "))
            setBottomLeftProvider(c, location!!)
        } else {
            c.setValue("--")
            setBottomLeftTextViewText(c)
        }
    }

    /**
     * Empty id lists add no group, and nothing is added while tmFieldGroups is null.
     */
    private fun addFieldGroup(resName: String, ids: ArrayList<Int>) {
        if (ids.size > 0) {
            val labels = buildLabelList(appContext, ids)
            Collections.sort(labels, LabelComparator())
            tmFieldGroups?.add(FieldGroup(resName, labels))
        }
    }

    /**
     * Only field 23 is affected. It rebuilds the formatter from the new preferences and reformats
     * the value, and does nothing until a formatter has been created.
     */
    private fun refreshCoordinates() {
        coordFormatter?.let {
            synchronized(it) {
                val gv = viewsByType[23]
                if (null != gv) {
                    val uView = gv as AdjustingValueView
                    updateUnitFromConfig(uView)
                    updateCoordinateValue(uView)
                }
            }
        }
    }

    /**
     * Pairs views and ids by index up to the shorter list; 6 views and 8 ids pair only the first
     * 6. A view of the wrong class for its id is replaced both in the list and in the layout.
     */
    private fun rebuildViews(views: ArrayList<View>, ids: ArrayList<Int>) {
        viewsByType.clear()
        val len = min(views.size, ids.size)
        for (i in 0 until len) {
            val fieldId = ids[i]
            var v = views[i]
            // The factory's class for the id decides whether the existing view can be reused.
            if (viewFactory.getViewClass(fieldId) != v.javaClass) {
                // view class differs - create & replace current
                val n = viewFactory.createView(appContext, fieldId)
                views[i] = n
                replaceView(v, n)
                v = n
            }
            viewsByType[fieldId] = v
            // Each paired view starts with fresh unit state.
            viewUnits[v] = Measurement()
        }
    }

    /**
     * Get the location fields.
     * If a list of ids to be skipped is given, the field ids in that list will be ignored.
     *
     * @param ignoreIds the list of field ids to be ignored. Wins over the filter list!
     * @return an array list with matching ids.
     */
    private fun getLocationFields(ignoreIds: Set<Int>?): ArrayList<Int> {
        val filter = intArrayOf(
            23, 41, 40, 100000, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992
        )
        // The filter order sets the order of the ids before addFieldGroup sorts them by label.
        return filterFields(locationFields, filter, ignoreIds)
    }

    /**
     * Shows the MGRS text; a location the converter rejects shows the wrong-format message
     * instead.
     */
    private fun updateLocationValue(c: AdjustingValueView) {
        if (location != null) {
            try {
                c.setValue(mgrsConverter.formatLocation(location!!))
                setBottomLeftProvider(c, location!!)
            } catch (e: IllegalArgumentException) {
                c.setValue(appContext.getString(CoreStrings.err_wrong_coord_fmt))
            }

        } else {
            c.setValue("--")
            setBottomLeftTextViewText(c)
        }
    }

    /**
     * Lines are separated by a newline. Without a cached formatter the text is "--", and a
     * conversion error shows the exception's message.
     */
    private fun updateEpsgValue(c: AdjustingValueView, id: Int) {
        if (location != null) {
            try {
                val formatter = unitFormatters[id]
                val coordText = formatter?.formatLocation(location!!, "\n") ?: "--"
                c.setValue(coordText)
                setBottomLeftProvider(c, location!!)
            } catch (e: IllegalArgumentException) {
                c.setValue(e.getErrorMessage(appContext))
            }

        } else {
            c.setValue("--")
            setBottomLeftTextViewText(c)
        }
    }

    /**
     * Backs the motion group in getFieldGroups.
     */
    private fun getCompassFields(ignoreIds: Set<Int>?): ArrayList<Int> {
        val filter =
            intArrayOf(7, 8, 9, 28, 19, 18, 4, 1, 3, 22, 33, 71, 50, 51, 52)

        return filterFields(compassFields, filter, ignoreIds)
    }

    private fun getTimeFields(ignoreIds: Set<Int>?): ArrayList<Int> {
        // Ids missing from allFieldIds are dropped by collectFields, so 31 and 30 appear only if
        // an extension adds them.
        val filter = intArrayOf(14, 15, 16, 12, 31, 32, 30)
        return filterFields(timeFields, filter, ignoreIds)
    }

    private fun getDistanceFields(ignoreIds: Set<Int>?): ArrayList<Int> {
        val filter = intArrayOf(2, 26, 10, 24)
        return filterFields(distanceFields, filter, ignoreIds)
    }

    /**
     * Uses the stored list only when one exists and no ids are to be ignored; otherwise it builds
     * the list from the filter.
     */
    private fun filterFields(prefilteredList: ArrayList<Int>?, filter: IntArray, ignoreIds: Set<Int>?): ArrayList<Int> {
        return if (null == prefilteredList || null != ignoreIds) collectFields(filter, ignoreIds) else prefilteredList
    }

    /**
     * Keeps the filter's order and includes only ids that are placeable and not ignored.
     */
    private fun collectFields(filter: IntArray, ignoreIds: Set<Int>?): ArrayList<Int> {
        val list = ArrayList<Int>()
        for (id in filter) {
            if (!allFieldIds.contains(id)) continue
            if (ignoreIds == null || !ignoreIds.contains(id)) {
                list.add(id)
            }
        }
        return list
    }

    /**
     * Codes other than 0, 1 and 2 show the invalid string.
     */
    private fun gpsStatusText(code: Int): String {
        return when (code) {
            0 -> "Out of service"
            1 -> "Unavailable"
            2 -> "Available"
            else -> appContext.getString(ResStrings.invalid)
        }
    }

    /**
     * Each config keeps its order in its own private preferences file, named by getPrefsName().
     */
    private fun getPrefs(config: FieldsConfig): SharedPreferences {
        // Each config keeps its order in its own preferences file, named by getPrefsName().
        return appContext.getSharedPreferences(config.getPrefsName(), Context.MODE_PRIVATE)
    }

    /**
     * Returns placeable ids that have no view, in pool order.
     */
    private fun getHiddenFieldIds(): ArrayList<Int> {
        val list = ArrayList<Int>()
        val keys = viewsByType.keys
        for (id in allFieldIds) {
            if (!keys.contains(id)) {
                list.add(id)
            }
        }
        return list
    }

    /**
     * Fills one field on two lines: an up arrow before the sunrise text, then a down arrow before
     * the sunset text.
     */
    private fun updateLatLonArrows(c: AdjustingValueView, info: SunTimes) {
        c.setValue("\u2191 " + info.getSunriseText() + "\n\u2193 " + info.getSunsetText())
    }

    /**
     * A missing key falls back to the config defaults, but a stored empty string gives an empty
     * list.
     */
    private fun getConfigFields(config: FieldsConfig): ArrayList<Int> {
        val fieldStr = getPrefs(config).getString("tm_fields", null)
        return if (null == fieldStr) {
            config.getDefaultFields()
        } else {
            parseTmFields(fieldStr)
        }
    }

    /**
     * Resets the unit and value text, makes the value bold and sets wrapping by column span: span
     * 0 wraps, span 1 scrolls on one line with a middle ellipsis, and other spans are left as they
     * are. Then it sets a unit text per field type.
     */
    private fun updateViewStyle(c: AdjustingValueView, type: Int) {
        val unitView = c.getUnitView()
        unitView?.text = ""
        val tv = c.getValueView() as AdjustingTextView
        tv.typeface = Typeface.DEFAULT_BOLD
        when (viewFactory.getColumnSpan(type)) {
            0 -> tv.setHorizontallyScrolling(false)
            1 -> {
                tv.ellipsize = TextUtils.TruncateAt.MIDDLE
                tv.setHorizontallyScrolling(true)
            }
        }
        tv.text = "--"
        when (type) {
            8 -> c.getUnitView()?.text = CommonUtils.getProviderName("gps")
            10 -> {
                unitView?.text = appContext.getString(R.string.unit_delta_time)
                // A typical length of 5 characters tells the view what text length to size for.
                c.setTypicalValueViewTextLength(5)
            }
            23 -> {
                updateUnitFromConfig(c)
                updateCoordinateValue(c)
            }
            33 -> unitView?.text = appContext.getString(R.string.unit_delta_time)
            40 -> {
                c.getUnitView()?.text = "m/WGS84"
                updateUtmValue(c)
            }
            41 -> {
                c.getUnitView()?.text = "m/WGS84"
                updateLocationValue(c)
            }
            50 -> {
                unitView?.text = appContext.getString(R.string.unit_time)
                // No tracked location exists while styling, so the last known location is used
                // instead.
                if (null == sunTimes) {
                    lastLocationSunTimes()
                }
                if (null != sunTimes) {
                    tv.text = sunTimes!!.getSunriseText()
                }
            }
            51 -> {
                unitView?.text = appContext.getString(R.string.unit_time)
                if (null == sunTimes) {
                    lastLocationSunTimes()
                }
                if (null != sunTimes) {
                    tv.text = sunTimes!!.getSunsetText()
                }
            }
            56, 57, 58 -> unitView?.text = appContext.getString(R.string.unit_delta_time)
            60 -> c.getUnitView()?.text = "Watt"
            61 -> c.getUnitView()?.text = "Cals"
            63 -> c.getUnitView()?.text = "#"
            70 -> unitView?.text = appContext.getString(R.string.unit_delta_time)
            71 -> unitView?.text = appContext.getString(R.string.unit_delta_time)
            // The unit text must come first, because updateUnitText creates the cached formatter
            // that updateEpsgValue uses.
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 ->
                try {
                    updateUnitText(c, type)
                    updateEpsgValue(c, type)
                } catch (e: IllegalAccessException) {
                    Logger.logException(e)
                } catch (e: InstantiationException) {
                    Logger.logException(e)
                }
        }
    }

    /**
     * Replaces coordFormatter on each call; the unit text changes only when the format has a name.
     */
    private fun updateUnitFromConfig(c: AdjustingValueView) {
        coordFormatter = CoordFormatFactory.create(appContext, coordFormat, coordRef)
        val label = coordFormatter?.getFormatName(appContext)
        if (null != label) {
            c.getUnitView()?.text = label
        }
    }

    /**
     * Formats "zone latZone easting\nnorthing" with rounded metres; zone 32, latZone U, easting
     * 500000.4 and northing 5400000.6 give "32 U 500000\n5400001".
     */
    private fun updateUtmValue(c: AdjustingValueView) {
        if (location != null) {
            try {
                coordConverter.formatLocation(location!!, utmCoord)
                c.setValue(utmCoord.zoneNumber.toString() + " " + utmCoord.latZone + " " + utmCoord.easting.roundToInt() + "\n" + utmCoord.northing.roundToInt())
                setBottomLeftProvider(c, location!!)
            } catch (e: IllegalArgumentException) {
                c.setValue(appContext.getString(CoreStrings.err_wrong_coord_fmt))
            }

        } else {
            c.setValue("--")
            setBottomLeftTextViewText(c)
        }
    }

    /**
     * Determines if the field offers the remove/ reset entry in its context menu.
     *
     * @param id the field id.
     * @return `true` if the field can be reset by the tracking service.
     */
    fun isFieldEnabled(id: Int): Boolean {
        // Only ids 2, 3 and 4 qualify, which matches the ids sendServiceCommand handles.
        return stationaryFieldIds.contains(id)
    }

    /**
     * Allows to add views that are bound to a specific field type/ id. Calling [refreshAllViews]
     * will update all additional views as well.
     *
     * @param v a view
     * @param id the attached field id.
     */
    fun registerViewTag(v: View, id: Int) {
        // The same view registered again keeps its latest id.
        synchronized(viewTags) {
            viewTags.put(v, id)
        }
    }

    /**
     * Update from id to another, create/ reuse existing field instances. This also handles the "replacement" request for the
     * fields coming from the context menu.
     *
     * @param oldId the old field id.
     * @param newId the new field id.
     */
    @Synchronized
    fun updateField(oldId: Int, newId: Int) {
        // Swapping a field for itself changes nothing and does not mark the order dirty.
        if (oldId == newId) return

        // An old id that is not shown leaves the layout as it is, but the views are still
        // refreshed and the order is still marked dirty.
        val idx = fieldIds.indexOf(oldId) // !!! <-- id means the currently used id!
        if (-1 != idx) {
            fieldIds[idx] = newId
            val old = viewsByType.remove(oldId) // !!! <-- used id...
            if (null != old) {
                val newViewClass = viewFactory.getViewClass(newId)
                // A view of the same class is rebound in place; otherwise a new view replaces it
                // in the layout and in the config list.
                if (old.javaClass == newViewClass) {
                    // both same type - just rebind
                    viewsByType.put(newId, old)
                    bindView(old, newId)
                } else {
                    val n = viewFactory.createView(appContext, newId)
                    replaceView(old, n)
                    viewsByType.put(newId, n)
                    bindView(n, newId)
                }
            } else {
                Logger.logDebug("the used view was null !!!")
            }
        }
        // Setting dirty makes the next saveFieldOrder persist the new order.
        refreshAllViews()
        dirty = true
    }

    /**
     * Sends the reset command that belongs to the given field to the tracking service.
     *
     * @param removeId the field id.
     */
    fun sendServiceCommand(removeId: Int) {
        // Nothing happens before setTrackingService has been called.
        val trackingService = trackingService ?: return

        try {
            // Each resettable field id is mapped to its own reset code; any other id sends
            // nothing.
            when (removeId) {
                2 -> trackingService.resetValues(2)
                3 -> trackingService.resetValues(4)
                4 -> trackingService.resetValues(1)
            }
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
    }

    /**
     * Re-binds the views of the current configuration.
     */
    @Synchronized
    fun syncViews() {
        // Uses the config's default fields, not the stored order, and updates only views whose
        // class differs from their id's view class.
        val views = config.getViews()
        val ids = config.getDefaultFields()
        // Needs a non-empty id list with at least as many ids as views; otherwise the current
        // state is kept.
        if (ids.isEmpty() || ids.size < views.size) return

        // we've got valid state - rebind
        fieldIds.clear()
        fieldIds.addAll(ids)

        rebuildViews(views, ids)
        for (type in viewsByType.keys) {
            bindView(viewsByType[type]!!, type)
        }
        // The order is marked dirty so that saveFieldOrder writes the default order back.
        dirty = true
    }

    /**
     * Handle service changed callback, update all views including viewTags.
     *
     * @param serviceFlags the applied service flags.
     */
    fun onServiceChanged(serviceFlags: Int) {
        // Refreshes every view; the flags argument is not used, since refreshFromService reads the
        // flags from the binder.
        refreshAllViews()
    }

    /**
     * Verifies the given configuration and re-builds the views.
     *
     * @param _config the new configuration.
     */
    @Synchronized
    fun applyConfig(_config: FieldsConfig) {
        // sanity check - count of views given must be same as previous count
        val ids = getConfigFields(_config)

        // The new config must have as many fields as there are views now; otherwise it throws and
        // nothing changes.
        val oldViews = viewsByType.keys
        if (oldViews.size != ids.size) {
            throw IllegalArgumentException("The given configuration does not have the same amount of views (" + oldViews.size + " != " + ids.size + ")!")
        }

        // save the order before changing config
        if (_config.getPrefsName() != config.getPrefsName()) {
            // Saves the current order under the old config's preferences before config is switched
            // below.
            saveFieldOrder()
        }

        val len = ids.size
        val _viewsByType = LinkedHashMap<Int, View>()
        for (i in 0 until len) {
            // Relies on fieldIds being index-aligned with the configured views.
            val currentFieldId = this.fieldIds[i]
            val newFieldId = ids[i]
            val currentView = viewsByType.remove(currentFieldId)

            // Only changed positions are rebound or replaced; with the same id the view is kept
            // without rebinding.
            if (currentFieldId != newFieldId) {
                val newViewClass = viewFactory.getViewClass(newFieldId)
                val view = currentView!!
                if (view.javaClass == newViewClass) {
                    _viewsByType[newFieldId] = view
                    bindView(view, newFieldId)
                } else {
                    val n = viewFactory.createView(appContext, newFieldId)
                    replaceView(view, n)
                    _viewsByType[newFieldId] = n
                    bindView(n, newFieldId)
                }
            } else if (null != currentView) {
                _viewsByType[newFieldId] = currentView
            }
        }

        fieldIds.clear()
        fieldIds.addAll(ids)
        // Swapped in after the loop, so lookups during the loop still use the old map.
        this.viewsByType = _viewsByType
        this.config = _config
        // dirty is cleared, because the new order was just read from the new config's storage.
        dirty = false
    }

    fun setTrackingService(service: TrackingService.TrackingBinder) {
        trackingService = service
    }

    /**
     * Save the trip master fields order.
     */
    fun saveFieldOrder() {
        // Writes only after a change, so repeated calls are cheap.
        if (!dirty) return

        // save to preferences
        val prefs = getPrefs(config)
        val sb = StringBuilder()
        val len = fieldIds.size
        var i = 0
        // Joins the ids with ";" without a trailing separator, which is the inverse of
        // parseTmFields; [1, 8, 23] becomes "1;8;23".
        for (id in fieldIds) {
            sb.append(id.toString())
            if (i < len - 1) sb.append(";")
            i++
        }
        val editor = prefs.edit()
        editor.putString("tm_fields", sb.toString())
        // apply() writes asynchronously; the in-memory value is updated immediately.
        editor.apply()
        dirty = false

    }

    /**
     * Remove the view associated with this view tag if existing.
     *
     * @param v the view.
     */
    fun unregisterViewTag(v: View) {
        synchronized(viewTags) {
            viewTags.remove(v)
        }
    }

    /**
     * Get the list of field ids that can be freely placed in the trip master view (as part of the pool
     * of field ids).
     *
     * @return the list of fields ids.
     */
    fun getFieldIds(): Collection<Int> {
        // Read-only view of the pool, including any codes added in init.
        return Collections.unmodifiableCollection(allFieldIds)
    }

    fun getConfig(): FieldsConfig {
        return config
    }

    /**
     * Get the list of labels categorized in their according group.
     *
     * @param ctx context.
     * @param onlyHidden if `true` only those fields will be returned that are currently hidden.
     * @return a list of field labels.
     */
    fun getFieldGroups(ctx: Context, onlyHidden: Boolean): ArrayList<FieldGroup> {
        // The groups are rebuilt on the first call or whenever onlyHidden is true. The rebuilt
        // list replaces the cache in both cases, so a later call with onlyHidden false returns
        // whatever was cached last.
        if (null == tmFieldGroups || onlyHidden) {
            tmFieldGroups = ArrayList()
            var tmIds: Set<Int>? = null
            if (onlyHidden) {
                // The ids currently shown become the ignore set, so only hidden fields remain.
                tmIds = getFieldIdSet()
            }

            var resName: String

            resName = ctx.getString(R.string.motion)
            addFieldGroup(resName, getCompassFields(tmIds))

            resName = ctx.getString(R.string.distance)
            addFieldGroup(resName, getDistanceFields(tmIds))

            resName = ctx.getString(R.string.tracking) + " / " + ctx.getString(ResStrings.time)
            addFieldGroup(resName, getTimeFields(tmIds))

            resName = ctx.getString(R.string.location)
            addFieldGroup(resName, getLocationFields(tmIds))
        }
        return tmFieldGroups!!
    }

    /**
     * Returns the map's live key set; changes to the shown fields show through it.
     */
    fun getFieldIdSet(): Set<Int> {
        return viewsByType.keys
    }

    fun getViewFactory(): ViewTypeFactory {
        return viewFactory
    }

    /**
     * Pulls the service values first, decides whether the position changed, updates the main views
     * and then the tagged views, and only then records the shown position.
     */
    fun refreshAllViews() {
        refreshFromService()
        val l = location
        // No location, or one at the last shown coordinates, counts as unchanged.
        hasNewLocation = null != l && (l.latitude != lastLatitude || l.longitude != lastLongitude)
        for (type in viewsByType.keys) {
            try {
                updateFieldView(type, viewsByType[type]!!)
            } catch (e: RemoteException) {
                Logger.logException(e)
            }

        }
        if (!viewTags.isEmpty()) {
            for (v in viewTags.keys) {
                try {
                    updateFieldView(viewTags[v]!!, v)
                } catch (e: RemoteException) {
                    Logger.logException(e)
                }

            }
        }
        // Stored only after every view has used the old value in its comparison.
        if (null != l && hasNewLocation) {
            lastLongitude = l.longitude
            lastLatitude = l.latitude
        }
    }

    /**
     * Value views get formatted text. Labeled views hold a compass, gauge or profile in their
     * value view, and bare compass or gauge views are handled directly; any other view is only
     * redrawn.
     */
    protected fun updateFieldView(type: Int, view: View) {
        if (view is AdjustingValueView) {
            updateValue(type, view)
        } else if (view is LabeledValueView) {
            val v = view.getValueView()
            if (v is TargetBearingView) {
                updateNavView(v)
            } else if (v is SpeedGaugeView) {
                updateSpeedView(v)
            } else if (v is ElevationProfileView) {
                updateElevationProfile(v)
            }
        } else if (view is SpeedGaugeView) {
            updateSpeedView(view)
        } else if (view is TargetBearingView) {
            updateNavView(view)
        } else {
            view.invalidate()
        }
    }

    /**
     * Linear search over the shown fields; it returns -1 for a view not paired with any id.
     */
    fun getFieldId(view: View): Int {
        for (type in viewsByType.keys) {
            if (viewsByType[type] == view) {
                return type
            }
        }
        return -1
    }

    /**
     * Copies the binder's values into fields, a no-op without a binder. A RemoteException is
     * logged, and fields read before it keep their new values.
     */
    private fun refreshFromService() {
        try {
            trackingService?.let {
                serviceFlags = it.currentState
                speed = it.currentSpeed
                speedAverage = it.averageSpeed
                avgSpeed = it.maxSpeedAtStart.toDouble()
                sessionMaxSpeed = it.sessionMaxSpeed
                bearing = it.bearing
                orientation = it.filter
                verticalSpeed = it.lengthValue
                climbRate = it.distanceAccumValue
                acceleration = it.currentAcceleration
                location = it.lastLocation
                elapsedTime = it.elapsedTime
                movingTime = it.totalTime
                // The flag test decides showDistance, and refreshFromService reads the destination
                // values only while it holds; otherwise they keep their last values.
                showDistance = BitMaskUtils.hasFlag(serviceFlags, 1536)
                if (showDistance) {
                    distanceToDest = it.distanceValue
                    courseToDestination = it.bearingValue
                    destinationName = it.stopName
                    destinationDistance =
                        UnitFormatter.formatDistanceWith(distanceToDest.toDouble(), false, null)
                    verticalAccuracy = it.routeDistance
                    hasElevation = BitMaskUtils.hasFlag(serviceFlags, 1024)
                    // Route id and scale are read only while the elevation flag also holds.
                    if (hasElevation) {
                        elevationRouteId = it.activeRouteId
                        elevationScale = it.remainingDistance
                    }
                }
            }
        } catch (e: RemoteException) {
            Logger.logException(e)
        }

    }

    /**
     * Compass fields 18 and 19 get an angle unit text. Fields 18, 19, 22 and 64 get an empty
     * label, and every other field gets its labelFor text.
     */
    private fun updateLabel(labeledView: LabeledValueView, id: Int) {
        if (id == 18 || id == 19) {
            labeledView.getUnitView()?.text =
                LocationTracker.formatAngle(appContext, UnitFormatter.compassUnit)
        }
        val label =
            if (id != 18 && id != 19 && id != 22 && id != 64) {
                labelFor(appContext, id)
            } else {
                ""
            }
        labeledView.getLabelView().text = label
    }

    /**
     * Converts the cached speed for the gauge and redraws it.
     */
    private fun updateSpeedView(gauge: SpeedGaugeView) {
        gauge.setSpeed(UnitFormatter.toCurrentSpeed(speed.toDouble()))
        gauge.invalidate()
    }

    /**
     * The choose-unit entry is always offered; the remove entry appears only for fields the
     * service can reset.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        menu.add(0, 349892, 0, StringHelper.getStringWithSuffix(appContext, R.string.choose_unit, "\u2026")).setOnMenuItemClickListener { onUnitMenuClick(v, it) }
        if (isFieldShown(v)) {
            menu.add(0, 349893, 0, R.string.remove_this).setOnMenuItemClickListener { onRemoveMenuClick(v, it) }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Null arguments are ignored.
        if (null == sharedPreferences || null == key) return

        when (key) {
            "pref_def_coord_format" -> {
                // A stored null leaves the current format and returns without refreshing.
                coordFormat = sharedPreferences.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: return
                refreshCoordinates()
            }
            "pref_def_coord_ref" -> {
                coordRef = sharedPreferences.getString("pref_def_coord_ref", "epsg:4326") ?: return
                refreshCoordinates()
            }
            "cb_units_compass_list" -> {
                // Defaults to "10"; a stored non-numeric value throws NumberFormatException.
                val newCompassIdx = sharedPreferences.getString(key, "10")?.toInt() ?: 10
                // Updates the angle unit text of fields 19, 18 and 15 when they are shown as
                // labeled views with a unit view.
                for (fieldId in arrayListOf(19, 18, 15)) {
                    val v = viewsByType[fieldId]
                    if (null != v && v is LabeledValueView) {
                        val unitView = v.getUnitView() ?: continue
                        unitView.text = LocationTracker.formatAngle(appContext, newCompassIdx)
                    }
                }
            }
        }
    }

}
