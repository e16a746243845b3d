/*
 * Provides the settings page for a layer backed by the activity-scoped EditorViewModel.
 * onCreateView binds the form to the view model, wires the bounding-box picker and registers for
 * its result, and stores the input views that validateInputs later reads. applyAndFinish runs
 * validation first, saves only new layers, and reports one ApplyResult to the caller.
 */
package app.mapcache.ui

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import com.miberen.mapapp.MapWebApi
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.SpecifyBBoxOnMapDialogFragment
import com.miberen.mapapp.StringRes
import app.ui.databinding.EditorFormBinding
import geo2.BoundingBox
import app.geo.DialogHelper
import app.geo.showErrorIfEmpty

class CacheSettingsFragment : BaseSettingsFragment() {

    companion object CacheSettingsCompanion {
        /**
         * Sent to the picker dialog as its "reqKey" argument and also used as the result listener
         * key, so the two must stay equal for the picked box to arrive.
         */
        const val REQ_KEY_BBOX = "reqBBox"
    }

    private val viewModel by activityViewModels<EditorViewModel>()

    private lateinit var layerNameInput: EditText
    private lateinit var cacheNameInput: EditText
    private lateinit var bboxView: TextView
    private lateinit var termsCheck: CheckBox

    /**
     * Uses the add-layer title only while the view model reports a new layer, and the default
     * title otherwise.
     */
    override val titleResId: Int
        get() = if (viewModel.isNewLayer()) {
            StringRes.title_add_layer
        } else {
            res.StringRes.default_title
        }

    private fun onBboxClick(view: View) {
        DialogHelper.showInParent(
            this, SpecifyBBoxOnMapDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("reqKey", REQ_KEY_BBOX)
                }
            }
        )
    }

    /**
     * Checks run in order and stop at the first failure: the layer name, then the cache name and
     * whether a local cache already exists (cachable layers only), then terms acceptance if the
     * terms are shown. A true from showErrorIfEmpty counts as a failure.
     */
    private fun validateInputs(): Boolean {
        if (layerNameInput.showErrorIfEmpty(getString(StringRes.err_input_required), true)) {
            return false
        }

        if (viewModel.cachable) {
            if (cacheNameInput.showErrorIfEmpty(getString(StringRes.err_input_required), true)) {
                return false
            }

            requireContext().let { ctx ->
                if (viewModel.hasLocalCache(ctx)) {
                    // The error message includes the absolute path of the existing local cache
                    // file.
                    cacheNameInput.error = getString(
                        StringRes.err_cache_dir_exists,
                        viewModel.getLocalCacheFile(ctx).absolutePath
                    )
                    return false
                }
            }
        }

        if (viewModel.termsVisible) {
            if (!viewModel.termsAccepted) {
                with(termsCheck) {
                    error = getString(StringRes.err_terms_not_accepted)
                    requestFocus()
                }
                return false
            } else {
                // Clears an error left on the checkbox by an earlier failed attempt.
                termsCheck.error = null
            }
        }

        return true
    }

    /**
     * The callback is invoked once with the outcome of validation and saving, for both new and
     * existing layers.
     */
    override fun applyAndFinish(cb: (ApplyResult) -> Unit) {
        if (!validateInputs()) {
            cb(ApplyResult(false))
        } else {
            if (viewModel.isNewLayer()) {
                // Usage is reported before saving, so it is sent even when saveLayer then fails,
                // and it is skipped when the fragment has no context.
                context?.let { ctx ->
                    MapWebApi.reportUsage(ctx, viewModel.baseUrl, "ts")
                }
            }

            // A layer saved before is not inserted a second time.
            if (!viewModel.isNewLayer() || viewModel.saveLayer(requireContext())) {
                // Short-circuit evaluation means saveLayer runs only for a new layer, while an
                // existing layer succeeds at once with reload set.
                cb(ApplyResult(true, reload = true))
            } else {
                cb(ApplyResult(false))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = EditorFormBinding.inflate(inflater, container, false).apply {
            setViewModel(this@CacheSettingsFragment.viewModel)
        }
        val root = binding.root

        layerNameInput = root.findViewById(ResourceIds.et_layer_name)
        cacheNameInput = root.findViewById(ResourceIds.et_cache_name)
        bboxView = root.findViewById<TextView>(ResourceIds.tv_bbox).apply {
            setOnClickListener { onBboxClick(it) }
        }

        termsCheck = root.findViewById<CheckBox>(ResourceIds.cb_terms_of_use).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }

        setFragmentResultListener(REQ_KEY_BBOX) { key, result ->
            if (key == REQ_KEY_BBOX) {
                // A non-null "bbox" parcelable from the picker replaces the shown text with its
                // toString, and a missing one leaves the text unchanged.
                val bbox = result.getParcelable<BoundingBox>("bbox")
                bbox?.let {
                    bboxView.text = bbox.toString()
                }
            }
        }

        return root
    }
}
