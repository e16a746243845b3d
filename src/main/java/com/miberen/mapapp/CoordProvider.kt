package com.miberen.mapapp

/** A coordinate formatter as callers name it: the same type as [LocationFormatter]. */
typealias CoordProvider = LocationFormatter
