package com.miberen.mapapp

/** The name the map code gives the map view interface [MapView]. */
typealias TiledMapView = MapView
