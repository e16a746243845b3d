package app.mapcache.ui

import android.app.Application
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.databinding.Bindable
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.AndroidViewModel

import app.bulkdownload.LayerDatabase
import app.geo.GeoMath
import app.geo.HtmlTextUtils
import app.geo.Logger
import app.geo.capitalizeWords
import app.geo.splitNonBlank

import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.BindingVariables
import com.miberen.mapapp.ErrorLog
import com.miberen.mapapp.IconIds
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TileMath
import com.miberen.mapapp.TiledMapLayer

import de.miberen.tilemapview.tcs.CustomTileCacheInfo

import geo2.BoundingBox

import java.io.File

import kotlin.math.max
import kotlin.math.min

/**
 * ViewModel used as 'state-management' for the custom layer editor.
 *
 * @param app The [Application] instance necessary for the binding.
 */
class EditorViewModel(app: Application) : AndroidViewModel(app), Observable {

    /** shared flag for 'manual' mode */
    internal var manualMode: Boolean = false
    /** stored layer suggestions */
    internal var layerList: ArrayList<OnlineLayerFragment.LayerInfo>? = null

    /** Tile server base URL */
    @get:Bindable
    var baseUrl: String = ""
        set(value) {
            // Setters notify only on a real change. A two-way binding that writes back the same
            // value therefore triggers no further callbacks.
            if (field != value) {
                field = value
                notifyChange(BindingVariables.baseUrl)
            }
        }

