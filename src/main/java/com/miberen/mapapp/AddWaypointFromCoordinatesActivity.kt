/*
 * Lets the user type a location in one of several coordinate formats, converts it to
 * latitude/longitude, previews it on a map, and saves it as a new waypoint or moves an existing
 * one there. onCreate builds the list of formats and geographic reference systems, applies the
 * preferred defaults and fills the fields from intent extras. The parse button or the keyboard's
 * done action runs validateInput and then parseCoordinatesAsync, which converts in the background
 * and fills the result pane while address and elevation lookups run. The button's selected state
 * marks a parsed coordinate, so the next click saves; any edit clears it. currentCoordinate is
 * shared by display, saving, the menu and instance state, and changing format or reference system
 * redraws it in the new fields.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.ImageViewWRecycle
import app.geo.CoordinateFormat as CoordTypeInfo
import app.geo.CoordinateFormats
import app.geo.DialogHelper
import app.geo.GridPosition
import app.geo.LocationFactory
import app.geo.Logger
import app.geo.MgrsConverter
import app.geo.NetworkUtils
import app.geo.ScreenUtils
import app.geo.DmsAngle as Sexagesimal
import app.geo.UnitFormatter
import app.geo.UtmMgrsConverter
import app.geo.ViewAnimations
import util.ExceptionMessages.getErrorMessage
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import app.dialog2.AlertDialogFragment
import app.dialog2.EnterMultiTextDialogFragment
import geo2.NamedLocation
import geo.search.NominatimReverseGeocoder
import geo.search.ReverseGeocoder
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import app.bulkdownload.WaypointStore
import consentbuilder.ConsentRequestBuilder
import consent.ConsentRequest
import com.miberen.mapapp.LocationFormatter as CoordProvider
import com.miberen.mapapp.CoordFormatFactory as CoordFormatters
import app.bulkdownload.WaypointStore as WaypointManager

/**
 * Create waypoint from known coordinates
 */
