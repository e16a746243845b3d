/*
 * Walks the tree under startDir, deletes every file whose name ends with matchExpr, and then
 * reports how many deletions succeeded.
 */
package app.lrt.task

import android.app.Activity
import android.content.Context
import app.geo.CancellableCallback
import app.geo.FileUtils
import java.io.File

class DeleteFilesTask(
  activity: Activity,
  private val startDir: File,
  private val match: DeleteMatchType,
  private val matchExpr: String
) : LongRunningTask(activity) {

  enum class DeleteMatchType {
    ENDSWITH
  }

  private var deletedCount = 0

  override fun run() {
    this.isRunning = true

    deletedCount = 0
    taskService.publishProgress(this, -1L, "Started file deletion $matchExpr")
    FileUtils.walkFiles(startDir, object : CancellableCallback<File> {
      override fun deliver(data: File) {
        if (data.isFile) {
          if (data.name.endsWith(matchExpr)) {
            // A failed delete is neither counted nor reported.
            if (data.delete()) {
              deletedCount++
            }
          }
        }
      }

      // Lets cancel() on the task stop the walk; files that are already deleted stay deleted.
      override fun isCancelled(): Boolean {
        return this@DeleteFilesTask.isCancelled
      }
    })
    // The reported result is true whether or not the walk was cancelled.
    taskService.finishTask(
      this, "Deleted $deletedCount matching files.", true
    )
    this.isRunning = false
  }

  override fun describe(ctx: Context): String {
    return "Deleting files ending with $matchExpr"
  }
}
