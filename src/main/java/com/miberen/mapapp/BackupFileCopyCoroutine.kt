/*
 * Copies a file into the shared directory and returns FileUtils' result, or logs an IOException
 * and returns null.
 */
package com.miberen.mapapp

import app.geo.FileUtils
import app.geo.Logger
import app.geo.SharedFileHelper
import java.io.File
import java.io.IOException

internal fun BackupActivity.copyBackupFile(src: File): File? {
  return try {
    FileUtils.copyFileToDir(src, SharedFileHelper.getSharedDir(applicationContext))
  } catch (e: IOException) {
    Logger.logException(e)
    null
  }
}
