/*
 * Hosts a ViewPager2 wizard in which each page is applied through applyAndFinish before the user
 * moves on, either by the proceed button or by swiping forward exactly one page. While a page is
 * being applied, the processing flag is set and the proceed button is disabled, and dirty pages
 * also show the scrim overlay. A reload result queues a pending layer built from getWizardConfig
 * and finishes the activity. An ok result with dismiss advances to the next page and fills its
 * fields, and any other result keeps the current page. Subclasses supply the adapter and the layer
 * config.
 */
package app.mapcache.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.ResourceIds
import app.bulkdownload.LayerDatabase
import app.mapcache.ui.BaseSettingsFragment as AbstractWizardPageTabFragment
import com.miberen.mapapp.TileMapActivity

/**
 * Base class to create a wizard fragment.
 *
 */
abstract class WizardFragment<T: WizardPagerAdapter>: Fragment() {

    /**
     * Layout referenz of progress 'overlay'.
     */
    private lateinit var progressRootView: View

    /**
     * The wizard pages
     */
    protected lateinit var viewpager: ViewPager2

    /**
     * The wizard pages adapter
     */
    protected lateinit var wizardPageAdapter: T
    /**
     * The wizard position TextView
     */
    private lateinit var tvPosition: TextView
    /**
     * The header TextView
     */
    private lateinit var tvPageHint: TextView
    /**
     * The proceed Button
     */
    private lateinit var btProceed: Button

    /**
     * Remember the current page index.
     */
    private var currentPageIndex: Int = 0

    /**
     * Page processing status flag
     */
    private var processing = false

    /**
     * The 'go to next page' button click callback.
     */
    private fun onProceedClick(view: View) {
        processCurrentPage()
    }

    /**
     * Process the current page.
     */
    private fun processCurrentPage() {
        processPage(viewpager.currentItem)
    }

    /**
     * Shows the position of the current page.
     */
    protected fun updatePositionText() {
        // Shows a one-based position, for example "2 / 5" on the second of five pages.
        tvPosition.text = "${viewpager.currentItem + 1} / ${wizardPageAdapter.itemCount}"
    }

    /**
     * @return The [AbstractWizardPageTabFragment] representing the currently shown page.
     */
    fun getCurrentPageFragment(): AbstractWizardPageTabFragment? {
        return wizardPageAdapter.getPage(viewpager.currentItem)
    }

    /**
     * Get the page fragment at the given position.
     */
    protected fun getPageAt(index: Int): AbstractWizardPageTabFragment? {
        return wizardPageAdapter.getPage(index)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.fragmentWizard, container, false)

        progressRootView = v.findViewById(ResourceIds.scrim)
        viewpager = v.findViewById(ResourceIds.pager)
        // Keeps up to three pages on each side of the visible one attached.
        viewpager.offscreenPageLimit = 3

        wizardPageAdapter = createAdapter(this)
        viewpager.adapter = wizardPageAdapter
        viewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                activity?.invalidateOptionsMenu()

                // A swipe from page n to n+1 counts as proceeding, so the page left behind is
                // applied if it is enabled. For example, with currentPageIndex 1, swiping to 2
                // applies page 1, while swiping back from 2 to 1 applies nothing.
                if (!isProcessing() && position == currentPageIndex + 1) {
                    val currFrag = getPageAt(currentPageIndex) as AbstractWizardPageTabFragment
                    if (currFrag.isEnabled)
                        processPage(currentPageIndex)
                }

                getPageAt(viewpager.currentItem)?.let { frag ->
                    updatePositionText()
                    showPageHeader(frag)

                    // Swiping is allowed only while the shown page is editable.
                    viewpager.isUserInputEnabled = frag.isEditable

                    // The index is updated only when a fragment exists at the new position, and it
                    // is the baseline for the next forward-swipe check.
                    currentPageIndex = position
                }
            }
        })

        tvPosition = v.findViewById(ResourceIds.tvPosition)
        tvPageHint = v.findViewById(ResourceIds.tvPageHint)
        btProceed = v.findViewById(ResourceIds.btProceed)
        btProceed.setOnClickListener { onProceedClick(it) }

        return v
    }

    /**
     * Returns false on the first page. It also returns false when no fragment exists at the
     * previous index, although the pager has already moved back by then.
     */
    fun goToPreviousPage(): Boolean {
        if (viewpager.currentItem != 0) {
            val prevPageIdx = viewpager.currentItem - 1
            viewpager.currentItem = prevPageIdx

            val frag = getPageAt(prevPageIdx)
            if (frag != null) {
                updatePositionText()
                showPageHeader(frag)

                return true
            }
        }

        return false
    }

    protected fun isProcessing(): Boolean {
        return processing
    }

    protected fun setProcessing(value: Boolean) {
        processing = value
    }

    /**
     * Processes the current page.
     */
    fun proceed() {
        processCurrentPage()
    }

    /**
     * Show the header of the given page.
     */
    fun showPageHeader(page: AbstractWizardPageTabFragment) {
        btProceed.setText(page.titleResId)
        val resid = page.hintResId
        // A hint id of -1 means the page has no hint, so the hint text is cleared.
        if (resid != -1) {
            tvPageHint.setText(resid)
        } else {
            tvPageHint.text = ""
        }
    }

    /**
     * Processes the page at [idx] and handles its result.
     */
    private fun processPage(idx: Int) {
        // Indices at or beyond the page count are ignored.
        if (idx < wizardPageAdapter.itemCount) {
            val frag = getPageAt(idx) as AbstractWizardPageTabFragment
            val dirty = frag.isDirty
            // Only dirty pages show the scrim, which is hidden again further down unless the
            // result triggers a reload.
            if (dirty) progressRootView.visibility = View.VISIBLE
            btProceed.isEnabled = false
            processing = true

            // Every path through this callback ends by clearing the processing flag.
            frag.applyAndFinish { result ->
                if (result.reload) {
                    // The pending layer is queued only when the config is non-null, but the
                    // activity finishes either way.
                    getWizardConfig()?.also {
                        MapActivity.addPendingLayer(TileMapActivity.PendingLayerState.fromLayerInfo(requireContext(), it))
                    }
                    activity?.finish()
                } else {
                    btProceed.isEnabled = true

                    if (result.ok) {
                        if (result.dismiss) {
                            val nextPageIndex = idx + 1
                            // Setting currentItem fires onPageSelected while processing is still
                            // true, so the forward-swipe check does not apply this page a second
                            // time.
                            viewpager.currentItem = nextPageIndex
                            (getPageAt(nextPageIndex) as AbstractWizardPageTabFragment).fillFields()
                        } else {
                            btProceed.isEnabled = true
                            processing = false
                            showPageHeader(frag)
                        }
                    } else {
                        btProceed.isEnabled = true
                        processing = false
                        showPageHeader(frag)
                    }

                    if (dirty) progressRootView.visibility = View.GONE
                }
                processing = false
            }
        }
    }

    /**
     * Provides the layer info queued when a page result asks for a reload, and returning null
     * skips the queueing.
     */
    protected abstract fun getWizardConfig(): LayerDatabase.LayerInfo?

    abstract fun createAdapter(fragment: Fragment): T
}
