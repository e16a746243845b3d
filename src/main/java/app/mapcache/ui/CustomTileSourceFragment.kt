/*
 * Lets the user define a custom map tile source inside an add-map wizard and checks it by
 * downloading one test tile before showing a live preview. The base URL and other inputs are bound
 * to an activity-scoped EditorViewModel, while this fragment owns the zoom range seekbar and the
 * embedded TileMapPreviewFragment. checkTileUrl fetches the test tile on the IO dispatcher and
 * then, on the main thread, shows an error dialog or sets up the preview and the zoom range. A
 * successful check sets viewModel.ready. That flag gates the seekbar callbacks, clears isDirty and
 * makes the next applyAndFinish commit instead of checking again.
 */
package app.mapcache.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.R
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.view.SegmentsSeekbar
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView
import app.dialog2.AlertDialogFragment
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.showErrorIfEmpty
import app.ui.databinding.SeekbarEditorBinding
import res.BaseStrings
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import app.mapcache.ui.WizardFragment as AbstractAddMapWizardFragment
import app.mapcache.ui.BaseSettingsFragment as WizardPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max

class CustomTileSourceFragment : MapPreviewBaseFragment(), SegmentsSeekbar.OnSeekbarChangeListener {

    private lateinit var etBaseUrl: EditText
    private lateinit var sbZoomLevel: SegmentsSeekbar
    private lateinit var sbZoomLlevelTouchIndicator: SegmentsSeekbarTouchIndicatorView
    private lateinit var zoomContainerView: View
    private lateinit var mapViewRoot: View

    /**
     * Scoped to the activity, so the parent wizard and its other pages read and write the same
     * editor state.
     */
    private val viewModel: EditorViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SeekbarEditorBinding.inflate(inflater, container, false)
        val v = binding.root

        binding.setViewModel(viewModel)

