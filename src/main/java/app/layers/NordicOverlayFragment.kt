/*
 * Fills the Nordic overlay page with one top group holding the Nordic map layers, plus a nested
 * historic group for the historic topographic layers. The layers are matched by class name against
 * two fixed lists, and a layer without a class name matches neither. Selection of the matching
 * entries is left to extractMatchingLayers, which is given the same list that createAdapter later
 * turns into its collection group.
 */
package app.layers

import android.content.Context
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.layers.DKKort25MapLayer
import com.miberen.mapapp.layers.DKOrthoImgMapLayer
import com.miberen.mapapp.layers.DKSkaermkortMapLayer
import com.miberen.mapapp.layers.HistoricTopo1953MapLayer
import com.miberen.mapapp.layers.HistoricTopo1980MapLayer
import com.miberen.mapapp.layers.HistoricTopo25PreussenMapLayer
import com.miberen.mapapp.ui.LabeledTreeNode
import com.miberen.mapapp.ui.TreeNode
import nordic.NordicStrings

class NordicOverlayFragment : app.layers.LayerTreeFragment() {

    companion object {
        /**
         * Three entries are read from class references; the first is a plain class name string.
         */
        private val NORDIC_LAYER_CLASSES = listOf(
            "com.miberen.mapapp.ScandinaviaTopoTCInfo",
            DKKort25MapLayer::class.java.name,
            DKSkaermkortMapLayer::class.java.name,
            DKOrthoImgMapLayer::class.java.name
        )

        private val HISTORIC_LAYER_CLASSES = listOf(
            HistoricTopo25PreussenMapLayer::class.java.name,
            HistoricTopo1953MapLayer::class.java.name,
            HistoricTopo1980MapLayer::class.java.name
        )
    }

    override fun buildTopGroups(ctx: Context, mapLayers: MutableList<LayerDatabase.LayerInfo>): List<TreeNode> {
        val mapLayersByClassname = mapLayers.mapNotNull { layerInfo ->
            layerInfo.className?.let { it to layerInfo }
        }.toMap()

        // Ids 2000 and 2001 differ from the base groups 200 and 201.
        return listOf(LabeledTreeNode(ctx.getString(NordicStrings.nordic_layers), 2000L).apply {
            addChildren(extractMatchingLayers(mapLayers) { it.className?.let { className -> NORDIC_LAYER_CLASSES.contains(className) } ?: false })
        }.apply {
            addChild(
                LabeledTreeNode(
                    ctx.getString(StringRes.historic_layers),
                    2001L
                ).apply {
                    addChildren(extractMatchingLayers(mapLayers) { it.className?.let { className -> HISTORIC_LAYER_CLASSES.contains(className) } ?: false })
                })
        })
    }
}
