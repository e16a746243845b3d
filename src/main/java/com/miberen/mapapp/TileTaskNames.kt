package com.miberen.mapapp

/** The name the tile tasks give the [ViewListener] that hears of loaded tiles. */
typealias LoadCallback = ViewListener
