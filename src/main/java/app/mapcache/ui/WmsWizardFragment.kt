/*
 * Runs a four-page wizard for adding a WMS layer in a view pager: a capabilities URL page, a
 * service info page, a layer selection page and a layer edit page. The pager adapter registers
 * each page as it is built, so the fragment can later reach a page by index to fill in a URL or
 * read its settings. The options menu has three items, and onPrepareOptionsMenu shows at most one
 * of them, chosen by the current page. The wizard's result is read from a view model shared with
 * the hosting activity.
 */
package app.mapcache.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.bulkdownload.LayerDatabase
import app.dialog2.LabeledValuesDialog
import app.dialog2.WmsServerSuggestionsDialogFragment
import app.geo.DialogHelper
import app.mapcache.ui.CapsUrlPage as WMSCapsInputFragment
import app.mapcache.ui.WmsLayersFragment as WMSLayerSelectionFragment
import com.miberen.mapapp.StringRes
import org.json.JSONObject

class WmsWizardFragment : WizardFragment<WmsWizardFragment.WmsPagerAdapter>() {

    /**
     * Pager adapter implementation.
     *
     * @param fragment the parent fragment
     */
    class WmsPagerAdapter(fragment: Fragment) : WizardPagerAdapter(fragment) {

        override fun getItemCount(): Int {
            return 4
        }

        override fun createFragment(position: Int): Fragment {
            // Page order is fixed by position; any position from 3 up gets the layer edit page,
            // and getItemCount limits positions to 0 through 3.
            val d = when (position) {
                0 -> WMSCapsInputFragment()
                1 -> ServiceInfoPage()
                2 -> WMSLayerSelectionFragment()
                else -> WmsLayerEditFragment()
            }
            // Registering by position lets getPageAt and getPage return this instance later, as
            // onOptionsItemSelected does for position 2.
            registerPage(position, d)
            return d
        }
    }

    /**
     * Set the WMS URL in the first fragment.
     */
    fun setWmsUrl(wmsUrl: String) {
        val currentPage = viewpager.currentItem
        // The URL is only written while the first page is showing; on any other page the call does
        // nothing.
        if (currentPage == 0) {
            (getPageAt(currentPage) as WMSCapsInputFragment).etCaps.setText(wmsUrl)
        }
    }

    override fun getWizardConfig(): LayerDatabase.LayerInfo? {
        return viewModel.getLayerInfo()
    }

    // shared with the hosting activity
    private val viewModel: CapsViewModel by activityViewModels()

    /**
     * Create a new [WmsPagerAdapter].
     */
    override fun createAdapter(fragment: Fragment): WmsPagerAdapter {
        return WmsPagerAdapter(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menu.add(0, idAddServer, 0, StringRes.add_server)
        // Both settings items share the title; only one is visible at a time, on page 2 or on page
        // 3.
        menu.add(0, idShowEditedSettings, 0, "Settings")
        menu.add(0, idShowEditedProviderInfoSettings, 0, "Settings")
        //         visibility for specific items will be handled in onPrepareOptionsMenu()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        menu.findItem(idAddServer)?.let {
            it.isVisible = viewpager.currentItem == 0 // suggest URLs only in caps URL page
        }
        menu.findItem(idShowEditedSettings)?.let {
            it.isVisible =  viewpager.currentItem == 2
        }
        menu.findItem(idShowEditedProviderInfoSettings)?.let {
            it.isVisible =  viewpager.currentItem == 3
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            idAddServer -> {
                DialogHelper.showInParent(this, WmsServerSuggestionsDialogFragment())
                return true
            }
            idShowEditedSettings -> {
                val frag = (wizardPageAdapter.getPage(2) as WMSLayerSelectionFragment)
                DialogHelper.showInParent(this, LabeledValuesDialog().apply {
                    arguments = LabeledValuesDialog.toBundle(frag.getSettingsJson())
                })
                return true
            }
            idShowEditedProviderInfoSettings -> {
                // With no WMS layer info in the view model, the item is still consumed but no
                // dialog opens.
                val layerInfo = viewModel.getWmsLayerInfo() ?: return true

                DialogHelper.showInParent(this, LabeledValuesDialog().apply {
                    arguments = LabeledValuesDialog.toBundle(JSONObject(layerInfo.toJson()))
                })
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val idAddServer = 1
        private const val idShowEditedSettings = 2
        private const val idShowEditedProviderInfoSettings = 3
    }
}
