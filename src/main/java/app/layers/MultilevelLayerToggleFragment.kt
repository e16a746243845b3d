/*
 * Hosts the layer toggle dialog as a three-tab ViewPager, with a switcher showing one button bar
 * on tab 0 and another on the rest. Subclasses supply the pages through createTabsAdapter, and
 * pages call back into updateClearButton after toggling a layer. The chosen tab is saved to
 * private preferences in onPause and restored in onCreateView. The dialog closes itself by
 * removing the fragment tagged "layerToggle" from the activity's fragment manager. All map calls
 * pass -1 as the view argument.
 */
package app.layers

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.miberen.mapapp.LayerToggleTabFragment
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapViewManager
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes

abstract class MultilevelLayerToggleFragment : Fragment(), ViewPager.OnPageChangeListener {

    private var mapviewId: Int = 0
    private var mapHost: MapViewManager? = null
    /**
     * The lateinit views are set in onCreateView, and the click and page handlers use them only
     * after that.
     */
    private lateinit var buttonViewSwitcher: ViewSwitcher
    private lateinit var btClearMap: Button
    private lateinit var viewPager: ViewPager

    /**
     * Read anew on each access, so it requires an attached activity.
     */
    private val prefs: SharedPreferences
        get() = requireActivity().getSharedPreferences("dlg_toggle_layers_germany", Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            mapviewId = it.getInt("mapview_id", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mapHost = activity as MapViewManager?
        val rootView = inflater.inflate(LayoutIds.frag_multilevel_layer_toggle, container, false)

        viewPager = rootView.findViewById(ResourceIds.viewpager)
        // A limit equal to the tab count keeps all three pages alive while the user swipes.
        viewPager.offscreenPageLimit = TABS_CNT
        viewPager.adapter = createTabsAdapter(requireContext(), childFragmentManager)

        buttonViewSwitcher = rootView.findViewById(ResourceIds.button_switcher)

        rootView.findViewById<Button>(ResourceIds.bt_close).setOnClickListener(this::onCloseClicked)
        rootView.findViewById<Button>(ResourceIds.bt_clear_layers).setOnClickListener(this::onClearLayersClicked)
        btClearMap = rootView.findViewById(ResourceIds.bt_clear_map)
        btClearMap.setOnClickListener(this::onClearMapClicked)

        // Runs before any page is touched, so the button reflects the map's state on opening.
        updateClearButton()

        // The listener is added before the tab is restored, so restoring a non-zero tab fires
        // onPageSelected and syncs the button bar.
        viewPager.addOnPageChangeListener(this)

        viewPager.currentItem = prefs.getInt(KEY_SELECTED_TAB, 0)

        // This lives in the companion, so one flag is shared by every instance of the dialog.
        activityViewActive = true

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        viewPager.removeOnPageChangeListener(this)

        activityViewActive = false
    }

    override fun onPageScrollStateChanged(state: Int) {
        // ignore
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // ignore
    }

    override fun onPageSelected(position: Int) {
        if (position == 0) {
            // Only switches when the shown child differs.
            if (buttonViewSwitcher.displayedChild != 0) buttonViewSwitcher.displayedChild = 0
        } else {
            if (buttonViewSwitcher.displayedChild != 1) buttonViewSwitcher.displayedChild = 1
        }
    }

    private fun onCloseClicked(button: View) {
        dismissToggle()
    }

    private fun onClearLayersClicked(button: View) {
        mapHost?.selectView(-1)
        dismissToggle()
    }

    private fun onClearMapClicked(button: View) {
        mapHost?.removeView(-1)
        // Depends on getItem returning the instance already on screen; the page types shown here
        // clear their selection differently.
        val activePage = (viewPager.adapter as LayerTabsAdapter).getItem(viewPager.currentItem)
        if (activePage is LayerOverlayFragment) {
            activePage.clearAdapterSelection()
        } else if (activePage is LayerToggleTabFragment) {
            activePage.clearSelection()
        }
        // Disabled right away instead of calling updateClearButton.
        btClearMap.isEnabled = false
    }

    override fun onPause() {
        super.onPause()

        prefs.edit().putInt(KEY_SELECTED_TAB, viewPager.currentItem).apply()
    }

    fun dismissToggle() {
        // Does nothing when detached or when no fragment has the tag; commit applies the removal
        // later, not at once.
        activity?.supportFragmentManager?.let { fm ->
            fm.findFragmentByTag("layerToggle")
                ?.let { frag ->
                    fm.beginTransaction().remove(frag).commit()
                }
        }
    }

    fun updateClearButton() {
        // Without a host activity the button keeps its current state.
        mapHost?.let { mapHost ->
            val clearEnabled = run {
                // Enabled when there is at least one user overlay, or otherwise when a tiled
                // overlay is set on the map view.
                val overlays = mapHost.getOverlayManager(-1)?.getUserOverlays()
                if (overlays != null && overlays.isNotEmpty()) {
                    true
                } else {
                    val tiledLayer = mapHost.getMapView(-1)?.tiledOverlay
                    tiledLayer != null
                }

            }

            btClearMap.isEnabled = clearEnabled
        }
    }

    abstract fun createTabsAdapter(ctx: Context, fm: FragmentManager): LayerTabsAdapter

    abstract class LayerTabsAdapter(private val context: Context, fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return TABS_CNT
        }

        private val placeholderFragment: Fragment by lazy {
            LayerToggleTabFragment()
        }

        /**
         * The base version returns one shared placeholder for any position, so subclasses override
         * the positions they fill.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                else -> placeholderFragment
            }
        }

        /**
         * Position 0 and any other unlisted position get the maps title.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return context.getString(
                when (position) {
                    1 -> StringRes.tab_overlays
                    2 -> StringRes.tab_user_layers
                    else -> StringRes.tab_maps
                }
            )
        }
    }

    companion object {
        private const val TABS_CNT = 3

        private const val KEY_SELECTED_TAB = "selected_tab"

        private var activityViewActive: Boolean = false
    }
}
