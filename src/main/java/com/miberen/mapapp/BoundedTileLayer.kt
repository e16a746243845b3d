package com.miberen.mapapp

/** A tiled layer that covers only its bounds and serves an out-of-bounds tile elsewhere: the name callers give [PartialDefinedTiledMapLayer]. */
typealias BoundedTileLayer = PartialDefinedTiledMapLayer
