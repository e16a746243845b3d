package com.miberen.mapapp

import android.content.Context
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerDatabase.LayerInfo
import com.miberen.mapapp.ui.LabeledTreeNode
import com.miberen.mapapp.ui.TreeListAdapter
import com.miberen.mapapp.ui.TreeNode

/** The "user layers" tab of the layer toggle: the base layers the user added; a tap shows one on the map. */
class LayerToggleTabFragment : app.layers.LayerListFragment("scroll_pos_userlayers2", "collapsed_userlayers2"),
    LabeledTreeNode.OnNodeSelectedListener {

    private var selectedLayerId: Long = -1

    override fun buildTopGroups(ctx: Context, layers: MutableList<LayerInfo>): MutableList<TreeNode> = mutableListOf()

    override fun createLayerItem(layer: LayerInfo): TreeNode =
        TreeNode(layer).apply { flagged = layer.id == selectedLayerId }

    override fun createAdapter(ctx: Context, isPro: Boolean): TreeListAdapter {
        val mapView = callback.getMapView(-1)
        selectedLayerId = mapView?.tiledMapLayer?.layerId ?: -1L
        val layers = LayerDatabase.getInstance(ctx).queryUserLayersFiltered(mapView != null && !mapView.isDrawing, true)
        val groups = mutableListOf<TreeNode>()
        if (layers.isNotEmpty()) {
            groups += LabeledTreeNode(ctx.getString(StringIds.userLayersHeader), 200L).apply { addChildren(layers.map { createLayerItem(it) }) }
        }
        return createDefaultAdapter(ctx, mapActivity.layoutInflater, groups, isPro).apply { setOnNodeSelectedListener(this@LayerToggleTabFragment) }
    }

    override fun onNodeSelected(node: TreeNode?) {
        (node?.value as LayerInfo?)?.let { callback.setBaseLayer(it, -1) }
    }

    /** Unflags the selected layer (the map was cleared). */
    fun clearSelection() {
        adapter?.setSelectedNode(null)
        adapter?.notifyDataSetChanged()
    }
}
