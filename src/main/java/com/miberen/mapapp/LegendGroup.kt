/*
 * Holds the legend's data in plain mutable holders: each LegendGroup owns a list of LegendEntry
 * rows, and a FeatureListItem points to one entry. No field is checked, so whoever fills them
 * keeps them consistent.
 */
package com.miberen.mapapp

import app.bulkdownload.LayerDatabase

/** A group of the map legend: a title (a layer, or a kind of item on the map) with its entries. */
class LegendGroup(val title: String) {

    /**
     * Starts empty and is filled in place; the list reference never changes.
     */
    val entries = ArrayList<LegendEntry>()

    /** The map layer the group stands for, whose opacity the group's first row sets; null for item groups. */
    var layer: TiledMapLayer? = null

    /** The stored row of [layer], where its opacity is kept. */
    var layerInfo: LayerDatabase.LayerInfo? = null
}

/** One row of a [LegendGroup]: an item shown on the map (waypoint, track, route, feature) with its label and color. */
class LegendEntry {
    var item: Any? = null
    var label: String = ""
    /**
     * 0 until a color is set.
     */
    var color: Int = 0
    var overlay: Any? = null

    /** Whether the item is shown (checked) in the legend. */
    var isChecked: Boolean = true

    /** Where the map centres when the item is checked. */
    var center: geo2.GeoPoint = geo2.GeoPoint()
}

/** A row of the legend's feature list: the legend entry it toggles, if any. */
class FeatureListItem(val feature: LegendEntry?)
