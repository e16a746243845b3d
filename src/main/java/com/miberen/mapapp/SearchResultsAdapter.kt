/*
 * Adapts search results, grouped by category, for an expandable list, where each child row shows a
 * result's label, coordinates and optional fields, plus a favorite button and a link to its tags.
 * The adapter is itself the click listener of every favorite button and reads the result from the
 * button's tag. A click adds the result to the waypoint store and records the new row id in
 * favoriteIds, and selectedItems tracks which results were added this way, so rebinding a row
 * keeps its button disabled.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.bulkdownload.WaypointStore
import app.dialog2.DetailsFragment
import geo.search.SearchResult
import org.apache.commons.lang3.StringUtils
import app.geo.DialogHelper
import app.geo.HtmlTextUtils
import app.geo.Measurement
import app.geo.UnitFormatter

class SearchResultsAdapter(
    private val activity: FragmentActivity,
    private val inflater: LayoutInflater,
    private val groups: ArrayList<SearchCategory>,
    private val coordStringProvider: CoordProvider,
    private val isPremium: Boolean
) : BaseExpandableListAdapter(), View.OnClickListener {

    /**
     * Results added as favorites through this adapter; onClick adds or removes entries, and
     * getChildView disables the favorite button of any result found here.
     */
    private var selectedItems = ArrayList<SearchResult>()

    private val favoritesStore = WaypointStore.getInstance(activity)
    /**
     * Keeps the row id returned by insertWaypointRow for each added result, so a later click can
     * delete that exact row.
     */
    private var favoriteIds = HashMap<SearchResult, Long?>()

    private val formatter = Measurement()

    override fun getChild(groupPosition: Int, childPosition: Int): SearchResult {
        return groups[groupPosition].results[childPosition]
    }

    override fun getGroup(groupPosition: Int): SearchCategory {
        return groups[groupPosition]
    }

    /**
     * The id comes from the result's own index, not its position, and hasStableIds returns true,
     * so the list treats that index as the row's identity.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return groups[groupPosition].results[childPosition].index.toLong()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val rowView: View
        val holder: ViewHolder
        // New rows look up their views once and keep them in a holder in the tag; reused rows take
        // the holder back. Every view's text or visibility is set again below, so a reused row
        // shows nothing left over from its last result.
        if (convertView == null) {
            rowView = inflater.inflate(LayoutIds.searchResultItem, parent, false)

            holder = ViewHolder()
            holder.tvLabel = rowView.findViewById(ResourceIds.tvLabel)
            holder.tvDesc = rowView.findViewById(ResourceIds.tvDesc)
            holder.tvDetails = rowView.findViewById(ResourceIds.tvDetails)
            holder.tvCoords = rowView.findViewById(ResourceIds.tvCoords)
            holder.tvProvider = rowView.findViewById(ResourceIds.tvProvider)
            holder.tvDistance = rowView.findViewById(ResourceIds.tvDistance)
            holder.btFavorite = rowView.findViewById(ResourceIds.btFavorite)
            holder.tvMore = rowView.findViewById(ResourceIds.tvMore)
            // Clicks go to onClick, which finds the result through the tag set on each bind.
            holder.btFavorite.setOnClickListener(this)

            rowView.tag = holder
        } else {
            rowView = convertView
            holder = rowView.tag as ViewHolder
        }

        val sr = getChild(groupPosition, childPosition)
        // the marker's label on the map ("1a"), then the place's name
        holder.tvLabel.text = listOfNotNull(sr.label, sr.title).joinToString("  ")

        val coordsString = coordStringProvider.formatLatLonWithType(activity, sr.latitude, sr.longitude, " ")
        holder.tvCoords.text = coordsString

        val desc = sr.description
        // A description of only whitespace is hidden just like a null one.
        val hasDesc = desc != null && !StringUtils.isBlank(desc)

        holder.tvDesc.visibility = if (hasDesc) View.VISIBLE else View.GONE
        if (hasDesc) {
            holder.tvDesc.text = desc
        }

        val provider = sr.provider
        // StringUtils.isBlank also returns true for null, so a missing provider hides the view
        // too.
        if (StringUtils.isBlank(provider)) {
            holder.tvProvider.visibility = View.GONE
        } else {
            holder.tvProvider.text = provider
            holder.tvProvider.visibility = View.VISIBLE
        }
        // The tag must be set on every bind, because a reused button may still point at another
        // result.
        holder.btFavorite.tag = sr
        // Only results of type 0 can become favorites, and only once.
        holder.btFavorite.isEnabled = sr.type == 0 && !selectedItems.contains(sr)

        if (sr.hasDistance()) {
            // The label comes from a string resource, followed by ": " and the formatted distance.
            val dist = UnitFormatter.formatDistanceDefault(sr.distance.toDouble(), formatter)
            holder.tvDistance.text = StringBuilder(activity.getString(StringRes.distance)).append(": ")
                .append(dist.formatWithValue(activity)).toString()
            holder.tvDistance.visibility = View.VISIBLE
        } else {
            holder.tvDistance.visibility = View.GONE
        }

        val detailsText = sr.details
        if (detailsText == null || StringUtils.isBlank(detailsText)) {
            holder.tvDetails.visibility = View.GONE
        } else {
            // The details text is read as HTML, so its markup shows as styled spans.
            holder.tvDetails.text = HtmlTextUtils.toSpanned(detailsText)
            holder.tvDetails.visibility = View.VISIBLE
        }

        if (sr.tags.isNotEmpty()) {
            holder.tvMore.visibility = View.VISIBLE
            // The listener is set again on each bind, so it opens the details dialog for this
            // row's result and passes its tags under the key "stringMap".
            holder.tvMore.setOnClickListener {
                val f = DetailsFragment()
                val b = Bundle()
                b.putSerializable("stringMap", sr.tags)
                f.arguments = b
                DialogHelper.showDialog(activity.supportFragmentManager, f)
            }
        } else {
            holder.tvMore.visibility = View.GONE
        }

        return rowView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return groups[groupPosition].results.size
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Group ids are offset by 1000, so group 0 has id 1000.
        return groupPosition.toLong() + 1000
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // convertView is ignored, so a new group view is inflated on every call.
        val view = inflater.inflate(LayoutIds.searchResultGroup, parent, false)
        val tvLabel = view.findViewById<TextView>(ResourceIds.tvGroupLabel)
        tvLabel.text = groups[groupPosition].getLocalizedCategory(activity)
        return view
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * The first click checks the cap, stores the result as a waypoint, records its id, shows a
     * toast and disables the button. A click on a result already in selectedItems deletes its
     * stored row and enables the button again.
     */
    override fun onClick(view: View) {
        val ctx = activity.applicationContext
        val sr = view.tag as SearchResult
        if (!selectedItems.contains(sr)) {
            // Without premium, the cap counts every waypoint in the store through countAll, not
            // only those added here. At 10 or more, the reminder is shown and nothing is added.
            if (!isPremium && favoritesStore.countAll() >= 10) {
                AppHelper.showRateReminder10(activity)
                return
            }
            selectedItems.add(sr)
            val loc = AppHelper.toNamedLocation(ctx, sr)
            val id = favoritesStore.insertWaypointRow(loc!!, true)
            favoriteIds[sr] = id
            val toastMsg = ctx.getString(StringRes.favoriteAdded, sr.label)
            Toast.makeText(ctx, toastMsg, Toast.LENGTH_SHORT).show()
            view.isEnabled = false
        } else {
            selectedItems.remove(sr)
            val id = favoriteIds[sr]

            favoritesStore.deleteWaypoint(id!!)

            val toastMsg = ctx.getString(StringRes.favoriteRemoved, view.tag)
            Toast.makeText(ctx, toastMsg, Toast.LENGTH_SHORT).show()

            view.isEnabled = true
        }
    }

    /**
     * Holds the views of one inflated row, so findViewById runs once for each row and not on every
     * bind.
     */
    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvDesc: TextView
        lateinit var tvDetails: TextView
        lateinit var tvCoords: TextView
        lateinit var btFavorite: ImageButton
        lateinit var tvProvider: TextView
        lateinit var tvDistance: TextView
        lateinit var tvMore: TextView
    }
}
