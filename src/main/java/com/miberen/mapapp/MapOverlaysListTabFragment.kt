/*
 * Shows the user's map overlays as a list of checkable rows, where a row is checked when its
 * overlay is visible, and tapping a row switches that overlay on or off. onCreate takes the
 * overlay manager from the hosting TileMapActivity. onCreateView builds an OverlaysAdapter from
 * the manager's user overlays and stores it in payload. onItemClick and refreshOverlayList then
 * work through that same payload. If no manager is available, no view is created and refreshing
 * does nothing.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import app.overlay.MapOverlay2
import res.DialogLayoutIds

class MapOverlaysListTabFragment : BaseMapFragment2<MapOverlaysListTabFragment.OverlaysAdapter>(),
    AdapterView.OnItemClickListener {

    private lateinit var listView: ListView

    private var overlayManager: OverlayManager? = null

    /**
     * Get the title for the overlay, or an empty string if there is none.
     */
    private fun overlayTitleFor(ctx: Context, overlay: MapOverlay2): String {
        // Falls back to an empty string, at least when no overlay manager is set.
        return overlayManager?.getOverlayTitle(ctx, overlay) ?: ""
    }


    /**
     * Kept in each row view's tag so that recycled rows can skip the findViewById lookup.
     */
    private class ViewHolder {
        lateinit var checkedTextView: CheckedTextView
    }

    inner class OverlaysAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        data: MutableList<MapOverlay2>
    ) : ArrayAdapter<MapOverlay2>(ctx, -1, data) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            // A null convertView means a new row must be inflated. Otherwise the row is recycled,
            // and its tag already holds the ViewHolder set in this branch.
            if (convertView == null) {
                view = inflater.inflate(LayoutIds.overlayListItem, parent, false)
                holder = ViewHolder()
                holder.checkedTextView = view.findViewById(android.R.id.text1)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            val item = getItem(position)
            if (item != null) {
                holder.checkedTextView.text = overlayTitleFor(holder.checkedTextView.context, item)
                // The check mark mirrors the overlay's visibility, so every redraw after a toggle
                // shows the overlay's current state.
                holder.checkedTextView.isChecked = item.isVisible()
            }

            return view
        }

    }

    /**
     * Replaces the adapter with a fresh copy of the manager's user overlays. It needs onCreateView
     * to have run first, because listView is assigned there.
     */
    fun refreshOverlayList() {
        val mgr = overlayManager ?: return
        val ctx = requireContext()
        val inflater = layoutInflater
        payload = OverlaysAdapter(ctx, inflater, mgr.getUserOverlays())
        listView.adapter = payload
        // Drops the ListView's stored choice state so that it does not carry over onto the new
        // adapter's rows.
        listView.clearChoices()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment is hosted by any activity other than TileMapActivity.
        mapActivity = activity as TileMapActivity
        overlayManager = mapActivity.getOverlayManager()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mgr = overlayManager ?: return null
        val ctx = requireContext()
        val contentView = inflater.inflate(DialogLayoutIds.listWithEmpty, container, false)

        listView = contentView.findViewById(android.R.id.list)
        payload = OverlaysAdapter(ctx, inflater, mgr.getUserOverlays())
        listView.adapter = payload
        listView.onItemClickListener = this
        listView.emptyView = contentView.findViewById(android.R.id.empty)

        return contentView
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Toggles the tapped overlay's visibility through the manager, then redraws the list so
        // the check mark follows the change.
        val item = payload?.getItem(position) ?: return
        overlayManager?.setOverlayEnabled(item, !item.isVisible())
        payload?.notifyDataSetChanged()
    }

}
