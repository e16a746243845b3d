/*
 * Builds the overlay tree for the tiled layer on screen and reacts to taps on its rows.
 * createAdapter reads the map view, remembers its layer, projection and overlay id, keeps only
 * overlays matching that projection and tile size, lets the subclass's buildTopGroups form its own
 * groups, and then adds fallback and user groups. onLayersLoaded then uses the stored layer and
 * projection for the header text. Tapping a row toggles that overlay on the map through
 * mapActivity and refreshes the parent dialog's clear button.
 */
package app.layers

import android.content.Context
import android.view.View
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.ui.LabeledTreeNode
import com.miberen.mapapp.ui.TreeListAdapter
import com.miberen.mapapp.ui.TreeNode

abstract class LayerOverlayFragment : app.layers.LayerListFragment("scroll_pos_overlays2", "collapsed_overlays2"),
    LabeledTreeNode.OnNodeSelectedListener {

    /**
     * EPSG code of the current tiled layer; 3857 is the default and needs no extra label.
     */
    private var projection: Int = 3857
    private var tiledMapLayer: TiledMapLayer? = null
    private var showProjection = false
    /**
     * -1 means no tiled overlay is active, so createLayerItem leaves each node's flag untouched.
     */
    private var selectedLayerId: Long = -1

    protected fun setShowProjection(showProjection: Boolean) {
        this.showProjection = showProjection
    }

    /**
     * Gives the layer label, joined with its database description when that is not blank; for
     * example, "Topo" and "1:25k" become "Topo, 1:25k". With no tiled layer, the result is an
     * empty string.
     */
    private fun describeLayers(ctx: Context): String {
        return tiledMapLayer?.let { layer ->
            val name = layer.getLocalizedLabel(ctx)
            val description = LayerDatabase.getInstance(ctx).getLayerById(layer.layerId)?.description
            if (description.isNullOrBlank()) {
                name
            } else {
                "$name, $description"
            }
        } ?: ""
    }

    override fun onLayersLoaded() {
        if (showProjection) {
            // If the fragment is detached, the header is neither filled nor hidden.
            context?.let { ctx ->
                var str = getString(StringRes.overlays_for_layer, describeLayers(ctx))
                // For example, SRID 25832 adds a second line "(<projection label> EPSG:25832)".
                if (projection != 3857) {
                    str = str + "\n(${getString(StringRes.projection_label)} EPSG:$projection)"
                }

                layersDescription.text = str
                layersDescription.visibility = View.VISIBLE
            }
        } else {
            layersDescription.visibility = View.GONE
        }
    }

    fun clearAdapterSelection() {
        val adapter = this.adapter
        if (adapter != null) {
            // The adapter is notified after clearing, so rows redraw without the highlight.
            adapter.setSelectedNode(null)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onNodeSelected(leafItem: TreeNode?) {
        // Returns on a null node or null value; a non-null value of another type fails the cast.
        val layerInfo = leafItem?.value as LayerDatabase.LayerInfo? ?: return

        // The flag takes the toggle's result, so the row mirrors whether the overlay is now shown.
        leafItem.flagged = mapActivity.toggleTiledOverlay(layerInfo)
        (parentFragment as app.layers.MultilevelLayerToggleFragment).updateClearButton()
    }

    override fun createLayerItem(layerInfo: LayerDatabase.LayerInfo): TreeNode {
        return TreeNode(layerInfo).apply {
            // Only the active overlay's row is flagged; with no active overlay, nodes keep their
            // default flag.
            if (selectedLayerId != -1L) {
                flagged = layerInfo.id == selectedLayerId
            }
        }
    }

    override fun createAdapter(ctx: Context, isProVersion: Boolean): TreeListAdapter {
        val topGroups = mutableListOf<TreeNode>()
        val mapView = callback.getMapView(-1)
        // Overlays are queried as if the map is not ready while there is no map view or it is
        // still drawing.
        val currentMapReady = if (mapView != null) {
            !mapView.isDrawing
        } else {
            false
        }

        val tiledOverlay = mapView?.tiledOverlay
        selectedLayerId = tiledOverlay?.layerId ?: -1

        val layerDb = LayerDatabase.getInstance(ctx)

        val tiledLayer = mapView?.tiledMapLayer
        tiledMapLayer = tiledLayer
        // With no tiled layer, the defaults are 3857 and 256-pixel tiles, so the filter below
        // keeps layers matching those values.
        projection = tiledLayer?.getSrid() ?: 3857
        val tileSize = tiledLayer?.tileSize ?: 256

        // This is set before buildTopGroups so a subclass can still turn the header off.
        if (projection != 3857) setShowProjection(true)

        val mapLayers =
            layerDb.queryLayersByType(currentMapReady).filter { it.crs == projection && it.tileSize == tileSize }
        // buildTopGroups gets this mutable copy, and whatever remains in it afterwards forms the
        // collection group (id 200).
        val tmpOverlays = mapLayers.toMutableList()

        topGroups.addAll(buildTopGroups(ctx, tmpOverlays))
        if (tmpOverlays.isNotEmpty()) {
            topGroups += LabeledTreeNode(ctx.getString(StringRes.collection_overlays), 200L).apply {
                for (layerInfo in tmpOverlays) {
                    addChild(createLayerItem(layerInfo))
                }
            }
        }
        // User overlays are queried apart from the filtered list, with the base overlay included
        // and the current layer's id passed, and form group 201.
        val userOverlays = layerDb.queryLayersByType(currentMapReady, includeBaseOverlay = true, tiledLayer?.layerId)
        // Empty groups are left out of the tree.
        if (userOverlays.isNotEmpty()) {
            topGroups += LabeledTreeNode(ctx.getString(StringRes.user_overlays), 201L).apply {
                for (layerInfo in userOverlays) {
                    addChild(createLayerItem(layerInfo))
                }
            }
        }

        return createDefaultAdapter(ctx, mapActivity.layoutInflater, topGroups, isProVersion).apply {
            setOnNodeSelectedListener(this@LayerOverlayFragment)
        }
    }
}
