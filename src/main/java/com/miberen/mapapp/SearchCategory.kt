/*
 * Holds a named category with a growable list of search results and an optional relevance, passes
 * itself through a Parcel, and maps known category keys to localized labels.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import res.ResStrings
import geo.search.SearchResult

/**
 * Groups search results under a category.
 *
 * @param category the category the results belong to
 */
class SearchCategory(val category: String) : Parcelable {

    val results = ArrayList<SearchResult>()

    /**
     * If set, the relevance of this category.
     */
    var relevance: Float = -1f

    /**
     * Reads the fields in the same order writeToParcel writes them, category first and then the
     * result array; a null category string throws here.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        val tmpResults = parcel.readParcelableArray(SearchCategory::class.java.classLoader)
        if (tmpResults != null && tmpResults.isNotEmpty()) {
            for (p in tmpResults) {
                // Every element must be a SearchResult, otherwise the cast throws
                // ClassCastException.
                results += p as SearchResult
            }
        }
    }

    /**
     * Only the seven listed keys are translated; any other category, e.g. "Cafe", is returned
     * unchanged.
     */
    fun getLocalizedCategory(ctx: Context) = when (category) {
        "Coordinate" -> ctx.getString(StringRes.coordinate)
        "Nearby" -> ctx.getString(StringRes.nearby)
        "POI" -> ctx.getString(StringRes.poi)
        "Place Name" -> ctx.getString(StringRes.placeName)
        "Track" -> ctx.getString(ResStrings.track)
        "Route" -> ctx.getString(ResStrings.route)
        "Waypoint" -> ctx.getString(StringRes.waypoint)
        else -> category
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(category)
        dest.writeParcelableArray(results.toTypedArray(), 0)
    }

    companion object CREATOR : Parcelable.Creator<SearchCategory> {
        override fun createFromParcel(parcel: Parcel) = SearchCategory(parcel)

        override fun newArray(size: Int): Array<SearchCategory?> = arrayOfNulls(size)
    }

}
