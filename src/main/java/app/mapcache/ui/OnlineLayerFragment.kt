/*
 * Lets the user describe a tiled online map layer, either typed in or picked from a
 * server-supplied list, then test it and save it. The menu's fetch item loads the layer list once
 * into layers; picking an entry fills the form through onChoiceSelected. validateAndTest checks
 * the form, builds tileCacheInfo and starts CheckUrlTask, which downloads one tile off the main
 * thread. showResult then sets testOk and the test button's selected state, or shows an error
 * dialog. Dialog callbacks come back through onDialogResult by request code, and saveLayer writes
 * tileCacheInfo to LayerDatabase once the test has passed.
 */
package app.mapcache.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.MapWebApi
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.SignInListener
import com.miberen.mapapp.SpecifyBBoxOnMapDialogFragment
import com.miberen.mapapp.StringResIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMath
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton

import de.miberen.tilemapview.tcs.CustomTileCacheInfo

import app.bulkdownload.LayerDatabase

import geo2.BoundingBox

import s.CommonStrings

import c2.StringRes

import tasks.ProgressTask

import app.dialog2.AlertDialogFragment
import app.dialog2.WebViewDialogFragment as HrefDialogFragment
import app.dialog2.ListChoiceDialogFragment

import app.geo.DialogHelper
import app.geo.JsonHelper
import app.geo.GeoMath
import app.geo.NetworkUtils
import app.geo.Logger.logException
import app.geo.showErrorIfEmpty

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import org.json.JSONException

/**
 * A [Fragment] to setup online layers.
 * All stuff related to a online layer gets tested and configured here. The details will be converted to a
 * [CustomTileCacheInfo] instance, where everything gets stored for creating a online-layer.
 */
