/*
 * Hosts a map preview fragment and a form for importing shapes from the URI in the launching
 * intent, while the view model reads and saves them. onCreate adds the fragment, wires the name
 * field, three type switches and two buttons, and observes view model data so that the name,
 * errors, counts and messages flow back into the views. It starts the import last, and only when
 * the intent carries data. Map setup waits for the fragment's layout callback, which also installs
 * the tap handler for the hit-feature banner. Each switch toggles overlay layers, redraws, and
 * stores the inverse of its state in a view model flag.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import app.geo.ViewAnimations
import app.geo.io.GeoJsonReader
import app.mapcache.ui.ShapeImportViewModel
import com.google.android.material.textfield.TextInputEditText
import common.PluralIds

/**
 * Previews the shapes of the file given as the intent's data and imports them.
 */
class ImportShapesActivity : AppCompatActivity(), TileMapPreviewFragment.LayoutListener {

    /**
     * Created in onCreate but configured only once its layout listener fires; the switch handlers
     * reach its overlay through safe calls, so toggling while no overlay exists only redraws.
     */
    private lateinit var mapPreviewFrag: TileMapPreviewFragment

    /**
     * Banner faded in and out by the tap callback set in onLayoutReady.
     */
    private lateinit var containerHitFeature: View
    private lateinit var tvHitFeature: TextView

    private lateinit var etName: TextInputEditText
    private lateinit var switchPoints: SwitchCompat
    private lateinit var switchPaths: SwitchCompat
    private lateinit var switchPolygons: SwitchCompat

    private lateinit var btCancel: Button
    private lateinit var btImport: Button

    /**
     * Obtained through viewModels(), so it is scoped to this activity and its LiveData values
     * outlive configuration changes.
     */
    private val viewModel: ShapeImportViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.importShapes)
        title = "Import Shapes"

        mapPreviewFrag = TileMapPreviewFragment()
        // The listener is set before the fragment is added so onLayoutReady can reach this
        // activity when the fragment lays out.
        mapPreviewFrag.layoutListener = this
        supportFragmentManager.beginTransaction().add(ResourceIds.mapContainer, mapPreviewFrag).commit()

        containerHitFeature = findViewById(ResourceIds.containerHitFeature)
        tvHitFeature = findViewById(ResourceIds.tvHitFeatureName)

        etName = findViewById(ResourceIds.etName)
        // Blank names, whether empty or whitespace only, are skipped so the field keeps its
        // current text.
        viewModel.fileName.observe(this) { dispName ->
            if (!dispName.isBlank()) {
                etName.setText(dispName)
            }
        }
        // A null error clears the field's error indicator.
        viewModel.fileNameError.observe(this) { etName.error = it }

        switchPoints = findViewById(ResourceIds.switchPoints)
        switchPoints.setOnCheckedChangeListener { button, b -> handlePointsSwitch(button, b) }

        switchPaths = findViewById(ResourceIds.switchPaths)
        switchPaths.setOnCheckedChangeListener { button, b -> handlePathsSwitch(button, b) }

        switchPolygons = findViewById(ResourceIds.switchPolygons)
        switchPolygons.setOnCheckedChangeListener { button, b -> handlePolygonsSwitch(button, b) }

        btCancel = findViewById(ResourceIds.btCancel)
        btCancel.setOnClickListener { onCancelClick(it) }

        btImport = findViewById(ResourceIds.btImport)
        btImport.setOnClickListener { onImportClick(it) }

        // A null shape is ignored, so the preview keeps what it last showed.
        viewModel.loadedShape.observe(this) { gd -> gd?.let { mapPreviewFrag.showGdFeatures(it) } }

        viewModel.pointCount.observe(this) { count ->
            switchPoints.text = resources.getQuantityString(PluralResources.points, count, count)
            // A count of 3 picks the plural form for 3 and formats 3 into it, while a count of 0
            // disables the switch so that type cannot be toggled.
            switchPoints.isEnabled = count > 0
        }

        viewModel.pathCount.observe(this) { count ->
            switchPaths.text = resources.getQuantityString(PluralIds.paths, count, count)
            switchPaths.isEnabled = count > 0
        }

        viewModel.polygonCount.observe(this) { count ->
            switchPolygons.text = resources.getQuantityString(PluralIds.polygons, count, count)
            switchPolygons.isEnabled = count > 0
        }

        // Each status message is shown as a long toast.
        viewModel.statusMessage.observe(this) { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }

        // Runs after every observer is attached, so values the import posts reach the views; with
        // no intent data nothing is loaded.
        intent.data?.let { viewModel.importShape(this, GeoJsonReader(this), it) }
    }

    override fun onLayoutReady() {
        val initCfg = mapPreviewFrag.createInitConfig(this)
        // doDraw is set before the config is applied, so the applied config draws the map.
        initCfg?.doDraw = true
        // Set on the fragment directly, whether or not a config was returned.
        mapPreviewFrag.centerCoordsEnabled = true
        // the preview adds no mask overlay unless asked (showMaskBbox) and draws the waypoints it is given (showWaypoint):
        // initCfg?.setAddMaskOverlay(false), initCfg?.setUseWaypoints(true) have no setting there
        // createInitConfig may return null, in which case no config is applied and the map keeps
        // its defaults.
        initCfg?.let { mapPreviewFrag.applyInitConfig(this, it) }

        // A tap that hits a feature passes its location; null means nothing was hit and hides the
        // banner.
        mapPreviewFrag.featureCallback = { loc ->
            if (loc != null) {
                tvHitFeature.text = loc.getDisplayName(this)
                ViewAnimations.fadeIn(this, containerHitFeature)
            } else {
                ViewAnimations.fadeOut(this, containerHitFeature)
            }
        }
    }

    private fun handlePointsSwitch(button: CompoundButton?, b: Boolean) {
        mapPreviewFrag.getGDFeaturesOverlay()?.pointsVisible = b
        mapPreviewFrag.redrawMap()

        // Turning points on clears keepLabels and turning them off sets it, so the flag always
        // holds the inverse of this switch.
        viewModel.keepLabels = !b
    }

    /**
     * Both the marker and path layers follow this switch, and setKeepGeometry receives its
     * inverse.
     */
    private fun handlePathsSwitch(button: CompoundButton?, b: Boolean) {
        mapPreviewFrag.getGDFeaturesOverlay()?.let {
            it.markersVisible = b
            it.pathsVisible = b
        }
        mapPreviewFrag.redrawMap()

        viewModel.keepGeometry = !b
    }

    /**
     * Polygon and multipolygon layers follow this switch, and setSimplify receives its inverse.
     */
    private fun handlePolygonsSwitch(button: CompoundButton?, b: Boolean) {
        mapPreviewFrag.getGDFeaturesOverlay()?.let {
            it.polygonsVisible = b
            it.multiPolygonsVisible = b
        }
        mapPreviewFrag.redrawMap()

        viewModel.simplify = !b
    }

    private fun onCancelClick(view: View) {
        // Closes the screen without calling trySaveShape.
        finish()
    }

    private fun onImportClick(view: View) {
        // The shape list opens only when the save reports success; on failure this screen stays
        // open, and it is not finished either way. The name is the one the field shows now.
        viewModel.fileName.value = etName.text.toString()
        if (viewModel.trySaveShape(this)) {
            startActivity(Intent(this, ShapeListFragmentActivity::class.java))
        }
    }
}
