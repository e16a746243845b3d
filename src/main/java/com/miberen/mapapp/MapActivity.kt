package com.miberen.mapapp

/** The name the newer map code gives the main map activity [TileMapActivity]. */
typealias MapActivity = TileMapActivity
