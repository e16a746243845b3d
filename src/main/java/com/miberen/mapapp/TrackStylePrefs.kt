package com.miberen.mapapp

/** The style preference defaults and line widths: the same class as [PrefsHelper]. */
typealias TrackStylePrefs = PrefsHelper
