package app.layers

import android.content.Context
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.ui.TreeNode

/**
 * Overlay tab with no top groups, only the collection and user overlay groups.
 */
class EmptyOverlayFragment : LayerOverlayFragment() {
    override fun buildTopGroups(ctx: Context, fittingOverlays: MutableList<LayerDatabase.LayerInfo>): MutableList<TreeNode> {
        // Turns off the header for default projections. createAdapter runs this after its own
        // check, so it also overrides a non-default projection.
        setShowProjection(false)
        return mutableListOf()
    }
}