class AddWaypointFromCoordinatesActivity : AppCompatActivity(), TextView.OnEditorActionListener,
    TextWatcher, AlertDialogFragment.Callback, EnterMultiTextDialogFragment.EnterMultiTextListener {

    /**
     * a simple coordinate holder.
     */
    private class Coordinate : Parcelable {

        /**
         * the latitude
         */
        val lat: Double

        /**
         * the longitude
         */
        val lon: Double

        /**
         * the cached distance description
         */
        private var cachedDescription: String? = null

        /**
         * Every new coordinate starts with this name. Because it is non-null, the result pane's
         * name field shows it unless projectToLatLon replaced it with the projection's display
         * name.
         */
        var name: String? = "Default_GPS"

        /**
         * Filled by the reverse geocoding callback once a lookup succeeds; buildSuggestions
         * prefers it over a generated name.
         */
        var address: String? = null

        /**
         * Plain constructor; name and address keep their defaults and the description cache starts
         * empty.
         */
        constructor(lat: Double, lon: Double) {
            this.lat = lat
            this.lon = lon
        }

        /**
         * Needed for [Parcelable]
         *
         * @param parcel the parcel
         */
        private constructor(parcel: Parcel) : this(parcel.readDouble(), parcel.readDouble()) {
            // The delegated call reads lat and then lon, and these lines read name and address,
            // matching the write order in writeToParcel. Changing either side alone shifts every
            // later field. The cached description is not parceled and is rebuilt on demand.
            name = parcel.readString()
            address = parcel.readString()
        }

        /**
         * get a short description by the given `context` and the current `lastLocation`
         *
         * @param ctx the [Context]
         * @param lastLocation the [Location] to get the distance to this coordinate
         * @return a short description for this coordinate
         */
        fun describeFrom(ctx: Context, lastLocation: Location): String {
            // The text is built once and cached, so later calls return the first result even if a
            // different lastLocation is passed.
            if (cachedDescription == null) {
                // A Location with an empty provider is used only as the distance target.
                val target = Location("")
                target.latitude = this.lat
                target.longitude = this.lon
                // distanceTo returns meters as a Float, which is widened for the unit formatter.
                val dist = lastLocation.distanceTo(target)
                val text = R.string.distance

                val distance = UnitFormatter.formatDistance(dist.toDouble(), null, null)
                val distanceText = distance.formatWithValue(ctx)
                // Joins the localized "distance" label, ": " and the formatted distance into one
                // line.
                cachedDescription = StringHelper.join(ctx, text, *arrayOf(": ", distanceText))
            }

            // Safe to assert non-null because the branch above assigns the cache whenever it was
            // empty.
            return this.cachedDescription !!
        }

        /**
         * Zero because the parcel carries only primitives and strings, no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The order here (lat, lon, name, address) must match the parcel constructor.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeDouble(lat)
            dest.writeDouble(lon)
            dest.writeString(name)
            dest.writeString(address)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Coordinate> = object : Parcelable.Creator<Coordinate> {

                override fun createFromParcel(`in`: Parcel): Coordinate {
                    return Coordinate(`in`)
                }

                override fun newArray(size: Int): Array<Coordinate?> {
                    return arrayOfNulls(size)
                }

            }
        }
    }

    /**
     * hide the soft keyboard
     */
    private fun hideSoftKeyboard() {
        // Uses the flipper's window token because the focused input sits inside it;
        // HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(inputViewFlipper.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Animated counterpart of showResult; used when parsing fails.
     */
    private fun hideResult(){
        ViewAnimations.circularHide(resultContainer)
    }

    /**
     * the [TextView] used to display the retrieved coordinate for the points.
     */
    private lateinit var coordTV: TextView

    /**
     * the [TextView] used to display the retrieved address for the points.
     */
    private lateinit var adrTV: TextView

    /**
     * [TextView] to show distance
     */
    private lateinit var distTV: TextView

    /**
     * [TextView] to show altitude
     */
    private lateinit var altTV: TextView

    /**
     * Seconds labels, hidden with the seconds fields when the degree/minute format is chosen.
     */
    private lateinit var tvLabelLatSec : TextView

    private lateinit var tvLabelLonSec : TextView

    /**
     * Shows the coordinate's name in the result pane after a parse.
     */
    private lateinit var nameTV: TextView

    /**
     * the current coordinate type to show/parse
     */
    private var coordType: CoordTypeInfo? = null

    /**
     * an optional reference system used for lat/lon input
     */
    private var refSystem: CoordTypeInfo? = null

    /**
     * the predefined lat/lon coordinate type
     */
    private lateinit var latLonCoordType: CoordTypeInfo

    /**
     * the predefined lat/lon deg/min/sec coordinate type
     */
    private lateinit var latLonDmsCoordType: CoordTypeInfo

    /**
     * the predefined utm coordinate type
     */
    private lateinit var utmCoordType: CoordTypeInfo

    /**
     * the predefined mgrs coordinate type
     */
    private lateinit var mgrsCoordType: CoordTypeInfo

    /**
     * the current coordinate to show/save
     */
    private var currentCoordinate: Coordinate? = null

    /**
     * The map preview
     */
    private lateinit var mapPreviewFragment: TileMapPreviewFragment

    /**
     * Draws the preview bitmap with a marker for a parsed coordinate in renderMinimap.
     */
    private lateinit var crosshairRenderer: CrosshairRenderer

    /**
     * Nullable because renderMinimap drops it after an IOException, and later previews are then
     * skipped through the safe call.
     */
    private var previewImageView: ImageViewWRecycle? = null

    /**
     * Converts between latitude/longitude and the EPSG codes that coordinate types keep in their
     * precision field.
     */
    private lateinit var projRegistry: CrsSupport

    /**
     * Reset at the start of each parse and set only by the elevation callback; saving copies
     * elevation into the waypoint only while it is true.
     */
    private var elevationLoaded: Boolean = false

    private var elevation: Float = 0.toFloat()

    /**
     * Non-null when the activity was opened with a waypoint id; saving then moves this waypoint
     * instead of creating one.
     */
    private var editWaypoint: NamedLocation? = null

    /**
     * Device location used for the distance line; null when none is known, and the distance is
     * then not shown.
     */
    private var location: Location? = null

    /**
     * [Spinner] to choose the coordinate type (e.g. lat/lon, UTM, MGRS, eastings/northings)
     */
    private lateinit var coordFormatSpinner: Spinner

    /**
     * [Spinner] to choose the reference system for the lat/lon input
     */
    private lateinit var latLonRefSystemSpinner: Spinner

    /**
     * Pages used by updateInputView: 0 decimal lat/lon, 1 zone/easting/northing, 2 MGRS, 3
     * degrees/minutes/seconds, 4 generic, and a plugin type's own index.
     */
    private lateinit var inputViewFlipper: ViewFlipper

    /**
     * fields to enter the coordinate
     */
    private lateinit var utmZoneET: EditText
    /**
     * Each field gets this activity as text watcher, so editing any of them clears the parsed
     * state.
     */
    private lateinit var latET: EditText
    private lateinit var lonET: EditText
    private lateinit var northingET: EditText
    private lateinit var eastingET: EditText
    private lateinit var mgrsET: EditText
    private lateinit var latDegET: EditText
    private lateinit var latMinET: EditText
    private lateinit var latSecET: EditText
    private lateinit var lonDegET: EditText
    private lateinit var lonMinET: EditText
    private lateinit var lonSecET: EditText

    /**
     * Checked means south or west; parsing negates the entered value and display sets them from
     * the sign.
     */
    private lateinit var tbLatNS: ToggleButton
    private lateinit var tbLonEW: ToggleButton

    /**
     * Selected means a valid coordinate is parsed and the next click saves; it is disabled while a
     * parse runs.
     */
    private lateinit var parseButton : FloatingActionButton
    /**
     * Result pane, shown and hidden with circular reveal animations.
     */
    private lateinit var resultContainer : View

    /**
     * common format for decimal coordinates
     */
    private val coordFormat = DecimalFormat("##0.000000", DecimalFormatSymbols(Locale.US))

    /**
     * a list of supported coordinate formats
     */
    private val coordTypes = mutableListOf<CoordTypeInfo>()

    /**
     * Keyed by plugin coordinate type; parseInput looks the current type up here.
     */
    private val pluginCoordTypes = hashMapOf<CoordTypeInfo, Any>()

    /**
     * Stays true unless a geographic EPSG code was found in onCreate; while true the reference
     * spinner is hidden and lat/lon input is not transformed.
     */
    private var noRefSystems = true

    /**
     * Geographic reference systems for lat/lon input; index 0 is EPSG 4326, and spinner positions
     * index this list directly.
     */
    private val refSystems = mutableListOf<CoordTypeInfo>()

    /**
     * -1 means no folder was passed; otherwise it is written into the saved waypoint's lastUsed
     * field.
     */
    private var folderId = -1L

    /**
     * reverse geocode the parsed coordinate
     */
    private val geocodeEnabled = true

    /**
     * look up the elevation of the parsed coordinate
     */
    private val elevationEnabled = true

    /**
     * Created on first use and reused for every UTM parse.
     */
    private val utmConverter by lazy { UtmMgrsConverter() }

    /**
     * Created on first use and reused for MGRS validation and parsing.
     */
    private val mgrsConverter by lazy { MgrsConverter() }

    /**
     * UTM zone parser
     */
    private val utmZonePattern: Pattern by lazy { Pattern.compile("([0-9]{1,2}) *([C-X]{1})") }

    /**
     * One mutable converter shared by all instances; showCoordinates calls setDecimal and then
     * reads degrees, minutes and seconds, so each set must stay paired with its reads.
     */
    private companion object {
        // reusable converter for degree/minute/second values
        private val sexagesimal by lazy { Sexagesimal(0, 0.0, 0.0) }
    }

    /**
     * Scratch output for transformCoords: index 0 holds x (longitude or easting), index 1 holds y
     * (latitude or northing).
     */
    private val projResult = DoubleArray(2)

    /**
     * Output of MGRS parsing: index 0 latitude, index 1 longitude.
     */
    private val mgrsResult = DoubleArray(2)

    /**
     * Initialize this activity.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set before any findViewById below.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_added_parse_coordinates)

        // Needed early because hideSoftKeyboard uses its window token.
        inputViewFlipper = findViewById(R.id.input_view_flipper)

        // Supplies the built-in coordinate types and labels for EPSG codes.
        val coordFactory = CoordinateFormats(this)

        // All four built-in types must exist; a missing one throws here rather than at first use.
        latLonCoordType = coordFactory.findCoordType(CoordTypeInfo.CoordinateType.LatLon)!!
        latLonDmsCoordType = coordFactory.findCoordType(CoordTypeInfo.CoordinateType.LatLonDegMinSec)!!
        utmCoordType = coordFactory.findCoordType(CoordTypeInfo.CoordinateType.UTM)!!
        mgrsCoordType = coordFactory.findCoordType(CoordTypeInfo.CoordinateType.MGRS)!!

        //add the default coordinate parsers (types)
        coordTypes.addAll(coordFactory.coordTypes)

        // check if there is a valid projection for coordinates
        val appComponents = BillingComponentProvider.get(this)
        // Projection support from the app components; used for every reference-system transform in
        // this activity.
        projRegistry = appComponents.resolveProjection(this)
        // May be null, in which case no reference systems or projected formats are added.
        val coordRefSystems = appComponents.epsgCodes()
        if (coordRefSystems != null) {
            for (coordRefSystem in coordRefSystems) {
                val label = coordFactory.projLabel(this, coordRefSystem)
                // Geographic codes become lat/lon reference systems; other codes become extra
                // projected formats in the format spinner.
                if (projRegistry.isGeographic(coordRefSystem)) {
                    // the first entry is the default reference system (epsg:4326)
                    if (refSystems.size == 0) {
                        // Before the first geographic code is added, an EPSG 4326 entry is
                        // inserted so spinner position 0 is that default.
                        refSystems.add(
                            CoordTypeInfo(
                                CoordTypeInfo.CoordinateType.Proj4,
                                coordFactory.projLabel(this, 4326),
                                true, 4326
                            )
                        )
                    }

                    refSystems.add(
                        CoordTypeInfo(
                            CoordTypeInfo.CoordinateType.Proj4,
                            label, true, coordRefSystem
                        )
                    )
                    // At least one geographic system exists, so the reference spinner will be
                    // shown.
                    noRefSystems = false
                } else {
                    // Projected formats are appended after the built-ins, so their spinner
                    // positions follow the built-in ones.
                    coordTypes.add(
                        CoordTypeInfo(
                            CoordTypeInfo.CoordinateType.Proj4,
                            label, false, coordRefSystem
                        )
                    )
                }
            }
        }

        // Submits a consent request with level MUST as both level and fallback, flagged with the
        // result of the license check.
        val consentManager = appComponents.consentManager(this)
        val mode = ConsentRequest.Level.MUST
        val consentRequest = ConsentRequestBuilder()
            .setLevel(mode)
            .setFallbackLevel(mode)
        consentRequest.setLicensed(AppHelper.checkLicense(application))
        consentManager.submitRequest(consentRequest)

        //check default coordinate type
        coordType = coordTypes.get(0)

        // add a click listener to switch the coordinate classes
        coordFormatSpinner = findViewById(R.id.coord_format_spinner)
        // ArrayAdapter shows each type through toString; spinner positions equal indexes into
        // coordTypes.
        coordFormatSpinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item,
            coordTypes
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Spinner reports its initial selection after layout as well, so setCoordType also runs
        // once without user action.
        coordFormatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val item = coordFormatSpinner.getItemAtPosition(position)
                setCoordType(item as CoordTypeInfo)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        latLonRefSystemSpinner = findViewById(R.id.lat_lon_ref_system_spinner)
        // No geographic systems means there is nothing to choose, so the spinner is removed from
        // layout.
        if (noRefSystems) {
            latLonRefSystemSpinner.visibility = View.GONE
        } else {
            latLonRefSystemSpinner.adapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_item,
                refSystems
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            latLonRefSystemSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // The position is used directly as an index into refSystems, which backs this
                    // adapter.
                    val item = refSystems[position]
                    setRefSystem(item)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }

        // Only the last field of each group (longitude, northing, MGRS) gets the editor listener,
        // so done on those fields starts a parse.
        latET = findViewById(R.id.lat_edittext)
        latET.addTextChangedListener(this)
        lonET = findViewById(R.id.lon_edittext)
        lonET.addTextChangedListener(this)
        lonET.setOnEditorActionListener(this)

        utmZoneET = findViewById(R.id.utm_zone_edittext)
        utmZoneET.addTextChangedListener(this)
        northingET = findViewById(R.id.utm_northing_edittext)
        northingET.addTextChangedListener(this)
        northingET.setOnEditorActionListener(this)
        eastingET = findViewById(R.id.utm_easting_edittext)
        eastingET.addTextChangedListener(this)

        mgrsET = findViewById(R.id.mgrs_edittext)
        mgrsET.addTextChangedListener(this)
        mgrsET.setOnEditorActionListener(this)

        latDegET = findViewById(R.id.lat_deg_edittext)
        latDegET.addTextChangedListener(this)
        latMinET = findViewById(R.id.lat_min_edittext)
        latMinET.addTextChangedListener(this)
        latSecET = findViewById(R.id.lat_sec_edittext)
        latSecET.addTextChangedListener(this)
        lonDegET = findViewById(R.id.lon_deg_edittext)
        lonDegET.addTextChangedListener(this)
        lonMinET = findViewById(R.id.lon_min_edittext)
        lonMinET.addTextChangedListener(this)
        lonSecET = findViewById(R.id.lon_sec_edittext)
        lonSecET.addTextChangedListener(this)

        tvLabelLatSec = findViewById(R.id.tv_degminsec_lat_sec_label)
        tvLabelLonSec = findViewById(R.id.tv_degminsec_lon_sec_label)

        // Touching a hemisphere toggle clears the parsed state; returning false lets the toggle
        // still handle the touch.
        val consumeTouchListener = View.OnTouchListener { v , event->
            onParseTouch(v, event)
        }
        tbLatNS = findViewById(R.id.deg_min_sec_lat_ns_tb)
        tbLatNS.setOnTouchListener(consumeTouchListener)
        tbLonEW = findViewById(R.id.deg_min_sec_lon_ew_tb)
        tbLonEW.setOnTouchListener(consumeTouchListener)

        resultContainer = findViewById(R.id.coords_wiz_bottom_pane)
        nameTV = this.findViewById(R.id.waypoint_name_eb)
        distTV = this.findViewById(R.id.distance_result_tv)
        adrTV = this.findViewById(R.id.address_result_tv)
        coordTV = this.findViewById(R.id.coordinate_result_tv)
        altTV = this.findViewById(R.id.altitude_result_tv)

        // The cast requires the layout's fragment to be a TileMapPreviewFragment.
        mapPreviewFragment = this.supportFragmentManager.findFragmentById(R.id.tile_map_preview) as TileMapPreviewFragment
        // Drawing starts disabled; parseCoordinatesAsync enables it after the first valid
        // coordinate is centered.
        val mapViewInitConfig = mapPreviewFragment.createInitConfig(this)?.apply { doDraw = false }
        if (mapViewInitConfig != null) {
            mapPreviewFragment.applyInitConfig(this, mapViewInitConfig)
        }

        previewImageView = this.findViewById(R.id.tile_preview_img)

        parseButton = findViewById(R.id.act_add_wp_parse_btn)
        // The parse button alternates between parsing and saving through onParseClick.
        parseButton.setOnClickListener { v->onParseClick(v) }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // May be null; it is used only to show the distance.
        location = LocationFactory.currentLocation(this)

        crosshairRenderer = CrosshairRenderer(this)

        // read defaults from the SharedPreferences
        var defCoordType = latLonCoordType
        // The stored format preference picks the initial format; unknown values keep decimal
        // lat/lon.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val defCoordFormatPref = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")
        when (defCoordFormatPref) {
            "pref_def_coords_utm" -> {
                // Uses the enum's code as spinner position, which relies on built-ins occupying
                // those positions in coordTypes.
                coordFormatSpinner.setSelection(CoordTypeInfo.CoordinateType.UTM.code)
                defCoordType = utmCoordType
            }
            "pref_def_coords_mgrs" -> {
                coordFormatSpinner.setSelection(CoordTypeInfo.CoordinateType.MGRS.code)
                defCoordType = mgrsCoordType
            }
            "pref_def_coords_latlon.dm", "pref_def_coords_latlon.dms" -> {
                // Both degree/minute and degree/minute/second preferences open the
                // degree/minute/second format.
                coordFormatSpinner.setSelection(CoordTypeInfo.CoordinateType.LatLonDegMinSec.code)
                defCoordType = latLonDmsCoordType
            }
        }

        // check if there's a valid defCoordRef
        var defCoordRefSystem: CoordTypeInfo? = null
        // Only read when a reference spinner exists and the user set a preference.
        if (!noRefSystems && prefs.contains("pref_def_coord_ref")) {
            val defCoordRefPref = prefs.getString("pref_def_coord_ref", "epsg:4326")
            // Converts the preference string to an SRS code and selects the first reference system
            // whose code matches; no match keeps the default.
            val defCoordRefId = AppHelper.prefStringToSrsCode(defCoordRefPref!!)

            for ((k , ref) in refSystems.withIndex()){
                if (ref.precision == defCoordRefId) {
                    latLonRefSystemSpinner.setSelection(k)
                    defCoordRefSystem = ref
                    break
                }
            }
        }

        // Set directly so updateInputView below shows the preferred page before any spinner
        // callback.
        coordType = defCoordType
        refSystem = defCoordRefSystem

        // Switches the input page and reference spinner to the chosen defaults.
        updateInputView()

        val i : Intent? = intent
        if(i != null){
            // Expects a [lat, lon] double array; shorter arrays are ignored.
            if (i.hasExtra("coords.latlon")) {
                val latlon : DoubleArray? = intent.getDoubleArrayExtra("coords.latlon")
                if(latlon != null) {
                    if (latlon.size > 1) {
                        // Fills the fields in the current format and keeps the coordinate, but
                        // does not parse it, so no result pane is shown yet.
                        showCoordinatesSafely(latlon[0], latlon[1])
                        currentCoordinate = Coordinate(latlon[0], latlon[1])
                    }
                }
            }
            // Edit mode: loads the waypoint, renames the screen, fills the fields from its
            // location and parses them so the result shows immediately.
            if (i.hasExtra("wp.id")) {
                val waypointId : Long = i.getLongExtra("wp.id", -1L)
                editWaypoint = WaypointManager.getInstance(this).findWaypoint(waypointId)
                setTitle(R.string.edit_waypoint)
                val locWp = editWaypoint?.location
                if (locWp != null) {
                    showCoordinatesSafely(locWp.latitude, locWp.longitude)
                }
                //show parsed coordinates
                parseInput()
            }
            // Target folder for a new waypoint; -1 keeps the "none" value.
            if (i.hasExtra("folderId")){
                folderId = i.getLongExtra("folderId", -1L)
            }
        }
    }

    /**
     * Wraps showCoordinates so a converter's IllegalArgumentException becomes an error dialog with
     * no negative button instead of a crash; returns false in that case.
     */
    private fun showCoordinatesSafely(lat: Double, lon: Double): Boolean {
        var successful = true
        try {
            showCoordinates(lat, lon)
        } catch (e: IllegalArgumentException) {
            successful = false
            AlertDialogFragment().apply {
                val b = Bundle()
                b.putString("title", this@AddWaypointFromCoordinatesActivity.getString(R.string.error))
                b.putString("msg", getErrorMessage(e))
                b.putBoolean("bt.neg.visible", false)
                arguments = b
                DialogHelper.showDialogIfAlive(this@AddWaypointFromCoordinatesActivity, this)
            }
        }

        return successful
    }

    /**
     * Writes a WGS84 latitude/longitude into the input fields of the current format, transforming
     * into the chosen reference system first where one applies. Does nothing when no format is
     * set.
     */
    private fun showCoordinates(lat: Double, lon: Double) {
        val coordType = this.coordType ?: return

        when (coordType.type) {
            CoordTypeInfo.CoordinateType.LatLon -> {
                val latCart: String
                val lonCart: String

                // Without a reference system, decimals are written with six places and a dot
                // separator, e.g. 40.5 becomes "40.500000".
                if (noRefSystems || refSystem == null) {
                    latCart = coordFormat.format(lat)
                    lonCart = coordFormat.format(lon)
                } else {
                    // Forward transform from the input's lon/lat into the chosen system; the
                    // result comes back as [lon, lat].
                    projRegistry.transformCoords(
                        refSystem!!.precision, lon, lat, projResult,
                        inverse = false
                    )
                    latCart = coordFormat.format(projResult[1])
                    lonCart = coordFormat.format(projResult[0])
                }

                latET.setText(latCart)
                lonET.setText(lonCart)
            }
            CoordTypeInfo.CoordinateType.LatLonDegMin, CoordTypeInfo.CoordinateType.LatLonDegMinSec ->
            {
                //work with input
                var latDec = lat
                var lonDec = lon

                if (!noRefSystems && refSystem != null) {
                    projRegistry.transformCoords(
                        refSystem!!.precision, lon, lat, projResult,
                        inverse = false
                    )
                    latDec = projResult[1]
                    lonDec = projResult[0]
                }

                // Degree/minute style folds the remainder into fractional minutes;
                // degree/minute/second style keeps separate seconds.
                val sexagesimalType = if (this.coordType!!.type == CoordTypeInfo.CoordinateType.LatLonDegMin)
                    Sexagesimal.DmsStyle.DEGMIN
                else
                    Sexagesimal.DmsStyle.DEGMINSEC

                // Negative degrees check the hemisphere toggle and the field shows the absolute
                // value, so the sign lives only in the toggle.
                sexagesimal.setDecimal(latDec)

                val latDegi = sexagesimal.getDegrees()
                if (0 <=latDegi){
                    tbLatNS.isChecked = false
                    latDegET.setText("$latDegi")
                }else{
                    tbLatNS.isChecked = true
                    latDegET.setText("${Math.abs(latDegi)}")
                }
                //now set min value
                val latMins = sexagesimal.formatMinutes(sexagesimalType)
                latMinET.setText(latMins)
                //now seconds
                val latSec = sexagesimal.formatSeconds()
                latSecET.setText(latSec)

                sexagesimal.setDecimal(lonDec)
                val lonDegi = sexagesimal.getDegrees()
                if (0 <=lonDegi){
                    tbLonEW.isChecked=false
                    lonDegET.setText("$lonDegi")
                }else{
                    tbLonEW.isChecked=true
                    lonDegET.setText("${Math.abs(lonDegi)}")
                }

                val lonMin = sexagesimal.formatMinutes(sexagesimalType)
                lonMinET.setText(lonMin)

                val lonSec = sexagesimal.formatSeconds()
                lonSecET.setText(lonSec)

                // Returns early; the remaining branches and the fall-through end at the same
                // place.
                return
            }
            CoordTypeInfo.CoordinateType.MGRS -> {
                // A separate converter with a space separator is used only for display, leaving
                // the lazy parser untouched.
                val mgrsFormatter = MgrsConverter()
                mgrsFormatter.setSeparator(" ")
                mgrsET.setText(mgrsFormatter.format(lat, lon))
            }
            CoordTypeInfo.CoordinateType.UTM -> {
                // Easting and northing are floored to whole meters, e.g. 500123.7 becomes
                // "500123".
                val utmConverter = UtmMgrsConverter()
                val gridPos = GridPosition()
                utmConverter.formatInto(lat, lon, gridPos)

                utmZoneET.setText(gridPos.getGridCode())
                eastingET.setText(floor(gridPos.easting).toInt().toString())
                northingET.setText(floor(gridPos.northing).toInt().toString())
            }
            // Projected formats use the type's own EPSG code and show eastings/northings with two
            // decimals.
            CoordTypeInfo.CoordinateType.Proj4 -> {
                projRegistry.transformCoords(
                    coordType.precision, lon, lat, projResult,
                    inverse = false
                )

                val df : DecimalFormat
                df = DecimalFormat("##0.00", DecimalFormatSymbols(Locale.US))
                eastingET.setText(df.format(projResult[0]))
                northingET.setText(df.format(projResult[1]))
            }
            else -> return
        }

    }

    /**
     * Null is invalid; latitude must lie within ±85 and longitude within ±180, both inclusive, so
     * 85.0 passes and 85.1 fails.
     */
    private fun isValidCoordinate(coord: Coordinate?): Boolean {
        return (coord != null
                && !(85.0 < coord.lat) && !(-85.0 > coord.lat)
                && !(180.0 < coord.lon) && !(-180.0 > coord.lon))
    }

    /**
     * Clears the parsed state so the next click parses again; returning false passes the touch on.
     */
    private fun onParseTouch(v: View, event: MotionEvent) : Boolean{
        if (parseButton.isSelected)
        {
            parseButton.isSelected = false
        }
        return false
    }

    /**
     * Unselected button validates and parses. Selected button saves: edit mode moves the waypoint
     * and closes, otherwise a rate reminder may take over before the name dialog opens.
     */
    private fun onParseClick(v: View) {
        if (!parseButton.isSelected) {
            onParseRequested()
        }
        else{
            if(editWaypoint != null){
                saveWaypoint()
                finishActivity()
            }else {
                if (AppHelper.maybeShowRateReminder(this)) return
                showSaveDialog(currentCoordinate)
            }
        }
    }

    /**
     * Plugin types only look up their entry here; every other type is parsed from the input fields
     * without a plugin coordinate.
     */
    private fun parseInput() {
        if (coordType?.type == CoordTypeInfo.CoordinateType.Plugin) {
            // plugin coordinate types are not parsed here
            pluginCoordTypes[coordType!!]
        } else {
            parseCoordinatesAsync(null)
        }
    }

    /**
     * Checks the current format's fields and marks errors on them; parsing runs only when this
     * returns true. Requires a current format.
     */
    private fun validateInput(): Boolean {
        when (coordType!!.type) {
            CoordTypeInfo.CoordinateType.LatLon -> {
                // Latitude is limited to ±85 and longitude to ±180, matching isValidCoordinate.
                if (!checkRange(latET, -85.0, 85.0))
                    return false
                if (!checkRange(lonET, -180.0, 180.0))
                    return false
                // After the range checks, the full parse must also succeed; its failure is marked
                // on the latitude field.
                if (null == parseDecimalCoordinate(lonET.text.toString(), latET.text.toString())) {
                    latET.error = getString(R.string.err_invalid_value)
                    return false
                }
                return true
            }
            // Only the degree fields are checked here; minutes and seconds are read leniently
            // during parsing.
            CoordTypeInfo.CoordinateType.LatLonDegMin, CoordTypeInfo.CoordinateType.LatLonDegMinSec -> {
                val lonDegStr = lonDegET.text.toString()

                try {
                    val parsedDeg = Integer.parseInt(lonDegStr)
                    if (!checkRangeValue(lonDegET, parsedDeg.toDouble(), -180.0, 180.0)) {
                        return false
                    }
                    // A negative longitude degree is moved into the toggle, e.g. "-12" becomes
                    // "12" with west checked.
                    if (parsedDeg < 0){
                        tbLonEW.isChecked = true //means West
                        val inv = -parsedDeg
                        lonDegET.setText("${inv}")
                    }
                } catch (e: NumberFormatException) {
                    lonDegET.error = getErrorMessage(e)
                }

                val latDegStr = latDegET.text.toString()
                try {
                    val parsedLatDeg = Integer.parseInt(latDegStr)
                    if (!checkRangeValue(latDegET, parsedLatDeg.toDouble(), -85.0, 85.0)) {
                        return false
                    }
                    // The same sign handling for latitude, checking south.
                    if (parsedLatDeg < 0){
                        tbLatNS.isChecked = true //means South
                        val inv = -parsedLatDeg
                        latDegET.setText("${inv}")
                    }
                } catch (nfe: NumberFormatException) {
                    latDegET.error = getErrorMessage(nfe)
                }
                return true
            }
            // The converter decides validity and supplies the message shown on the field.
            CoordTypeInfo.CoordinateType.MGRS -> {
                val validMGRS = mgrsConverter.isValidMgrs(mgrsET.text.toString())
                mgrsET.error = if (!validMGRS) mgrsConverter.getErrorMessage(this) else null
                return validMGRS
            }
            // Only the zone is checked here; easting and northing are parsed with the zone in
            // parseUtmCoordinate.
            CoordTypeInfo.CoordinateType.UTM -> {
                if (null == parseUtmZone(utmZoneET.text.toString())) {
                    utmZoneET.error = getString(R.string.err_invalid_value)
                    return false
                }
                return true
            }
            // Projected formats need both fields to be numbers; any value is accepted.
            CoordTypeInfo.CoordinateType.Proj4 -> return (checkRange(northingET)
                    && checkRange(eastingET))
            //move on
            CoordTypeInfo.CoordinateType.Plugin -> return true
            else -> return (checkRange(northingET)
                    && checkRange(eastingET))
        }
    }

    /**
     * Default bounds make this a pure number check. Empty text gets the empty-field message, other
     * unparsable text the invalid-value one.
     */
    private fun checkRange(et: EditText, min: Double = -Double.MAX_VALUE, max: Double = Double.MAX_VALUE): Boolean {
        val coordStr = et.text.toString()

        try {
            return checkRangeValue(et, coordStr.toDouble(), min, max)
        } catch (ne: NumberFormatException) {
            et.error = getString(if (coordStr.isEmpty()) R.string.err_empty_field else R.string.err_invalid_value)
            return false
        }

    }

    /**
     * Inclusive bounds; a passing value also clears any earlier error on the field.
     */
    private fun checkRangeValue(et: EditText, d: Double, min: Double, max: Double): Boolean {
        try {
            if (d < min) {
                setFieldError(et, getString(R.string.err_out_of_range))
                return false
            } else if (d > max) {
                setFieldError(et, getString(R.string.err_out_of_range))
                return false
            }
        } catch (ne: NumberFormatException) {
            setFieldError(et, getString(R.string.err_invalid_value))
            return false
        }

        setFieldError(et, null)
        return true
    }

    /**
     * Inside a TextInputLayout the error is shown by the layout under the field; otherwise on the
     * EditText itself.
     */
    private fun setFieldError(et: EditText, msg: String?) {
        val parent = et.parent
        if (null != parent && parent is TextInputLayout)
            parent.error = msg
        else
            et.error = msg
    }

    /**
     * Runs the parse for the current format: locks orientation and disables the button, converts
     * on the Default dispatcher, then on the main thread either shows errors or stores the
     * coordinate, renders the preview, fills the result pane and starts address and elevation
     * lookups. Connectivity is checked once before the conversion starts.
     */
    private fun parseCoordinatesAsync(pluginCoord: Coordinate?) {
        val isOnline = NetworkUtils.isOnline(this)
        val parseCoordType = coordType ?: return

        ScreenUtils.setOrientationLocked(this, true)
        parseButton.isEnabled = false
        adrTV.visibility = View.GONE
        altTV.visibility = View.GONE
        // Cleared so a waypoint saved before the new lookup answers gets no stale altitude.
        elevationLoaded = false
        when (parseCoordType.type) {
            CoordTypeInfo.CoordinateType.MGRS -> mgrsET.error = null
            CoordTypeInfo.CoordinateType.UTM -> utmZoneET.error = null
            else -> {}
        }

        CoroutineScope(Dispatchers.Main).launch {
            val coord = withContext(Dispatchers.Default) {
                when (parseCoordType.type) {
                    CoordTypeInfo.CoordinateType.LatLon -> {
                        val parsed = parseDecimalCoordinate(lonET.text.toString(), latET.text.toString())
                        val ref = refSystem
                        // Lat/lon typed in a chosen reference system are inverse-transformed back
                        // to WGS84, which also names the coordinate after that system.
                        if (parsed != null && !noRefSystems && ref != null) projectToLatLon(ref, parsed.lon, parsed.lat) else parsed
                    }
                    CoordTypeInfo.CoordinateType.LatLonDegMin, CoordTypeInfo.CoordinateType.LatLonDegMinSec -> {
                        val parsed = parseDegMinSecCoordinate(
                            lonDegET.text.toString(), lonMinET.text.toString(), lonSecET.text.toString(),
                            latDegET.text.toString(), latMinET.text.toString(), latSecET.text.toString()
                        )
                        val ref = refSystem
                        if (parsed != null && !noRefSystems && ref != null) projectToLatLon(ref, parsed.lon, parsed.lat) else parsed
                    }
                    CoordTypeInfo.CoordinateType.MGRS -> parseMgrsCoordinate(mgrsET.text.toString())
                    CoordTypeInfo.CoordinateType.UTM -> parseUtmCoordinate(
                        utmZoneET.text.toString(),
                        eastingET.text.toString(),
                        northingET.text.toString()
                    )
                    // parseInput passes null, so plugin types end up on the error path here.
                    CoordTypeInfo.CoordinateType.Plugin -> pluginCoord
                    // Generic formats are not parsed and always take the error path.
                    CoordTypeInfo.CoordinateType.Generic -> null
                    else -> projectToLatLon(
                        parseCoordType,
                        eastingET.text.toString().toDouble(),
                        northingET.text.toString().toDouble()
                    )
                }
            }
            try {
                parseButton.isEnabled = true
                // A coordinate outside ±85 latitude or ±180 longitude is treated like a failed
                // parse.
                if (coord == null || !isValidCoordinate(coord)) {
                    hideResult()
                    val errMsgId = if (coord != null) R.string.error else R.string.err_out_of_range
                    when (parseCoordType.type) {
                        CoordTypeInfo.CoordinateType.MGRS -> mgrsET.error = getString(errMsgId)
                        CoordTypeInfo.CoordinateType.UTM -> utmZoneET.error = getString(errMsgId)
                        else -> {}
                    }
                    parseButton.isSelected = false
                } else {
                    // Stored before the lookups so their callbacks and the save paths see the new
                    // coordinate.
                    currentCoordinate = coord
                    parseButton.isSelected = true

                    // Rendering runs on the IO dispatcher; a null bitmap leaves the previous
                    // preview in place.
                    val bitmap = withContext(Dispatchers.IO) {
                        renderMinimap(coord)
                    }
                    if (bitmap != null) {
                        previewImageView?.setImageBitmap(bitmap)
                    }

                    mapPreviewFragment.centerAndZoom(coord.lat, coord.lon)
                    // Enables drawing that onCreate turned off, now that there is a position to
                    // show.
                    mapPreviewFragment.getMapView(0).setDoDraw(true)
                    hideSoftKeyboard()
                    showResult()
                    parseButton.isEnabled = true

                    if (coord.name != null) {
                        nameTV.text = coord.name
                    }
                    // Shows the coordinate in the current format and reference system.
                    coordTV.text = createCoordFormatter(coordType, refSystem).formatLatLon(coord.lat, coord.lon, " ")

                    val lastLocation = location
                    if (lastLocation != null) {
                        // The first description is cached on the coordinate, so repeated parses of
                        // the same object reuse it.
                        distTV.text = coord.describeFrom(this@AddWaypointFromCoordinatesActivity, lastLocation)
                        distTV.visibility = View.VISIBLE
                    }

                    if (isOnline) {
                        if (geocodeEnabled) {
                            // The callback stores the address on the coordinate, where
                            // buildSuggestions picks it up for the save dialog.
                            ReverseGeocoder.reverseGeocode(this@AddWaypointFromCoordinatesActivity, coord.lat, coord.lon) { address ->
                                if (address != null) {
                                    coord.address = address
                                    adrTV.text = address
                                    adrTV.visibility = View.VISIBLE
                                }
                            }
                        }
                        if (elevationEnabled) {
                            // Reads "height" from the first element of the response's "result"
                            // array; malformed JSON is logged and leaves altitude hidden and
                            // unsaved.
                            MapWebApi.requestAtLatLonAsync(this@AddWaypointFromCoordinatesActivity, coord.lat, coord.lon, { json ->
                                try {
                                    val elev = json.getJSONArray("result").getJSONObject(0)
                                    if (null != elev && elev.has("height")) {
                                        elevation = elev.getDouble("height").toFloat()
                                        elevationLoaded = true
                                        //make visible
                                        altTV.text = getString(R.string.altitude) + ": " + UnitFormatter.formatMeters(elevation.toDouble(), null).formatWithValue(applicationContext)
                                        altTV.visibility = View.VISIBLE
                                    }
                                } catch (e: JSONException) {
                                    Logger.logException(e)
                                }
                            }, ErrorLogListener())
                        }
                    }

                    // Hides the keyboard through the button's window token when an input method is
                    // active.
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (imm.isActive) {
                        imm.hideSoftInputFromWindow(parseButton.windowToken, 0)
                    }
                }
            } finally {
                ScreenUtils.setOrientationLocked(this@AddWaypointFromCoordinatesActivity, true)
            }
            // Recomputes the menu so the save item reflects whether a coordinate now exists.
            invalidateOptionsMenu()
        }
    }

    /**
     * Opens the name/description dialog with suggested texts, one line for the name and two for
     * the description; onMultiTextEntered receives the result. The coordinate must be non-null.
     */
    private fun showSaveDialog(c: Coordinate?) {
        val coord = c!!

        val sugs = buildSuggestions(coord)

        val etDialog = EnterMultiTextDialogFragment()
        val b = Bundle()
        b.putString("title", getString(R.string.add_waypoint))
        // Action code passed to the dialog; onMultiTextEntered does not check it.
        b.putInt("action", 124)
        b.putString("bt.pos.txt", getString(R.string.add))

        b.putStringArray("text.hints", arrayOf(getString(R.string.name), getString(R.string.description)))
        b.putStringArray("text.sugs", arrayOf(sugs.first, sugs.second))
        b.putIntArray("lines", intArrayOf(1, 2))
        etDialog.arguments = b

        DialogHelper.showDialogIfAlive(this, etDialog)
    }

    /**
     * Set the coordinate type for entering the location.
     *
     * @param coordType the new coordinate type
     */
    private fun setCoordType(coordType: CoordTypeInfo) {

        // The page must change before the coordinate is redrawn, so showCoordinates writes into
        // visible fields.
        this.coordType = coordType
        updateInputView()

        // Converts the existing coordinate into the new format's fields; the previous format's
        // fields keep their text.
        currentCoordinate?.run{ showCoordinatesSafely(lat, lon) }
    }

    /**
     * Shows the input page for the current format, focuses its first field, and shows the
     * reference spinner only for types whose enabled flag is set. Requires a current format.
     */
    private fun updateInputView() {
        when (coordType!!.type) {
            CoordTypeInfo.CoordinateType.LatLon -> {
                inputViewFlipper.displayedChild=0
                latET.requestFocus()
            }
            CoordTypeInfo.CoordinateType.LatLonDegMin -> {
                // Both degree formats share page 3 and differ only in whether the seconds fields
                // are visible.
                if (inputViewFlipper.displayedChild != 3)
                    inputViewFlipper.displayedChild = 3
                setSecondsVisible(false)
            }
            CoordTypeInfo.CoordinateType.LatLonDegMinSec -> {
                if (inputViewFlipper.displayedChild != 3)
                    inputViewFlipper.displayedChild = 3
                setSecondsVisible(true)
            }
            CoordTypeInfo.CoordinateType.UTM -> {
                inputViewFlipper.displayedChild=1
                utmZoneET.requestFocus()
            }
            CoordTypeInfo.CoordinateType.MGRS -> {
                inputViewFlipper.displayedChild=2
                mgrsET.requestFocus()
            }
            // Projected entries with the enabled flag are geographic and use the lat/lon page;
            // others use the easting/northing page.
            CoordTypeInfo.CoordinateType.Proj4 -> if (noRefSystems || !coordType!!.enabled) {
                inputViewFlipper.displayedChild=1
                eastingET.requestFocus()
            } else {
                inputViewFlipper.displayedChild=0
                latET.requestFocus()
            }
            CoordTypeInfo.CoordinateType.Plugin -> {
                // Plugin types carry their own page index.
                inputViewFlipper.displayedChild=coordType!!.index
            }
            CoordTypeInfo.CoordinateType.Generic ->inputViewFlipper.displayedChild=4
            else -> if (noRefSystems || !coordType!!.enabled) {
                inputViewFlipper.displayedChild=1
                eastingET.requestFocus()
            } else {
                inputViewFlipper.displayedChild=0
                latET.requestFocus()
            }
        }

        if (!noRefSystems) {
            val vis:Int
            if(coordType!!.enabled && refSystems.size > 0) {
                vis = View.VISIBLE
                if (null != refSystem) {
                    // Relies on equality of the stored reference system with a list entry; an
                    // unmatched one leaves the spinner position unchanged.
                    val index = refSystems.indexOf(refSystem)
                    if (-1 != index)
                        latLonRefSystemSpinner.setSelection(index)
                }
            }else{
                vis = View.GONE
            }
            latLonRefSystemSpinner.visibility = vis
        }

    }

    /**
     * set the reference system
     *
     * @param refSystem the new reference system
     */
    private fun setRefSystem(refSystem: CoordTypeInfo) {
        // Same order as setCoordType: update the page, then redraw the coordinate in the new
        // system.
        this.refSystem = refSystem
        updateInputView()

        currentCoordinate?.run {showCoordinatesSafely(lat, lon)}
    }

    /**
     * To the views with 'seconds' and the labels for seconds
     * visibility.
     *
     * @param visible `true` means make it visible, else hide it
     */
    private fun setSecondsVisible(visible: Boolean) {
        // Hides whole parent containers of the seconds fields as well as the labels; both parents
        // must be ViewGroups.
        val vis = if (visible) View.VISIBLE else View.GONE

        (latSecET.parent as ViewGroup).visibility = vis
        (lonSecET.parent as ViewGroup).visibility = vis

        tvLabelLatSec.visibility = vis
        tvLabelLonSec.visibility = vis

    }

    /**
     * Reveals the result pane with a circular animation.
     */
    private fun showResult() {
        ViewAnimations.circularShow(resultContainer)
    }

    /**
     * Parse a Degree, Minute, Seconds based coordinate
     * and transform it to the equivalent decimal values.
     *
     * @return the coordinate or `null` if it is out of range
     */
    private fun parseDegMinSecCoordinate(
        lonDegString: String, lonMinString: String, lonSecString: String,
        latDegString: String, latMinString: String, latSecString: String
    ): Coordinate? {
        // Missing or unparsable parts count as zero, so "12", "", "" is read as 12 degrees
        // exactly.
        val degi = parseInt(latDegString)
        val mins = parseDouble(latMinString)
        val sec = parseDouble(latSecString)
        val latDeg = Sexagesimal(degi, mins, sec).getDecimalDegrees()
        // The toggle supplies the sign, e.g. a latitude worth 12.5 with south checked becomes
        // -12.5.
        val latRes = if (tbLatNS.isChecked) -latDeg else latDeg //means is South
        // Latitude is checked before longitude is read, so a bad latitude returns null at once.
        if (!isValidLat(latRes)) {
            return null
        }

        val lonDg = parseInt(lonDegString)
        val minutes = parseDouble(lonMinString)
        val seconds = parseDouble(lonSecString)
        val lonDeg = Sexagesimal(lonDg, minutes, seconds).getDecimalDegrees()
        val lonRes = if (tbLonEW.isChecked) -lonDeg else lonDeg // means is West
        return if (isValidLon(lonRes)) Coordinate(latRes, lonRes) else null
    }

    /*
     * parses an integer, returns zero on error
     */
    private fun parseInt(intStr: String): Int {
        // Trims surrounding spaces; any failure, including empty text, yields 0.
        var retval = 0
        try {
            retval = Integer.parseInt(intStr.trim())
        } catch (ignore: NumberFormatException) {
            //ok
        }

        return retval
    }

    /*
     * parses a double, returns zero on error
     */
    private fun parseDouble(doubleStr: String): Double {
        var retval = 0.0

        try {
            // Accepts a comma as decimal separator, e.g. "12,5" becomes 12.5; failures yield 0.
            retval = doubleStr.trim().replace(',', '.').toDouble()
        } catch (ignore: NumberFormatException) {
            //ok
        }

        return retval
    }

    /**
     * parse decimal values for latitude (lat) and longitude (lon).
     *
     * @param lonString the longitude value
     * @param latString the latitude value
     * @return a new [Coordinate] with values from input if valid, `null` otherwise
     */
    private fun parseDecimalCoordinate(lonString: String, latString: String): Coordinate? {
        // Tries plain decimal notation first and then the general sexagesimal parser; if both
        // fail, or the value is out of range, the result is null.
        val lat:Double = try {
            Sexagesimal.parseDecimal(latString).getDecimalDegrees()
        } catch (nfe: NumberFormatException) {
            try {
                Sexagesimal.parse(latString).getDecimalDegrees()
            } catch (nfe2: NumberFormatException) {
                return null
            }
        }
        if (!isValidLat(lat)) return null

        val lon:Double = try {
            Sexagesimal.parseDecimal(lonString).getDecimalDegrees()
        } catch (nfe: NumberFormatException) {
            try {
                Sexagesimal.parse(lonString).getDecimalDegrees()
            } catch (nfe2: NumberFormatException) {
                return null
            }
        }
        if (!isValidLon(lon)) return null

        return Coordinate(lat, lon)
    }

    /**
     * Any exception from the converter is logged and turns into null, which the caller shows as a
     * parse error.
     */
    private fun parseMgrsCoordinate(mgrs: String): Coordinate? {
        try {
            mgrsConverter.parseCoordinate(mgrs, mgrsResult)
            // The converter fills mgrsResult as [lat, lon].
            return Coordinate(mgrsResult[0], mgrsResult[1])
        } catch (nfe: Exception) {
            Logger.logException(nfe)
        }

        return null
    }

    /**
     * Inverse-transforms x/y in the type's EPSG code to WGS84. The result array comes back as
     * [lon, lat], and the coordinate is named after the projection.
     */
    private fun projectToLatLon(coordType: CoordTypeInfo, easting: Double, northing: Double): Coordinate {
        projRegistry.transformCoords(
            coordType.precision, easting, northing, projResult,
            inverse = true
        )
        val result = Coordinate(projResult[1], projResult[0])
        result.name = projRegistry.getDisplayName(this, coordType.precision)

        return result

    }

    /**
     * Rebuilds the input as "zone letter easting northing" separated by spaces, e.g. "32 N 500000
     * 5400000", for the converter; an invalid zone or any converter exception gives null.
     */
    private fun parseUtmCoordinate(utmZone: String, eastingString: String, northingString: String): Coordinate? {
        var result: Coordinate? = null

        val utmZoneParts = parseUtmZone(utmZone)
        if (null != utmZoneParts) {
            try {
                val inputStr: String
                inputStr = utmZoneParts[0] + " " + utmZoneParts[1] + " " + eastingString + " " + northingString
                val dest = DoubleArray(2)
                // A local result array is filled as [lat, lon].
                utmConverter.parseUtm(inputStr, dest)

                result = Coordinate(dest[0], dest[1])
            } catch (nfe: Exception) {
                Logger.logException(nfe)
            }

        }

        return result
    }

    /**
     * parse the string for zone number and zone letter. if string is valid
     * then return an array with 2 elements.
     *
     * @param utmZone combined zone. e.g. 32N
     * @return array with zone number and zone letter or `null`
     */
    private fun parseUtmZone(utmZone: String): Array<String>? {
        // Requires the whole string to be one or two digits, optional spaces and one uppercase
        // letter from C to X, e.g. "32N" gives ["32", "N"] while "32n" gives null.
        val utmMatcher = utmZonePattern.matcher(utmZone)
        return if (utmMatcher.matches() && utmMatcher.groupCount() >= 2) arrayOf<String>(utmMatcher.group(1), utmMatcher.group(2)) else null
    }

    /**
     * Inclusive ±85 bound, the same limit used in validation.
     */
    private fun isValidLat(lat: Double): Boolean {
        return !(lat > 85.0) && !(lat < -85.0)
    }

    /**
     * Inclusive ±180 bound.
     */
    private fun isValidLon(lon: Double): Boolean {
        return !(lon > 180.0) && !(lon < -180.0)
    }

    /**
     * Shared by the parse button and the keyboard's done action; invalid input stops here with
     * errors already shown.
     */
    private fun onParseRequested() {
        val isValid = validateInput()
        if (!isValid)
            return

        parseInput()
    }

    /**
     * values[0] is the name and values[1] the description, in the order of the dialog's hints; a
     * rate reminder may take over instead of saving.
     */
    override fun onMultiTextEntered(actionCode: Int, values: Array<String>, extra: Bundle) {
        //save waypoint
        if (AppHelper.maybeShowRateReminder(this)) return
        saveWaypointAsync(currentCoordinate, values[0], values[1])
    }

    override fun onBackPressed() {
        // Uses the same handling as the toolbar's up button.
        onBackAction()
    }

    /**
     * With no coordinate the screen closes. In edit mode the waypoint is moved and the screen
     * closes. Otherwise, unless the user is always allowed, a save/discard prompt appears and
     * closing waits for its answer.
     */
    private fun onBackAction() {
        if (null != currentCoordinate) {
            if(editWaypoint != null){
                saveWaypoint()
            }
            else if (!AppHelper.isAlwaysAllowed(this)) {
                AlertDialogFragment().apply {
                    val b = Bundle()
                    b.putString("bt.pos.txt", this@AddWaypointFromCoordinatesActivity.getString(R.string.save))
                    b.putString("bt.neg.txt", this@AddWaypointFromCoordinatesActivity.getString(R.string.discard))
                    b.putString("title", this@AddWaypointFromCoordinatesActivity.getString(R.string.unsaved_waypoint))
                    b.putString("msg", this@AddWaypointFromCoordinatesActivity.getString(R.string.unsaved_waypoint_msg))
                    // onDialogResult and onDialogNegative match this action code to the
                    // save/discard prompt.
                    b.putInt("action", 123)
                    arguments = b
                    DialogHelper.showDialogIfAlive(this@AddWaypointFromCoordinatesActivity, this)
                }
                return
            }

        }
        finishActivity()
    }

    /**
     * Called when the navigation back button pressed or when it was saved.
     */
    private fun finishActivity() {
         // Finishes after any shared-element return transition.
         finishAfterTransition()
    }

    /**
     * The positive answer of the unsaved prompt opens the name dialog; dialogs with other codes
     * are ignored.
     */
    override fun onDialogResult(actionCode: Int, data: Intent?) {
        // yes/no dialog
        if (actionCode == 123) {
            currentCoordinate?.run { showSaveDialog(this) }
        }
    }

    /**
     * Discarding closes the screen without saving.
     */
    override fun onDialogNegative(actionCode: Int, data: Intent?) {
        when (actionCode) {
            123 -> finish()
        }
    }

    override fun onDialogNeutral(actionCode: Int) {
    }

    override fun onDialogDismissed(actionCode: Int) {
    }

    /**
     * Adds the save item with id 1, which onPrepareOptionsMenu and onOptionsItemSelected use.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        //save button
        val save = menu.add(Menu.NONE, 1, Menu.NONE, R.string.save)
        save.setIcon(R.drawable.ic_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        // enable or disable the 'save' menu item
        val miSave = menu.findItem(1)
        // Save is only possible once a coordinate exists.
        miSave?.isEnabled = currentCoordinate != null

        return true
    }

    /**
     * Only the done action parses and consumes the event; other actions keep their default
     * handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onParseRequested()
            return true
        }
        return false
    }

    /**
     * Home acts like back; item 1 saves like a second button click but without the rate reminder;
     * item 2 shows the projection definition; item 3 fills the decimal fields with fixed values.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackAction()
                return true
            }
            // save
            1 -> {
                if(currentCoordinate != null) {
                    if (null != editWaypoint) {
                        saveWaypoint()
                        finishActivity()
                    } else {
                        showSaveDialog(currentCoordinate)
                    }
                }
                return true
            }
            // show proj4 definition
            2 -> {
                val d = AlertDialogFragment()
                val b = Bundle()
                b.putBoolean("bt.pos.visible", false)
                b.putString("bt.neg.txt", getString(R.string.close))
                b.putString("title", "Proj4")

                val coordType = coordType
                val msgSB = StringBuilder()
                if (null != coordType) {
                    val proj = CrsSupport.getInstance()
                    // A geographic type with a chosen reference system shows that system's
                    // definition; otherwise the type's own code is used, and -1 means it has none.
                    if (coordType.enabled && null != refSystem) {
                        val name = proj.getDisplayName(applicationContext, refSystem!!.precision)
                        msgSB.append(name).append(":\n")
                        msgSB.append(proj.getProj4String(refSystem!!.precision))
                    } else {
                        if (coordType.precision == -1) {
                            msgSB.append("No proj4 definition for ")
                            msgSB.append(coordType.label)
                        } else {
                            val name = proj.getDisplayName(applicationContext, this.coordType!!.precision)
                            msgSB.append(name).append(":\n")
                            msgSB.append(proj.getProj4String(this.coordType!!.precision))
                        }
                    }
                }

                b.putString("msg", msgSB.toString())
                d.arguments = b
                DialogHelper.showDialogIfAlive(this, d)
                return true
            }
            // fill in a test coordinate
            3 -> {
                this.lonET.setText("-74.044533")
                this.latET.setText("40.689249")
                return true
            }
        }
        return false
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Any text change invalidates the parsed state, so the next click parses again instead of
     * saving.
     */
    override fun afterTextChanged(s: Editable) {
        if (parseButton.isSelected) {
            parseButton.isSelected = false
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // super has already restored the fields' text, so parseInput parses that text again and
        // refreshes the result pane.
        if (savedInstanceState.containsKey("coord")) {
            currentCoordinate = savedInstanceState.getParcelable("coord")
            parseInput()

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only a parsed coordinate is kept; its cached description is dropped and rebuilt later.
        currentCoordinate?.run { outState.putParcelable("coord", this) }
    }

    /**
     * Returns (name, description) for the save dialog. With an address, name is its first part and
     * description the address cut to 32 characters; otherwise a unique waypoint name and the
     * formatted coordinate are used.
     */
    private fun buildSuggestions(coord: Coordinate): Pair<String, String> {
        val name : String
        val location : String

        val address = coord.address
        if (null != address && !address.isBlank()) {
            // Null results from the address helpers become empty strings.
            name = NominatimReverseGeocoder.firstPart(coord.address) ?: ""
            location = NominatimReverseGeocoder.truncateToLength(coord.address, 32) ?: ""
        } else {
            name = WaypointManager.getInstance(this).nextUniqueName("")
            location = createCoordFormatter(coordType, refSystem).formatLatLon(coord.lat, coord.lon, " ")
        }

        return Pair(name, location)
    }

    /**
     * moves the edited waypoint to the current coordinate
     */
    private fun saveWaypoint() {
        // Does nothing outside edit mode or before a coordinate is parsed.
        val waypoint = editWaypoint ?: return
        val coord = currentCoordinate ?: return

        val wpMan = WaypointManager.getInstance(this)
        waypoint.setCoordinates(coord.lat, coord.lon)
        // Stores the change and notifies listeners of the waypoint store.
        wpMan.updateAndNotify(waypoint)
    }


    /**
     * Returns null when rendering fails and drops the preview view so later parses skip it.
     */
    private fun renderMinimap(coordinate: Coordinate): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = crosshairRenderer.renderMarker(coordinate.lat, coordinate.lon)
        } catch (e: IOException) {
            Logger.logException(e)
            previewImageView = null
        }
        return bitmap
    }


    /**
     * Builds a new waypoint stamped with the current time, adds the description only if non-blank,
     * the altitude only if the lookup finished, and the folder only if one was passed, then
     * inserts it.
     */
    private fun saveWaypoint(label: String, coordinate: Coordinate, extraLabel: String? = null): NamedLocation {
        val namedLocation = NamedLocation(label, coordinate.lat, coordinate.lon, System.currentTimeMillis())
        if (!extraLabel.isNullOrBlank()) {
            namedLocation.label2 = extraLabel
        }
        if (elevationLoaded) {
            namedLocation.altitude = elevation
        }
        if (folderId != -1L) {
            namedLocation.lastUsed = folderId
        }
        // Source type value 12 is stored on every waypoint created here.
        namedLocation.sourceType = 12
        val store = WaypointStore.getInstance(this)
        store.insertWaypointRow(namedLocation)
        return namedLocation
    }

    /**
     * Picks the display formatter for the result text. The reference string comes from the chosen
     * system, falling back to "epsg:4326" when none is set or it cannot be converted. Requires a
     * non-null format.
     */
    private fun createCoordFormatter(coordType: CoordTypeInfo?, refSystem: CoordTypeInfo?): CoordProvider {
        var refSys: String? = null
        if (refSystem != null) {
            refSys = AppHelper.srsCodeToPrefString(refSystem.precision)
        }
        if (null == refSys) {
            refSys = "epsg:4326"
        }

        return when (coordType!!.type) {
            CoordTypeInfo.CoordinateType.LatLon -> CoordFormatters.DegreeFormatter(this, refSys)
            CoordTypeInfo.CoordinateType.LatLonDegMin -> CoordFormatters.DegMinFormatter(this, refSys)
            CoordTypeInfo.CoordinateType.LatLonDegMinSec -> CoordFormatters.DegMinSecFormatter(this, refSys)
            CoordTypeInfo.CoordinateType.MGRS -> CoordFormatters.MgrsFormatter()
            CoordTypeInfo.CoordinateType.UTM -> CoordFormatters.UtmFormatter()
            // Projected formats format with their own EPSG code and ignore the reference system.
            CoordTypeInfo.CoordinateType.Proj4 -> {
                val epsgCode = coordType.precision
                CoordFormatters.ProjectedFormatter(this, epsgCode)
            }
            else -> CoordFormatters.DegreeFormatter(this, refSys)
        }
    }

    /**
     * Inserts on the IO dispatcher, then shows a toast with the saved label and closes the screen;
     * a null coordinate does nothing.
     */
    private fun saveWaypointAsync(c: Coordinate?, name: String, remark: String) {
        if (c == null) return

        CoroutineScope(Dispatchers.Main).launch {
            val location = withContext(Dispatchers.IO) {
                saveWaypoint(name, c, remark)
            }

            Toast.makeText(
                this@AddWaypointFromCoordinatesActivity,
                getString(R.string.waypoint_saved, location.label),
                Toast.LENGTH_SHORT
            ).show()

            finish()
        }
    }

    /**
     * Failure listener for the elevation request that only writes the message to the debug log.
     */
    class ErrorLogListener : SignInListener {

        /**
         * The error code is not used; only the message is logged.
         */
        override fun onError(errorCode: SignInListener.SignInError, msg: String?) {
            Logger.logDebug(msg)
        }
    }
}
