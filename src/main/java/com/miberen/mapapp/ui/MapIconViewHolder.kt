/*
 * Holds the icon image and the selection container of one map icon row, looked up once when the
 * row view is created.
 */
package com.miberen.mapapp.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import res.IdRes

/**
 * Map icon view holder.
 */
class MapIconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val icon: ImageView = itemView.findViewById(IdRes.icon)
    val container: View = itemView.findViewById(IdRes.container)
}
