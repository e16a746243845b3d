/*
 * Builds the rows of a track list for an array-backed list view, reusing inflated rows through a
 * ViewHolder stored in the row's tag. A row has two layouts: an enabled track shows an action icon
 * and a fixed description, while any other track shows a thumbnail, cached date and length
 * strings, duration, point count and a cloud marker. The thumbnail loader redraws the whole list
 * when a load reports success, and setLocation decides whether the per-track length line appears.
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
import androidx.core.content.ContextCompat
import com.miberen.mapapp.GeoBitmapLoader
import com.miberen.mapapp.R
import geo2.TrackInfo
import app.geo.DateFormatter
import app.geo.Measurement
import app.geo.UnitFormatter

/**
 * Adapter for the list of tracks.
 */
class TrackListAdapter(
    ctx: Context,
    private val inflater: LayoutInflater,
    tracks: ArrayList<TrackInfo>
) : ItemIdArrayAdapter(ctx, tracks, -1) {

    /**
     * Only tested for null in getView; any non-null value turns on the length line.
     */
    private var location: Location? = null
    /**
     * Formatted date strings keyed by the track's time value, so tracks with equal times share one
     * string.
     */
    private val timeCache = LongSparseArray<String>()
    /**
     * Length lines keyed by track id; an entry is added only when a track carries a length extra
     * and is never removed here.
     */
    private val lengthCache = LongSparseArray<String>()

    /**
     * Reused holder for the formatted length values.
     */
    private val formatter: Measurement = Measurement()
    /**
     * Redraws every row when a load succeeds; the second callback argument is unused.
     */
    private val thumbnailLoader = GeoBitmapLoader(ctx) { result, what ->
        if ( result ) {
            notifyDataSetChanged()
        }
    }

    fun setLocation(location: Location?) {
        this.location = location
    }

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
        val ctx = context
        val holder: ViewHolder
        // A null convertView means a new row, so the view lookups are done once and kept in the
        // tag; otherwise the holder stored there is reused.
        val convertView = if (_convertView == null) {
            val cv = inflater.inflate(R.layout.fragment_trackslist_item, parent, false)
            holder = ViewHolder()
            holder.icon = cv.findViewById(R.id.track_icon)
            holder.name = cv.findViewById(R.id.lbl_name)
            holder.time = cv.findViewById(R.id.lbl_time)
            holder.points = cv.findViewById(R.id.lbl_points)
            holder.desc = cv.findViewById(R.id.lbl_desc)
            holder.length = cv.findViewById(R.id.lbl_length)
            holder.duration = cv.findViewById(R.id.lbl_duration)
            holder.activity = cv.findViewById(R.id.lbl_activity)
            holder.distance = cv.findViewById(R.id.lbl_distance)
            holder.iconCloud = cv.findViewById(R.id.lbl_icon_cloud)
            cv.tag = holder
            cv
        } else {
            holder = _convertView.tag as ViewHolder
            _convertView
        }

        // The item is force-unwrapped, so a null entry at this position throws.
        val ti = getItem(position) as TrackInfo?
        holder.name.text = ti!!.label

        // Each visibility set in one branch is also set in the other or after both, because a
        // reused row still carries the state of the track it showed before.
        if (ti.enabled) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_action_timeline))
            holder.icon.visibility = View.VISIBLE
            holder.desc.setText(R.string.track_show_track_on_map)
            holder.desc.visibility = View.VISIBLE
            holder.distance.visibility = View.GONE
            holder.points.visibility = View.GONE
            holder.iconCloud.visibility = View.GONE
            // The icon forwards the track to the adapter's listener only when one is present at
            // bind time.
            if (getListener() != null) {
                holder.icon.setOnClickListener {
                    onTrackClick(this, ti, it)
                }
            }
        } else {
            // Removes any icon handler a reused row kept from an enabled track.
            holder.icon.setOnClickListener(null)
            // The icon is hidden when the loader returns no bitmap.
            val thumb = thumbnailLoader.getTrackBitmap(ctx, ti.id, holder.icon)
            holder.icon.visibility = (if (thumb != null) {
                holder.icon.setImageBitmap(thumb)
                View.VISIBLE
            } else {
                View.GONE
            })

            var sTime = timeCache.get(ti.getTime())
            if (sTime == null) {
                sTime = DateFormatter.formatDateTime(ti.getTime())
                timeCache.put(ti.getTime(), sTime)
            }
            holder.time.text = sTime
            holder.activity.text = ti.getLabel3()
            if (!ti.getDescription().isBlank()) {
                holder.desc.text = ti.getDescription()
                holder.desc.visibility = View.VISIBLE
            } else {
                holder.desc.visibility = View.GONE
            }

            // A duration is formatted only for tracks not shown on the map; the others get the
            // placeholder label.
            if (!ti.isShowOnMap()) {
                holder.duration.text = UnitFormatter.formatSeconds(ti.getDuration())
            } else {
                holder.duration.setText(R.string.undefined_label)
            }
            val lengthString: String =
                UnitFormatter.formatDistanceDefault(ti.getDistance(), formatter).formatWithValue(ctx)

            holder.length.text = ctx.getString(R.string.TLA_length_w_placeholder, lengthString)
            // Inside this branch !ti.enabled is always true, so the width alone decides: 2 or more
            // shows the plural count (width 5 gives the numPoints string for 5), lower hides it.
            holder.points.visibility = if (!ti.enabled && ti.getWidth() >= 2) {
                holder.points.text =
                    ctx.resources.getQuantityString(R.plurals.numPoints, ti.getWidth(), ti.getWidth())
                View.VISIBLE
            } else {
                View.GONE
            }

            // show the cached track length while a location is set
            holder.distance.visibility = if (location != null) {
                // On a cache miss the extra is read as a Float and widened to Double for
                // formatting; without the extra, sDist stays null and the line is shown empty.
                var sDist = lengthCache.get(ti.id)
                if (sDist == null && ti.getExtra("length") != null) {
                    val trkDistance = ti.getExtra("length") as Float
                    sDist = StringBuilder(ctx.getString(R.string.length)).append(": ").append(
                        UnitFormatter.formatDistanceDefault(
                            trkDistance.toDouble(), formatter
                        ).formatWithValue(ctx)
                    ).toString().also { lengthCache.put(ti.id, it) }
                }
                holder.distance.text = sDist
                View.VISIBLE
            } else {
                View.GONE
            }

            // A global id of -1 hides the cloud icon; any other value shows it.
            holder.iconCloud.visibility = if (ti.globalId != -1L) View.VISIBLE else View.GONE
        }


        // Enabled rows hide the four detail labels and all other rows show them.
        val visibility = if (ti.enabled) View.GONE else View.VISIBLE
        holder.time.visibility = visibility
        holder.activity.visibility = visibility
        holder.duration.visibility = visibility
        holder.length.visibility = visibility
        return convertView
    }

    /**
     * The view holder used to hold the references to the views.
     */
    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var time: TextView
        lateinit var points: TextView
        lateinit var desc: TextView
        lateinit var length: TextView
        lateinit var duration: TextView
        lateinit var activity: TextView
        lateinit var distance: TextView
        lateinit var iconCloud: ImageView
    }

    /**
     * Force-unwraps the listener; getView attaches this handler only after checking it was
     * non-null.
     */
    private fun onTrackClick(tla: TrackListAdapter, ti: TrackInfo?, v: View?) {
        tla.getListener()!!.onValue(ti)
    }
}