    /** Tile server URL suffix */
    @get:Bindable
    var urlSuffix: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyChange(BindingVariables.urlSuffix)
            }
        }

    /** Flag if the current config may be saved */
    var canSave: Boolean = false

    /** The chosen name of the layer */
    @get:Bindable
    var layerName: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyChange(BindingVariables.layerName)
            }
        }

    /** The selected minimum zoom value */
    var minZoom: Int = 0

    /** The maximum chosen zoom level */
    var maxZoom: Int = 20

    /** Flag if this tile set should be cacheable */
    @get:Bindable
    var cachable = true
        set(value) {
            if (field != value) {
                field = value
                notifyChange(BindingVariables.cachable)
            }
        }

    /** The selected index of [tilingSchemes] */
    @get:Bindable
    var selectedIndex: Int = 0
        set(value) {
            if (field != value) {
                field = value
                notifyChange(BindingVariables.selectedIndex)
            }
        }

    /** The selected index of [imgExtensions] */
    @get:Bindable
    var extIndex: Int = 0
        set(value) {
            if (field != value) {
                field = value
                notifyChange(BindingVariables.extIndex)
            }
        }

    /** Flag if this is used as an overlay */
    @get:Bindable
    var overlay: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyChange(BindingVariables.overlay)
            }
        }

    /** The local cache directory for tiles */
    @get:Bindable
    var localCacheName: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyChange(BindingVariables.localCacheName)
            }
        }

    /** The terms url */
    var termsUrl: String? = null
        set(value) {
            if (field != value) {
                field = value
                // termsUrl is not bindable itself. It reaches the UI through termsText and
                // termsVisible, which is false for a null or blank URL.
                termsVisible = if (field != null) !field!!.isBlank() else false
                notifyChange(BindingVariables.termsText)
            }
        }

    /** Ready state flag */
    @get:Bindable
    var ready = false
        set(value) {
            if (field != value) {
                field = value
                notifyChange(BindingVariables.ready)
            }
        }

    /** Temporary file */
    private var tempFile: File? = null

    /** Selected area for cache */
    private var tileCacheState: BoundingBox? = null

    /** Helper for tile coordinate calculations. */
    private val tileLayerHelper = TileMath()

    /** View visibility of the terms of use */
    @get:Bindable
    var visibility: Int = View.GONE
        private set

    /** Flag if the terms of use are shown */
    @get:Bindable
    var termsVisible = false
        set(value) {
            if (field != value) {
                field = value
                // visibility has a private setter and changes only here. Both ids are notified so
                // bindings on either one refresh.
                visibility = if (value) View.VISIBLE else View.GONE
                notifyChange(BindingVariables.termsVisible)
                notifyChange(BindingVariables.visibility)
            }
        }

    @Bindable
    fun getTermsText(): CharSequence {
        val url = termsUrl
        return if (url == null || url.isBlank()) "" else HtmlTextUtils.toSpanned("I accept the <a href=\"$url\">Terms of use</a>")
    }

    /**
     * The available schemes based on [IconIds.iconI]
     */
    private val tilingSchemes = app.applicationContext.resources.getStringArray(IconIds.iconI)

    /**
     * The available extensions based on [IconIds.iconH]
     */
    private val imgExtensions = app.applicationContext.resources.getStringArray(IconIds.iconH)

    /** Default tile size. */
    private val tileSize = 256

    /**
     * Sets the [imgExtensions] index based on the selected suggestion.
     *
     * @param ext The image extension of the suggestion
     */
    private fun selectImgExtension(ext: String?) {
        // A null extension, or one not in imgExtensions, leaves extIndex unchanged.
        ext ?: return

        val idx = imgExtensions.indexOf(ext)
        if (idx != -1) {
            extIndex = idx
        }
    }

    /**
     * Create the [CustomTileCacheInfo]
     *
     * @param context The context.
     * @param tilingScheme The tiling scheme
     * @param baseUrl The tile server base URL
     * @param urlSuffix The suffix
     * @param name The layer name
     * @param localCacheDir The local cache directory
     * @param imgExt The image file extension.
     * @param bbox The preview bbox for the test download
     * @param minZoom The selected min zoom.
     * @param maxZoom The selected max zoom.
     * @param cachable Flag if this layer should be cacheable.
     * @param overlay flag if this layer should be used as an overlay.
     *
     * @return Pair with [CustomTileCacheInfo] and [ErrorLog]
     */
    private fun createTileInfo(
        context: Context,
        tilingScheme: String,
        baseUrl: String,
        urlSuffix: String,
        name: String,
        localCacheDir: String,
        imgExt: String,
        bbox: BoundingBox?,
        minZoom: Int,
        maxZoom: Int,
        cachable: Boolean,
        overlay: Boolean = false
    ): Pair<CustomTileCacheInfo?, ErrorLog> {
        // Bing layers start at zoom level 1
        val minZoom = if (tilingScheme == "Bing" && minZoom < 1) 1 else minZoom

        val errorLog = ErrorLog()
        val tileInfo = CustomTileCacheInfo()
        tileInfo.initialize(
            context, CustomTileCacheInfo.TileCacheConfig(
                tilingScheme, baseUrl, urlSuffix,
                name, localCacheDir, imgExt, bbox,
                minZoom, maxZoom, tileSize,
                cachable, overlay
            ), errorLog
        )
        // first is never null here. Any problems from initialize are collected in errorLog.
        return Pair(tileInfo, errorLog)
    }

    /**
     * Create a name without spaces or underscores
     */
    private fun toCacheName(value: String): String {
        // For example, "Open Topo_Map" becomes "OpenTopoMap".
        return value.replace(" ", "").replace("_", "")
    }

    /**
     * Try to update the proposed names from the base URL.
     */
    fun updateNamesFromBaseUrl() {
        val _baseUrl = baseUrl
        if (_baseUrl.isBlank()) return

        // Only the last non-blank path token is used, and only for fields that are still blank.
        // For example, "host/tiles/topo" proposes a layer name built from "topo". Names already
        // entered are never overwritten.
        val urlTokens = _baseUrl.splitNonBlank("/")
        if (urlTokens.isNotEmpty()) {
            if (layerName.isBlank()) {
                layerName = urlTokens.last().capitalizeWords()
            }

            if (localCacheName.isBlank()) {
                // The cache name comes from layerName, which may be one the user typed.
                localCacheName = toCacheName(layerName)
            }
        }
    }

    /**
     * Notify observers.
     */
    fun notifyChange(fieldId: Int) {
        changeRegistry.notifyCallbacks(this, fieldId, null)
    }

    /**
     * Apply the fields of the [suggestion].
     */
    fun applySuggestion(suggestion: OnlineLayerFragment.LayerInfo) {
        // Null strings become "". minZoom and maxZoom are plain fields and send no notification.
        // cachable and overlay keep their current values.
        baseUrl = suggestion.baseUrl ?: ""
        urlSuffix = suggestion.urlSuffix ?: ""
        selectedIndex = suggestion.urlScheme
        minZoom = suggestion.minZoom
        maxZoom = suggestion.maxZoom
        layerName = suggestion.name ?: ""
        termsUrl = suggestion.termsHref
        selectImgExtension(suggestion.imgExt)
    }

    /**
     * Build the remote tile URL of [tcInfo] for the center of the current bounding box.
     */
    fun buildLayerUrl(context: Context, tcInfo: TiledMapLayer): String? {
        // Without a selected area, the whole world is used.
        val bbox = tileCacheState ?: BoundingBox.world

        val defaultDisplay = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val outMetrics = DisplayMetrics()
        defaultDisplay.getMetrics(outMetrics)
        // The preview map is a square using the shorter screen edge, so the result is the same in
        // both orientations. For example, a 1080x2340 screen gives 1080x1080.
        val mapHeight = min(outMetrics.heightPixels, outMetrics.widthPixels)
        val mapWidth = mapHeight
        val z = GeoMath.findZoom(bbox, mapWidth, mapHeight, 1f, maxZoom, tileSize)
        // calcZoom is capped at maxZoom, and the result is then raised to at least minZoom.
        val zoom = max(z, minZoom)
        val mpCenter = bbox.center()
        val x = tileLayerHelper.lonToTileX(mpCenter.longitude, zoom, tileSize)
        val y = tileLayerHelper.latToTileY(mpCenter.latitude, zoom, tileSize)

        return tcInfo.getTileUrl(x, y, zoom)
    }

    /**
     * @return True if the current config can be saved.
     */
    fun canSaveLayer(): Boolean {
        // Manual mode always blocks saving. canSave must also have been set to true from outside.
        if (manualMode || !canSave) return false
        if (layerName.isBlank()) return false
        // A local cache name is required only for cacheable layers.
        if (cachable && localCacheName.isBlank()) return false

        return true
    }

    override fun onCleared() {
        // The test tile file is deleted when the view model is cleared.
        removeTestTile()
        super.onCleared()
    }

    /**
     * Save the current config as a new tile server layer.
     */
    fun saveLayer(ctx: Context): Boolean {
        if (!canSaveLayer()) {
            return false
        }

        // The selected area is passed both as the preview bbox and to the layer insert below.
        val tcInfo = createTileInfo(
            ctx,
            tilingScheme,
            baseUrl,
            urlSuffix,
            layerName,
            localCacheName,
            imgExtension,
            tileCacheState,
            minZoom, maxZoom,
            cachable,
            overlay
        ).first ?: return false

        try {
            val li = LayerDatabase.getInstance(ctx).insertTileServerLayer(ctx, tcInfo, cachable, overlay, tileCacheState)
            // A null result from the insert returns false without any message. Exceptions are
            // logged, shown as a toast and also return false.
            if (li != null) {
                val msg = ctx.getString(StringRes.layer_added_msg, li.label)
                // The new layer is queued for the map together with the selected area.
                MapActivity.addPendingLayer(
                    TileMapActivity.PendingLayerState(li.id, li.overlay, ctx.getString(StringRes.layer_added_title), msg, tileCacheState)
                )
                Toast.makeText(ctx, StringRes.layer_saved, Toast.LENGTH_SHORT).show()
                saved = true
                return true
            }
        } catch (e: Exception) {
            Logger.logException(e)
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }

        return false
    }

    /**
     * @return True if the [localCacheName] has a local cache.
     */
    fun hasLocalCache(ctx: Context): Boolean {
        return getLocalCacheFile(ctx).exists()
    }

    /**
     * @return Build the path to the local cache file.
     */
    fun getLocalCacheFile(ctx: Context): File {
        return File(AppHelper.getDataRootDir(ctx), localCacheName)
    }

    /**
     * Remove the temporary [File] for the [tempFile] if it exists.
     */
    private fun removeTestTile() {
        if (tempFile != null && tempFile!!.exists()) {
            tempFile!!.delete()
        }
    }

    /**
     * Create a test tile info that uses a temporary local cache name.
     */
    fun createTestTile(ctx: Context): Pair<CustomTileCacheInfo?, ErrorLog> {
        // The previous test file is deleted first, so at most one test file is tracked at a time.
        removeTestTile()

        val layerName = "test"
        // These locals shadow the properties, so the layer's real name and cache name stay
        // untouched. The millisecond timestamp gives each call its own cache name.
        val localCacheName = System.currentTimeMillis().toString()
        tempFile = File(AppHelper.getDataRootDir(ctx), localCacheName)
        // The test layer is always cacheable, always uses ".png" and always uses the default of no
        // overlay.
        return createTileInfo(ctx, tilingScheme, baseUrl, urlSuffix, layerName, localCacheName, ".png", tileCacheState, minZoom, maxZoom, true)
    }

    /**
     * selectedIndex must be a valid index into tilingSchemes, and extIndex into imgExtensions, or
     * these getters throw.
     */
    val tilingScheme: String
        get() { return tilingSchemes[selectedIndex] }

    @get:Bindable
    val imgExtension: String
        get() = imgExtensions[extIndex]

    /**
     * @return The logging string for this config.
     */
    override fun toString(): String {
        // This is a multi-line summary, and LayerSelectFragment shows it in its debug state
        // dialog.
        var msg = ""
        msg += "BaseURL: $baseUrl"
        msg += "\n"
        msg += "urlSuffix: $urlSuffix"
        msg += "\n"
        msg += "tilingScheme: $tilingScheme"
        msg += "\n"
        msg += "zoom: ${minZoom} - ${maxZoom}"
        msg += "\n"
        msg += "Name: $layerName"
        msg += "\n"
        msg += "LocalCacheName: $localCacheName"
        msg += "\n"
        msg += "imgExtension: $imgExtension"
        msg += "\n"
        msg += "cachable: $cachable"
        msg += "\n"
        msg += "overlay: $overlay"
        msg += "\n"
        return msg
    }

    /**
     * Add an [Observable.OnPropertyChangedCallback]
     */
    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        changeRegistry.add(callback)
    }

    /**
     * Remove a previously registered [Observable.OnPropertyChangedCallback]
     */
    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        changeRegistry.remove(callback)
    }

    /**
     * Property initial values are stored directly, not through their setters. notifyChange is
     * therefore never reached before this registry is created, even though it is declared last.
     */
    private val changeRegistry = PropertyChangeRegistry()

    /** Flag if the layer has been saved. */
    private var saved = false

    /** Flag while a test tile is checked. */
    private var loading = false

    /** Flag if the terms of use are accepted */
    @get:Bindable
    var termsAccepted = false
        set(value) {
            if (field != value) {
                field = value
                notifyChange(BindingVariables.termsAccepted)
            }
        }

    /** @return True once the layer has been saved. */
    fun isSaved(): Boolean = saved

    /** @return True while the layer is not saved yet. */
    fun isNewLayer(): Boolean = !saved

    /** Sets the flag while a test tile is checked. */
    fun setLoading(value: Boolean) {
        loading = value
    }

    /**
     * Takes the checked tile source: the layer may be saved, and its names are proposed from the base URL.
     */
    fun commit() {
        canSave = true
        updateNamesFromBaseUrl()
    }

    fun isHttp(transport: String?): Boolean {
        // A null transport gives false. The check ignores case, so "HTTP" and "https" both count.
        return transport?.lowercase()?.startsWith("http") ?: false
    }
}
