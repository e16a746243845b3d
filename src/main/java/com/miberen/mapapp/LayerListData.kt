package com.miberen.mapapp

import app.bulkdownload.LayerDatabase

/**
 * children[i] holds the entries of groups[i], so both lists must have the same size.
 */
class LayerListData(val groups: List<String>, val children: List<List<LayerDatabase.LayerInfo>>)

/** The name the compare-maps layer list gives [LayerListData]. */
typealias ExpandableData = LayerListData
