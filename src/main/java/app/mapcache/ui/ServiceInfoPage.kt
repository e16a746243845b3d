/*
 * Shows the service metadata of the capabilities that CapsUrlPage fetched into the shared
 * CapsViewModel. Views are bound in onCreateView, so fillFields must run after it or the lateinit
 * fields throw. When the view model reports an unsupported projection, fillFields shows a warning
 * and sets projectionUnsupported. That flag switches the title to the cancel string, makes the
 * page non-editable, and turns applyAndFinish into a failed, reloading, non-dismissing result.
 * Otherwise applyAndFinish saves the URL for the next visit to CapsUrlPage.
 */
package app.mapcache.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import app.geo.HtmlTextUtils
import services.ServiceViewIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ViewIds
import res.CommonStrings
import res.DimenRes

class ServiceInfoPage : BaseSettingsFragment() {

    private lateinit var tvServiceName: TextView

    private lateinit var tvServiceTitle: TextView

    private lateinit var tvServiceAbstract: TextView

    private lateinit var tvServiceConstraints: TextView

    private lateinit var tvServiceFees: TextView

    private lateinit var tvServiceContact: TextView

    /**
     * Shown if the projection is not supported.
     */
    private lateinit var tvNoSupportedProjection: TextView

    /**
     * Holds 12 until onCreateView replaces it with the text_size dimension in pixels.
     */
    private var textSize = 12f

    private var textScale = 1f

    /** Fragment's title */
    override val titleResId: Int
        get() = if (projectionUnsupported) android.R.string.cancel else CommonStrings.service_info

    // set when the projection is not supported
    private var projectionUnsupported = false

    /**
     * The page is read-only once the projection is found to be unsupported.
     */
    override val isEditable: Boolean
        get() = !projectionUnsupported

    private val viewModel: CapsViewModel by activityViewModels()

    override fun applyAndFinish(cb: (result: ApplyResult) -> Unit) {
        // When the projection is unsupported, the result is a failure that keeps the page open and
        // asks for a reload, and nothing is saved.
        val result = if (projectionUnsupported) {
            ApplyResult(false, dismiss = false, reload = true)
        } else {
            val prefs = activity?.getPreferences(Context.MODE_PRIVATE)
            // This is the key CapsUrlPage.onCreateView reads to prefill its field. With no
            // activity nothing is stored, yet the result is still success.
            prefs?.edit()?.putString("lastSucCapsUrl", viewModel.url)?.apply()

            ApplyResult(true)
        }

        cb(result)
    }

    override fun fillFields() {
        // The method does nothing until a fetch has filled capsInfo.
        val caps = viewModel.capsInfo ?: return

        // Only this branch sets the flag, and nothing in this class clears it.
        if (!viewModel.isProjectionSupported()) {
            tvNoSupportedProjection.visibility = View.VISIBLE
            projectionUnsupported = true
            // The parent must be a WizardFragment or the cast throws. The header is refreshed so
            // it picks up the changed title.
            val pager = parentFragment as WizardFragment<*>
            pager.showPageHeader(this)
        }

        val caption = getString(CommonStrings.caption)

        // With no service section, every field keeps its layout state.
        caps.service?.let { serviceInfo ->

            tvServiceName.let {
                HtmlTextUtils.setTextOrHide(it, serviceInfo.name)
            }

            tvServiceTitle.let {
                HtmlTextUtils.setTextOrHide(it, serviceInfo.title)
            }

            tvServiceAbstract.let {
                HtmlTextUtils.setTextOrHide(it, serviceInfo.abstractText)
            }

            tvServiceConstraints.let {
                HtmlTextUtils.setTextOrHide(it, serviceInfo.accessConstraints)
            }

            tvServiceFees.let {
                HtmlTextUtils.setTextOrHide(it, serviceInfo.fees)
            }

            tvServiceContact.let {
                HtmlTextUtils.setTextOrHide(it, serviceInfo.contactMail)
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.page_service_info, container, false)

        tvServiceName = view.findViewById(ServiceViewIds.tv_service_name)

        tvServiceTitle = view.findViewById(ServiceViewIds.tv_service_title)

        tvServiceAbstract = view.findViewById(ServiceViewIds.tv_service_abstract)

        tvServiceConstraints = view.findViewById(ServiceViewIds.tv_service_constraints)

        tvServiceFees = view.findViewById(ServiceViewIds.tv_service_fees)

        tvServiceContact = view.findViewById(ServiceViewIds.tv_service_contact)

        tvNoSupportedProjection = view.findViewById(ViewIds.tv_no_supported_projection)

        with(resources) {
            textSize = getDimension(DimenRes.text_size)
        }

        return view
    }

}
