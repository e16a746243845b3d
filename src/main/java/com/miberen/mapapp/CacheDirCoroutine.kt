package com.miberen.mapapp

import app.geo.SharedFileHelper

/** exports the database into the shared directory and returns the export's result */
internal fun exportCitiesToSharedDir(activity: MapActivity) = run {
    val rootDir = SharedFileHelper.getSharedDir(activity)
    // The database is first copied from assets, then exported into the shared directory.
    CityDatabase.getInstance(activity).exportCitiesGpx(activity, rootDir)
}
