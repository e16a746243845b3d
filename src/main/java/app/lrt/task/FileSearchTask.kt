/*
 * Walks the tree under startDir, collects entries whose name ends with matchExpr, and finishes
 * with a message giving the match count. The type restricts matches to plain files or to
 * directories, and the collected list is only counted.
 */
package app.lrt.task

import android.app.Activity
import android.content.Context
import app.geo.CancellableCallback
import app.geo.FileUtils
import java.io.File

class FileSearchTask(
  activity: Activity,
  private val startDir: File,
  private val type: SearchTargetType,
  private val match: SearchMatchType,
  private val matchExpr: String
) : LongRunningTask(activity) {

  enum class SearchTargetType {
    FILE, FOLDER
  }

  enum class SearchMatchType {
    ENDSWITH
  }

  override fun run() {
    this.isRunning = true
    taskService.publishProgress(this, -1L, "Started searching for $matchExpr")

    val matchingFiles = mutableListOf<File>()
      FileUtils.walkFiles(startDir, object : CancellableCallback<File> {
        private var cancelled = false

        override fun deliver(data: File) {
          // Entries of the other kind are dropped before the name test, so a directory whose name
          // matches is not counted in a FILE search.
          if (type == SearchTargetType.FILE && !data.isFile) return
          if (type == SearchTargetType.FOLDER && !data.isDirectory) return

          if (data.name.endsWith(matchExpr)) matchingFiles.add(data)
        }

        override fun isCancelled(): Boolean {
          return cancelled
        }
      })

    val msg = if (matchingFiles.size > 0) {
      "Found " + matchingFiles.size + " files in " + startDir.absolutePath
    } else {
      "No matching files found in dir " + startDir.absolutePath
    }

    this.isRunning = false
    taskService.finishTask(this, msg, true)
  }

  override fun describe(ctx: Context): String {
    return "Searching for matching files..."
  }
}
