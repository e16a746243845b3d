/*
 * Lets the user enter a capabilities URL and checks it by fetching it before the wizard moves on.
 * The field is prefilled from the activity preference "lastSucCapsUrl", which ServiceInfoPage
 * writes after a successful pass. applyAndFinish fetches on the IO dispatcher. On a non-null
 * result it stores both the URL and the result in the activity-scoped CapsViewModel, then reports
 * success through the callback. The isEnabled flag tracks unsaved edits: any text change sets it
 * and a successful apply clears it.
 */
package app.mapcache.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.geo.Logger as AppLog
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.ViewIds
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.capabilities.ui.CapabilitiesFetcher
import res.CommonStrings

class CapsUrlPage : BaseSettingsFragment() {

    lateinit var etCaps: TextInputEditText

    private lateinit var tvError: TextView

    override val titleResId: Int = StringRes.caps_url_title

    override val hintResId = StringRes.caps_request

    /**
     * The page counts as changed from the first edit until a fetch succeeds for the current text.
     */
    override val isDirty: Boolean
        get() = isEnabled

    private val viewModel: CapsViewModel by activityViewModels()

    override fun applyAndFinish(cb: (result: ApplyResult) -> Unit) {
        // The trimmed string is both fetched and, on success, stored as viewModel.url.
        val url = etCaps.text.toString().trim()

        // Runs in the fragment's lifecycle scope, so the fetch is cancelled when the fragment is
        // destroyed.
        lifecycleScope.launch {
            try {
                // Only the fetch runs on IO, so the TextView writes below happen back on the
                // lifecycle scope's main dispatcher.
                val caps = withContext(Dispatchers.IO) {
                    CapabilitiesFetcher().fetchCapabilities(url)
                }

                // A null result counts as failure: the callback gets false and the view model
                // keeps its previous url and capsInfo.
                if (caps == null) {
                    tvError.text = "CapsInfo is null"
                    return@launch cb(ApplyResult(false))
                } else {
                    tvError.text = ""
                }

                // Both are set together and only after a non-null fetch, because ServiceInfoPage
                // reads capsInfo in fillFields and persists url.
                viewModel.url = url
                viewModel.capsInfo = caps

                // This makes isDirty false until the user types again.
                isEnabled = false
                hideKeyboard(etCaps)

                cb(ApplyResult(true))
            } catch (e: Exception) {
                AppLog.logException(e)
                tvError.text = buildErrorMessage(e)
                cb(ApplyResult(false))
            }
        }
    }

    private fun buildErrorMessage(ex: Exception): String {
        // If both messages are null, only the error string is shown; otherwise it reads as the
        // error string followed by ": " and the message.
        val message = ex.localizedMessage ?: ex.message

        val sb = StringBuilder(getString(CommonStrings.error))
        if (message != null) sb.append(": $message")

        return sb.toString()
    }

    private fun hideKeyboard(view: View) {
        val context = requireContext()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hiding is skipped when no input method is active.
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.page_caps_url, container, false)
        etCaps = view.findViewById(ViewIds.et_caps)
        tvError = view.findViewById(ViewIds.tv_error)

        // If the activity is gone, prefs is null and the field stays empty.
        val prefs = activity?.getPreferences(Context.MODE_PRIVATE)

        val urlStr = prefs?.getString("lastSucCapsUrl", null)
        if (urlStr != null) {
            if (urlStr.isNotBlank()) {
                etCaps.setText(urlStr.trim())
            }
        }

        // The listener is added after the prefill, so restoring the saved URL does not mark the
        // page dirty.
        etCaps.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                isEnabled = true
            }
        })

        return view
    }
}
