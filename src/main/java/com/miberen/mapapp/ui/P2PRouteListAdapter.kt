/*
 * Binds route entries to rows of a list. setItems replaces the contents, and setLocation stores a
 * location that getView needs before it shows the length line. getView reuses recycled rows
 * through a ViewHolder kept in the view tag. It then fills either the enabled-route layout with
 * its click handler or the per-route details. The two caches and the icon loader live as long as
 * the adapter, and the loader's callback refreshes the list when a bitmap arrives.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LongSparseArray
import com.miberen.mapapp.DrawableResIds
import com.miberen.mapapp.GeoBitmapLoader
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes
import app.geo.DateFormatter
import app.geo.Measurement
import app.geo.UnitFormatter
import geo2.RouteInfo

/**
 * Adapter for the p2p routing results list.
 */
class P2PRouteListAdapter(context: Context, private val inflater: LayoutInflater) :
    ItemIdArrayAdapter(context) {

    /**
     * Only its presence is checked in getView; once set, it is never cleared.
     */
    private var lastLocation: Location? = null
    /**
     * Formatted times keyed by the raw time value; entries are never removed, including across
     * setItems.
     */
    private val timeCache = LongSparseArray<String>()
    /**
     * Keyed by route id and kept across setItems, so a new list with the same id shows the earlier
     * text.
     */
    private val lengthCache = LongSparseArray<String?>()
    private val distanceFormat = Measurement()
    /**
     * A bitmap that finishes loading later triggers a redraw of the whole list, so getView can
     * pick it up; a load reported as false triggers nothing.
     */
    private val iconLoader = GeoBitmapLoader(context) { loaded: Boolean, _ ->
        if (loaded) {
            notifyDataSetChanged()
        }
    }

    /**
     * Synchronized so the clear and the addAll of two replacements cannot interleave; a null list
     * leaves the adapter empty.
     */
    @Synchronized
    fun setItems(items: ArrayList<RouteInfo>?) {
        this.clear()
        items?.let { addAll(items) }
    }

    fun setLocation(loc: Location) {
        this.lastLocation = loc
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val convView: View
        val vh: ViewHolder
        // A new row looks up its child views once and stores them in the tag, so recycled rows
        // skip findViewById.
        if (convertView == null) {
            convView = inflater.inflate(LayoutIds.p2pRouteListItem, parent, false)

            vh = ViewHolder()
            vh.icon = convView.findViewById(ResourceIds.icon)
            vh.tvName = convView.findViewById(ResourceIds.tvName)
            vh.tvDesc = convView.findViewById(ResourceIds.tvDesc)
            vh.tvRouteSource = convView.findViewById(ResourceIds.tvRouteSource)
            vh.tvLength = convView.findViewById(ResourceIds.tvLength)
            vh.tvTime = convView.findViewById(ResourceIds.tvTime)
            vh.tvPoints = convView.findViewById(ResourceIds.tvPoints)
            vh.tvDistance = convView.findViewById(ResourceIds.tvDistance)
            vh.iconCloud = convView.findViewById(ResourceIds.iconCloud)
            convView.tag = vh
        } else {
            convView = convertView
            vh = convertView.tag as ViewHolder
        }

        // A null item leaves a recycled row showing its previous content.
        val ri = getItem(position) as RouteInfo?
        ri?.let {
            vh.tvName.text = ri.label
            // Removes a handler left from an earlier binding of this recycled row.
            vh.icon.setOnClickListener(null)
            // setOnClickListener makes the icon clickable; a tap on it must still reach the row.
            vh.icon.isClickable = false

            // Both branches set each field's visibility explicitly because a reused row may come
            // from the other kind of entry.
            if (ri.enabled) {
                vh.icon.setImageResource(DrawableResIds.enabledRouteIcon)

                vh.tvLength.visibility = View.GONE
                vh.tvTime.visibility = View.GONE
                vh.tvPoints.visibility = View.GONE
                vh.tvDesc.setText(StringRes.enabledRouteDesc)
                vh.tvDesc.visibility = View.VISIBLE
                vh.tvDistance.visibility = View.GONE

                // The listener is only checked when the row is bound; any earlier click handler
                // of a recycled view was cleared above.
                getListener()?.let {
                    vh.icon.setOnClickListener {
                        // The listener is read again at click time, and the non-null assertion
                        // expects it to still be set then.
                        getListener()!!.onValue(ri)
                    }
                }

            } else {
                // The loader receives the ImageView, and its callback triggers the later redraw
                // once the image has loaded.
                vh.icon.setImageBitmap(
                    iconLoader.getRouteBitmap(
                        context,
                        ri.id,
                        vh.icon
                    )
                )
                if (!ri.summary.isNullOrBlank()) {
                    vh.tvDesc.text = ri.summary
                    vh.tvDesc.visibility = View.VISIBLE
                } else {
                    vh.tvDesc.visibility = View.GONE
                }
                // The shared Measurement instance is passed to each call.
                vh.tvLength.text =
                    UnitFormatter.formatDistanceDefault(ri.totalDistance, distanceFormat)
                        .formatWithValue(context)
                vh.tvLength.visibility = View.VISIBLE

                // A cache miss formats the time once and stores it, so two routes with the same
                // time reuse the first string.
                val timeStr = timeCache[ri.time] ?: DateFormatter(context).formatTime(ri.time).also { lTimeStr ->
                    timeCache.put(ri.time, lTimeStr)
                }
                vh.tvTime.text = timeStr
                vh.tvTime.visibility = View.VISIBLE

                vh.tvPoints.text =
                    context.resources.getQuantityString(
                        PluralResources.pointCount,
                        ri.timeSeconds,
                        ri.timeSeconds
                    )
                vh.tvPoints.visibility = View.VISIBLE

                vh.tvRouteSource.text = if (ri.speedLimit == 1) "GH" else ""
                vh.tvRouteSource.text = "instr.: ${ri.avoidHighways}"
                vh.tvPoints.visibility = View.VISIBLE

                // The length line is built only after setLocation has been called.
                lastLocation?.let { l ->
                    var distStr = lengthCache[ri.id]
                    // The "length" extra is read as a Float; with no extra and no cached entry,
                    // distStr stays null.
                    if (distStr == null && ri.getExtra("length") != null) {
                        val length = ri.getExtra("length") as Float
                        distStr = StringBuilder(context.getString(StringRes.lengthLabel)).append(": ")
                            .append(
                                UnitFormatter.formatDistanceDefault(
                                    length.toDouble(),
                                    distanceFormat
                                ).formatWithValue(context)
                            ).toString()
                        lengthCache.put(ri.id, distStr)
                    }

                    vh.tvDistance.text = distStr
                    vh.tvDistance.visibility = View.VISIBLE
                }
            }
            // An offset of exactly -1 hides the cloud icon, and any other value shows it.
            vh.iconCloud.visibility = if (ri.offset == -1L) View.GONE else View.VISIBLE
        }

        return convView
    }

    /**
     * Holds one row's child views; every lateinit field is assigned right after inflation, before
     * any bind reads it.
     */
    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var tvName: TextView
        lateinit var tvDesc: TextView
        lateinit var tvRouteSource: TextView
        lateinit var tvLength: TextView
        lateinit var tvTime: TextView
        lateinit var tvPoints: TextView
        lateinit var tvDistance: TextView
        lateinit var iconCloud: ImageView
    }

}
