/*
 * Fills ListView rows for NamedLocation items with an icon, name, description, time, distance,
 * coordinates, elevation and a cloud marker. getView reuses row views through a ViewHolder kept in
 * the view tag, and memoizes formatted strings in LongSparseArray caches so each is formatted once
 * per key. Photo thumbnails load in two steps: showCachedPhoto looks for a photo in the
 * WaypointStore and a bitmap in TileBitmapCache. On a miss, loadThumbnail decodes the photo on the
 * IO dispatcher, stores the bitmap and calls notifyDataSetChanged, so the next getView finds it in
 * the cache. loadingIds keeps one load per waypoint in flight.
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
import app.bulkdownload.WaypointStore
import app.geo.DateFormatter
import app.geo.Logger
import app.geo.Measurement
import app.geo.PhotoHelper
import app.geo.TileBitmapCache
import app.geo.UnitFormatter
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DimenProvider
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.IconFactory
import geo2.NamedLocation
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes

class WaypointListAdapter : ItemIdArrayAdapter {

    private val ctx: Context
    private val inflater: LayoutInflater
    private val layoutResId: Int

    private var lastLocation: Location? = null
    /**
     * Keyed by timestamp, so waypoints with the same time share one string; the other two caches
     * are keyed by waypoint id.
     */
    private val timeCache = LongSparseArray<String>()
    private val distanceCache = LongSparseArray<String>()
    private val coordCache = LongSparseArray<String>()
    private val bitmapCache: TileBitmapCache
    private val coordFormatter: LocationFormatter
    private val markerIcons: IconFactory
    private val distanceFormat = Measurement()
    /**
     * Coroutines resume on the main thread, so cache writes and notifyDataSetChanged happen on the
     * UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val photoRepo: WaypointStore

    // ids of waypoints whose thumbnail is currently being loaded
    private val loadingIds = HashSet<Long>()

    constructor(ctx: Context, inflater: LayoutInflater, layoutResId: Int, wayPoints: ArrayList<NamedLocation>) : super(ctx, wayPoints, layoutResId) {
        this.ctx = ctx
        this.inflater = inflater
        this.layoutResId = layoutResId

        coordFormatter = CoordFormatFactory.fromPreferences(ctx)
        markerIcons = IconFactory(ctx)

        bitmapCache = TileBitmapCache(ctx)
        photoRepo = WaypointStore.getInstance(ctx)
    }

    constructor(ctx: Context, inflater: LayoutInflater, wayPoints: ArrayList<NamedLocation>) : this(ctx, inflater, LayoutIds.waypointListItem, wayPoints)

    /**
     * Only stored. The distance text comes from the waypoint's "length" extra, and this value only
     * decides whether the distance row shows.
     */
    fun setLocation(l: Location?) {
        lastLocation = l
    }

    /**
     * Holds the row's child views so findViewById runs once per inflated row, not on each bind.
     */
    private inner class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var time: TextView
        lateinit var dist: TextView
        lateinit var coord: TextView
        lateinit var elev: TextView
        lateinit var iconCloud: ImageView
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val v: View
        val holder: ViewHolder

        if (view == null) {
            // attachToRoot is false because the ListView attaches the returned row itself.
            v = inflater.inflate(layoutResId, parent, false)

            holder = ViewHolder()
            holder.icon = v.findViewById(ResourceIds.icon)
            holder.name = v.findViewById(ResourceIds.name)
            holder.desc = v.findViewById(ResourceIds.desc)
            holder.time = v.findViewById(ResourceIds.time)
            holder.dist = v.findViewById(ResourceIds.dist)
            holder.coord = v.findViewById(ResourceIds.coord)
            holder.elev = v.findViewById(ResourceIds.elev)
            holder.iconCloud = v.findViewById(ResourceIds.iconCloud)

            v.tag = holder
        } else {
            // A recycled row keeps the previous item's state, so every field below is either set
            // or hidden in both branches.
            v = view
            holder = v.tag as ViewHolder
        }

        val waypoint = getItem(position) as NamedLocation
        val location = waypoint.location
        holder.name.text = waypoint.label

        // When enabled is true the row is a title row: title icon, clickable only when a listener
        // exists, and no time, distance, coordinates or elevation.
        val title = waypoint.enabled

        if (title) { // title entries get the title icon and no extras
            holder.icon.setImageResource(DrawableIds.titleIcon)
            if (getListener() != null) {
                holder.icon.setOnClickListener { onIconClicked(waypoint, it) }
            }

        } else {
            // A cached photo thumbnail wins; otherwise the marker icon for the waypoint's rank is
            // used.
            if (!showCachedPhoto(waypoint, holder.icon)) {
                val icon = markerIcons.getOrCreateIcon(waypoint.rank)
                if (icon != null) holder.icon.setImageResource(icon.resId)
            }
            // Clears any listener left from a title row that previously used this view.
            holder.icon.setOnClickListener(null)
            holder.icon.isClickable = false
        }

        if (!title) {
            val time = location.time
            var info = timeCache[time]
            if (info == null) {
                info = DateFormatter(ctx).formatTime(time)
                timeCache.put(time, info)
            }
            holder.time.text = info
            holder.time.visibility = View.VISIBLE
        } else {
            holder.time.visibility = View.GONE
        }

        val desc = waypoint.label2
        if (!desc.isNullOrBlank()) {
            holder.desc.text = desc
            holder.desc.visibility = View.VISIBLE
        } else {
            holder.desc.visibility = View.GONE
        }

        val appCtx = context.applicationContext
        if (!title && lastLocation != null) {
            // If the waypoint has no "length" extra, info stays null and the TextView shows empty
            // text.
            var info: String? = distanceCache[waypoint.id]
            if (info == null) {
                if (waypoint.getExtra("length") != null) {
                    val d = waypoint.getExtra("length") as Float
                    val dist = UnitFormatter.formatDistanceDefault(d.toDouble(), distanceFormat)
                    info = dist.formatWithValue(appCtx)
                    distanceCache.put(waypoint.id, info)
                }
            }

            holder.dist.text = info
            holder.dist.visibility = View.VISIBLE

        } else {
            holder.dist.visibility = View.GONE
        }

        if (!title) {
            var info: String? = coordCache[waypoint.id]
            if (info == null) {
                // Coordinates are formatted with the formatter chosen from preferences at
                // construction, using " " as the separator.
                info = coordFormatter.formatLocationWithType(appCtx, location, " ")
                coordCache.put(waypoint.id, info)
            }
            holder.coord.text = info
            holder.coord.visibility = View.VISIBLE
        } else {
            holder.coord.visibility = View.GONE
        }

        if (!title && waypoint.isAltitudeSet) {
            // The elevation label resource is followed by ": " and the altitude, formatted with
            // the same Measurement as distances.
            val sb = StringBuilder(context.getString(StringRes.elevation)).append(": ")

            val h = waypoint.altitude
            val elevation = UnitFormatter.formatMeters(h.toDouble(), distanceFormat)

            val elevTxt = sb.append(elevation.formatWithValue(appCtx)).toString()
            holder.elev.text = elevTxt
            holder.elev.visibility = View.VISIBLE
        } else {
            holder.elev.visibility = View.GONE
        }

        holder.iconCloud.visibility = if (waypoint.offset == -1L) View.GONE else View.VISIBLE

        return v
    }

    private fun onIconClicked(item: NamedLocation, v: View) {
        getListener()?.onValue(item)
    }

    /**
     * If a photo is available from [photoRepo], show its cached thumbnail in [view] or start loading it.
     *
     * @return true if a cached thumbnail was assigned, false otherwise.
     */
    private fun showCachedPhoto(wp: NamedLocation, view: ImageView): Boolean {
        // While a load is in flight this returns false, so the marker icon shows until the
        // thumbnail arrives.
        if (!loadingIds.contains(wp.id)) {
            val photos = photoRepo.findPhotos(wp.id)
            if (photos.isNotEmpty()) {
                // Only the first photo is used; if its file no longer exists the marker icon is
                // shown.
                val f = File(photos.first().fPath)
                Logger.logDebug("${wp.label} : containsPhoto ${f}")
                if (f.exists()) {
                    // The bitmap cache key is the waypoint id as a string, matching the key
                    // loadThumbnail writes.
                    val b = bitmapCache.get(wp.id.toString() )
                    if (null == b) {
                        view.tag = wp.id
                        loadThumbnail(ctx, wp.id, f, bitmapCache)
                    } else {
                        view.setImageBitmap(b)
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun loadThumbnail(context: Context, id: Long, f: File, cache: TileBitmapCache) {
        // The id is added before launching, so a rebind during the load does not start a second
        // load.
        synchronized(loadingIds) {
            loadingIds.add(id)
        }
        scope.launch {
            val b = withContext(Dispatchers.IO) {
                PhotoHelper.loadCachedThumb(context, f, "thumb_wp_", DimenProvider.getPaddingPx(context))
            }
            // If decoding returns null nothing is cached; once the id is removed below, the next
            // bind tries again.
            if (b != null) {
                cache.put(id.toString(), b)
                // Triggers a rebind of the visible rows, and showCachedPhoto then finds the bitmap
                // in the cache.
                notifyDataSetChanged()
            }
            synchronized(loadingIds) {
                loadingIds.remove(id)
            }
        }
    }
}
