/*
 * Feeds an expandable list with two levels. populate, called once from init, fills the parallel
 * lists groups (titles) and children (item lists). It always adds the layers group, and adds the
 * filtered-layers, overlays and user-overlays groups only when they have items. The adapter
 * callbacks index both lists by group position, so the two must stay the same length and in the
 * same order. Child rows take their label from the item's type, and show the type icon only for a
 * LayerInfo that is not a bulk download. Rows are recycled through holder objects kept in the view
 * tag.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.bulkdownload.LayerDatabase
import app.overlay.MapOverlay2
import res.Strings

/**
 * Adapter implementation to display offline/cached tile layers and bulk download layers.
 */
open class LayerTreeAdapter(
    ctx: Context,
    /**
     * The underlying [TiledMapView]
     */
    private val mapView: TiledMapView,
    private val overlayManager: OverlayManager?,
    private val inflater: LayoutInflater
) : BaseExpandableListAdapter() {

    /**
     * Application Context
     */
    private val appContext: Context = ctx.applicationContext

    /**
     * groups[i] is the title for children[i]. populate appends to both together to keep that
     * pairing.
     */
    private var groups: ArrayList<String> = ArrayList()
    private var children: ArrayList<ArrayList<*>> = ArrayList()

    init {
        // Runs from init, before a subclass's own initializers, so an override of populate sees
        // the subclass's properties still unset.
        populate()
    }

    /**
     * Return the label for the given child item.
     * The label is usually the display name or description of that map layer.
     */
    private fun getChildLabel(groupPosition: Int, childPosition: Int): String {
        // The !! throws if a MapOverlay2 child appears while overlayManager is null.
        return when (val item = getChild(groupPosition, childPosition)) {
            is LayerDatabase.LayerInfo -> item.toString()
            is MapOverlay2 -> overlayManager!!.getOverlayTitle(appContext, item)
            else -> appContext.getString(Strings.unnamedItem)
        }
    }

    /**
     * Return <code>true</code> if the child item is a layer that is not a bulk download.
     * @param groupPosition Position of the group
     * @param childPosition Index of the child
     * @return Returns <code>true</code> if the child item is a toggleable map layer.
     */
    private fun isChildToggleable(groupPosition: Int, childPosition: Int): Boolean {
        // Only a LayerInfo can be toggleable. Overlays, user overlays and any other item give
        // false.
        return when (val item = getChild(groupPosition, childPosition)) {
            is LayerDatabase.LayerInfo -> !item.bulkDownload
            else -> false
        }
    }

    fun getChildren(): ArrayList<ArrayList<*>> {
        // Returns the adapter's own list, so changes the caller makes alter what the adapter
        // reports.
        return children
    }

    /**
     * Gets the `Database` instance and builds the structure for the tree-view.
     */
    protected open fun populate() {
        val db = LayerDatabase.getOrCompute(appContext)
        // The filter flag is the inverse of mapView.isDrawing(). queryUserLayersFiltered decides
        // what it filters.
        val hideBD = !mapView.isDrawing()
        val layerCursor = db.queryUserLayersFiltered(hideBD)
        val overlayCursor = db.queryOverlays()
        val userOverlays = overlayManager?.getUserOverlays()

        groups.add(appContext.getString(StringRes.layers))
        // Added even when empty, so group 0 always exists.
        children.add(layerCursor)

        // Same query with the extra true argument. Its group appears only when this returns items.
        val orphanLayerCursor = db.queryUserLayersFiltered(hideBD, true)
        if (orphanLayerCursor.size > 0) {
            groups.add(appContext.getString(StringRes.filteredLayers))
            children.add(orphanLayerCursor)
        }

        // overlays
        if (overlayCursor.size > 0) {
            groups.add(appContext.getString(StringRes.overlays))
            children.add(overlayCursor)
        }

        // user overlays
        if (userOverlays != null && userOverlays.isNotEmpty()) {
            // userOverlays is null when overlayManager is null, so without a manager this group is
            // never added.
            groups.add(appContext.getString(StringRes.userOverlays))
            children.add(userOverlays)
        }
    }

    /**
     * Holds the row's views, found once per inflated row and reused through the view tag.
     */
    class ChildViewHolder {
        lateinit var layerLabelCTV: CheckedTextView
        lateinit var actionButton: ImageButton
        lateinit var iconLayerTypeIV: ImageView
    }

    class GroupViewHolder {
        lateinit var textView: TextView
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        // Indexes both lists directly, so a position outside getGroupCount or getChildrenCount
        // throws IndexOutOfBoundsException.
        return children[groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // The id is only the position within the group, so children in different groups share ids.
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val result: View
        val viewHolder: ChildViewHolder
        // A row is inflated only when no recycled view is given. A recycled view's tag must be a
        // ChildViewHolder set by this branch, or the cast throws.
        if (convertView == null) {
            val v = inflater.inflate(LayoutIds.layerListChildItem, null)
            viewHolder = ChildViewHolder()
            viewHolder.layerLabelCTV = v.findViewById(android.R.id.text1)
            viewHolder.actionButton = v.findViewById(ResourceIds.layerActionButton)
            viewHolder.iconLayerTypeIV = v.findViewById(ResourceIds.layerTypeIcon)
            v.tag = viewHolder
            result = v
        } else {
            result = convertView
            viewHolder = convertView.tag as ChildViewHolder
        }

        // Label and icon are set on every call because a recycled row still shows the previous
        // item's values.
        val label = getChildLabel(groupPosition, childPosition)
        viewHolder.layerLabelCTV.text = label

        val isToggleable = isChildToggleable(groupPosition, childPosition)
        // GONE also removes the icon's space, so the label takes the full width.
        viewHolder.iconLayerTypeIV.visibility = if (isToggleable) View.VISIBLE else View.GONE

        return result
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return children[groupPosition].size
    }

    override fun getGroup(groupPosition: Int): Any {
        return groups[groupPosition]
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val result: View
        val viewHolder: GroupViewHolder
        if (convertView == null) {
            // Passing parent with attachToRoot false applies the parent's layout params while
            // leaving the list view to attach the row.
            val v = inflater.inflate(LayoutIds.layerListGroupItem, parent, false)
            viewHolder = GroupViewHolder()
            viewHolder.textView = v.findViewById(ResourceIds.groupTitle)
            v.tag = viewHolder
            result = v
        } else {
            result = convertView
            viewHolder = convertView.tag as GroupViewHolder
        }
        // Group items are the title strings themselves.
        viewHolder.textView.text = getGroup(groupPosition).toString()
        return result
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Every child counts as selectable, including bulk-download layers that show no type icon.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
