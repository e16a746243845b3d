/*
 * Base class for background jobs driven by LongRunningTaskService: subclasses implement run and
 * describe, and report progress through the attached service. Cancellation is cooperative: cancel
 * sets a flag that run loops and visitor callbacks poll.
 */
package app.lrt.task

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.lrt.LongRunningTaskService

/**
 * Abstract class for running tasks.
 *
 */
abstract class LongRunningTask : Runnable, Parcelable {
  val taskClass: Class<out Any?>
  val taskId: String
  /**
   * The the error (Exception) that occured while the task was running or null if no error
   */
  var error: Exception? = null
    protected set
  @get:JvmName("cancelledFlag") protected var isCancelled = false

  val context: Context

  /**
   * Must be set through attachService before run, because subclasses call it without checking;
   * reading it earlier throws UninitializedPropertyAccessException.
   */
  protected lateinit var taskService: LongRunningTaskService
  /**
   * A custom label for the task.
   */
  var label: String? = null
    private set

  var pendingIntent: PendingIntent? = null

  var timeout = 0L

  var isRunning = false

  /**
   * Without an explicit id, the runtime class name of the subclass serves as the id, so every
   * instance of one subclass shares it.
   */
  protected constructor(startingActivity: Activity) {
    this.taskClass = startingActivity.javaClass
    this.taskId = javaClass.name
    this.context = startingActivity.applicationContext
  }

  protected constructor(startingActivity: Activity, id: String) {
    this.taskClass = startingActivity.javaClass
    this.taskId = id
    this.context = startingActivity.applicationContext
  }

  override fun describeContents(): Int {
    return 0
  }

  abstract fun describe(ctx: Context): String

  open fun cancel() {
    isCancelled = true
  }

  fun attachService(taskService: LongRunningTaskService) {
    this.taskService = taskService
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {

  }

  companion object {
    @JvmField
    var CREATOR: Parcelable.Creator<*>? = null
  }
}
