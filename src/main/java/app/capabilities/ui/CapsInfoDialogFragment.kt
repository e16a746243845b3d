/*
 * Shows details from a capabilities document for a service and one of its layers. onCreateView
 * binds every view and reads the arguments "hideServiceGroup", "hideNames", "layerId" and
 * "capsUrl". If a URL is present, it starts loadCapabilities, which fetches on the IO dispatcher
 * and fills the fields on the main thread. All views must be bound before the load starts, because
 * the coroutine writes to them. onDestroyView cancels any load that is still running.
 */
package app.capabilities.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import app.geo.HtmlTextUtils
import com.miberen.mapapp.view.TitledGroupView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes
import wmsinfo.LayoutRes
import wmsinfo.ServiceViewIds

/**
 * Dialog showing service and layer details read from a capabilities document.
 */
class CapsInfoDialogFragment : DialogFragment() {

    companion object

    private lateinit var viewSwitcher: ViewSwitcher

    private lateinit var groupService: TitledGroupView
    private lateinit var containerServiceName: View
    private lateinit var tvServiceName: TextView
    private lateinit var tvServiceTitle: TextView
    private lateinit var tvServiceAbstract: TextView
    private lateinit var tvServiceAccessConstraints: TextView
    private lateinit var tvServiceFees: TextView
    private lateinit var tvServiceContactMail: TextView

    private lateinit var groupLayer: TitledGroupView
    private lateinit var containerLayerName: View
    private lateinit var tvLayerName: TextView
    private lateinit var tvLayerTitle: TextView
    private lateinit var tvLayerAbstract: TextView
    private lateinit var tvLayerCRS: TextView

    private var layerId: String? = null
    private var hideNames = false
    private var hideServiceGroup = false

    /**
     * Loads in this scope are cancelled when the view is destroyed, so they never write to views
     * that are gone.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Fetches on Dispatchers.IO, then resumes on the main dispatcher of the scope so that it can
     * touch views. It reads hideServiceGroup and layerId, so they must be set before this is
     * called.
     */
    private fun loadCapabilities(url: String) {
        scope.launch {
            val caps = withContext(Dispatchers.IO) {
                CapabilitiesFetcher().fetchCapabilities(url)
            }

            // A null result leaves every field unfilled, but the switcher below still changes
            // child.
            if (caps != null) {
                // When the service group is hidden, its fields are skipped. A null service also
                // leaves them unfilled.
                if (!hideServiceGroup) {
                    caps.service?.let {
                        showText(tvServiceName, it.name)
                        showText(tvServiceTitle, it.title)
                        setTextView(tvServiceAbstract, it.abstractText, true)
                        setTextView(tvServiceAccessConstraints, it.accessConstraints, true)
                        setTextView(tvServiceFees, it.fees, true)
                        setTextView(tvServiceContactMail, it.contactMail, true)
                    }
                }

                // For example, layerId "roads" with no matching layer falls back to the root
                // layer. A null result happens only when capabilities or rootLayer is null.
                val layer = selectLayer(caps, layerId)
                if (layer != null) {
                    showText(tvLayerName, layer.name)
                    showText(tvLayerTitle, layer.title)
                    setTextView(tvLayerAbstract, layer.abstractText, true)
                    showText(tvLayerCRS, layer.joinCrs())
                } else {
                    // Only the layer group is hidden here, so service details can still show
                    // without a layer.
                    groupLayer.visibility = View.GONE
                }
            }

            // Runs whether or not the fetch returned data, so the dialog always leaves child 0
            // once a load finishes.
            viewSwitcher.displayedChild = 1
        }

    }

    /**
     * Returns null when the document has no capability section. An unknown layerId falls back to
     * rootLayer instead of giving null.
     */
    private fun selectLayer(caps: WmsCapabilities, layerId: String?): WmsCapabilities.Capability.Layer? {
        val cap = caps.capabilities ?: return null

        return if (layerId != null) {
            cap.findLayer(layerId) ?: cap.rootLayer
        } else {
            cap.rootLayer
        }
    }

    /**
     * Passes the not_available string as the fallback text to HtmlTextUtils.setTextOrDefault,
     * along with the useInnerHtml flag unchanged.
     */
    private fun showText(tv: TextView, txt: String?, useInnerHtml: Boolean = false) {
        HtmlTextUtils.setTextOrDefault(tv, txt, getString(StringRes.not_available), useInnerHtml)
    }

    /**
     * Has the same behaviour as showText, which it simply forwards to.
     */
    private fun setTextView(tv: TextView, txt: String?, useInnerHtml: Boolean = false) = showText(tv, txt, useInnerHtml)

    override fun onDestroyView() {
        // cancelChildren stops running loads but keeps the scope's job active, so a view created
        // again can still launch new loads. A plain cancel would leave the scope unusable.
        scope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment attaches the returned view itself.
        val rootView = inflater.inflate(LayoutRes.dialog_caps_info, container, false)

        viewSwitcher = rootView.findViewById(ServiceViewIds.view_switcher)
        groupService = rootView.findViewById(ServiceViewIds.group_service)
        containerServiceName = rootView.findViewById(ServiceViewIds.container_service_name)
        tvServiceName = rootView.findViewById(ServiceViewIds.tv_service_name)
        tvServiceTitle = rootView.findViewById(ServiceViewIds.tv_service_title)
        tvServiceAbstract = rootView.findViewById(ServiceViewIds.tv_service_abstract)
        tvServiceAccessConstraints = rootView.findViewById(ServiceViewIds.tv_service_access_constraints)
        tvServiceFees = rootView.findViewById(ServiceViewIds.tv_service_fees)
        tvServiceContactMail = rootView.findViewById(ServiceViewIds.tv_service_contact_mail)

        groupLayer = rootView.findViewById(ServiceViewIds.group_layer)
        containerLayerName = rootView.findViewById(ServiceViewIds.container_layer_name)
        tvLayerName = rootView.findViewById(ServiceViewIds.tv_layer_name)
        tvLayerTitle = rootView.findViewById(ServiceViewIds.tv_layer_title)
        tvLayerAbstract = rootView.findViewById(ServiceViewIds.tv_layer_abstract)
        tvLayerCRS = rootView.findViewById(ServiceViewIds.tv_layer_crs)

        // With no arguments, nothing is hidden, no load starts, and the switcher stays on child 0.
        arguments?.also {
            hideServiceGroup = it.getBoolean("hideServiceGroup", false)
            if (hideServiceGroup) groupService.visibility = View.GONE

            hideNames = it.getBoolean("hideNames", false)
            if (hideNames) {
                containerServiceName.visibility = View.GONE
                containerLayerName.visibility = View.GONE
            }

            // Stored before the load is launched, because selectLayer reads it after the fetch
            // completes.
            layerId = it.getString("layerId")
            val url = it.getString("capsUrl")
            if (url != null) {
                loadCapabilities(url)
            }
        }

        return rootView
    }
}
