/*
 * Runs child tasks one after another on the calling thread as a single task with its own title.
 * Children given to the constructor run first, then those appended through addTask. One finish
 * message follows all steps, even after an exception.
 */
package app.lrt.task

import android.app.Activity
import android.content.Context
import app.geo.Logger
import com.miberen.mapapp.StringRes

abstract class CompositeTask(
  activity: Activity,
  id: String,
  private val title: String,
  vararg tasks: LongRunningTask
) :
  LongRunningTask(activity, id) {

  private var subTasks: Array<LongRunningTask> = arrayOf(*tasks)

  private val appContext: Context = activity.applicationContext

  protected fun addTask(task: LongRunningTask) {
    val tmp = mutableListOf<LongRunningTask>()
    for (t in subTasks) {
      tmp.add(t)
    }
    tmp.add(task)
    subTasks = tmp.toTypedArray()
  }

  override fun run() {
    this.isRunning = true

    try {
      // Max is the child count plus one, so with 3 children progress reaches 3 of 4 before the
      // finish message.
      taskService.setMaxProgress(this, (subTasks.size + 1).toLong())
      for (i in subTasks.indices) {
        taskService.publishProgress(this, (i + 1).toLong(), subTasks[i].describe(appContext))
        // After cancellation every remaining step is still published; only running the child is
        // skipped.
        if (!isCancelled) {
          subTasks[i].run()
        }
      }
    } catch (e: Exception) {
      Logger.logException(e)
    } finally {
      taskService.finishWithResource(this, if (isCancelled) StringRes.taskCancelled else StringRes.taskFinished, true)
      isRunning = false
    }
  }

  override fun describe(ctx: Context): String = title
}
