/*
 * Takes a file URI from the launching intent, waits for the map overlay to initialize, then
 * analyzes the file on an AsyncTask with a reader chosen by file format, which fills a TrackStats
 * collector. The resulting AnalyzeResult wraps that collector or an error. It is parcelled into
 * the saved state so a recreated activity can show it again without a new analysis. It sets the
 * name field, the waypoint/track/route radio buttons and the feature grid. The import mode in
 * importType is set there and by the radio listener, then read by startImport, which adds an
 * ImportFragment whose ImportListener callbacks show progress, remove the fragments and open a
 * list activity on success.
 */
package com.miberen.mapapp.wizard

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import res.AnimRes
import base.BaseStrings
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.DrawableResIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MapOverlay
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.StringHelper
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.ui.ProgressDialogFragment as ProgressFragment
import app.dialog2.AlertDialogFragment
import app.kml.GpxParser
import app.kml.ImportSettings
import app.kml.JsonWaypointImporter
import app.kml.KmlReader2
import app.kml.KmzReader
import app.kml.TcxImporter
import app.kml.TrackStats
import app.kml.WaypointZipImporter
import shared.SharedStrings
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.ScreenUtils
import viewmodels.ImportViewModel
import kotlin.math.roundToInt

/**
 * Analyzes a geo data file and imports it using the "ImportFragment" fragment.
 */
class ImportGeoDataActivity : AppCompatActivity(), ImportFragment.ImportListener {

    /**
     * One grid cell: name is the label, checked picks the checked or unchecked icon, bold picks
     * the typeface; the defaults give a plain checked cell.
     */
    class FeatureItem(val name: String, val checked: Boolean = true, val bold: Boolean = false)

