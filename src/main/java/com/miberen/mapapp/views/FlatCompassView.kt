package com.miberen.mapapp.views

/** The flat compass scale as the trip master names it: the same type as [CompassView2]. */
typealias FlatCompassView = CompassView2
