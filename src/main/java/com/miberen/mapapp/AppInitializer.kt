package com.miberen.mapapp

/** The name the app's start and map screens give the billing overlay ([MapOverlay]). */
typealias AppInitializer = MapOverlay
