/*
 * Builds the 'add layer' dialog from feature flags, and turns a button tap into an error dialog, a
 * model attach step, an activity launch, an import request or a refresh. buildMenuGroups reads
 * flags through the lazily built AppInitializer and collects MenuGroup lists of ActionItem
 * entries. onCreateView turns each group into a labeled, padded block of inflated buttons inside a
 * scrolling column. Each button routes to onItemClicked, which checks the item's code again before
 * acting. An item's code doubles as its flag bit, while its ActionTarget value selects what runs.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.geo.MapImporter
import com.miberen.mapapp.view.LabeledLinearLayout
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity2
import com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2
import kotlin.reflect.KClass
import res.ColorRes
import res.CommonStringRes
import res.DimenRes

/**
 * A dialog that shows the 'add layer' menu.
 */
class MenuDialogFragment : DialogFragment() {

    /**
     * Built on first use, which is the first flag check in buildMenuGroups. requireActivity throws
     * if the fragment has no activity by then, so nothing may read this before the fragment is
     * attached.
     */
    private val model: AppInitializer by lazy {
        val act = requireActivity()
        MapAppSpecificsProvider.getSpecifics(act).createInitializer(act.application)
    }

    /**
     * Holds either a KClass of an activity or an Int request code. onItemClicked runs nothing for
     * any other value type but still dismisses the dialog.
     */
    class ActionTarget(val value: Any?)

    private abstract class MenuEntry(val label: String) {
        var action: ActionTarget? = null
    }

    private class MenuGroup(label: String) : MenuEntry(label) {
        val items = ArrayList<ActionItem>()
    }

    /**
     * code is the flag bit that decides whether the item may run. Two items may share one code, as
     * both Mapsforge entries use 32, and only their action tells them apart.
     */
    private class ActionItem(label: String, val code: Int) : MenuEntry(label)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setTitle(StringRes.addLayer)

        val ctx = requireContext()
        val act = requireActivity()

        /**
         * Views are built in code rather than inflated, with a scroll container so a long menu
         * stays reachable.
         */
        val root = ScrollView(context)
        val rootParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        root.layoutParams = rootParams

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        root.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        /**
         * One padding value, applied to all four sides of every group block.
         */
        val pad = resources.getDimensionPixelSize(DimenRes.padding)

