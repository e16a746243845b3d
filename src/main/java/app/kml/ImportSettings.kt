/*
 * Readers report each parsed item by its type alone, one of three values.
 */
package app.kml

/** Listener handed to the file readers: told of each waypoint, track and track segment as it is parsed. */
interface ImportSettings {

    enum class ItemType { Waypoint, Track, Tracksegment }

    fun onItemParsed(item: ItemType)
}
