/*
 * Deletes a directory tree through FileUtils.deleteWithProgress, passes the job's progress
 * callbacks on to the task service, and sends one finish message afterward.
 */
package app.lrt.task

import android.app.Activity
import android.content.Context
import app.geo.CancellableJob
import app.geo.FileUtils
import com.miberen.mapapp.StringRes
import java.io.File
import java.io.IOException

class DeleteDirTask(
  activity: Activity,
  id: String,
  private val dir2Delete: File
) : LongRunningTask(activity, id) {

  /**
   * The id defaults to this class's name.
   */
  constructor(activity: Activity, dir2Delete: File) : this(activity, DeleteDirTask::class.java.name, dir2Delete)

  private var job: CancellableJob? = null

  /**
   * Cancel only has an effect once run has created the job; if it is called earlier, neither the
   * job nor the flag is touched.
   */
  override fun cancel() {
    job?.let {
      it.cancel()
      isCancelled = true
    }
  }

  override fun run() {
    try {
      isRunning = true
      val cancellableJob = object : CancellableJob() {
        private var maxPending = true
        override fun onProgress(progress: Int, max: Int) {
          // The max is taken from the first callback only, so later values of max are ignored.
          if (maxPending) {
            taskService.setMaxProgress(this@DeleteDirTask, max.toLong())
            maxPending = false
          }
          taskService.publishProgress(this@DeleteDirTask, progress.toLong(), null)
        }
      }
      job = cancellableJob

      FileUtils.deleteWithProgress(dir2Delete, cancellableJob)

    } catch (e: IOException) {
      this.error = e
    } finally {
      isRunning = false
    }

    taskService.finishWithResource(this, StringRes.taskFinished, this.error != null)
  }

  override fun describe(ctx: Context): String {
    return ctx.getString(StringRes.deletingItem, dir2Delete.absolutePath)
  }
}