        /**
         * Groups appear in the order buildMenuGroups returns them; an empty list leaves an empty
         * scroll view.
         */
        buildMenuGroups(ctx).forEach {
            val group = LabeledLinearLayout(ctx)
            group.orientation = LinearLayout.VERTICAL
            group.setLabel(it.label)
            group.getPaintText().color = ContextCompat.getColor(group.context, ColorRes.labelText)
            group.setPadding(pad, pad, pad, pad)
            // Each button is inflated with attachToRoot false, so container only supplies layout
            // params, and the button is added to the group explicitly below.
            it.items.forEach { child ->
                val button = inflater.inflate(LayoutIds.menuButton, container, false) as Button
                button.text = child.label
                button.setOnClickListener {
                    onItemClicked(child, act, ctx)
                }
                group.addView(button, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }

            layout.addView(group, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        return root
    }

    /**
     * specifics is refreshed before getFeature is queried for the Mapsforge entry.
     */
    private fun buildMenuGroups(ctx: Context): List<MenuGroup> {
        val groups = mutableListOf<MenuGroup>()

        val specifics = MapAppSpecificsProvider.getSpecifics(activity)
        specifics.refresh()

        // Most entries use isFlagEnabled, which also accepts a flag the model merely matches, so
        // an item may be listed yet fail the stricter isFlagAvailable check on click.
        val enableOnlineLayers = isFlagEnabled(1)
        val enableStlMaps = isFlagEnabled(4)
        val enableOffline = isFlagEnabled(64)
        val enableVectorTiles = isFlagEnabled(1024)
        val enableExternalMap = isFlagEnabled(8)
        val enableMbTiles = isFlagEnabled(2048)
        val enableGeoPackage = isFlagEnabled(2)
        val enableGoOfflineVectorTiles = isFlagEnabled(4096)
        // Mapsforge needs the strict check plus a non-null feature for that key; if either is
        // missing, neither Mapsforge entry is added.
        val enableMapsforge = isFlagAvailable(32) && specifics.getFeature("tc.mpsfrg") != null

        val enableOnlineShapes = isFlagEnabled(16)

        val enableLanguageAwareVectorMap = isFlagEnabled(16384)

        // Int actions are request codes handed to MapImporter, KClass actions are activities to start
        if (enableGeoPackage || enableStlMaps || enableOffline || enableVectorTiles || enableMbTiles || enableOnlineLayers ||
            enableExternalMap || enableGoOfflineVectorTiles || enableLanguageAwareVectorMap) {
            // The group appears only if one of these flags is on and it holds at least one item.
            val onlineGroup = MenuGroup(ctx.getString(CommonStringRes.mapLayers))
            // Items are listed in the order of these blocks, not by flag value; for example
            // MBTiles (2048) comes before offline maps (64).
            if (enableStlMaps) {
                // the local tile folder (z/x/y) wizard, which nothing else starts
                onlineGroup.items.add(ActionItem(getString(StringRes.stlMaps), 4).apply { action = ActionTarget(AddLocalCacheLayerFragmentActivity::class) })
            }
            if (enableMbTiles) {
                onlineGroup.items.add(ActionItem("MBTiles", 2048).apply { action = ActionTarget(4716) })
            }
            if (enableOffline) {
                onlineGroup.items.add(ActionItem(getString(StringRes.offlineMaps), 64).apply { action = ActionTarget(4700) })
            }
            if (enableGoOfflineVectorTiles) {
                onlineGroup.items.add(ActionItem(getString(maps.StringRes.goOfflineVectorTiles), 4096).apply {
                    action = ActionTarget(4717)
                })
            }
            if (enableLanguageAwareVectorMap) {
                onlineGroup.items.add(ActionItem(getString(maps.StringRes.languageAwareVectorMap), 16384).apply {
                    action = ActionTarget(4718)
                })
            }
            if (enableVectorTiles) {
                onlineGroup.items.add(ActionItem(getString(StringRes.vectorTiles), 1024).apply {
                    action = ActionTarget(4711)
                })
            }
            if (enableOnlineLayers) {
                onlineGroup.items.add(ActionItem(getString(StringRes.addTiledOnlineLayer), 1).apply { action = ActionTarget(AddTiledOnlineLayerFragmentActivity2::class) })
            }
            if (enableExternalMap) {
                onlineGroup.items.add(ActionItem(getString(StringRes.addWmsLayer), 8).apply { action = ActionTarget(AddWMSLayerFragmentActivity2::class) })
            }
            if (onlineGroup.items.isNotEmpty()) groups.add(onlineGroup)
        }

        // Unlike the first group this one has no emptiness check, but entering it means at least
        // one of its two flags adds an item.
        if (enableOnlineShapes || enableMapsforge) {
            val group = MenuGroup( "Vector Maps")
            if (enableMapsforge) {
                group.items.add(ActionItem(getString(StringRes.importMapsforgeMap), 32).apply {
                    action = ActionTarget(4712)
                })
                group.items.add(ActionItem(getString(StringRes.browseMapsforgeMaps), 32).apply {
                    action = ActionTarget(BrowseMapsforgeMapsFragmentActivity::class)
                })
            }
            if (enableOnlineShapes) {
                group.items.add(ActionItem(getString(StringRes.onlineVectorShapes), 16).apply {
                    action = ActionTarget(4715)
                })
            }
            groups.add(group)
        }

        return groups
    }

    /**
     * Returns true if the option - or feature/property to be more exact - is available.
     *
     * @param flag The flag defining the feature/property.
     */
    private fun isFlagAvailable(flag: Int): Boolean {
        return model.isEnabled(requireContext(), flag)
    }

    /**
     * Returns true if the option - or feature/property to be more exact - is available or matches
     * any of the model's flags, and thus is visible.
     *
     * @param flag The flag defining the feature/property.
     */
    private fun isFlagEnabled(flag: Int): Boolean {
        return model.isEnabled(requireContext(), flag) || model.matchesAnyFlag(flag)
    }

    private fun onItemClicked(child: ActionItem, act: FragmentActivity, ctx: Context) {
        // A listed item can still fail here, since listing used the looser check; the error dialog
        // gets the code and the menu closes.
        if (!isFlagAvailable(child.code)) {
            AppHelper.showErrorDialog(act, child.code)
            dismiss()
            return
        }

        // The model takes over when it can start this code but does not support it, and the dialog
        // stays open in that branch.
        if (model.canStart(ctx, child.code) && !model.isSupported(ctx, child.code)) {
            model.onAttach(act, child.code)
        } else {
            // Example: tapping MBTiles with flag 2048 available, and no attach step taken, calls
            // MapImporter.importByRequest(act, 4716) and then closes the dialog.
            if (child.action != null) {
                val action = child.action!!.value
                if (action is KClass<*>) {
                    // Started through the fragment with an intent that names the activity class
                    // and carries no extras.
                    val attachIntent = Intent(context, action.java)
                    startActivity(attachIntent)
                } else if (action is Int) {
                    // this request code only refreshes the specifics
                    if (action == 16432) {
                        MapAppSpecificsProvider.getSpecifics(context).refresh()
                    } else {
                        MapImporter.importByRequest(act, action)
                    }
                }

                dismiss()
            } else {
                // With no action the dialog stays open and only a short toast appears.
                Toast.makeText(ctx, "No return value defined", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object
}
