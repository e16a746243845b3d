package app.layers

import android.content.Context
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerDatabase.LayerInfo
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.ui.LabeledTreeNode
import com.miberen.mapapp.ui.LabeledTreeNode.OnNodeSelectedListener
import com.miberen.mapapp.ui.TreeListAdapter
import com.miberen.mapapp.ui.TreeNode

/**
 * Abstract base class for layer list fragments.
 *
 * Fetches the layers from [LayerDatabase], arranges them under group headers
 * and handles the selection of a layer.
 */
abstract class LayerTreeFragment : LayerListFragment(
    "scroll_pos_maplayers2",
    "collapsed_maplayers2"
), OnNodeSelectedListener {

    /**
     * Id of the layer shown in the active map view, or -1 if there is none.
     */
    private var selectedLayerId: Long = -1

    /**
     * Notifies the parent [MultilevelLayerToggleFragment] that a layer has been selected.
     */
    private fun notifyParentLayersChanged() {
        (parentFragment as? MultilevelLayerToggleFragment)?.dismissToggle()
    }

    /**
     * Callback for when a layer leaf node is selected in the tree,
     * passes that layer to the [callback].
     */
    override fun onNodeSelected(leafItem: TreeNode?) {
        (leafItem?.value as LayerInfo?)?.let { layer ->
            callback.setBaseLayer(layer, -1)
            // The delay lets the selection show before the parent toggle is dismissed.
            recyclerView.postDelayed({ notifyParentLayersChanged() }, 300)
        }
    }

    /**
     * Helper to create a [TreeNode] for a [LayerInfo], pre-setting the selected state
     * if this is the currently active layer.
     */
    override fun createLayerItem(layerInfo: LayerInfo): TreeNode {
        val item = TreeNode(layerInfo)
        // With no active layer, all items stay unflagged instead of being compared against -1.
        if (selectedLayerId != -1L) {
            item.flagged = layerInfo.id == selectedLayerId
        }
        return item
    }

    /**
     * Loads the layers from [LayerDatabase] and arranges them into the subclass's
     * top groups followed by a group of layers and a group of overlay layers.
     */
    override fun createAdapter(
        ctx: Context,
        isProVersion: Boolean
    ): TreeListAdapter {

        val topGroups = mutableListOf<TreeNode>()

        val mapView = callback.getMapView(-1)
        val activeTileLayer = mapView?.tiledMapLayer
        selectedLayerId = activeTileLayer?.layerId ?: -1L

        // Vector layers are offered only when a map view exists and is not drawing.
        val showVector = mapView != null && !mapView.isDrawing

        val db = LayerDatabase.getInstance(ctx)
        val allLayers = db.queryUserLayersFiltered(showVector)
        // buildTopGroups may remove the layers it groups from allLayers, so only the rest end up
        // under the user layers header.
        val topLevelItems = buildTopGroups(ctx, allLayers)
        if (topLevelItems.isNotEmpty()) {
            topGroups += topLevelItems
        }

        if (allLayers.isNotEmpty()) {
            // Ids 200 and 201 identify the user and overlay groups and are passed to
            // getGroupIconRes as group ids.
            val userLayersGroup = LabeledTreeNode(ctx.getString(StringIds.userLayersHeader), 200L)
            for (layer in allLayers) {
                userLayersGroup.addChild(createLayerItem(layer))
            }
            topGroups += userLayersGroup
        }

        // Overlay layers
        val overlaysList = db.queryLayersByType(showVector)
        if (overlaysList.isNotEmpty()) {
            val overlayLayersGroup = LabeledTreeNode(ctx.getString(StringIds.overlayLayersHeader), 201L)
            for (layer in overlaysList) {
                overlayLayersGroup.addChild(createLayerItem(layer))
            }
            topGroups += overlayLayersGroup
        }

        val layerAdapter = createDefaultAdapter(ctx, mapActivity.layoutInflater, topGroups, isProVersion)
        layerAdapter.setOnNodeSelectedListener(this)
        return layerAdapter
    }

    companion object
}