    /**
     * Binds FeatureItems to the feature_grid_item layout, reusing recycled views through a
     * ViewHolder kept in each view's tag.
     */
    class FeaturesArrayAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        items: ArrayList<FeatureItem>
    ) : ArrayAdapter<FeatureItem>(context, LayoutIds.feature_grid_item, items) {

        private class ViewHolder(val icon: ImageView, val tvFeature: TextView)

        override fun isEnabled(position: Int): Boolean {
            return true
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val vh: ViewHolder

            // A null convertView means there is nothing to recycle; inflating with attachToRoot
            // false leaves adding the view to the grid, and the holder is stored in the tag so
            // recycled views skip findViewById.
            if (convertView == null) {
                v = inflater.inflate(LayoutIds.feature_grid_item, parent, false)
                vh = ViewHolder(v.findViewById(ViewIds.iv_icon), v.findViewById(ViewIds.tv_label))
                v.tag = vh
            } else {
                v = convertView
                // This cast holds because every view this adapter hands out was inflated above
                // with a ViewHolder tag.
                vh = convertView.tag as ViewHolder
            }

            // If getItem returns null, the view is returned showing whatever it held before.
            getItem(position)?.let { item ->
                vh.icon.setImageResource(if (item.checked) DrawableResIds.ic_checked else DrawableResIds.ic_unchecked)
                vh.tvFeature.text = item.name
                vh.tvFeature.setTypeface(if (item.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
            }

            return v
        }
    }

    /**
     * Result of analyzing the file to import.
     */
    private class AnalyzeResult : ImportFragment.ImportResult, Parcelable {
        /**
         * Both fields are null for error results and both set for successful ones, so every getter
         * below falls back to 0, false or null when parsing failed.
         */
        val parseResult: TrackStats?
        val uri: Uri?

        constructor(e: Exception) : super(e.localizedMessage ?: e.message) {
            // The message comes from localizedMessage, falling back to message when that is null.
            this.parseResult = null
            uri = null
        }

        constructor(dCol: TrackStats, uri: Uri) : super(true, -1) {
            // The collector is held by reference, so the result reflects everything the reader put
            // into it.
            this.parseResult = dCol
            this.uri = uri
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes message, success flag, then each nullable parcelable behind a 1/0 presence
         * marker; the Parcel constructor reads in this exact order, so any change must be mirrored
         * there.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(message)
            dest.writeInt(if (isSuccess) 1 else 0)
            dest.writeInt(if (uri != null) 1 else 0)
            if (uri != null) dest.writeParcelable(uri, 0)
            dest.writeInt(if (parseResult == null) 0 else 1)
            if (parseResult != null) dest.writeParcelable(parseResult, 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AnalyzeResult> {
                override fun createFromParcel(parcel: Parcel): AnalyzeResult {
                    return AnalyzeResult(parcel)
                }

                override fun newArray(size: Int): Array<AnalyzeResult?> {
                    return arrayOfNulls(size)
                }
            }
        }

        constructor(parcel: Parcel) : super() {
            // Reads back in writeToParcel order; readInt() > 0 turns each marker into a boolean,
            // and this class's classloader is used for the Uri and the TrackStats.
            this.message = parcel.readString()
            this.isSuccess = parcel.readInt() > 0
            this.uri = if (parcel.readInt() > 0) parcel.readParcelable(AnalyzeResult::class.java.classLoader) else null
            this.parseResult = if (parcel.readInt() > 0) parcel.readParcelable(AnalyzeResult::class.java.classLoader) else null
        }

        val canImport: Boolean
            get() {
                // Nothing can be imported without a parse result; otherwise the collector's
                // hasItems decides.
                val pr = parseResult ?: return false
                return pr.hasItems()
            }

        val title: String?
            get() {
                // title, trackName and singleName read the container element, placemark name and
                // waypoint name of the collector, and are null without one.
                return parseResult?.getContainerElement()
            }

        val trackName: String?
            get() {
                return parseResult?.getPlacemarkName()
            }

        val singleName: String?
            get() {
                return parseResult?.getWaypointName()
            }

        val progressMax: Int
            get() {
                // Upper bound for the import progress bar: kinds 1 and 3 use getWaypointCount() +
                // 1, kind 2 uses placeCount(), any other kind 2, and a missing parse result 0.
                // Example: kind 1 with getWaypointCount() of 4 gives 5.
                val pr = parseResult ?: return 0
                return when (pr.getKind()) {
                    1, 3 -> pr.getWaypointCount() + 1
                    2 -> pr.placeCount()
                    else -> 2
                }
            }

        val waypointCount: Int
            get() {
                // The count properties do not share names with the TrackStats methods they read
                // (here getFolderCount); the rest of this class goes by the property names.
                return parseResult?.getFolderCount() ?: 0
            }

        val trackCount: Int
            get() {
                return parseResult?.pointCount() ?: 0
            }

        val segmentCount: Int
            get() {
                return parseResult?.getWaypointCount() ?: 0
            }

        val resultType: Int
            get() {
                // 0 without a parse result; showAnalyzeResult treats 0 as nothing to show and
                // opens a message dialog instead of the grid.
                return parseResult?.getKind() ?: 0
            }

        val routeCount: Int
            get() {
                return parseResult?.placeCount() ?: 0
            }

        val hasRoutePoints: Boolean
            get() {
                // Each has... flag below maps to a differently named TrackStats check and is false
                // without a parse result.
                return parseResult?.hasPoint() ?: false
            }

        val hasTrackPoints: Boolean
            get() {
                return parseResult?.hasLine() ?: false
            }

        val hasMetadata: Boolean
            get() {
                return parseResult?.hasPolygon() ?: false
            }

        val hasWaypoints: Boolean
            get() {
                return parseResult?.hasStyleGroup() ?: false
            }

        val hasMissingData: Boolean
            get() {
                return parseResult?.hasNamedWaypoints() ?: false
            }
    }

    /**
     * The task to analyze the file.
     */
    private inner class AnalyzeTask(private val uri: Uri) : AsyncTask<Void, Void, AnalyzeResult>() {

        /**
         * One collector per task, filled by whichever reader doInBackground picks and then wrapped
         * in the result.
         */
        private val dataCollector = TrackStats()
        /**
         * The same listener is passed to every reader, so its counters reflect the single file
         * being analyzed.
         */
        private val progressListener = AnalyzeProgressListener()

        /**
         * Set only when a non-blank name was found before analysis; onPostExecute generates a name
         * only while this is still null.
         */
        private var displayName: String? = null
        /**
         * Set in doInBackground once the format is known and read in onPostExecute to append the
         * format name to a generated name.
         */
        private var fileType: ShareUtils.FileFormat? = null

        override fun onPreExecute() {
            // The orientation stays locked until onPostExecute unlocks it.
            ScreenUtils.setOrientationLocked(this@ImportGeoDataActivity, true)
            // A failure while reading the name is only logged, so the progress fragment below is
            // still shown.
            try {
                val ctx = applicationContext
                tvStatus.text = StringHelper.getStringWithSuffix(ctx, StringRes.analyzing_file, "\u2026")

                // The provider's display name wins; the URI's last path segment is the fallback.
                var name: String? = readDisplayName(uri)
                if (name == null) {
                    name = uri.lastPathSegment
                }
                if (!name.isNullOrBlank()) {
                    displayName = name
                    etName.setText(name)
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }

            // Tagged "frg_pgr" so onPostExecute can find and remove it; commitAllowingStateLoss
            // keeps the commit from throwing if the state was already saved.
            val fragment = ProgressFragment()
            val args = Bundle()
            args.putInt("bg_scrim", SCRIM_COLOR)
            args.putString("msg", getString(StringRes.analyzing_file))
            fragment.arguments = args

            this@ImportGeoDataActivity.supportFragmentManager.beginTransaction()
                .add(ViewIds.ProgressContainer, fragment, "frg_pgr")
                .commitAllowingStateLoss()
        }

        override fun doInBackground(vararg params: Void?): AnalyzeResult {
            val ctx = baseContext
            // A format that cannot be determined ends the analysis with a not_supported error
            // instead of trying a reader.
            val format = ShareUtils.formatFromUri(ctx, uri) ?: return AnalyzeResult(IllegalArgumentException(getString(BaseStrings.not_supported)))
            fileType = format

            // Each branch turns any reader exception into an error result, so the task always
            // delivers an AnalyzeResult. The GPX, TCX and KML readers get the activity as context;
            // the others get the application context.
            return when (format) {
                ShareUtils.FileFormat.GPX -> {
                    try {
                        val reader = GpxParser()
                        reader.readUri(this@ImportGeoDataActivity, dataCollector, uri, progressListener)

                        AnalyzeResult(dataCollector, uri)
                    } catch (e: Exception) {
                        AnalyzeResult(e)
                    }
                }

                ShareUtils.FileFormat.TCX -> {
                    try {
                        val reader = TcxImporter()
                        reader.readUri(this@ImportGeoDataActivity, dataCollector, uri, progressListener)

                        AnalyzeResult(dataCollector, uri)
                    } catch (e: Exception) {
                        AnalyzeResult(e)
                    }
                }

                ShareUtils.FileFormat.KML -> {
                    try {
                        val reader = KmlReader2()
                        reader.readUri(this@ImportGeoDataActivity, dataCollector, uri, progressListener)

                        AnalyzeResult(dataCollector, uri)
                    } catch (e: Exception) {
                        AnalyzeResult(e)
                    }
                }

                ShareUtils.FileFormat.KMZ -> {
                    try {
                        val reader = KmzReader()
                        reader.readUri(applicationContext, dataCollector, uri, progressListener)

                        AnalyzeResult(dataCollector, uri)
                    } catch (e: Exception) {
                        AnalyzeResult(e)
                    }
                }

                ShareUtils.FileFormat.CSV -> {
                    try {
                        val reader = JsonWaypointImporter()
                        reader.readUri(applicationContext, dataCollector, uri, progressListener)

                        AnalyzeResult(dataCollector, uri)
                    } catch (e: Exception) {
                        AnalyzeResult(e)
                    }
                }

                ShareUtils.FileFormat.MIBEREN_WAYPOINT -> {
                    try {
                        val reader = WaypointZipImporter()
                        reader.readUri(applicationContext, dataCollector, uri, progressListener)

                        AnalyzeResult(dataCollector, uri)
                    } catch (e: Exception) {
                        AnalyzeResult(e)
                    }
                }

                else -> AnalyzeResult(IllegalArgumentException(getString(BaseStrings.not_supported)))
            }
        }

        /**
         * Orientation is unlocked before the isFinishing check so it is released even when the
         * result is dropped.
         */
        override fun onPostExecute(analyzeTaskResult: AnalyzeResult) {
            ScreenUtils.setOrientationLocked(this@ImportGeoDataActivity, false)
            if (isFinishing) {
                return
            }
            // Name precedence: a name suggested from the result, else a generated name when no
            // display name was found, else the display name set in onPreExecute stays. Example: a
            // kind-2 result with routeCount 3 and a non-blank title gets that title.
            var name: String? = suggestImportName(analyzeTaskResult)
            if (!name.isNullOrBlank()) {
                etName.setText(name)
            } else if (displayName == null) {
                name = buildStatusText(analyzeTaskResult, fileType)
                etName.setText(name)
            }
            // showAnalyzeResult may replace the name again from the title or track name.
            setAnalyzeResult(analyzeTaskResult)

            supportFragmentManager.findFragmentByTag("frg_pgr")?.let { fragment ->
                this@ImportGeoDataActivity.supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }
        }

        /**
         * Counts the parsed items and builds a progress text from them.
         */
        inner class AnalyzeProgressListener : ImportSettings {
            /**
             * Part of the listener's state; it only ever receives the joined count text.
             */
            private val progressInfo = ImportFragment.ProgressInfo()

            /**
             * Counters only grow during one analysis; item types other than these three leave them
             * unchanged.
             */
            private var waypointCount = 0
            private var trackCount = 0
            private var segmentCount = 0

            private var lastUpdateMillis = 0L

            override fun onItemParsed(item: ImportSettings.ItemType) {
                when (item) {
                    ImportSettings.ItemType.Waypoint -> waypointCount++
                    ImportSettings.ItemType.Track -> trackCount++
                    ImportSettings.ItemType.Tracksegment -> segmentCount++
                    else -> {}
                }

                val ms = System.currentTimeMillis()
                // Throttles the text rebuild to once per more than 500 ms; lastUpdateMillis starts
                // at 0, so the first parsed item always rebuilds. Example: items at t, t+200 and
                // t+600 rebuild at t and t+600 only.
                if ((ms - lastUpdateMillis) > 500) {

                    val r = resources
                    val sb = StringBuilder()

                    // Parts appear in the order tracks, segments, waypoints, zero counts are left
                    // out, and ", " goes only between parts. Example: 2 tracks, 0 segments and 5
                    // waypoints give the track plural, ", " and the waypoint plural.
                    trackCount.let { cnt ->
                        if (cnt > 0) {
                            sb.append(r.getQuantityString(PluralResources.tracks, cnt, cnt))
                        }
                    }
                    segmentCount.let { cnt ->
                        if (cnt > 0) {
                            if (sb.isNotEmpty()) sb.append(", ")
                            sb.append(r.getQuantityString(PluralResources.track_segments, cnt, cnt))
                        }
                    }

                    waypointCount.let { cnt ->
                        if (cnt > 0) {
                            if (sb.isNotEmpty()) sb.append(", ")
                            sb.append(r.getQuantityString(PluralResources.waypoints, cnt, cnt))
                        }
                    }

                    // With all counters at zero the earlier text is kept instead of being blanked.
                    if (sb.isNotEmpty()) {
                        progressInfo.name = sb.toString()
                    }

                    lastUpdateMillis = ms
                }
            }
        }
    }

    companion object {
        /**
         * Passed as "bg_scrim" to both the analysis and the import progress fragments.
         */
        private val SCRIM_COLOR = Color.parseColor("#88000000")
        private val SUPPORTED_EXTENSIONS = arrayOf(".gpx", ".kml", ".kmz", ".tcx")
        private val ROUTE_EXTENSIONS = arrayOf(".gpx", ".kml", ".kmz")
        /**
         * DEFAULT_EXTENSIONS and IMPORT_EXTENSIONS are the same array instance as
         * SUPPORTED_EXTENSIONS, and the getters return that array itself.
         */
        private val DEFAULT_EXTENSIONS = SUPPORTED_EXTENSIONS
        private val IMPORT_EXTENSIONS = DEFAULT_EXTENSIONS

        val supportedExtensions: Array<String>
            get() {
                return SUPPORTED_EXTENSIONS
            }

        val importExtensions: Array<String>
            get() {
                return IMPORT_EXTENSIONS
            }

        val defaultExtensions: Array<String>
            get() {
                return DEFAULT_EXTENSIONS
            }

        /** The geo data files the analyser reads (gpx, kml, kmz, tcx). */
        fun geoDataExtensions(): Array<String> = supportedExtensions

        /** The shape files GeoJsonReader reads. */
        fun shapeExtensions(): Array<String> = arrayOf(".geojson", ".json")

        /** The map files MapImporter.detectMapFormat tells apart. */
        fun mapExtensions(): Array<String> = arrayOf(".map", ".ozf2", ".mbtiles", ".kmz", ".tif", ".pdf")
    }

    private val viewModel: ImportViewModel by viewModels()

    /**
     * Set from the intent in onCreate and again from a successful result; sent to ImportFragment
     * and used as the name fallback in updateName.
     */
    private var importUri: Uri? = null
    /**
     * -1 means no mode, which startImport refuses; the radio listener maps waypoints to 2, track
     * to 1 and route to 4.
     */
    private var importType = -1
    /**
     * Read from the "import.PREF_TYPE" extra; only the value 4 is checked, and it preselects route
     * for single-track results.
     */
    private var prefType = -1
    /**
     * Saved and restored under "ana.tsk.rslt"; when onCreate finds it set, no new analysis runs.
     */
    private var analyzeResult: AnalyzeResult? = null

    /**
     * Holds only the import progress fragment from onImportStarted, which onImportProgress
     * updates; the analysis progress fragment is found by tag instead.
     */
    private var progressFragment: ProgressFragment? = null

    private lateinit var tvStatus: TextView
    private lateinit var etName: EditText
    private lateinit var rbWaypoints: RadioButton
    private lateinit var rbTrack: RadioButton
    private lateinit var rbRoute: RadioButton

    private lateinit var gridView: GridView
    private lateinit var importButton: Button

    /**
     * Returns true if the result type has flag 1, there are fewer than 2 segments
     * and the waypoint count is exactly 1.
     */
    private fun isSingleTrackResult(result: AnalyzeResult) =
        hasFlag(result.resultType, 1) && result.segmentCount < 2 && result.waypointCount == 1

    /**
     * True when the two values share any bit. Example: type 3 with flag 1 gives 1, so true; type 2
     * with flag 1 gives 0, so false.
     */
    private fun hasFlag(type: Int, flag: Int): Boolean {
        return (type and flag) > 0
    }

    /**
     * Takes care of the gained result.
     */
    private fun setAnalyzeResult(result: AnalyzeResult) {
        // Stored before it is shown, so a state save from then on includes it.
        analyzeResult = result

        showAnalyzeResult(result)
    }

    /**
     * Shows the message in the status view and in a dialog.
     */
    private fun showMessage(msg: String) {
        // The status line and an error dialog show the same text; "bt.neg.visible" false hides the
        // dialog's negative button.
        tvStatus.text = msg

        val dlg = AlertDialogFragment()
        val args = Bundle()
        val title = StringHelper.getStringWithSuffix(this@ImportGeoDataActivity, BaseStrings.error, "!")
        args.putString("title", title)
        args.putString("msg", msg)
        args.putBoolean("bt.neg.visible", false)
        dlg.arguments = args
        DialogHelper.showDialog(supportFragmentManager, dlg)
    }

    /**
     * Show the analyze result and set it into the UI.
     */
    private fun showAnalyzeResult(result: AnalyzeResult) {
        // In the success branch the import button is enabled only with a valid license and only if
        // canImport; otherwise it keeps the disabled state set in onCreate.
        if (result.isSuccess) {
            importUri = result.uri

            tvStatus.setText(StringRes.analysis_complete)
            etName.setEnabled(true)

            val isLicenseValid = AppHelper.checkLicense(application)
            if (!isLicenseValid) {
                AppHelper.showGenericDialog(this)
            } else {
                importButton.isEnabled = result.canImport
            }

            // Routes come from routeCount, while the features test uses the other three counts.
            val hasRoutes = result.routeCount > 0
            val hasFeatures = result.waypointCount > 0 || result.trackCount > 0 || result.segmentCount > 0

            // Waypoint mode is the starting choice. The radio states here are set before the
            // listener below is attached in this call, so these presets do not fire
            // onCheckedChanged.
            importType = 2
            rbWaypoints.isChecked = true

            if (hasFeatures) {

                // Files with features default to track mode; the title names the import, and with
                // exactly one counted track its name overrides the title.
                importType = 1

                result.title?.let { title ->
                    if (title.isNotBlank()) {
                        etName.setText(title)
                    }
                }

                if (result.waypointCount == 1) {
                    result.trackName?.let { trackName ->
                        if (trackName.isNotBlank()) {
                            etName.setText(trackName)
                        }
                    }
                }

                // Without routes the waypoint option is disabled, though it was checked above.
                if (!hasRoutes) {
                    rbWaypoints.isEnabled = false
                }
                rbTrack.isChecked = true

                // Route mode is offered only for a single-track result; prefType 4 then preselects
                // it. Example: resultType 1, segmentCount 1, waypointCount 1 and prefType 4 set
                // importType to 4 and check rbRoute.
                if (isSingleTrackResult(result)) {
                    if (prefType == 4) {
                        importType = 4
                        rbRoute
                    } else {
                        rbTrack
                    }.isChecked = true
                } else {
                    rbRoute.isEnabled = false
                }

                // react to user selections
                val checkedListener = object : CompoundButton.OnCheckedChangeListener {

                    /**
                     * Update the name to match the track name (if set) or the uri's last path segment.
                     */
                    private fun updateName() {
                        // Prefers the track name, else the URI's last path segment; with neither a
                        // track name nor a URI the field is left as it is.
                        var name = result.trackName
                        if (name == null) {
                            val uri = importUri ?: return
                            name = uri.lastPathSegment
                        }
                        etName.setText(name)
                    }

                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        // Calls for a button being unchecked are ignored, so each selection is
                        // handled once, by the button that became checked.
                        if (isChecked) {
                            if (buttonView === rbWaypoints) {
                                importType = 2
                                if (result.routeCount == 1) {
                                    val singleName = result.singleName
                                    if (singleName != null) {
                                        etName.setText(singleName)
                                    }
                                }
                            } else if (buttonView === rbTrack) {
                                importType = 1
                                updateName()
                            } else if (buttonView === rbRoute) {
                                importType = 4
                                updateName()
                            }

                            // The grid is rebuilt for the newly chosen mode, since each mode lists
                            // different features.
                            buildFeatureGrid(result, importType)
                        }
                    }
                }

                // One listener serves all three buttons; the identity checks in onCheckedChanged
                // tell them apart.
                this.rbWaypoints.setOnCheckedChangeListener(checkedListener)
                this.rbTrack.setOnCheckedChangeListener(checkedListener)
                this.rbRoute.setOnCheckedChangeListener(checkedListener)
            } else if (hasRoutes) {
                // Routes only: importType stays 2; the title names the import, and with exactly
                // one route the single waypoint name overrides it.
                result.title?.let { title ->
                    if (title.isNotBlank()) {
                        etName.setText(title)
                    }
                }

                if (result.routeCount == 1) {
                    result.singleName?.let { waypointName ->
                        if (waypointName.isNotBlank()) {
                            etName.setText(waypointName)
                        }
                    }
                }

                // Kind 2 offers waypoint import only, so track and route are disabled.
                if (result.resultType == 2) {
                    rbTrack.isEnabled = false
                    rbRoute.isEnabled = false
                }
            }

            if (etName.isEnabled) {
                // Selecting the whole name lets the user overwrite it by typing.
                etName.selectAll()
            }
        } else if (result.message != null) {
            // Only a generic error status is shown here; the message itself goes into the dialog
            // below.
            tvStatus.text = StringHelper.getStringWithSuffix(this@ImportGeoDataActivity, BaseStrings.error)
        }
        // Failed results have resultType 0 and end in the message dialog, falling back to
        // not_supported when there is no message.
        if (result.resultType != 0) {
            buildFeatureGrid(result, importType)
        } else {
            showMessage(result.message ?: getString(BaseStrings.not_supported))
        }
    }

    /**
     * Builds the feature list for one import mode and replaces the grid adapter on each call; a
     * mode other than 1, 2 or 4 gives an empty grid.
     */
    private fun buildFeatureGrid(result: AnalyzeResult, type: Int) {

        val features = ArrayList<FeatureItem>()

        val r = this.resources
        val pCnt = result.waypointCount
        val sCnt = result.segmentCount
        val tCnt = result.trackCount

        when (type) {
            1 -> {
                // Track mode: the tracks cell is checked and bold only when tracks exist, and the
                // segments cell when tracks or segments exist. Example: 0 tracks and 3 segments
                // give a plain unchecked tracks cell and a bold checked segments cell. The point
                // count keeps the default checked state.
                val plChecked = pCnt > 0
                features.add(FeatureItem(r.getQuantityString(PluralResources.tracks, pCnt, pCnt), plChecked, plChecked))
                val segChecked = plChecked || sCnt > 0
                features.add(FeatureItem(r.getQuantityString(PluralResources.track_segments, sCnt, sCnt), segChecked, segChecked))
                features.add(FeatureItem(r.getQuantityString(PluralResources.points, tCnt, tCnt)))
                features.add(FeatureItem(getString(StringRes.feature_waypoints), result.hasWaypoints))
                features.add(FeatureItem(getString(StringRes.feature_track_points), result.hasTrackPoints))
                features.add(FeatureItem(getString(StringRes.feature_metadata), result.hasMetadata))
                features.add(FeatureItem(getString(StringRes.feature_route_points), result.hasRoutePoints))
            }

            2 -> {
                // Waypoint mode counts from routeCount; the track points cell is checked when
                // hasMissingData is true.
                result.routeCount.let { cnt ->
                    val checked = cnt > 0
                    features.add(FeatureItem(r.getQuantityString(PluralResources.waypoints, cnt, cnt), checked, checked))
                }
                features.add(FeatureItem(getString(StringRes.feature_track_points), result.hasMissingData))
            }

            4 -> {
                // Route mode lists the route and point counts, both with the default checked
                // state.
                features.add(FeatureItem(r.getQuantityString(PluralResources.routes, pCnt, pCnt)))
                features.add(FeatureItem(r.getQuantityString(PluralResources.points, tCnt, tCnt)))
            }
        }

        val inflater = layoutInflater
        val adapter = FeaturesArrayAdapter(this, inflater, features)
        gridView.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The soft keyboard is kept hidden when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        super.onCreate(savedInstanceState)

        setTitle("${getString(StringRes.import_title)} (${getString(SharedStrings.title_suffix)})")

        setContentView(LayoutIds.activity_import_geo_data)
        etName = findViewById(ViewIds.et_name)
        gridView = findViewById(ViewIds.gv_content)

        // Grid cells animate in with a 0.2 column and row delay, staggering them across the grid.
        val anim = AnimationUtils.loadAnimation(this, AnimRes.grid_item_in)
        val controller = GridLayoutAnimationController(anim, 0.2f, 0.2f)
        gridView.layoutAnimation = controller

        tvStatus = findViewById(ViewIds.label)

        rbWaypoints = findViewById(ViewIds.rb_waypoints)
        rbTrack = findViewById(ViewIds.rb_track)
        rbRoute = findViewById(ViewIds.rb_route)

        importButton = findViewById(ViewIds.btnImport)
        // Stays disabled until showAnalyzeResult enables it for an importable result.
        importButton.isEnabled = false
        importButton.setOnClickListener {
            startImport()
        }

        findViewById<Button>(ViewIds.btnCancel).setOnClickListener {
            finish()
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("ana.tsk.rslt")) {
            analyzeResult = savedInstanceState.getParcelable("ana.tsk.rslt")
        }

        // A restored result is shown and onCreate returns, so the intent is not read again and
        // prefType stays -1 in a recreated activity.
        val existing = analyzeResult
        if (existing != null) {
            showAnalyzeResult(existing)
            return
        }

        if (intent == null) {
            return
        }
        val intent = intent
        prefType = intent.getIntExtra("import.PREF_TYPE", prefType)

        val data = intent.data
        this@ImportGeoDataActivity.importUri = data
        // Without a data URI there is nothing to analyze, so only the load error is shown.
        if (data == null) {
            showMessage(getString(BaseStrings.load_error))
            return
        }
        val specs = MapAppSpecificsProvider.getMapAppSpecifics(this)
        // Analysis starts only from the overlay callback, and only when initialization did not
        // report ERROR and the activity is neither finishing nor destroyed; otherwise the load
        // error is shown.
        specs.getMapOverlay(application).initialize(application, object : MapOverlay.ResultCallback {
            override fun onResult(initResult: MapOverlay.OverlayResult) {
                if (initResult.state != MapOverlay.OverlayResult.ResultStatus.ERROR && !isFinishing && !DeviceUtils.isActivityDestroyed(this@ImportGeoDataActivity)) {
                    val task = AnalyzeTask(data)
                    task.execute()
                } else {
                    showMessage(getString(BaseStrings.load_error))
                }
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Nothing is saved until an analysis has finished, so an activity recreated during
        // analysis starts over from the intent.
        val res = analyzeResult
        if (res != null) {
            outState.putParcelable("ana.tsk.rslt", res)
        }
    }

    /**
     * Starts the import with the selected import type and name.
     */
    private fun startImport() {
        // importType is still -1 until a successful result has been shown, since every success
        // path sets it.
        if (importType == -1) {
            val noMode = StringHelper.getStringWithSuffix(this, BaseStrings.not_supported)
            showMessage(StringHelper.getStringWithSuffix(this, BaseStrings.error, ": ", noMode))
            return
        }

        // Disabling the button keeps a second click from adding another ImportFragment.
        importButton.isEnabled = false

        val importName = etName.text.toString().trim()

        val task = ImportFragment()
        @Suppress("LocalVariableName") val ARGS = Bundle()
        ARGS.putInt("import.task.type", 2)
        ARGS.putInt("import.task.import_type", importType)
        ARGS.putString("import.task.import_name", importName)
        ARGS.putParcelable("import.uri", importUri)

        if (importType == 4) {
            // Route imports are generalized above 100 counted points. Example: 150 gives true, 100
            // gives false. The !! relies on a result existing, which holds once the import button
            // is enabled.
            val routeCnt = analyzeResult!!.trackCount
            val shouldGeneralize = routeCnt > 100
            ARGS.putBoolean("import.task.route.generalize", shouldGeneralize)
        }

        task.arguments = ARGS
        // The "task" tag is what onBackPressed and onImportFinished look for.
        supportFragmentManager.beginTransaction().add(task, "task").commit()
    }

    override fun onImportFinished(taskId: Int, type: Int, result: ImportFragment.ImportResult) {
        // The task and progress fragments are removed in one transaction before the outcome is
        // handled.
        val ft = supportFragmentManager.beginTransaction()
        supportFragmentManager.findFragmentByTag("task")?.let { fragment ->
            ft.remove(fragment)
        }
        supportFragmentManager.findFragmentByTag("frg_pgr")?.let { fragment ->
            ft.remove(fragment)
        }
        ft.commitAllowingStateLoss()

        // A successful import of type 1, 2 or 4 finishes this activity and opens the matching
        // list; other types and failures only remove the fragments.
        when (type) {
            1 -> {
                if (result.isSuccess) {
                    finish()

                    openTrackActivity(result.firstId)
                }
            }

            2 -> {
                if (result.isSuccess) {
                    finish()

                    openWaypointActivity(result.firstId)
                }
            }

            4 -> {
                if (result.isSuccess) {
                    finish()

                    openRouteActivity(result.firstId)
                }
            }
        }

        // Any message the import reports is shown, success or not.
        if (result.message != null) {
            showMessage(result.message!!)
        }
    }

    override fun onImportCancelled(taskId: Int) {
    }

    override fun onImportStarted(taskId: Int) {
        // Shows a progress bar bounded by progressMax and keeps the fragment in progressFragment
        // for onImportProgress.
        val fragment = ProgressFragment()
        val args = Bundle()
        args.putString("msg", getString(BaseStrings.importing))
        args.putInt("bg_scrim", SCRIM_COLOR)
        args.putBoolean("prg_hor", true)
        args.putBoolean("prg_ind", true)

        // The !! relies on an import only starting after a result was stored.
        val result = analyzeResult!!
        args.putInt("prg_max", result.progressMax)
        fragment.arguments = args

        supportFragmentManager.beginTransaction()
            .add(ViewIds.ProgressContainer, fragment, "frg_pgr")
            .commitAllowingStateLoss()

        progressFragment = fragment
    }

    override fun onImportProgress(taskId: Int, pgrInfo: ImportFragment.ProgressInfo) {
        // A named update replaces the message only; otherwise the count drives both bar and text.
        if (pgrInfo.name != null) {

            progressFragment?.setMessage(pgrInfo.name!!)

        } else {
            val max = analyzeResult?.progressMax ?: 0
            // Percent is count * 100 / max, rounded and capped at 100, while the shown position is
            // count + 1. Example: count 4 with max 10 gives "40 % (5 / 10)".
            val percent = Math.min(100, (pgrInfo.count.toFloat() * 100 / max).roundToInt())
            val msg = StringBuilder("$percent %")
                .append(" (").append((pgrInfo.count + 1).toString())
                .append(" / $max)")

            progressFragment?.let { pf ->
                pf.setProgress(pgrInfo.count)
                pf.setMessage(msg.toString())
            }
        }
    }

    /**
     * Every activity result is forwarded to the map overlay after the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val overlay = MapAppSpecificsProvider.getMapAppSpecifics(this).getMapOverlay(application)
        overlay.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        val taskFragment = fm.findFragmentByTag("task")
        // Back is blocked with a toast while the "task" fragment exists, i.e. while an import
        // runs.
        if (taskFragment != null) {
            Toast.makeText(this, BaseStrings.please_wait, Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }

    private fun openWaypointActivity(waypointId: Long) {
        val specific = MapAppSpecificsProvider.getMapAppSpecifics(this)
        val activityClass = specific.getWaypointListActivityClass(this)
        val intent = Intent(this, activityClass)
        // CLEAR_TOP brings an existing list activity forward and clears the activities above it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun openTrackActivity(trackId: Long) {
        val activityClass = MapAppSpecificsProvider.getMapAppSpecifics(this).getTrackListActivityClass(this)
        val intent = Intent(this, activityClass)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The track and route lists get "sort.order" 0; the waypoint list gets no extras.
        intent.putExtra("sort.order", 0)
        startActivity(intent)
    }

    private fun openRouteActivity(routeId: Long) {
        val activityClass = MapAppSpecificsProvider.getMapAppSpecifics(this).getRouteListActivityClass(this)
        val intent = Intent(this, activityClass)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("sort.order", 0)
        startActivity(intent)
    }

    private fun readDisplayName(uri: Uri): String? {
        try {

            // A null cursor means the provider gave nothing, so there is no display name.
            val cursor = (contentResolver.query(uri, null, null, null, null)
                ?: return null)

            // use closes the cursor even when the name is returned from inside the block.
            cursor.use { c ->
                if (c.moveToFirst()) {
                    // A missing DISPLAY_NAME column throws, which the catch below logs, and null
                    // is returned as for an empty cursor.
                    val idx = c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                    return c.getString(idx)
                }
            }

        } catch (e: Exception) {
            Logger.logException(e)
        }
        return null
    }

    /**
     * Suggests a name for the import from the analyze result.
     */
    private fun suggestImportName(analyzeTaskResult: AnalyzeResult): String? {
        val title = analyzeTaskResult.title
        // Only kind-2 results get a suggestion: the title when there is more than one route, or
        // the single waypoint name when there is exactly one; blank values give null.
        if (analyzeTaskResult.resultType == 2) {
            if (analyzeTaskResult.routeCount > 1 && !title.isNullOrBlank()) {
                return title
            } else if (analyzeTaskResult.routeCount == 1) {
                val singleName = analyzeTaskResult.parseResult?.getWaypointName()
                if (!singleName.isNullOrBlank()) {
                    return singleName
                }
            }
        }
        return null
    }

    private fun buildStatusText(analyzeTaskResult: AnalyzeResult, fileType: ShareUtils.FileFormat?): String {
        // Builds the fallback name: a count phrase for kinds 1, 2 and 4, the import title for any
        // other kind, and the import title alone for kind 0.
        if (analyzeTaskResult.resultType == 0) {
            return getString(StringRes.import_title)
        }
        val r = resources
        val sb = when (analyzeTaskResult.resultType) {
            1 -> {
                val count = analyzeTaskResult.waypointCount
                StringBuilder(r.getQuantityString(PluralResources.tracks, count, count))
            }
            2 -> {
                val count = analyzeTaskResult.routeCount
                StringBuilder(r.getQuantityString(PluralResources.waypoints, count, count))
            }
            4 -> {
                val count = analyzeTaskResult.waypointCount
                StringBuilder(r.getQuantityString(PluralResources.routes, count, count))
            }
            else -> {
                StringBuilder(getString(StringRes.import_title))
            }
        }
        // The format suffix is added only when doInBackground determined a format. Example: kind 2
        // with routeCount 3 from a GPX file gives the waypoint plural for 3, then the import title
        // and the GPX format name in parentheses.
        if (null != fileType) {
            sb.append(" (").append(getString(StringRes.import_title)).append(", ").append(ShareUtils.getFormatName(applicationContext, fileType)).append(")")
        }
        return sb.toString()
    }
}
