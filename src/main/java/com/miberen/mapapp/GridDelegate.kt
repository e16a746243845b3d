package com.miberen.mapapp

/** The part of [GridOverlay] that draws one kind of grid: a line overlay with scale, colour and stroke width. */
typealias GridDelegate = LineOverlayBase

/** The UTM grid drawn by [GridOverlay]. */
typealias UtmGrid = UtmGridOverlay

/** The latitude/longitude grid drawn by [GridOverlay]. */
typealias LatLongGrid = GraticuleOverlay

/** The grid of a Proj4 coordinate system drawn by [GridOverlay]. */
typealias Proj4Grid = ProjectionOverlay
