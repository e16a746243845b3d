/*
 * Simulates a long task to exercise the task service: it sleeps in steps, publishes progress and
 * reports whether every step completed. Its pending intent targets the cached maps list activity.
 */
package app.lrt.task

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.geo.DeviceUtils
import com.miberen.mapapp.CachedMapsListFragmentActivity

class FakeTask(
  startingActivity: Activity,
  private val totalSteps: Int = 50000,
  private val stepSize: Int = 1000,
  private val delayMillis: Int = 1000
) : LongRunningTask(startingActivity, "com.miberen.mapapp.lrt.FakeTask") {
  init {
    pendingIntent = PendingIntent.getActivity(
      startingActivity.applicationContext, 0,
      Intent(
        startingActivity.applicationContext,
        CachedMapsListFragmentActivity::class.java
      ),
      DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
    )
  }

  override fun run() {
    var i = 0
    isRunning = true
    taskService.setMaxProgress(this, totalSteps.toLong())
    // With the defaults, progress goes 0, 1000 … 49000 at one step per second, and the loop ends
    // with i at 50000.
    while (i < totalSteps && !isCancelled) {
      SystemClock.sleep(delayMillis.toLong())
      val msg = "Fake " + i + " von " + totalSteps + " ..."
      taskService.publishProgress(this, i.toLong(), msg)
      i += stepSize
    }
    // Success requires i to land exactly on totalSteps: with totalSteps 50000 and stepSize 3000, i
    // ends at 51000 and the run reports stopped.
    val internalResult = i == totalSteps
    var resultMsg = "Fake finished!"
    if (!internalResult) {
      resultMsg = "Fake stopped."
    }
    taskService.finishTask(this, resultMsg, internalResult)
    isRunning = false
  }

  override fun describe(ctx: Context): String {
    return "A Fake..."
  }

  companion object
}
