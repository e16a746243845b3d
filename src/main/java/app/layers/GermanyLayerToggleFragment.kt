/*
 * Germany variant of the layer toggle dialog: its tab adapter puts a NordicOverlayFragment on tab
 * 0, an EmptyOverlayFragment on tab 1 and leaves tab 2 to the base placeholder.
 */
package app.layers

import android.content.Context
import androidx.fragment.app.FragmentManager

class GermanyLayerToggleFragment : app.layers.MultilevelLayerToggleFragment() {

    class GermanyLayerTabsAdapter(ctx: Context, fm: FragmentManager) : LayerTabsAdapter(ctx, fm) {

        /**
         * Lazy, so one adapter returns the same page instance on every getItem call, which lets
         * onClearMapClicked reach the page being shown.
         */
        private val groupFragment by lazy {
            NordicOverlayFragment()
        }

        private val overlayFragment by lazy {
            EmptyOverlayFragment()
        }


        override fun getItem(position: Int) = when (position) {
            0 -> groupFragment
            1 -> overlayFragment
            else -> super.getItem(position)
        }

        /**
         * FragmentPagerAdapter looks up an already added fragment by this id, so ids equal to
         * positions keep each slot stable.
         */
        override fun getItemId(position: Int) = position.toLong()
    }

    override fun createTabsAdapter(ctx: Context, fm: FragmentManager): LayerTabsAdapter = GermanyLayerTabsAdapter(ctx, fm)
}
