/*
 * Lets the user turn a vector map file into a locally rendered tile cache layer, with a live
 * preview and editable label, cache name and zoom range. onCreate reads the file path and a layer
 * class name from the launching intent and creates the layer through the app specifics.
 * loadMapFile checks the file against that layer and pre-fills the fields, and loadMapConfig then
 * opens the source off the main thread to compute bounds and zoom levels. It also sets the layer
 * up on a temporary cache directory and shows it in the preview fragment. The save menu item runs
 * startMapImport, which records the layer in the layer database, queues it on MapActivity and
 * finishes. mapBounds, maxZoom, activeLayer, mapFile and configName are shared across these steps,
 * and onDestroy deletes the temporary preview cache.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.bulkdownload.LayerDatabase
import app.dialog2.AlertDialogFragment
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.GeoMath
import app.geo.Logger
import app.geo.ScreenUtils
import app.geo.getErrorMessage
import app.geo.parseIntText
import geo2.BoundingBox
import geo2.GeoPoint
import projection.TileProjection
import res.ResStrings
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.ActivityResultHandler as RenderConfigHandler
import com.miberen.mapapp.LocalRenderedTileLayer as LocalRenderedTiledMapLayer

/**
 * Acts as the preview's map callback, the error dialog's callback and the render config listener.
 * Of the callbacks, only onViewReady, onSelect, onDialogResult and onActivityResult do any work.
 */
