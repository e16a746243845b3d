package com.miberen.mapapp

/** The tile URL source of a layer: the name the Kotlin callers give [TileSource2]. */
typealias TileSourceInfo = TileSource2
