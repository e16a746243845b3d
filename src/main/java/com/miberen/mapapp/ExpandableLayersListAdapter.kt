/*
 * Presents layer entries in an expandable list, with groups[i] as the header for the entries in
 * children[i], so the two lists must line up by index. Each child row shows the layer label, plus
 * its description when there is one, and an icon chosen from the bulk-download flag and the
 * restricted class names. Both row types reuse recycled views through a holder kept in the view's
 * tag. Group and child IDs are simply their positions.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import app.bulkdownload.LayerDatabase

/**
 * An [ExpandableListAdapter] showing [LayerDatabase.LayerInfo] entries.
 *
 * @param ctx The [Context].
 * @param inflater The [LayoutInflater]
 * @param groups The group names (headers)
 * @param children Definition of the children sorted per [groups].
 * @param checkable [true] if the icons per map layer should not indicate the hidden status.
 */
open class ExpandableLayersListAdapter(
    ctx: Context,
    private val inflater: LayoutInflater,
    private val groups: List<String>,
    private val children: List<List<LayerDatabase.LayerInfo>>,
    private val checkable: Boolean
) :
    BaseExpandableListAdapter() {

    /**
     * Unpacks a LayerListData into its group and child lists.
     */
    constructor(
        ctx: Context, inflater: LayoutInflater, groupsAndChildrenInfo: LayerListData, checkable: Boolean
    ) : this(ctx, inflater, groupsAndChildrenInfo.groups, groupsAndChildrenInfo.children, checkable)

    /**
     * Looked up once per adapter; isHidden checks each layer's className against this collection.
     */
    private val hiddenClassNames = MapAppSpecificsProvider.getSpecifics(ctx).restrictedLayerClassNames()

    private val twoPane = ctx.applicationContext.resources.getBoolean(R.bool.twoPane)

    private val settings = if (twoPane) MapAppSpecificsProvider.getSpecifics(ctx) else null

    /**
     * Example: label "Topo" with description "north" gives "Topo (north)"; a null, empty or
     * whitespace-only description gives just "Topo".
     */
    private fun formatTitle(layerInfo: LayerDatabase.LayerInfo): String {
        val descr = layerInfo.description
        return if (descr.isNullOrBlank()) layerInfo.label
        else "${layerInfo.label} ($descr)"
    }

    private fun isHidden(layerInfo: LayerDatabase.LayerInfo): Boolean {
        // In checkable mode no layer counts as hidden, so the icon never reflects the restriction.
        return if (checkable) false
        else hiddenClassNames.contains(layerInfo.className)
    }

    /**
     * Returns -1 to mean no icon. A bulk-download layer that is not hidden gives -1, a hidden
     * layer gives marker_p even if it is a bulk layer, and any other layer gives marker_g. It is
     * open so subclasses can supply other icons.
     */
    open fun getLayerIcon(layerInfo: LayerDatabase.LayerInfo): Int {
        val isBulkLayer = layerInfo.bulkDownload
        val isHidden = isHidden(layerInfo)
        return if (isBulkLayer && !isHidden) -1
        else if (isHidden) R.drawable.marker_p
        else R.drawable.marker_g
    }

    override fun getChild(groupPosition: Int, childPosition: Int) = children[groupPosition][childPosition]

    override fun getGroup(groupPosition: Int) = groups[groupPosition]

    /**
     * The position within its group, so the same ID appears once in each group that is long
     * enough.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup
    ): View {
        val retView: View
        val holder: LayerTreeAdapter.ChildViewHolder
        // Inflates and looks up the child views only when there is no recycled row. Later binds
        // read the holder back from the tag.
        if (convertView == null) {
            retView = inflater.inflate(R.layout.layer_list_child_item, parent, false)
            holder = LayerTreeAdapter.ChildViewHolder()
            holder.layerLabelCTV = retView.findViewById(android.R.id.text1)
            holder.actionButton = retView.findViewById(R.id.btn_settings)
            holder.iconLayerTypeIV = retView.findViewById(R.id.icon)
            retView.tag = holder
        } else {
            retView = convertView
            holder = retView.tag as LayerTreeAdapter.ChildViewHolder
        }

        val layerInfo = getChild(groupPosition, childPosition)
        holder.layerLabelCTV.text = formatTitle(layerInfo)

        val icon = getLayerIcon(layerInfo)
        // Visibility is set on every bind, because a recycled row may still show the icon from the
        // entry it displayed before.
        holder.iconLayerTypeIV.visibility = if (icon == -1) View.GONE else View.VISIBLE
        if (icon != -1) {
            holder.iconLayerTypeIV.setImageResource(icon)
        }
        return retView
    }

    override fun getChildrenCount(groupPosition: Int) = children[groupPosition].size

    override fun getGroupCount() = groups.size

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val retView: View
        val holder: LayerTreeAdapter.GroupViewHolder
        if (convertView == null) {
            retView = inflater.inflate(R.layout.layer_list_group_item, null)
            holder = LayerTreeAdapter.GroupViewHolder()
            holder.textView = retView.findViewById(R.id.label)
            retView.tag = holder
        } else {
            retView = convertView
            holder = retView.tag as LayerTreeAdapter.GroupViewHolder
        }
        val title = getGroup(groupPosition)
        holder.textView.text = title
        return retView
    }

    override fun hasStableIds() = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true
}

/** The name the compare-maps layer list gives [ExpandableLayersListAdapter]. */
typealias LayerAdapter = ExpandableLayersListAdapter
