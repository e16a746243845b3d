/*
 * Counts backup contents on the IO dispatcher, then writes the counts into the given views. The
 * photo view is hidden when photos were not counted. The action button is enabled only when
 * waypoints, tracks or routes exist; photos alone do not enable it.
 */
package com.miberen.mapapp

import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> T.updateStats(
  wpCountView: TextView, trackCountView: TextView, routeCountView: TextView, countPhotoFiles: Boolean,
  photoCountView: TextView, fileActionButton: Button
) where T : BackupActivity {
  withContext(Dispatchers.IO) {
    countBackupStats(countPhotoFiles)
  }

  wpCountView.text = "$wpCount"
  trackCountView.text = "$trackCount"
  routeCountView.text = "$routeCount"
  if (countPhotoFiles) {
    photoCountView.text = "$photoCount"
  } else photoCountView.visibility = View.GONE

  fileActionButton.isEnabled = wpCount > 0 || trackCount > 0 || routeCount > 0
}