class AddLocalRenderedMapActivity : AppCompatActivity(), TileMapViewCallback, AlertDialogFragment.Callback,
    RenderConfigHandler.ResultListener {

    /**
     * Layer instance built in onCreate from the class named in the intent. It only becomes
     * activeLayer once it accepts the file's extension and reports an enabled source type.
     */
    private var layer: LocalRenderedTiledMapLayer? = null

    private lateinit var tvErr: TextView

    private lateinit var etLabel: EditText

    private lateinit var etCacheName: EditText

    private lateinit var etMinZoom: EditText

    private lateinit var etMaxZoom: EditText

    private lateinit var groupPreview: View

    private lateinit var groupRenderConfig: ViewGroup

    private lateinit var mapPreviewFragment: TileMapPreviewFragment

    /**
     * The vector based file this activity is dealing with.
     */
    private var mapFile: File? = null

    /**
     * Set only by loadMapFile after its checks pass. While it is null, startMapImport returns
     * early and onRestoreInstanceState may load the file again.
     */
    private var activeLayer: LocalRenderedTiledMapLayer? = null

    /**
     * Mutated in place, never reassigned. loadMapConfig fills it, the "use current map view
     * bounds" item overwrites it, and the import and the info dialog read it.
     */
    private val mapBounds = BoundingBox()
    private val scaleCalc = TileMath()

    /**
     * Read by onPrepareOptionsMenu to enable the save item, so each change is followed by
     * invalidateOptionsMenu.
     */
    private var saveEnabled = false

    /**
     * Preview cache directory created by loadMapConfig under the data root's tilecache folder;
     * onDestroy deletes it.
     */
    private var tempFile: File? = null

    private var layerName: String? = null

    /**
     * imageSize and sourceSrs are written on a background dispatcher in loadMapConfig and shown
     * later in the info dialog.
     */
    private var imageSize: Point? = null
    private var sourceSrs: String? = null
    /**
     * Suggested maximum zoom computed in loadMapConfig; 0 means none was found, and the max zoom
     * field is then left alone.
     */
    private var maxZoom = 0

    /**
     * Set by onSelect and appended to both the label and the cache name when not null.
     */
    private var configName: String? = null

    /**
     * Validates the inputs in order: zoom fields, then a non-empty cache name, then a cache
     * directory that does not exist yet. Only after that does it require activeLayer and an
     * existing mapFile.
     */
    private fun startMapImport() {
        // Passes 0 and 20 as fallbacks for the min and max zoom fields.
        val minZoom = etMinZoom.parseIntText(0)
        val maxZoom = etMaxZoom.parseIntText(20)
        val label = etLabel.text.toString().trim()
        val cacheName = etCacheName.text.toString().trim()
        if (cacheName.isEmpty()) {
            etCacheName.error = getString(StringRes.errNameRequired)
            return
        } else {
            val tmpDir = AppHelper.getTileCacheDir(applicationContext, cacheName)
            // Rejects a name whose tile cache directory already exists, so an existing cache is
            // never reused; the error text shows the full path.
            if (tmpDir.exists()) {
                val msg = getString(StringRes.errCacheDirExists, tmpDir.absolutePath)
                etCacheName.error = msg
                return
            } else {
                etCacheName.error = null
            }
        }
        // These returns are silent: no layer loaded, or the map file vanished since it was chosen.
        val vectorLayer = activeLayer ?: return
        val vmf = mapFile ?: return
        if (!vmf.exists()) return

        // Keeps the screen from rotating while the background insert runs; the lock is released
        // once the IO block returns, whatever its result.
        ScreenUtils.setOrientationLocked(this, true)

        CoroutineScope(Dispatchers.Main).launch {
            val layerInfo = withContext(Dispatchers.IO) {
                // remove the cache dir of the layer shown in the preview
                val cacheDir = AppHelper.getLayerCacheDir(
                    applicationContext,
                    mapPreviewFragment.getMapView(-1).tiledMapLayer
                )
                // A failed delete of the preview layer's cache is only logged; the import goes on.
                if (cacheDir?.exists() == true) {
                    try {
                        FileUtils.deleteRecursively(cacheDir)
                    } catch (e: IOException) {
                        Logger.logException(e)
                    }
                }

                val ctx = applicationContext
                val specifics = MapAppSpecificsProvider.getSpecifics(ctx)
                val ltRegistryDB = LayerDatabase.getOrCompute(ctx)
                // Re-opens the source just to read its render config JSON. The renderer title
                // becomes the stored config name and is null when createRenderer returns null.
                val configJson = vectorLayer.openSource(ctx, vmf, specifics.getCrsSupport(ctx)).getRenderConfig()
                val renderConfigName = vectorLayer.createRenderer()?.getTitle()
                // The value returned here becomes layerInfo. When it is null, the activity stays
                // open and nothing is queued.
                ltRegistryDB.insertRenderedCacheLayer(
                    vectorLayer, vmf,
                    label, true, cacheName, vectorLayer.imgFileExt ?: "",
                    this@AddLocalRenderedMapActivity.mapBounds,
                    minZoom, maxZoom,
                    renderConfigName, configJson
                )
            }
            // Resets the layer after the insert, whether or not a layer record was produced.
            vectorLayer.onReset()
            ScreenUtils.setOrientationLocked(this@AddLocalRenderedMapActivity, false)

            if (layerInfo != null) {
                // Hands the new layer to MapActivity as pending state, then closes this screen.
                MapActivity.addPendingLayer(TileMapActivity.PendingLayerState.fromLayerInfo(applicationContext, layerInfo))
                finish()
            }
        }
    }

    /**
     * Build the label for the layer/map.
     *
     * @return A label for the map.
     */
    private fun buildLabel(mapFile: File?): String {
        // Example: file "alps.map", layerName "Vector", configName "Night" gives "Alps (Vector,
        // Night)". Without a config name it gives "Alps (Vector)". Throws if mapFile is null.
        val sb = StringBuilder(deriveBaseName(mapFile!!).trim())
            .append(" (").append(this.layerName)
        if (configName != null) {
            sb.append(", ").append(configName)
        }
        return sb.append(")").toString()
    }

    /**
     * Build a unique cache name, e.g. regarding any existing tile cache directories with the same
     * name (e.g. if the same map was once already installed).
     *
     * @return A unique name for the cache directory.
     */
    private fun buildUniqueCacheName(mapFile: File?): String {
        // Example: "alps.map" with layerName "Vector" gives base "Alps-Vector". If that cache
        // directory exists, "Alps-Vector1", "Alps-Vector2" and so on are tried. The first free
        // name is sanitized for use as a file name.
        val sb = StringBuilder(deriveBaseName(mapFile!!).trim())
            .append("-").append(this.layerName)
        if (configName != null) {
            sb.append("-").append(configName)
        }
        val baseName = sb.toString()
        val sbIdx = StringBuilder("")
        var idx = 0
        // Loops until a candidate has no existing directory; idx 0 means no numeric suffix.
        while (true) {
            sbIdx.setLength(0)
            sbIdx.append(baseName)
            if (idx > 0) {
                sbIdx.append(idx.toString())
            }
            val tmpDir = AppHelper.getTileCacheDir(this, sbIdx.toString())
            if (!tmpDir.exists()) {
                break
            }
            idx++
        }
        return FileUtils.sanitizeFileName(sbIdx.toString())
    }

    /**
     * Get the 'base' name, e.g. the filename without its extension, capitalized.
     *
     * @param vectorMapFile The vector based file this activity is dealing with.
     */
    private fun deriveBaseName(vectorMapFile: File): String {
        // Cuts at the first dot, so "my.city.map" becomes "My". A name without a dot is returned
        // unchanged and not capitalized.
        val dotIdx = vectorMapFile.name.indexOf('.')
        var baseName = vectorMapFile.name
        if (dotIdx != -1) {
            // replace on the empty builder inserts the capitalized text. Locale.ROOT keeps the
            // uppercasing independent of the device locale.
            baseName = buildString {
                val tmp = vectorMapFile.name.substring(0, dotIdx)
                replace(0, tmp.length, "${tmp.substring(0, 1).uppercase(Locale.ROOT)}${tmp.substring(1)}")
            }
        }
        return baseName
    }

    /**
     * Does nothing unless the layer exists and accepts the file's extension. A disabled source
     * type shows its text in tvErr, disables the label and save, and leaves activeLayer unset.
     */
    private fun loadMapFile(mapFile: File) {
        val vectorLayer = this.layer

        if (vectorLayer != null && vectorLayer.hasSupportedExtension(applicationContext, mapFile)) {
            val specifics = MapAppSpecificsProvider.getSpecifics(this)
            val res = vectorLayer.openSource(applicationContext, mapFile, specifics.getCrsSupport(applicationContext))
                .getType()

            if (!res.enabled) {
                tvErr.text = res.displayText
                tvErr.visibility = View.VISIBLE
                etLabel.isEnabled = false
                saveEnabled = false
                invalidateOptionsMenu()
                return
            }
            // saveEnabled must be set before invalidateOptionsMenu so the rebuilt menu sees it.
            saveEnabled = true
            invalidateOptionsMenu()
            this.activeLayer = vectorLayer
            this.mapFile = mapFile
            // layerName is set before the fields are filled, because both builders read it.
            this.layerName = vectorLayer.getDisplayName()
            etLabel.setText(buildLabel(mapFile))
            etCacheName.setText(buildUniqueCacheName(mapFile))
        }

        // Runs whenever activeLayer is non-null, which includes a layer set by an earlier call.
        activeLayer?.let { loadMapConfig(mapFile, it) }
    }

    /**
     * Load the map config and display the TileMapPreviewFragment with the modified layer.
     *
     * @param f The file instance.
     * @param renderedLayer The local renderer tile source provider instance.
     */
    private fun loadMapConfig(f: File, renderedLayer: LocalRenderedTiledMapLayer) {
        // Opening the source and the zoom math run on Dispatchers.Default. Any exception is kept
        // and turned into an error dialog back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            var exceptionOnLoad: Exception? = null
            // Assigned inside the background block; it is only read when bbox is non-null, which
            // means the assignment succeeded.
            lateinit var initValues: BaseItem
            val centerPoint = GeoPoint()

            val bbox = withContext(Dispatchers.Default) {
                try {
                    val ctx = applicationContext
                    val specifics = MapAppSpecificsProvider.getSpecifics(ctx)

                    initValues = renderedLayer.openSource(
                        applicationContext,
                        f, specifics.getCrsSupport(ctx)
                    )
                    // The source's snippet is kept as the source SRS text for the info dialog.
                    sourceSrs = initValues.getSnippet()

                    // A source without a location falls back to the whole world.
                    val bbox = initValues.getLocation() ?: BoundingBox.world
                    bbox.center(centerPoint)
                    this@AddLocalRenderedMapActivity.mapBounds.setFrom(bbox)
                    imageSize = initValues.getPoint()

                    // Ground resolution of the image is the larger of width/x and height/y in
                    // meters per pixel. Example: a 1000 x 500 px image over 10 km by 4 km gives
                    // max(10, 8) = 10 m/px.
                    val size = imageSize
                    if (size != null) {
                        val nw = GeoPoint()
                        bbox.fillNorthWest(nw)
                        val se = GeoPoint()
                        bbox.fillSouthEast(se)

                        val dist1 = GeoMath.distance(nw.latitude, nw.longitude, nw.latitude, se.longitude)
                        val dist2 = GeoMath.distance(nw.latitude, nw.longitude, se.latitude, nw.longitude)
                        val meterPerPixel = max(dist1 / size.x, dist2 / size.y)

                        // Picks the first zoom from 5 to 20 whose 256 px tiles at the center
                        // latitude are finer than the image. If none is, maxZoom keeps its
                        // previous value.
                        for (i in 5..20) {
                            if (scaleCalc.metersPerPixel(
                                    centerPoint.latitude,
                                    i,
                                    256
                                ) < meterPerPixel
                            ) {
                                maxZoom = i
                                break
                            }
                        }
                    } else {
                        // Without an image size there is no resolution to match, so the highest
                        // zoom is used.
                        maxZoom = 20
                    }
                    return@withContext bbox
                } catch (e: Exception) {
                    exceptionOnLoad = e
                }
                return@withContext null
            }

            if (bbox != null) {
                mapBounds.setFrom(bbox)

                // Only a positive result overwrites the max zoom field.
                if (maxZoom > 0) {
                    etMaxZoom.setText(maxZoom.toString())
                }

                onMapBoundsLoaded()

                val ctx = this@AddLocalRenderedMapActivity
                val cachePathRoot = AppHelper.getDataRootDir(ctx)
                // A timestamp names the preview cache, and tempFile remembers it so onDestroy can
                // remove it.
                val cacheName = System.currentTimeMillis().toString()
                val cacheDir = File("${cachePathRoot}/tilecache/", cacheName)
                this@AddLocalRenderedMapActivity.tempFile = cacheDir
                // Preview setup renders JPEG tiles of 256 px for zooms 0 to 20 over the loaded
                // bounds, using the current label text.
                val config = LocalRenderedTiledMapLayer.LocalRenderedInitConfig(
                    ctx.applicationContext as Application, f.absolutePath, etLabel.text.toString(),
                    cachePathRoot, cacheName, ".jpg", bbox,
                    0, 20, 256, null, null
                )
                config.setCrsSupport(MapAppSpecificsProvider.getSpecifics(ctx).getCrsSupport(ctx))
                renderedLayer.initialize(
                    this@AddLocalRenderedMapActivity,
                    config, null
                )

                val tileSize = resources.getDimensionPixelSize(DimenResIds.mapPreviewSize)
                val layerMinZoom = renderedLayer.minZoomLevel
                // A source id other than -1 is taken directly as the min zoom. Otherwise it is one
                // above the zoom that fits the bounds into the preview size, but not below the
                // layer's own minimum. Example: findZoom 8 and layer minimum 3 give 9.
                val calculatedMinZoom = if (initValues.getId() != -1) {
                    initValues.getId()
                } else {
                    max(
                        layerMinZoom,
                        GeoMath.findZoom(
                            bbox,
                            tileSize,
                            tileSize,
                            1f,
                            20,
                            256
                        ) + 1
                    )
                }
                etMinZoom.setText(calculatedMinZoom.toString())

                // The preview is centered on the bounds' center at the computed min zoom, with its
                // manage button and zoom controls hidden.
                val cfg = TileMapPreviewFragment.MapInitConfig(
                    renderedLayer, centerPoint.latitude, centerPoint.longitude,
                    calculatedMinZoom
                )
                cfg.manageButtonVisible = false
                cfg.zoomControlsVisible = false
                cfg.file = config.getFile()
                mapPreviewFragment.applyInitConfig(this@AddLocalRenderedMapActivity, cfg)

                val renderConfigView = renderedLayer.inflateView(
                    this@AddLocalRenderedMapActivity,
                    layoutInflater
                )
                // Only layers that supply a config view get one added. Registering the listener
                // routes the user's choice to onSelect.
                if (renderConfigView != null) {
                    groupRenderConfig.addView(renderConfigView)
                    groupRenderConfig.visibility = View.VISIBLE
                    renderedLayer.setConfigChangedListener(this@AddLocalRenderedMapActivity)
                }
            } else if (exceptionOnLoad != null) {
                // Action 4711 marks this dialog so that onDialogResult closes the activity after a
                // load error.
                DialogHelper.showDialogIfAlive(
                    this@AddLocalRenderedMapActivity,
                    DialogHelper.newNoNegButtonDialog(
                        getString(ResStrings.error),
                        exceptionOnLoad!!.getErrorMessage(this@AddLocalRenderedMapActivity)
                    ).apply {
                        arguments?.putInt("action", 4711)
                    }
                )
            }
        }
    }

    /** Hook called after the map bounds were loaded; currently does nothing. */
    private fun onMapBoundsLoaded() {}

    override fun onDialogResult(action: Int, returnData: Intent?) {
        // Only the load-error dialog finishes the activity; other actions are ignored.
        if (action == 4711) {
            finish()
        }
    }

    override fun onDialogNegative(action: Int, returnData: Intent?) {}

    override fun onDialogDismissed(action: Int) {}

    override fun onDialogNeutral(action: Int) {}

    override fun onViewReady() {
        // Redraws the preview 250 ms after it reports ready.
        groupPreview.postDelayed({
            mapPreviewFragment.getMapView(-1).invalidate()
        }, 250)
    }

    override fun onFling(e: MotionEvent): Boolean {
        return false
    }

    override fun onScale(scaleFactor: Float) {}

    override fun onMessage(errMsg: String) {}

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onTileUpdate(newProjection: TileProjection) {}

    /**
     * Stores the chosen config name and lets the preview render for 500 ms before pausing and
     * redrawing it. Then it rebuilds the label and cache name, replacing anything the user typed
     * there.
     */
    override fun onSelect(ctx: Context, configNameSuggestion: String) {
        this.configName = configNameSuggestion
        this.mapPreviewFragment.hideControls()
        mapPreviewFragment.getMapView(-1).let {
            it.resume()
            groupPreview.postDelayed({
                it.pause()
                it.invalidate()
            }, 500)
            etLabel.setText(buildLabel(this.mapFile))
            etCacheName.setText(buildUniqueCacheName(this.mapFile))
        }
    }

    fun onStateChanged(state: Int) {}

    override fun onZoomChanged(zoomlevel: Int) {}

    override fun onRotate(rotateBy: Float) {}

    override fun onMapTouchEvent(msEvent: MotionEvent) {}

    fun onGestureHeight(h: Float) {}

    fun onLayoutDone(event: MotionEvent) {}

    override fun onTouchAt(x: Float, y: Float) = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards activity results to a renderer created from the active layer.
        this.activeLayer?.createRenderer()?.onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Order matters: the intent extras and layer come first, then the views are bound, and only
     * then is the file loaded, because loadMapFile writes into those views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(LayoutIds.activityAddLocalRenderedMap)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        var vectorLayerImplClazz: Class<out LocalRenderedTiledMapLayer>? = null

        this.intent?.let { intent ->
            if (intent.hasExtra(KEY_MAPFILE)) {
                this.mapFile = File(intent.getStringExtra(KEY_MAPFILE)!!)
            }
            if (intent.hasExtra(KEY_MAPFILE_LAYERINFO_CLASS)) {
                try {
                    // The layer class is resolved by name. Any failure is logged and leaves no
                    // class, so no layer is created and loadMapFile does nothing.
                    intent.getStringExtra(KEY_MAPFILE_LAYERINFO_CLASS)?.let {
                        @Suppress("UNCHECKED_CAST")
                        vectorLayerImplClazz = Class.forName(it) as Class<out LocalRenderedTiledMapLayer>
                    }
                } catch (e: Exception) {
                    Logger.logException(e)
                    vectorLayerImplClazz = null
                }
            }
        }

        val specifics = MapAppSpecificsProvider.getSpecifics(this)

        if (vectorLayerImplClazz != null) {
            try {
                // Both caught reflection errors are only logged, leaving layer null.
                this.layer = specifics.createLayerInstance(vectorLayerImplClazz!!) as LocalRenderedTiledMapLayer
            } catch (e: IllegalAccessException) {
                Logger.logException(e)
            } catch (e: InstantiationException) {
                Logger.logException(e)
            }
        }

        tvErr = findViewById(ResourceIds.tvErr)

        etLabel = findViewById(ResourceIds.etLabel)
        etCacheName = findViewById(ResourceIds.etCacheName)
        etMinZoom = findViewById(ResourceIds.etMinZoom)
        etMaxZoom = findViewById(ResourceIds.etMaxZoom)

        mapPreviewFragment = supportFragmentManager.findFragmentById(ResourceIds.mapPreviewFragment) as TileMapPreviewFragment
        groupPreview = findViewById(ResourceIds.groupPreview)
        groupRenderConfig = findViewById(ResourceIds.groupRenderConfig)

        // A missing or unset file shows a toast and closes the screen. An exception while loading
        // only shows its message, and the activity stays open.
        try {
            val vmf = this.mapFile
            if (vmf != null && vmf.exists()) {
                loadMapFile(vmf)
            } else {
                Toast.makeText(
                    this, getString(StringRes.errNotFound, getString(StringRes.mapFile)),
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        } catch (e: Exception) {
            Toast.makeText(this, e.getErrorMessage(this), Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Save is always shown as an action; whether it is enabled is set in onPrepareOptionsMenu.
        menu.add(0, MENU_ITEM_SAVE, 0, StringRes.save)
            .setIcon(DrawableResIds.icSave)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, MENU_ITEM_USE_CURRENT_MAPVIEW_BOUNDS, 0, StringRes.useCurrentMapViewBounds)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the temporary preview cache created by loadMapConfig.
        tempFile?.let {
            if (it.exists()) {
                try {
                    FileUtils.deleteRecursively(it)
                } catch (e: IOException) {
                    Logger.logException(e)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ITEM_SAVE -> {
                startMapImport()
                true
            }
            MENU_ITEM_USE_CURRENT_MAPVIEW_BOUNDS -> {
                // Replaces mapBounds with the area visible in the preview, which the next import
                // then stores.
                mapPreviewFragment.getMapView(-1).computeVisibleBoundingBox(mapBounds)
                true
            }
            MENU_ID_INFO -> {
                // Builds the info text from the image size, source SRS and bounds, formatting
                // coordinates per the user's preferences.
                val sb = StringBuilder()
                imageSize?.let {
                    sb.append(getString(StringRes.imageSize)).append(":\n")
                        .append(it.x.toString()).append(" x ").append(it.y.toString())
                        .append("\n")
                }
                sourceSrs?.let { sb.append("\n").append("Source SRS:\n").append(it).append("\n") }
                val df = CoordFormatFactory.fromPreferences(this)
                val nw = GeoPoint()
                mapBounds.fillNorthWest(nw)
                val se = GeoPoint()
                mapBounds.fillSouthEast(se)
                sb.append("\nBBox:\n")
                    .append(df.formatObject(nw, " "))
                    .append(" - ")
                    .append(df.formatObject(se, " "))
                // Uses the map file's name as the dialog title, which requires mapFile to be set.
                DialogHelper.showDialogIfAlive(
                    this, DialogHelper.newTitledMessageDialog(
                        mapFile!!.name,
                        sb.toString()
                    )
                )
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(MENU_ITEM_SAVE)?.isEnabled = this.saveEnabled
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // After recreation the map file is loaded again from its saved path, if the file still
        // exists and onCreate has not already loaded a map.
        if (savedInstanceState.containsKey(STATE_KEY_VECTOR_MAP_FILE)) {
            val vf = File(savedInstanceState.getString(STATE_KEY_VECTOR_MAP_FILE)!!)
            if (vf.exists() && activeLayer == null) {
                loadMapFile(vf)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapFile?.let {
            // Stores the absolute path that onRestoreInstanceState reads back.
            outState.putString(STATE_KEY_VECTOR_MAP_FILE, it.absolutePath)
        }
    }

    companion object {

        /** Bundle extra key for the name of the map file. */
        const val KEY_MAPFILE = "fpath"

        /** Bundle extra key for the layer implementation's FQN. */
        const val KEY_MAPFILE_LAYERINFO_CLASS = "tc_classname"

        private const val STATE_KEY_VECTOR_MAP_FILE = "vctr.map.fpath"

        /** Menu item ID for saving the new layer. */
        private const val MENU_ITEM_SAVE = 1

        private const val MENU_ITEM_USE_CURRENT_MAPVIEW_BOUNDS = 2
        private const val MENU_ID_INFO = 10
    }

}