        etBaseUrl = v.findViewById(R.id.etLayerUrl)
        // Pressing the keyboard's Go action advances the wizard; the cast requires the parent
        // fragment to be a WizardFragment and throws otherwise.
        etBaseUrl.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                (parentFragment as AbstractAddMapWizardFragment<*>).proceed()
                return@setOnEditorActionListener true
            }
            false
        }

        zoomContainerView = v.findViewById(R.id.zoom_ll)
        sbZoomLlevelTouchIndicator = v.findViewById(R.id.tile_zoom_level_touch_indicator)
        sbZoomLevel = v.findViewById(R.id.tile_zoom_level)
        // The touch indicator is attached before the listener, so the seekbar has its indicator
        // from the first callback on.
        sbZoomLevel.inidicatorView = sbZoomLlevelTouchIndicator
        sbZoomLevel.seekbarChangeListener = this

        mapViewRoot = v.findViewById(R.id.map_root)
        // Stored in the inherited mapFrag property, which checkTileUrl and both seekbar callbacks
        // use, so it must be set here before any check or seekbar change.
        val mapFrag = childFragmentManager.findFragmentById(R.id.map_fragment) as TileMapPreviewFragment
        this@CustomTileSourceFragment.mapFrag = mapFrag
        mapFrag.setMapToggleVisible(false)

        return v
    }

    /**
     * Parent job for every check coroutine, cancelled on detach; a cancelled job stays cancelled,
     * so coroutines launched with it afterwards do not run.
     */
    private val checkJob = SupervisorJob()

    override fun onDetach() {
        checkJob.cancel()
        super.onDetach()
    }


    /**
     * onDone receives false only when the view model yields no test tile info; otherwise it
     * receives true after the result has been handled, whether that ended in a dialog or in the
     * preview.
     */
    private fun checkTileUrl(onDone: ((success: Boolean) -> Unit)? = null) {
        // Reports failure to onDone when there is no custom tile cache info.
        val tci = viewModel.createTestTile(requireContext()).first ?: run {
            onDone?.invoke(false)
            return
        }

        CoroutineScope(Dispatchers.Main + checkJob).launch {
            // Loading is set before the network check and cleared once the result has been handled.
            viewModel.setLoading(true)
            // The network work returns a UrlCheckResult: one naming a null URL, one with response
            // data and image status, or one carrying the caught exception.
            val urlCheckResult = withContext(Dispatchers.IO) {
                var conn: HttpURLConnection? = null
                var urlString: String? = null
                try {
                    urlString = viewModel.buildLayerUrl(requireContext(), tci)
                    if (urlString == null) {
                        return@withContext OnlineLayerFragment.UrlCheckResult("URL is null!!!")
                    } else {
                        conn = URL(urlString).openConnection() as HttpURLConnection
                        // Reading responseMessage makes HttpURLConnection send the request, so the
                        // connection is opened here.
                        val responseMessage = conn.responseMessage
                        val bitmap: Bitmap? = BitmapFactory.decodeStream(conn.inputStream)
                        val imgDownloadOk = bitmap != null
                        // The bitmap is only needed to prove the bytes decode as an image, so its
                        // pixel memory is freed at once.
                        bitmap?.recycle()
                        return@withContext OnlineLayerFragment.UrlCheckResult(urlString, responseMessage, conn.responseCode, imgDownloadOk)
                    }
                } catch (e: Exception) {
                    // When building the URL threw, there is no URL to report, so the exception's
                    // message, or its toString, takes its place as checkedUrl.
                    return@withContext OnlineLayerFragment.UrlCheckResult(urlString ?: e.localizedMessage ?: e.toString(), e)
                } finally {
                    // Runs on every return path above, including the early return for a null URL,
                    // where conn is still null.
                    conn?.disconnect()
                }
            }

            // Three outcomes follow: an HTTP error dialog, an invalid image dialog, or the map
            // preview; a thrown exception gets its own dialog in the else branch.
            if (urlCheckResult.exception == null) {
                try {
                    // no response at all, or an HTTP error other than 403
                    if (urlCheckResult.responseCode == -1 || urlCheckResult.responseCode >= 400 && urlCheckResult.responseCode != 403) {
                        val frag = AlertDialogFragment()
                        val args = Bundle()
                        args.putString("title", getString(BaseStrings.error))
                        val sb = StringBuilder("Status code: ").append(urlCheckResult.responseCode.toString())
                        if (urlCheckResult.responseMessage != null) sb.append("\n").append(urlCheckResult.responseMessage)
                        args.putString("msg", sb.toString())

                        // Only HTTP URLs get an open-URL button; action 123 and the returnData
                        // Intent carry the URL to whoever handles the dialog's positive button.
                        // Other schemes hide that button.
                        if (viewModel.isHttp(urlCheckResult.checkedUrl)) {
                            args.putString("bt.pos.txt", getString(StringRes.open_url))
                            args.putInt("action", 123)
                            val returnData = Intent()
                            returnData.putExtra("url", urlCheckResult.checkedUrl)
                            args.putParcelable("returnData", returnData)
                        } else {
                            args.putBoolean("bt.pos.visible", false)
                        }

                        frag.arguments = args
                        DialogHelper.showInParent(this@CustomTileSourceFragment, frag)

                    } else if (!urlCheckResult.isOk) {
                        val frag = AlertDialogFragment()
                        val sb = StringBuilder(getString(StringRes.invalid_tile_image)).append("\n").append(urlCheckResult.checkedUrl)
                        val args = Bundle()
                        args.putString("title", getString(StringRes.invalid_tile_image))
                        args.putString("msg", sb.toString())
                        args.putString("bt.pos.txt", getString(StringRes.open_url))
                        args.putInt("action", 123)
                        val returnData = Intent()
                        returnData.putExtra("url", urlCheckResult.checkedUrl)
                        args.putParcelable("returnData", returnData)
                        frag.arguments = args
                        DialogHelper.showInParent(this@CustomTileSourceFragment, frag)

                    } else {
                        // Skipped when the fragment is no longer attached to a context.
                        context?.also { ctx ->
                            val minZoomLevel = max(1, tci.minZoomLevel)
                            // The first success initializes the preview map. Later checks reuse
                            // the existing map view and clear its tile cache so tiles from the
                            // previous source are not shown.
                            if (!mapFrag.initialized) {
                                mapViewRoot.visibility = View.VISIBLE
                                val cfg = TileMapPreviewFragment.MapInitConfig(tci, 0.0, 0.0, minZoomLevel, false, true, true)
                                mapFrag.applyInitConfig(ctx, cfg)
                            } else {
                                val mapView = mapFrag.getMapView(-1)
                                mapView.clearTileCache()
                                mapView.setTiledMapLayer(tci)
                                mapView.applyZoomLevel(minZoomLevel)
                                mapView.release()
                            }

                            // Resets the seekbar to the full zoom range the source reports, with
                            // both thumbs at the ends.
                            sbZoomLevel.minValue = tci.minZoomLevel
                            sbZoomLevel.valueLow = tci.minZoomLevel
                            sbZoomLevel.maxValue = tci.maxZoomLevel
                            sbZoomLevel.valueHigh = tci.maxZoomLevel
                            sbZoomLevel.invalidate()
                            zoomContainerView.visibility = View.VISIBLE

                            // From here on the seekbar callbacks act, isDirty is false, and
                            // applyAndFinish commits instead of checking.
                            viewModel.ready = true
                            viewModel.setLoading(false)
                            (parentFragment as AbstractAddMapWizardFragment<*>).showPageHeader(this@CustomTileSourceFragment)
                        }
                    }

                } catch (e: Exception) {
                    Logger.logException(e)
                }

            } else {
                val frag = AlertDialogFragment()
                val args = Bundle()
                args.putString("title", getString(BaseStrings.error))
                val showMsg = StringBuilder()
                if (urlCheckResult.exception?.localizedMessage != null) showMsg.append(urlCheckResult.exception?.localizedMessage ?: urlCheckResult.exception?.message).append("\n")
                showMsg.append(urlCheckResult.checkedUrl)
                args.putString("msg", showMsg.toString())

                if (viewModel.isHttp(urlCheckResult.checkedUrl)) {
                    args.putString("bt.pos.txt", getString(StringRes.open_url))
                    args.putInt("action", 123)
                    val returnData = Intent()
                    returnData.putExtra("url", urlCheckResult.checkedUrl)
                    args.putParcelable("returnData", returnData)
                } else {
                    args.putBoolean("bt.pos.visible", false)
                }
                frag.arguments = args

                DialogHelper.showInParent(this@CustomTileSourceFragment, frag)
            }

            // Also clears the loading state on the error-dialog paths, which do not clear it
            // themselves.
            viewModel.setLoading(false)
            onDone?.invoke(true)
        }
    }

    /**
     * showErrorIfEmpty returns true when the field is empty and shows the error, so the result is
     * negated.
     */
    private fun validateBaseUrl(): Boolean {
        return !etBaseUrl.showErrorIfEmpty(getString(StringRes.base_url_missing), true)
    }

    override val isEditable: Boolean get() {
        return editableState
    }

    private var editableState = false

    override fun onTouchReleased() {}

    /**
     * Ignored until a check has succeeded; stores the chosen minimum and moves the preview to that
     * zoom so the user sees it.
     */
    override fun onLowChanged(value: Int) {
        if (!viewModel.ready) return

        viewModel.minZoom = value
        val mapView = mapFrag.getMapView(-1)
        mapView.applyZoomLevel(value)
    }

    /**
     * Same as onLowChanged, but for the maximum zoom.
     */
    override fun onHighChanged(value: Int) {
        if (!viewModel.ready) return

        viewModel.maxZoom = value
        val mapView = mapFrag.getMapView(-1)
        mapView.applyZoomLevel(value)
    }

    /**
     * While the source has been checked but not saved, the page shows the preview title.
     */
    override val titleResId: Int get() {
        return if (!viewModel.isSaved() && viewModel.ready) {
            BaseStrings.title_preview
        } else StringRes.title_custom_tile_source
    }

    /**
     * The page counts as dirty until a URL check succeeds.
     */
    override val isDirty: Boolean get() {
        return !viewModel.ready
    }

    /**
     * Applying happens in two phases. With a valid URL and no successful check yet, it runs the
     * check and reports through the callback. Otherwise it commits the view model and reports
     * whether the base URL was valid.
     */
    override fun applyAndFinish(block: (result: WizardPage.ApplyResult) -> Unit) {
        val validBaseUrl = validateBaseUrl()
        if (validBaseUrl && !viewModel.ready) {
            checkTileUrl {
                // The check's success flag is not used; the result depends only on whether the
                // view model is already saved.
                val output = !viewModel.isSaved()
                block(WizardPage.ApplyResult(output, false))
            }
        } else {
            viewModel.commit()
            block(WizardPage.ApplyResult(validBaseUrl))
        }
    }

    fun selectLayer(selectedIndex: Int) {
        // With no layer list nothing happens; an index outside the list throws.
        val layers = viewModel.layerList ?: return
        val selectedLayer = layers[selectedIndex]
        viewModel.applySuggestion(selectedLayer)

        sbZoomLevel.minValue = selectedLayer.minZoom
        sbZoomLevel.valueLow = selectedLayer.minZoom
        sbZoomLevel.maxValue = selectedLayer.maxZoom
        sbZoomLevel.valueHigh = selectedLayer.maxZoom
        // postInvalidate queues the redraw through the view's message queue instead of drawing at
        // once.
        sbZoomLevel.postInvalidate()
        sbZoomLlevelTouchIndicator.hide()
        zoomContainerView.visibility = View.VISIBLE
        // A successful check resets the seekbar again, to the zoom range of the test tile info.
        checkTileUrl()
    }
}