class OnlineLayerFragment : Fragment(), ListChoiceDialogFragment.ListChoiceListener, AlertDialogFragment.Callback,
    SpecifyBBoxOnMapDialogFragment.SpecifyBBoxCallback {
    private lateinit var scrollView: ScrollView
    private lateinit var etBaseUrl: EditText
    private lateinit var etLayerName: EditText
    private lateinit var etUrlSuffix: EditText
    private lateinit var etLocalCache: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText
    private lateinit var spUrlScheme: Spinner
    private lateinit var spImgExt: Spinner
    private lateinit var cbOverlay: CheckBox
    private lateinit var cbCache: CheckBox
    private lateinit var btTest: FloatingActionButton
    private lateinit var tvBBox: TextView

    private lateinit var mapViewRoot: View
    private lateinit var mapPreviewFragment: TileMapPreviewFragment

    /**
     * Server layer list, cached after the first fetch; onChoiceSelected indexes it by the position
     * the picker reports.
     */
    private var layers: ArrayList<LayerInfo>? = null
    /**
     * Last layer picked from the list; the cache checkbox and the terms dialog read its caching
     * and terms fields.
     */
    private var selectedLayer: LayerInfo? = null
    /**
     * Config built by the last validateAndTest run; CheckUrlTask and saveLayer both read it, and
     * the save item stays hidden while it is null.
     */
    private var tileCacheInfo: CustomTileCacheInfo? = null

    /**
     * Area picked on the map; stays null until chosen, and buildPreviewUrl then falls back to the
     * whole world.
     */
    private var bbox: BoundingBox? = null

    /**
     * True only after the last URL check returned a decodable image; it gates the save menu item
     * and the test button's confirm mode.
     */
    private var testOk = false
    /**
     * Converts coordinates to tile indices for the 256-pixel tiles that buildPreviewUrl requests.
     */
    private val tileMath = TileMath()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's two menu items are never added.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Both items sit in the overflow menu; onPrepareOptionsMenu decides whether the save item
        // is shown.
        menu.add(Menu.NONE, MENU_ITEM_ID_FETCH_LAYERS, Menu.NONE, StringResIds.fetch_layers)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, MENU_ITEM_ID_DONE, Menu.NONE, StringResIds.save_layer)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.fragment_online_layer, container, false)

        scrollView = view.findViewById(ResourceIds.scroll_view)

        etBaseUrl = view.findViewById(ResourceIds.et_base_url)
        etUrlSuffix = view.findViewById(ResourceIds.et_url_suffix)
        etLayerName = view.findViewById(ResourceIds.et_layer_name)
        etLocalCache = view.findViewById(ResourceIds.et_local_cache_name)

        etLayerName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Each edit of the layer name, including setText from onChoiceSelected, overwrites
                // any hand-typed cache name. Example: " My Layer_1 " is trimmed, then becomes
                // "MyLayer1".
                etLocalCache.setText(sanitizeLayerName(s.toString().trim()))
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        etMinZoom = view.findViewById(ResourceIds.et_min_zoom)
        etMaxZoom = view.findViewById(ResourceIds.et_max_zoom)
        spUrlScheme = view.findViewById(ResourceIds.sp_url_scheme)
        spImgExt = view.findViewById(ResourceIds.sp_img_ext)
        cbOverlay = view.findViewById(ResourceIds.cb_overlay)
        cbCache = view.findViewById(ResourceIds.cb_cache)
        // Set before the listener is attached, so this first check opens no dialog.
        cbCache.isChecked = true
        // Checking the box for a server layer that forbids caching shows an info dialog. Its
        // result (REQUEST_INFORM in onDialogResult) clears the box again.
        cbCache.setOnCheckedChangeListener { _, isChecked ->
            selectedLayer?.let { sl ->
                if (!sl.cachingAllowed && isChecked) {
                    val dlg = AlertDialogFragment()
                    dlg.arguments = Bundle().apply {
                        putString("msg", this@OnlineLayerFragment.getString(StringResIds.caching_not_allowed))
                        putString("bt.pos.txt", this@OnlineLayerFragment.getString(CommonStrings.ok))
                    }
                    dlg.setTargetFragment(this, REQUEST_INFORM)
                    DialogHelper.showInParent(this, dlg)
                }
            }
            // When REQUEST_INFORM unchecks the box, this listener runs again with isChecked false:
            // no dialog opens and the cache-name field is disabled.
            etLocalCache.isEnabled = isChecked
        }

        btTest = view.findViewById(ResourceIds.bt_test)
        btTest.setOnClickListener {
            // The button is selected only by showResult after a passed test. A second tap then
            // confirms to the hosting activity instead of running the check again.
            if (btTest.isSelected) {
                (activity as AddTiledOnlineLayerFragmentActivity).onActionConfirmed()
            } else {
                validateAndTest()
            }
        }

        tvBBox = view.findViewById(ResourceIds.tv_bbox)
        tvBBox.setOnClickListener {
            SpecifyBBoxOnMapDialogFragment().apply {
                setTargetFragment(this@OnlineLayerFragment, TARGET_FRAG_BOUNDING_BOX)
            }.also {
                // The chosen area comes back through onBoundingBoxSelected via the target
                // fragment.
                DialogHelper.showDialogIfAlive(activity, it)
            }
        }

        mapViewRoot = view.findViewById(ResourceIds.mapview_fragment_root)
        // The preview map is a child fragment declared in this layout, so it can be looked up as
        // soon as the view is inflated.
        mapPreviewFragment =
            childFragmentManager.findFragmentById(ResourceIds.map_preview_fragment) as TileMapPreviewFragment
        mapPreviewFragment.apply {
            setMapLabel(getString(StringResIds.preview))
            setMapToggleVisible(false)
            // The preview area stays hidden until showResult makes mapViewRoot visible.
            centerCoordsEnabled = true
        }

        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ITEM_ID_FETCH_LAYERS -> {
                showLayerPickerOrFetch()
                true
            }
            MENU_ITEM_ID_DONE -> {
                // The activity closes only when saveLayer reports success; on failure the form
                // stays open with its toast.
                if (saveLayer()) activity?.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val done = menu.findItem(MENU_ITEM_ID_DONE)
        // Both conditions are needed: tileCacheInfo is built before the test finishes, and testOk
        // alone does not show that a config exists.
        done?.isVisible = tileCacheInfo != null && testOk
    }


    private fun sanitizeLayerName(cln: String): String {
        // Removes every space and underscore, not just leading or trailing ones.
        return cln.replace(" ", "").replace("_", "")
    }

    private fun fetchServerLayers() {
        val ctx = requireContext()
        // Offline, the user gets a toast and no progress dialog opens.
        if (!NetworkUtils.isOnline(ctx)) {
            Toast.makeText(
                activity,
                CommonStrings.network_unavailable,
                Toast.LENGTH_LONG
            ).show()
            return
        }

        ProgressDialogFragment().apply {
            arguments = Bundle().apply {
                putBoolean("prg_ind", true)
                putString("msg", this@OnlineLayerFragment.getString(CommonStrings.please_wait))
            }
        }.also {
            // The "pgr_tag" tag is the one removeProgressFragment looks up, so both the success
            // and the error callback can close this dialog.
            DialogHelper.showOrAddDialog(parentFragmentManager, it, true, "pgr_tag")
        }

        MapWebApi.requestUrlAsync(ctx, MapWebApi.getPrimaryUrl(ctx), { jo ->
            removeProgressFragment()

            val newList = ArrayList<LayerInfo>()
            try {
                // Each entry needs name, baseUrl, cachingAllowed, imgExt and urlScheme. A missing
                // key throws JSONException, so no picker opens and layers keeps its old value.
                val jArr = jo.getJSONArray("result")
                for (i in 0 until jArr.length()) {
                    val joLayer = jArr.getJSONObject(i)

                    val li = LayerInfo().apply {
                        name = joLayer.getString("name")
                        baseUrl = joLayer.getString("baseUrl")
                        // Optional keys get defaults here: suffix "", min zoom 0 and no terms
                        // link.
                        urlSuffix = if (joLayer.has("urlSuffix")) joLayer.getString("urlSuffix") else ""
                        cachingAllowed = joLayer.getBoolean("cachingAllowed")
                        minZoom = if (joLayer.has("minz")) joLayer.getInt("minz") else 0
                        // Max zoom comes from whichever of the two keys JsonHelper.getFirstInt
                        // resolves.
                        maxZoom = JsonHelper.getFirstInt(joLayer, "maxz", "maxZoomLevel")
                        imgExt = joLayer.getString("imgExt")
                        termsHref = if (joLayer.has("termsOfUseHref")) joLayer.getString("termsOfUseHref") else null
                        // Scheme text is turned into a spinner index by LayerInfo.setUrlScheme.
                        setUrlScheme(joLayer.getString("urlScheme"))
                    }
                    newList.add(li)
                }

                showLayerPicker(newList)

            } catch (e: JSONException) {
                logException(e)
                Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT)
                    .show()
            }
        }, object : SignInListener {
            override fun onError(errorCode: SignInListener.SignInError, errMsg: String?) {
                removeProgressFragment()

                Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun removeProgressFragment() {
        val fm = parentFragmentManager

        val pgf = fm.findFragmentByTag("pgr_tag")
        if (pgf != null) {
            // commitAllowingStateLoss lets the removal go through even when the network reply
            // arrives after the host saved its state.
            fm.beginTransaction().remove(pgf).commitAllowingStateLoss()
        }
    }

    private fun getSelectedImgExt(): String? {
        // Spinner position 0 gives null, so the config is built with no image extension.
        return when (spImgExt.selectedItemPosition) {
            1 -> ".jpg"
            2 -> ".png"
            else -> null
        }
    }

    /**
     * Builds the URL of one tile near the middle of the chosen area, at a zoom chosen so the area
     * fits a square the size of the screen's shorter side. Returns null when tcInfo is null.
     */
    private fun buildPreviewUrl(tcInfo: TiledMapLayer?, minZoomLevel: Int, maxZoomLevel: Int): String? {
        val previewBBox = bbox ?: BoundingBox.world

        val dm = DisplayMetrics()
        val wm = requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)

        // Example: a 1080 by 2340 screen gives a 1080 by 1080 square.
        val screenDim = dm.heightPixels.coerceAtMost(dm.widthPixels)
        // The zoom from GeoMath.findZoom is capped by maxZoomLevel and then raised to at least
        // minZoomLevel. Example: if it returns 3 and the min zoom is 5, the tile is asked for at
        // 5.
        val z = GeoMath.findZoom(previewBBox, screenDim, screenDim, 1f, maxZoomLevel, 256).coerceAtLeast(minZoomLevel)

        val c = previewBBox.center()
        val x = tileMath.lonToTileX(c.longitude, z, 256)
        val y = tileMath.latToTileY(c.latitude, z, 256)

        return tcInfo?.getTileUrl(x, y, z)
    }

    /**
     * Maps spinner indices 0 to 4 to the scheme names CustomTileCacheInfo expects; any other index
     * gives null.
     */
    private fun schemeName(urlScheme: Int) = when (urlScheme) {
        0 -> "osm"
        1 -> "google"
        2 -> "bing"
        3 -> "zyx"
        4 -> "tms"
        else -> null
    }

    private fun getUrlSchemeIndex(): Int {
        // Positions 0 to 4 map to themselves, and anything else, such as the spinner's invalid
        // position -1, falls back to 0. The result is therefore always a key schemeName knows,
        // which makes the non-null assertion in createTileCacheInfo hold.
        return when (spUrlScheme.selectedItemPosition) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            else -> 0
        }
    }

    private fun startsWithHttp(url: String?): Boolean {
        // A plain prefix check, so "https" URLs and upper-case "HTTP" both match after
        // lowercasing.
        return url != null && url.lowercase(Locale.getDefault()).startsWith(("http"))
    }

    /**
     * Checks run in order and stop at the first failure: base URL, layer name, min zoom, max zoom,
     * cache folder, then zoom order. Only then does the URL check start.
     */
    private fun validateAndTest() {
        if (etBaseUrl.showErrorIfEmpty(getString(StringResIds.value_required))) return
        val baseUrl = etBaseUrl.text.toString().trim()

        if (etLayerName.showErrorIfEmpty(getString(StringResIds.value_required))) return
        val layerName = etLayerName.text.toString().trim()
        val localCacheName = etLocalCache.text.toString().trim()

        // Min zoom may be at most 15.
        val minZoom = parseZoom(etMinZoom, 0, 15)
        if (minZoom == -1) return

        // Passing minZoom as the lower limit only rejects input when 21 is below it, and minZoom
        // is at most 15 here. A max below the min therefore passes this step and is caught by the
        // check further down. Example: min 10, max 8 returns 8 here.
        val maxZoom = parseZoom(etMaxZoom, minZoom, 21)
        if (maxZoom == -1) return

        val urlSuffix = etUrlSuffix.text.toString().trim().ifBlank { null }
        val urlScheme = getUrlSchemeIndex()

        // Built before the cache check below because that check reads cacheDir from this config.
        tileCacheInfo = createTileCacheInfo(
            urlScheme, baseUrl, urlSuffix, layerName,
            localCacheName, cbCache.isChecked, getSelectedImgExt(), minZoom, maxZoom
        )

        val activity = requireActivity()
        if (cbCache.isChecked) {
            if (etLocalCache.showErrorIfEmpty(getString(StringResIds.value_required))) return
            // The cache folder must not exist yet under the app's data root; an existing one is
            // reported with its full path and the test does not run.
            val outFile = File(AppHelper.getDataRootDir(activity), tileCacheInfo?.cacheDir)
            if (outFile.exists()) {
                etLocalCache.error = getString(StringResIds.file_exists, outFile.absolutePath)
                return
            } else {
                etLocalCache.error = null
            }

        } else {
            System.currentTimeMillis().toString()
        }

        // Both fields are flagged because either value may be the wrong one.
        if (minZoom > maxZoom) {
            etMinZoom.error = getString(StringRes.value_out_of_range)
            etMaxZoom.error = getString(StringRes.value_out_of_range)
            return
        } else {
            etMinZoom.error = null
            etMaxZoom.error = null
        }

        try {
            // A NumberFormatException raised while starting the task is shown on the max zoom
            // field.
            CheckUrlTask(activity, this, minZoom, maxZoom).execute()
        } catch (nfe: NumberFormatException) {
            etMaxZoom.error = nfe.localizedMessage
        }
    }

    /**
     * Parse the zoom from the given EditText
     */
    private fun parseZoom(et: EditText, min: Int, max: Int): Int {
        // Returns -1 as a failure marker after putting an error on the field: when it is empty,
        // when it is not an integer, or when the value is above max or max is below min.
        if (et.showErrorIfEmpty(getString(StringResIds.value_required))) return -1
        try {
            val newVal = et.text.toString().trim().toInt()
            if (max < min || newVal > max) {
                et.error = getString(StringRes.value_out_of_range)
                return -1
            }
            et.error = null
            return newVal
        } catch (nfe: NumberFormatException) {
            et.error = nfe.localizedMessage
        }
        return -1
    }

    private fun showLayerPickerOrFetch() {
        val list = layers
        // Fetches only while nothing is cached; later taps reuse the list without a network
        // request.
        if (list == null) fetchServerLayers()
        else {
            showLayerPicker(list)
        }
    }

    private fun createTileCacheInfo(
        urlScheme: Int,
        baseUrl: String,
        urlSuffix: String?,
        layerName: String,
        localCacheName: String,
        useCacheDB: Boolean,
        imgExt: String?,
        minZoom: Int,
        maxZoom: Int
    ): CustomTileCacheInfo {
        // the bing scheme needs a min zoom level of at least 1
        val actMinZoom = if (urlScheme == 2) (if (minZoom < 1) {
            // Writing the raised value back keeps the form in step with the config. Example:
            // scheme index 2 with min zoom 0 ends up with 1 in both.
            etMinZoom.setText(1.toString()); 1
        } else minZoom) else minZoom

        val schemeName = schemeName(urlScheme)!!

        return CustomTileCacheInfo().apply {
            // Tile size is fixed at 256, matching the tile math in buildPreviewUrl, and the
            // current bbox goes into the config as it is at build time.
            val cfg = CustomTileCacheInfo.TileCacheConfig(
                schemeName,
                baseUrl,
                urlSuffix,
                layerName,
                localCacheName,
                imgExt,
                this@OnlineLayerFragment.bbox,
                actMinZoom,
                maxZoom,
                256,
                useCacheDB,
                false
            )
            initialize(requireContext(), cfg, null)
        }
    }

    /**
     * Only stores the area; an existing tileCacheInfo keeps its old bbox until validateAndTest
     * builds a new one.
     */
    override fun onBoundingBoxSelected(bbox: BoundingBox) {
        this.bbox = bbox
        // Shows the area's string form on the clickable label.
        tvBBox.text = this.bbox?.toString()
    }

    /**
     * Downloads and decodes one preview tile in the background, then turns the outcome into either
     * the map preview or an error dialog.
     */
    private inner class CheckUrlTask(
        ctx: FragmentActivity,
        private val fragment: OnlineLayerFragment,
        private val minZoom: Int,
        private val maxZoom: Int
    ) : ProgressTask<Void?, Void?, UrlCheckResult?>(ctx, false, true) {
        override fun onPreExecute() {
            super.onPreExecute()
            // Shows the base URL as tileCacheInfo holds it, or an empty field when there is no
            // config.
            fragment.etBaseUrl.setText(fragment.tileCacheInfo?.baseUrl ?: "")
        }

        /**
         * The super call is made at the start of showResult, not here.
         */
        @SuppressLint("MissingSuperCall")
        override fun onPostExecute(result: UrlCheckResult?) {
            showResult(result)
        }

        override fun doInBackground(vararg params: Void?): UrlCheckResult {
            var urlConnection: HttpURLConnection? = null
            var tmpUrl: String? = null
            try {
                // A null URL becomes an error result that carries no URL.
                tmpUrl = fragment.buildPreviewUrl(fragment.tileCacheInfo, minZoom, maxZoom)
                if (tmpUrl == null) {
                    return UrlCheckResult("URL is null!!!")
                }

                val url = URL(tmpUrl)
                urlConnection = url.openConnection() as HttpURLConnection
                // Reading the response message sends the request before the body is read.
                val responseMessage = urlConnection.responseMessage

                // A stream that BitmapFactory cannot decode gives null, which becomes isOk false
                // rather than an exception. For HTTP error statuses the standard getInputStream
                // throws, and the catch below reports the tile URL with that exception.
                val bm = BitmapFactory.decodeStream(urlConnection.inputStream)
                val isOk = if (bm != null) {
                    bm.recycle()
                    true
                } else {
                    false
                }

                return UrlCheckResult(tmpUrl, responseMessage!!, urlConnection.responseCode, isOk)
            } catch (e: Exception) {
                // checkedUrl falls back to the exception text when the URL was never built.
                return UrlCheckResult(tmpUrl ?: e.localizedMessage ?: e.toString(), e)
            } finally {
                // Runs on every path, including the early returns.
                urlConnection?.disconnect()
            }
        }

        private fun showResult(result: UrlCheckResult?) {
            super.onPostExecute(result)
            // testOk is cleared here before the checks below, so only a successful preview sets
            // it.
            fragment.testOk = false

            if (result != null) {
                if (result.exception == null) {
                    try {
                        // A code of -1 is rejected. Any code below 400, and also 403, counts as
                        // reachable and moves on to the image check. Example: 404 opens the status
                        // dialog, while 403 with a decodable image still passes.
                        if (result.responseCode != -1 && (result.responseCode < 400 || result.responseCode == 403)) {
                            if (result.isOk) {
                                fragment.mapViewRoot.visibility = View.VISIBLE

                                // Preview zoom is the layer's max zoom, but never below 1.
                                val preZoom = Math.max(1, fragment.tileCacheInfo!!.maxZoom)
                                val mpg = fragment.mapPreviewFragment
                                mpg.applyInitConfig(
                                    fragment.activity!!,
                                    TileMapPreviewFragment.MapInitConfig(
                                        fragment.tileCacheInfo!!, 0.0, 0.0, preZoom, false, true, true
                                    )
                                )

                                (fragment.activity as AddTiledOnlineLayerFragmentActivity).markDirty()

                                // Posted so the scroll runs after the now-visible preview has been
                                // laid out.
                                fragment.scrollView.post { fragment.scrollView.fullScroll(ScrollView.FOCUS_DOWN) }

                                // testOk is set after a successful preview. The end of showResult
                                // then selects btTest, so the next tap on the button calls
                                // onActionConfirmed instead of testing again.
                                fragment.testOk = true
                            } else {
                                val dlg = AlertDialogFragment()
                                val strNoImage = getString(StringResIds.no_image_received)
                                // The message holds the tried URL, and the positive button hands
                                // that URL back so it can be opened in a browser.
                                val msg = StringBuilder(strNoImage).append("\n").append(result.checkedUrl).toString()
                                val args = Bundle()
                                args.putString("title", getString(StringResIds.no_image_received))
                                args.putString("msg", msg)
                                args.putString("bt.pos.txt", getString(StringResIds.open_url))
                                args.putInt("action", ACTION_OPEN_HREF)
                                val returnData = Intent()
                                returnData.putExtra("url", result.checkedUrl)
                                args.putParcelable("returnData", returnData)
                                dlg.arguments = args
                                dlg.setTargetFragment(fragment, ACTION_OPEN_HREF)
                                DialogHelper.showDialogIfAlive(fragment.activity, dlg)
                            }
                        } else {
                            val dlg = AlertDialogFragment()
                            val args = Bundle()
                            args.putString("title", getString(CommonStrings.error))
                            val sb = StringBuilder("Status code: ")
                            sb.append(result.responseCode.toString())
                            if (result.responseMessage != null) {
                                sb.append("\n")
                                sb.append(result.responseMessage)
                            }
                            args.putString("msg", sb.toString())
                            // The open-URL button is offered only when the checked value looks
                            // like an HTTP URL. Otherwise the positive button is hidden and no
                            // target fragment is set.
                            if (fragment.startsWithHttp(result.checkedUrl)) {
                                args.putString("bt.pos.txt", getString(StringResIds.open_url))
                                args.putInt("action", ACTION_OPEN_HREF)
                                val returnData = Intent()
                                returnData.putExtra("url", result.checkedUrl)
                                args.putParcelable("returnData", returnData)
                                dlg.setTargetFragment(fragment, ACTION_OPEN_HREF)
                            } else {
                                args.putBoolean("bt.pos.visible", false)
                            }
                            dlg.arguments = args
                            DialogHelper.showDialogIfAlive(fragment.activity, dlg)
                        }
                    } catch (e: Exception) {
                        logException(e)
                    }
                } else {
                    val dlg = AlertDialogFragment()
                    val args = Bundle()
                    args.putString("title", getString(CommonStrings.error))
                    val sb = StringBuilder()
                    // The message is the exception text, if there is any, followed by the checked
                    // URL on its own line.
                    if (result.exception?.localizedMessage != null) {
                        sb.append(result.exception?.localizedMessage ?: result.exception?.message)
                        sb.append("\n")
                    }
                    args.putString("msg", sb.append(result.checkedUrl).toString())
                    if (fragment.startsWithHttp(result.checkedUrl)) {
                        args.putString("bt.pos.txt", getString(StringResIds.open_url))
                        args.putInt("action", ACTION_OPEN_HREF)
                        val returnData = Intent()
                        returnData.putExtra("url", result.checkedUrl)
                        args.putParcelable("returnData", returnData)
                        dlg.setTargetFragment(fragment, ACTION_OPEN_HREF)
                    } else {
                        args.putBoolean("bt.pos.visible", false)
                    }
                    dlg.arguments = args
                    DialogHelper.showDialogIfAlive(fragment.activity, dlg)

                    fragment.testOk = false
                }

                // Runs whenever a result arrived, so a failed test also returns the button to test
                // mode.
                fragment.btTest.isSelected = fragment.testOk
            }
        }
    }

    /**
     * Simple data holder to hold the result of an URL check.
     */
    class UrlCheckResult {
        /**
         * Null only when the preview URL could not be built.
         */
        val checkedUrl: String?

        var exception: Exception? = null
            private set
        /**
         * Stays 0 in both exception constructors; showResult reads the code only when exception is
         * null.
         */
        var responseCode: Int = 0
            private set

        var responseMessage: String? = null
            private set

        var isOk: Boolean = false
            private set

        /**
         * For failures while connecting or decoding; checkedUrl holds the URL, or the error text
         * when no URL existed.
         */
        constructor(checkedUrl: String, ex: Exception) {
            this.checkedUrl = checkedUrl
            exception = ex
        }

        /**
         * For a completed request; isOk tells whether the body decoded as an image.
         */
        constructor(checkedUrl: String, responseMessage: String, responseCode: Int, isOk: Boolean) {
            this.checkedUrl = checkedUrl
            this.responseMessage = responseMessage
            this.responseCode = responseCode
            this.isOk = isOk
        }

        /**
         * Turns a message into an IllegalStateException so showResult takes its exception branch.
         */
        constructor(errMsg: String) {
            this.checkedUrl = null
            this.exception = IllegalStateException(errMsg)
        }
    }

    /**
     * Only answers from the layer picker are handled; which is an index into layers, in the same
     * order as the names shown.
     */
    override fun onChoiceSelected(action: Int, which: Int, data: Intent?) {
        if (action != REQUEST_SHOW_LAYER_LIST)
            return

        layers?.get(which)?.also {
            // Set first, so the checkbox listener run by setting it below already sees this
            // layer's caching flag.
            selectedLayer = it
            etBaseUrl.error = null
            etLayerName.error = null
            etMinZoom.error = null
            etMaxZoom.error = null
            etBaseUrl.setText(it.baseUrl)
            etUrlSuffix.setText(it.urlSuffix)
            // Setting the name also resets the cache-name field through the text watcher.
            etLayerName.setText(it.name)
            etMinZoom.setText(it.minZoom.toString())
            etMaxZoom.setText(it.maxZoom.toString())

            setUrlSchemeSelection(it.urlScheme)
            setImgExtSelection(it.imgExt)

            // If the box was unchecked, checking it runs the listener, which may open the caching
            // notice and enables the cache field. The next line then sets that field from the
            // layer's caching flag either way.
            cbCache.isChecked = true
            etLocalCache.isEnabled = it.cachingAllowed
            btTest.isEnabled = true
            mapViewRoot.visibility = View.GONE

            // Keeps the keyboard hidden, since the form was filled from the list.
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

            // The terms dialog comes back as ACTION_REQUEST_TERMS, and onDialogResult then opens
            // the same link from selectedLayer.
            if (it.termsHref != null) {
                val dlg = HrefDialogFragment()
                dlg.arguments = Bundle().apply {
                    putString("title", it.name)
                    putString("bt.pos.txt", this@OnlineLayerFragment.getString(StringResIds.open_url))
                    putString("bt.neg.txt", this@OnlineLayerFragment.getString(StringResIds.cancel))
                    putString("msg_href", it.termsHref)
                }
                dlg.setTargetFragment(this, ACTION_REQUEST_TERMS)
                DialogHelper.showInParent(this, dlg)
            }
        }
    }

    /**
     * Only indices 0 to 2 move the spinner, which covers every value LayerInfo.setUrlScheme
     * produces. Other values leave the current selection.
     */
    private fun setUrlSchemeSelection(i: Int) {
        when (i) {
            0 -> spUrlScheme.setSelection(0)
            1 -> spUrlScheme.setSelection(1)
            2 -> spUrlScheme.setSelection(2)
            else -> return
        }
    }

    private fun setImgExtSelection(ext: String?) {
        // Empty gives position 0 and ".jpg" gives 1; anything else, including null and ".png",
        // gives 2.
        val position = if (ext?.isEmpty() == true) 0 else if (".jpg" == ext) 1 else 2
        spImgExt.setSelection(position)
    }

    private fun showLayerPicker(newList: ArrayList<LayerInfo>) {
        ListChoiceDialogFragment().apply {
            arguments = Bundle().apply {
                putInt("action", REQUEST_SHOW_LAYER_LIST)
                // Assigning layers here keeps the fetched list for later menu taps and for
                // onChoiceSelected.
                layers = newList
                val names = Array(newList.size) { idx ->
                    newList[idx].name
                }
                putStringArray("slct.arr", names)
            }
            setTargetFragment(this@OnlineLayerFragment, REQUEST_SHOW_LAYER_LIST)
        }.also {
            DialogHelper.showInParent(this@OnlineLayerFragment, it)
        }
    }

    /**
     * Returns true only when a config exists, the database returned a layer and no exception
     * occurred. It does not check testOk itself; the save item's visibility does.
     */
    fun saveLayer(): Boolean {
        val tci = tileCacheInfo ?: return false
        val activity = requireActivity()
        try {
            val ld = LayerDatabase.getInstance(activity)
            val wrappedLayer = ld.insertTileServerLayer(
                requireContext(), tci, cbCache.isChecked, cbOverlay.isChecked, bbox
            ) ?: return false
            val msg = getString(StringResIds.layer_added, wrappedLayer.label)
            // Kept in a static field on MapActivity, carrying the new layer's id, overlay flag,
            // message and area.
            MapActivity.pendingLayerState = TileMapActivity.PendingLayerState(
                wrappedLayer.id, wrappedLayer.overlay,
                getString(StringResIds.layer_added_title), msg, bbox
            )
            Toast.makeText(
                activity,
                StringResIds.layer_saved,
                Toast.LENGTH_SHORT
            ).show()
            return true
        } catch (e: Exception) {
            logException(e)
            Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
        return false
    }

    /**
     * One entry of the server layer list, filled in by fetchServerLayers.
     */
    class LayerInfo {
        var name: String? = null
        var baseUrl: String? = null
        var urlSuffix: String? = null
        var imgExt: String? = null
        var minZoom = 0
        var maxZoom = 0
        /**
         * Only setUrlScheme can change this, so it always holds 0, 1 or 2.
         */
        var urlScheme: Int = 0
            private set

        var cachingAllowed = false
        var termsHref: String? = null

        /**
         * Input is trimmed and lowercased before matching, so " Google " gives 1. Unknown names
         * give 0, and null keeps the old value.
         */
        fun setUrlScheme(scheme: String?) {
            if (scheme == null) return
            val lcScheme = scheme.trim().lowercase(Locale.getDefault())
            urlScheme = when (lcScheme) {
                "google" -> 1
                "bing" -> 2
                else -> 0
            }
        }
    }

    override fun onDialogResult(action: Int, data: Intent?) {
        when (action) {
            // Answer to the caching notice: the box is cleared, and its listener then disables the
            // cache-name field.
            REQUEST_INFORM -> cbCache.isChecked = false
            // Does nothing when the picked layer has no terms link.
            ACTION_REQUEST_TERMS -> selectedLayer?.termsHref?.also {
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    this.data = Uri.parse(it)
                })
            }
            ACTION_OPEN_HREF -> {
                try {
                    // Reads the "url" extra that showResult put into the dialog's returnData.
                    // Failing to start the viewer shows a toast.
                    data?.getStringExtra("url")?.also {
                        startActivity(Intent(Intent.ACTION_VIEW).apply {
                            this.data = Uri.parse(it)
                        })
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onDialogDismissed(action: Int) {}
    override fun onDialogNegative(action: Int, data: Intent?) {}
    override fun onDialogNeutral(action: Int) {}

    companion object {
        /**
         * The menu IDs are a separate space from the request codes, so sharing the value 2 with
         * REQUEST_SHOW_LAYER_LIST does not clash.
         */
        private const val MENU_ITEM_ID_FETCH_LAYERS = 2
        private const val MENU_ITEM_ID_DONE = 3

        /**
         * The request codes below tell onDialogResult and onChoiceSelected which dialog answered.
         */
        private const val REQUEST_INFORM = 23
        private const val REQUEST_SHOW_LAYER_LIST = 2

        private const val TARGET_FRAG_BOUNDING_BOX = 0

        private const val ACTION_REQUEST_TERMS = 24
        private const val ACTION_OPEN_HREF = 25
    }
}
