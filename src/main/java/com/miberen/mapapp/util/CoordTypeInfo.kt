package com.miberen.mapapp.util

/** A coordinate input/display type (type, label, reference flag, EPSG code): the same class as [app.geo.CoordinateFormat]. */
typealias CoordTypeInfo = app.geo.CoordinateFormat
