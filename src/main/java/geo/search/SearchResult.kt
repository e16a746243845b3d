/*
 * Carries one search hit through lists and between components as a Parcelable. Identity rests on
 * provider, title and position only. Everything else is extra data that equals and hashCode
 * ignore, so two hits for the same place with different details count as duplicates.
 */
package geo.search

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * A place found by a [SearchProvider]: its title and position, the provider it came from and what the
 * search manager and the result list add to it (category, index, distance, details of the place).
 */
open class SearchResult(
    val provider: String,
    val title: String,
    val latitude: Double,
    val longitude: Double,
    val description: String? = null
) : Parcelable {

    /** The short label shown on the map marker. */
    var label: String? = null

    /** The key results are grouped under; results of one provider form one group unless set. */
    var category: String = provider

    /** 1 marks a result that stands for a stored waypoint ([itemId]); 0 any other place. */
    var type = 0
    var itemId = -1L

    var index = 0

    /** Distance in metres to the device location, negative while unknown. */
    var distance = -1f

    /**
     * A distance of exactly 0 counts as known.
     */
    fun hasDistance() = distance >= 0f

    /** Further details of the place as HTML text, shown under the result; null when there are none. */
    var details: String? = null

    var website: String? = null
    var phone: String? = null
    var openingHours: String? = null
    var shapeJson: String? = null
    var geoJson: String? = null
    val tags = HashMap<String, String>()

    /**
     * Each read builds a new Location named after the provider, so changes to it do not reach this
     * result.
     */
    val location: Location
        get() = Location(provider).apply {
            latitude = this@SearchResult.latitude
            longitude = this@SearchResult.longitude
        }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any new field must go at the
     * same position in both. The first five come from the constructor arguments, read left to
     * right, and a missing provider or title becomes an empty string.
     */
    protected constructor(p: Parcel) : this(p.readString() ?: "", p.readString() ?: "", p.readDouble(), p.readDouble(), p.readString()) {
        label = p.readString()
        // A null category falls back to the provider, as for a new result.
        category = p.readString() ?: provider
        type = p.readInt()
        itemId = p.readLong()
        index = p.readInt()
        distance = p.readFloat()
        website = p.readString()
        phone = p.readString()
        openingHours = p.readString()
        shapeJson = p.readString()
        geoJson = p.readString()
        details = p.readString()
        val tagCount = p.readInt()
        for (i in 0 until tagCount) {
            val k = p.readString()
            val v = p.readString()
            // Null keys or values are skipped rather than stored.
            if (k != null && v != null) tags[k] = v
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(provider)
        dest.writeString(title)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeString(description)
        dest.writeString(label)
        dest.writeString(category)
        dest.writeInt(type)
        dest.writeLong(itemId)
        dest.writeInt(index)
        dest.writeFloat(distance)
        dest.writeString(website)
        dest.writeString(phone)
        dest.writeString(openingHours)
        dest.writeString(shapeJson)
        dest.writeString(geoJson)
        dest.writeString(details)
        // The tag count goes first so the reader knows how many pairs follow.
        dest.writeInt(tags.size)
        for ((k, v) in tags) {
            dest.writeString(k)
            dest.writeString(v)
        }
    }

    override fun describeContents() = 0

    /** Results from one provider with the same title and position are the same place. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SearchResult) return false
        // Coordinates compare exactly, so a position that differs in the last digit is another
        // place.
        return provider == other.provider && title == other.title &&
                latitude == other.latitude && longitude == other.longitude
    }

    override fun hashCode(): Int {
        // Uses the same four fields as equals, combined with the usual factor 31.
        var result = provider.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        return result
    }

    override fun toString() = "$title ($latitude, $longitude)"

    companion object {
        /** A place as the app's search service answers it (name, centerLat, centerLon); null where one is missing. */
        fun fromJson(o: JSONObject): SearchResult? {
            // A place missing any of the three keys is skipped as null rather than failing. A
            // centre that is present but not numeric still throws JSONException from getDouble.
            if (!o.has("name") || !o.has("centerLat") || !o.has("centerLon")) return null
            // Results from this source all get the provider "POI", and thus one category.
            return SearchResult("POI", o.getString("name"), o.getDouble("centerLat"), o.getDouble("centerLon"))
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<SearchResult> {
            override fun createFromParcel(source: Parcel) = SearchResult(source)

            override fun newArray(size: Int): Array<SearchResult?> = arrayOfNulls(size)
        }
    }
}
