/*
 * Fills list rows from track points, reusing each row's views through a holder stored in the row's
 * tag. Waypoints show a waypoint icon that forwards a click to the adapter's listener, and they
 * hide time, distance and coordinates. Other points show a time, a coordinate and, once a last
 * location has been set, a distance. Formatted time, distance and coordinate strings are kept in
 * caches, so they are built once and reused when rows are rebound. Source text and the cloud icon
 * are handled the same way for both kinds of point.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.collection.LongSparseArray
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.TrackPoint
import com.miberen.mapapp.ViewIds
import app.geo.DateFormatter
import app.geo.Measurement
import app.geo.UnitFormatter

/**
 * A list adapter for shape infos.
 */
class ShapeInfoListAdapter(ctx: Context, private val inflater: LayoutInflater, @LayoutRes private val layoutRes: Int, shapeInfos: ArrayList<TrackPoint>) :
    ItemIdArrayAdapter(ctx) {

    /**
     * Only checked for null: it switches the distance line on, while the distance itself comes
     * from the point's length extra.
     */
    private var lastLocation: Location? = null

    /**
     * Time strings are keyed by the point's time value, so points sharing a time share one entry;
     * the other two caches are keyed by point id. None is cleared, so each string is built once
     * per key for the adapter's lifetime.
     */
    private val timeCache = LongSparseArray<String>()
    private val distanceCache = LongSparseArray<String>()
    private val coordCache = LongSparseArray<String>()

    private val coordFormatter = CoordFormatFactory.fromPreferences(ctx)

    private val distanceFormatter = Measurement()

    init {
        addAll(shapeInfos)
    }

    fun setLastLocation(loc: Location) {
        lastLocation = loc
    }

    inner class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var time: TextView
        lateinit var dist: TextView
        lateinit var coord: TextView
        lateinit var iconCloud: ImageView
    }

    override fun getView(i: Int, row: View?, parent: ViewGroup): View {
        val holder: ViewHolder

        var rowView: View

        // A null row means there is no view to recycle, so one is inflated and its looked-up views
        // are stored in the tag. Otherwise the tag already holds that row's holder.
        if (row == null) {
            rowView = inflater.inflate(layoutRes, parent, false)
            holder = ViewHolder()
            holder.icon = rowView.findViewById(ViewIds.ic_action_save)
            holder.name = rowView.findViewById(ViewIds.name)
            holder.desc = rowView.findViewById(ViewIds.desc)
            holder.time = rowView.findViewById(ViewIds.time)
            holder.dist = rowView.findViewById(ViewIds.dist)
            holder.coord = rowView.findViewById(ViewIds.coord)
            holder.iconCloud = rowView.findViewById(ViewIds.icon_cloud)
            rowView.tag = holder
        } else {
            rowView = row
            holder = rowView.tag as ViewHolder
        }

        (getItem(i) as TrackPoint?)?.let { shapeInfo ->
            holder.name.text = shapeInfo.label

            var isWP = false
            if (shapeInfo.isWaypoint) {
                isWP = true
                holder.icon.setImageResource(DrawableIds.ic_waypoint)
                if (getListener() != null) {
                    holder.icon.setOnClickListener {
                        getListener()?.onValue(shapeInfo)
                    }
                }
            } else {
                // A recycled row may have held a waypoint, so its click handler and image are
                // cleared.
                holder.icon.setOnClickListener(null)
                holder.icon.isClickable = false
                holder.icon.setImageDrawable(null)
            }

            var infoText: String?
            if (!isWP) {
                val time = shapeInfo.time
                infoText = timeCache.get(time)
                if (infoText == null) {
                    infoText = DateFormatter.formatDateTime(time)
                    timeCache.put(time, infoText)
                }
                holder.time.text = infoText
                holder.time.visibility = View.VISIBLE
            } else
                holder.time.visibility = View.GONE

            val desc = shapeInfo.source
            if (desc.isNullOrBlank()) {
                holder.desc.visibility = View.GONE
            } else {
                holder.desc.visibility = View.VISIBLE
                holder.desc.text = desc
            }

            val appContext = context.applicationContext
            if (!isWP && lastLocation != null) {
                var txt = distanceCache.get(shapeInfo.id)
                // The length extra must be a Float or the cast throws; it is formatted with the
                // default distance unit and cached by point id.
                if (txt == null && shapeInfo.getExtra("length") != null) {
                    val dist = shapeInfo.getExtra("length") as Float
                    val measurement = UnitFormatter.formatDistanceDefault(dist.toDouble(), distanceFormatter)
                    txt = measurement.formatWithValue(appContext)
                    distanceCache.put(shapeInfo.id, txt)
                }

                holder.dist.text = txt
                holder.dist.visibility = View.VISIBLE
            } else
                holder.dist.visibility = View.GONE

            if (!isWP) {
                var txt = coordCache.get(shapeInfo.id)
                val loc = shapeInfo.location
                // A point without a location gets no coordinate text when its cache entry is
                // missing.
                if (txt == null && loc != null) {
                    txt = coordFormatter.formatLocationWithType(appContext, loc, " ")
                    coordCache.put(shapeInfo.id, txt)
                }
                holder.coord.text = txt
                holder.coord.visibility = View.VISIBLE
            } else
                holder.coord.visibility = View.GONE

            // The cloud icon is shown for any point whose global id is not -1.
            holder.iconCloud.visibility = if (shapeInfo.globalId == -1L) View.GONE else View.VISIBLE
        }

        return rowView
    }
}
