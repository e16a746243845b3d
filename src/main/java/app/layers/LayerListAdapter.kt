/*
 * Adapts a tree of layer groups and layer leaves to a RecyclerView, where each node's weight is
 * its view type. Weights 2 and 3 are header and sub-header group rows, and any other weight is a
 * leaf row. Group rows take a background colour, label and optional icon from overridable hooks.
 * Leaf rows show the layer label, a checked state from the node's flag, and an info icon chosen
 * from pro status and the enabled-layer list. The adapter registers itself as its own item click
 * listener, so a group click swaps the title's start drawable between the expanded and collapsed
 * icons.
 */
package app.layers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.LayerDatabase.LayerInfo
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ui.LabeledTreeNode
import com.miberen.mapapp.ui.LabeledTreeNode.OnItemClickListener
import com.miberen.mapapp.ui.TreeListAdapter
import com.miberen.mapapp.ui.TreeNode
import com.miberen.mapapp.ui.TreeRootModel
import res.ColorIds

/**
 * Subclasses customise group rows by overriding getGroupIconRes and getGroupBackgroundColor; the
 * rest of the binding is fixed here.
 */
open class LayerListAdapter(
    private val ctx: Context,
    inflater: LayoutInflater,
    layerGroups: List<TreeNode>,
    private val isPro: Boolean
) : TreeListAdapter(
    inflater,
    TreeRootModel(layerGroups)
), OnItemClickListener {

    /**
     * Both colours are resolved once from ctx at construction, and getGroupBackgroundColor picks
     * between them for each group row.
     */
    private val colorHighlight: Int = ContextCompat.getColor(ctx, ColorIds.highlight)
    private val colorDefault: Int = ContextCompat.getColor(ctx, ColorIds.normal)

    /**
     * Class names of the layers the app specifics mark as enabled; isLayerEnabled matches leaf
     * layers against it by className.
     */
    private val layerList = MapAppSpecificsProvider.getSpecifics(ctx).getEnabledLayerClasses()

    // Never enabled in the pro version, otherwise only if listed by the app specifics
    private fun isLayerEnabled(value: LayerInfo): Boolean {
        // With isPro true every leaf counts as not enabled, so bulk-download layers lose their
        // info icon and the others show the default icon.
        return if (isPro) {
            false
        } else {
            layerList.contains(value.className)
        }
    }

    init {
        // Property initializers and init blocks run in declaration order, so the colours and
        // layerList are ready before clicks can arrive here.
        setOnItemClickListener(this)
    }

    /**
     * -1 means no icon, and bindItem then leaves the group's iconView as it is.
     */
    protected open fun getGroupIconRes(groupId: Int): Int = -1

    protected open fun getGroupBackgroundColor(ctx: Context, groupItem: LabeledTreeNode): Int {
        // Only group rows reach this hook, so weight 2 (header) gets the highlight colour and
        // weight 3 (sub-header) gets the default; an override returning -1 skips
        // setBackgroundColor.
        return if (groupItem.weight == 2) colorHighlight else colorDefault
    }

    override fun onItemClick(viewHolder: RecyclerView.ViewHolder, groupItem: LabeledTreeNode) {
        // Update the header icon based on expansion state.
        val header = viewHolder as GroupViewHolder
        // Only the start drawable is set; passing null for the other three clears any top, end or
        // bottom drawable.
        header.titleView.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(ctx, if (groupItem.isExpanded) DrawableIds.iconExpanded else DrawableIds.iconCollapsed),
                null,
                null,
                null
        )
    }

    override fun getItemViewType(position: Int): Int {
        // Because the weight is the view type, this method, onCreateViewHolder and bindItem must
        // agree: 2 is a header, 3 is a sub-header, anything else is a leaf.
        return items[position].weight
    }

    override fun bindItem(
        holder: RecyclerView.ViewHolder,
        flatList: List<TreeNode>,
        position: Int
    ) {
        // The holder's type, not the node, picks the branch; the two match because getItemViewType
        // returned the node's weight.
        val itemViewType = holder.itemViewType
        if (itemViewType == 2 || itemViewType == 3) {
            val groupItem = flatList[position] as LabeledTreeNode
            val groupViewHolder = holder as GroupViewHolder
            // The Long id is narrowed to Int for the icon hook, so an id outside the Int range
            // wraps around.
            val groupId = groupItem.id.toInt()

            // Apply background color based on group type (overridable)
            val backgroundColor = getGroupBackgroundColor(ctx, groupItem)
            if (backgroundColor != -1) {
                groupViewHolder.itemView.setBackgroundColor(backgroundColor)
            }

            groupViewHolder.titleView.text = groupItem.label

            // Apply icon if provided by subclass
            val resId = getGroupIconRes(groupId)
            if (resId != -1) {
                val drawable = ContextCompat.getDrawable(ctx, resId)
                if (drawable != null) groupViewHolder.iconView.setImageDrawable(drawable)
                groupViewHolder.iconView.setBackgroundColor(backgroundColor)
                groupViewHolder.iconView.visibility = View.VISIBLE
            }

        } else {
            val treeItem = flatList[position]
            val leafViewHolder = holder as LeafViewHolder
            // The leaf value may be null, in which case the label is cleared and the icon branch
            // below is skipped.
            val layerItem = treeItem.value as LayerInfo?
            leafViewHolder.checkedTextView.text = layerItem?.label
            leafViewHolder.checkedTextView.isChecked = treeItem.flagged

            if (layerItem != null) {
                val isEnabled = isLayerEnabled(layerItem)
                // The icon is hidden only for bulk-download layers that are not enabled:
                // bulkDownload=true with isEnabled=false gives false, while a non-bulk layer
                // always shows it.
                val showInfoIcon = !(layerItem.bulkDownload && !isEnabled)

                leafViewHolder.iconView.visibility = if (showInfoIcon) View.VISIBLE else View.GONE
                if (showInfoIcon) {
                    leafViewHolder.iconView.setImageResource(if (isEnabled) DrawableIds.iconLayerEnabled else DrawableIds.iconLayerDefault)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Uses the same weights as bindItem, and any unknown type falls back to the leaf layout.
        return when (viewType) {
            2 -> HeaderViewHolder(inflater.inflate(LayoutIds.layoutHeader, parent, false))
            3 -> SubHeaderViewHolder(inflater.inflate(LayoutIds.layoutSubHeader, parent, false))
            else -> LeafViewHolder(inflater.inflate(LayoutIds.layoutLeaf, parent, false))
        }
    }

    /**
     * Both group layouts must contain groupTitle and groupIcon views, because the lookups run in
     * the constructor into non-null properties.
     */
    abstract class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(ResourceIds.groupTitle)
        val iconView: ImageView = itemView.findViewById(ResourceIds.groupIcon)
    }

    /**
     * The two subclasses only separate the header and sub-header layouts and add no fields.
     */
    private class HeaderViewHolder(itemView: View) : GroupViewHolder(itemView)
    private class SubHeaderViewHolder(itemView: View) : GroupViewHolder(itemView)

    private class LeafViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The leaf layout must provide android.R.id.text1 as a CheckedTextView and a layerIcon
         * view.
         */
        val checkedTextView: CheckedTextView = itemView.findViewById(android.R.id.text1)
        val iconView: ImageView = itemView.findViewById(ResourceIds.layerIcon)
    }

    companion object
}
