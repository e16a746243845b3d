/*
 * Shows a list of marker icons and lets the user pick one. Binding shows an item's container only
 * when its icon type matches the selected type. A click records the new type and position, asks
 * the recycler to rebind the old and new rows, then tells the optional listener.
 */
package com.miberen.mapapp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.IconFactory
import res.DialogLayoutIds

/**
 * An adapter for a recycler to show map icons to choose from.
 */
class MapIconAdapter(private val inflater: LayoutInflater, private val mapIcons: List<IconFactory.MarkerIcon>, private var listener: OnIconSelectedListener? = null) : RecyclerView.Adapter<MapIconViewHolder>() {

    interface OnIconSelectedListener {
        fun onIconSelected(icon: IconFactory.MarkerIcon)
    }

    private var selectedId: Int = -1
    private var selectedPosition = RecyclerView.NO_POSITION

    private fun onItemClick(holder: MapIconViewHolder, mapIcon: IconFactory.MarkerIcon, view: View) {
        val clickedPos = holder.absoluteAdapterPosition
        // Refreshes the previously highlighted row so its container hides. If that row's position
        // was never known but a type was chosen, every row is rebound instead.
        if (selectedPosition != RecyclerView.NO_POSITION)
            notifyItemChanged(selectedPosition)
        else if (selectedId != -1) {
            notifyDataSetChanged()
        }

        selectedId = mapIcon.type
        notifyItemChanged(clickedPos)
        selectedPosition = clickedPos

        listener?.onIconSelected(mapIcon)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MapIconViewHolder {
        val view = inflater.inflate(DialogLayoutIds.mapIconItem, parent, false)
        return MapIconViewHolder(view)
    }

    fun setListener(listener: OnIconSelectedListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int = mapIcons.size

    override fun onBindViewHolder(holder: MapIconViewHolder, position: Int) {
        val mapIcon = mapIcons[position]
        holder.icon.setImageResource(mapIcon.resId)
        holder.container.visibility = if (mapIcon.type == selectedId) View.VISIBLE else View.GONE
        // The lambda reads the holder's position at click time, so it still points at the right
        // row after rows move.
        holder.icon.setOnClickListener { view -> onItemClick(holder, mapIcon, view) }
    }

}
