/*
 * Sets BackupActivity's waypoint, track and route counts, clamped at zero, and optionally counts
 * waypoint photos whose files still exist. photoCount is only incremented, never reset here. The
 * database and file reads block, so callers run this off the main thread.
 */
package com.miberen.mapapp

import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.bulkdownload.WaypointStore
import app.geo.MathUtils
import java.io.File

internal fun BackupActivity.countBackupStats(countPhotoFiles: Boolean) {
  val store = WaypointStore.getInstance(applicationContext)
  wpCount = MathUtils.INSTANCE.maxOf(0L, store.countAll())
  trackCount = MathUtils.INSTANCE.maxOf(0, TrackDatabase.getInstance(applicationContext).countTracks().toLong())
  routeCount = MathUtils.INSTANCE.maxOf(0, RouteDatabase.getInstance(applicationContext).countRoutes().toLong())

  if (countPhotoFiles) {
    val photos = store.queryPhotos()
    photos.forEach {
      val photoFile = File(it.fPath)
      if (photoFile.exists()) {
        photoCount++
      }
    }
  }
}
