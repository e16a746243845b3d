package com.miberen.mapapp

/** The screen that adds an MBTiles map file (an offline archive) as a layer: the MBTiles wizard activity. */
typealias AddOfflineArchiveMapActivity = com.miberen.mapapp.wizard.AddMBTilesLayerFragmentActivity
