/*
 * Removes empty directories beneath a start directory from the bottom up, so a chain of nested
 * empty directories collapses in one pass. The start directory itself is never deleted. The silent
 * flag suppresses the finish message when the task runs as a step of a larger task.
 */
package app.lrt.task

import android.app.Activity
import android.content.Context
import app.geo.FileUtils
import app.geo.Logger
import com.miberen.mapapp.StringRes
import java.io.File

/**
 * Walks a dir tree and deletes only empty dirs (even when having a single .nomedia file in that dir).
 *
 */
class DeleteEmptyDirsTask(
  activity: Activity,
  private val startDir: File,
  private val silent: Boolean
) : LongRunningTask(activity) {

  /**
   * Side effect: a lone .nomedia file is deleted here, so that the directory then counts as empty.
   */
  private fun isRemovableDir(dir: File): Boolean {
    val subDirs = FileUtils.listDirectories(dir)
    if (subDirs.isNotEmpty()) {
      return false
    } else {
      val files = FileUtils.listFiles(dir)
      if (files.size > 1) {
        return false
      } else if (files.size == 1 && ".nomedia" == files[0].name) {
        files[0].delete()
      }
    }

    return true
  }

  private fun deleteEmptyDirsIn(dir: File) {
    val subDirs = FileUtils.listDirectories(dir)
    // Recursing before the test lets a parent whose children were just removed qualify in the same
    // loop.
    for (subDir in subDirs) {
      deleteEmptyDirsIn(subDir)
      if (isRemovableDir(subDir)) {
        Logger.logMessage("Deleting dir " + subDir.absolutePath)
        subDir.delete()
      }
    }
  }

  override fun run() {
    if (!startDir.isDirectory) return

    isRunning = true
    try {
      deleteEmptyDirsIn(startDir)
    } finally {
      if (!silent) {
        taskService.finishWithResource(this, if (isCancelled) StringRes.taskCancelled else StringRes.taskFinished, true)
      }
      isRunning = false
    }
  }

  override fun describe(ctx: Context): String {
    return ctx.getString(StringRes.deleteEmptyDirs)
  }
}
