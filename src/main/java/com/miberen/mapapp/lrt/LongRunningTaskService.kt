/*
 * Runs one long task at a time on a background thread and mirrors its state in a status-bar
 * notification and in calls to remote clients. Clients bind and start a task through TaskBinder.
 * The task then reports back through publishProgress, setMaxProgress and finishTask, which update
 * the ongoing notification, forward events to the registered callbacks, and stop the service once
 * finished and unbound. Two one-second throttles (lastSendTime and lastUpdateTime) limit how often
 * progress is sent to callbacks and how often the notification is redrawn. The ongoing
 * notification always uses ONGOING_NOTIFICATION_ID, while each finished task gets its own id.
 */
package com.miberen.mapapp.lrt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException

import androidx.core.app.NotificationCompat

import com.miberen.mapapp.DrawableResIds
import com.miberen.mapapp.IconRes
import com.miberen.mapapp.StringRes

import app.lrt.task.LongRunningTask

import app.geo.DeviceUtils
import app.geo.Logger

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A generic service to show long running tasks as notifications.
 * The tasks are [LongRunningTask]s.
 *
 * Only one task can run at a time.
 */
class LongRunningTaskService : Service() {

    /**
     * Incremented in onBind and decremented in onUnbind; stopIfIdle only stops the service when it
     * is zero.
     */
    private var bindCount = 0

    /**
     * Source of ids for finished-task notifications, so each finish posts a separate notification
     * instead of replacing the previous one.
     */
    private var notificationCounter = 0

    /**
     * Time of the last notification redraw, shared by updateProgress and updateMessage, so a
     * message arriving within a second of a progress redraw is also skipped.
     */
    private var lastUpdateTime = 0L
    /**
     * Time of the last accepted publishProgress call, which gates callback delivery independently
     * of lastUpdateTime.
     */
    private var lastSendTime = 0L

    private val binder = TaskBinder()

    /**
     * Single-thread executor created in onCreate, so tasks given to execute run one after another,
     * never in parallel.
     */
    private lateinit var execService: ExecutorService

    /**
     * Holds the remote clients; every broadcast over it runs inside synchronized(callbacks)
     * because beginBroadcast/finishBroadcast pairs must not overlap.
     */
    private val callbacks = RemoteCallbackList<LongRunningTaskCallbacks>()

    /**
     * Keyed by taskId; true when setMaxProgress received -1.
     */
    private val indeterminateMap = HashMap<String, Boolean>()
    /**
     * The presence of a key here makes publishProgress show a progress bar rather than a text
     * message.
     */
    private val maxProgressMap = HashMap<String, Long>()
    private val lastProgressMap = HashMap<String, Long>()

    private val notificationManager: NotificationManager
        get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Created and registered in onCreate, and unregistered in onDestroy.
     */
    private var receiver: StopTaskReceiver? = null

    /**
     * Per-instance flag so the channel is registered at most once per service lifetime.
     */
    private var channelCreated = false

    /**
     * Adds a Stop button that broadcasts ACTION_STOP_TASK carrying taskId, which StopTaskReceiver
     * turns into binder.cancel(taskId). With a fixed request code and FLAG_UPDATE_CURRENT, each
     * rebuild overwrites the extras of the existing PendingIntent with the latest taskId.
     */
    private fun addStopAction(builder: NotificationCompat.Builder, taskId: String) {
        builder.addAction(
            NotificationCompat.Action(
                DrawableResIds.ic_stop,
                getString(StringRes.stop_action),
                PendingIntent.getBroadcast(
                    applicationContext,
                    -1,
                    Intent().setAction(ACTION_STOP_TASK).apply {
                        putExtra(EXTRA_LONG_RUNNING_TASK_ID, taskId)
                    },
                    DeviceUtils.withImmutableFlag(
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
            )
        )
    }

    /**
     * Called after a task finishes; while clients are still bound the service keeps running so
     * they can start another task.
     */
    private fun stopIfIdle() {
        if (bindCount == 0) {
            stopSelf()
        }
    }

    /**
     * Turn a [task] into a notification.
     */
    private fun createTaskNotification(task: LongRunningTask): Notification {
        // Going through newNotificationBuilder ensures the channel exists on API 26+ before
        // startForeground uses this notification.
        val nb = newNotificationBuilder()

        nb.setSmallIcon(DrawableResIds.ic_notification_task)

        val taskDescription = task.describe(applicationContext)

        nb.setTicker(taskDescription)
        nb.setContentTitle(taskDescription)
        nb.setContentText(task.label)
        nb.setOngoing(true)
        // Starts as a determinate bar at 0 of 100 until the first progress update replaces it.
        nb.setProgress(100, 0, false);

        // A PendingIntent supplied by the task wins; otherwise one is built that opens taskClass
        // with its declared parent activities on the back stack.
        val pendingIntent: PendingIntent = if (task.pendingIntent != null) {
            task.pendingIntent!!

        } else {
            val intent = Intent(task.context, task.taskClass)

            val stackBuilder = TaskStackBuilder.create(applicationContext)
            stackBuilder.addParentStack(task.taskClass)
            stackBuilder.addNextIntent(intent)

            stackBuilder.getPendingIntent(
                0, DeviceUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )

        }

        nb.setContentIntent(pendingIntent)

        addStopAction(nb, task.taskId)

        return nb.build()
    }

    /**
     * Create the NotificationChannel
     */
    private fun createNotificationChannel() {
        if (!channelCreated) {
            val description = getString(StringRes.lr_tasks_channel_name)

            val importance = NotificationManager.IMPORTANCE_LOW

            val channel = NotificationChannel(CHANNEL_LRTS, description, importance).apply {
                setLightColor(Color.BLUE)
                setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
                setSound(null, null)
            }
            notificationManager.createNotificationChannel(channel)
            channelCreated = true
        }
    }

    /**
     * The task has been started. This notifies the registered [LongRunningTaskCallbacks] clients.
     */
    private fun broadcastToCallbacks(task: LongRunningTask) {
        // Each callback's exception is caught and logged separately, so one failing client does
        // not stop the others from being notified; finally always closes the broadcast.
        synchronized(callbacks) {
            try {
                val len = callbacks.beginBroadcast()
                for (i in 0 until len) {
                    try {
                        (callbacks.getBroadcastItem(i) as LongRunningTaskCallbacks)
                            .onTaskStarted(task)
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Creates a new [NotificationCompat.Builder] instance; on API 26+ the notification channel is created first.
     */
    private fun newNotificationBuilder(): NotificationCompat.Builder {
        // NotificationChannel exists only from API 26, and there a notification without a
        // registered channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        return NotificationCompat.Builder(this, CHANNEL_LRTS)
    }

    /**
     * Create next notification id
     */
    private fun nextNotificationId(): Int {
        return ++notificationCounter
    }

    /**
     * Handle the progress of the task
     */
    private fun updateProgress(task: LongRunningTask, progress: Long, maxProgress: Long) {
            // Example: a redraw at t=5000 makes calls at 5000..5999 return early; the next redraw
            // can happen at t=6000 or later.
            val t = System.currentTimeMillis()
            if ((t - lastUpdateTime) < 1000L) {
            return
        }

        val nb = newNotificationBuilder()

        nb.setSmallIcon(IconRes.ic_notification)
        nb.setContentTitle(task.describe(applicationContext))
        nb.setContentText("$progress / $maxProgress")
        nb.setOngoing(true)
        nb.setSound(null)
        // Progress values are passed as Int because NotificationCompat's setProgress takes Int
        // arguments.
        nb.setProgress(maxProgress.toInt(), progress.toInt(), false)

        addStopAction(nb, task.taskId)

        // Posting under ONGOING_NOTIFICATION_ID replaces the foreground notification created in
        // startTask instead of adding another.
        postNotification(task, nb)


        lastUpdateTime = t
    }

    /**
     * Build and show the new notification
     */
    private fun postNotification(task: LongRunningTask, nb: NotificationCompat.Builder) {
        val intent = Intent(this, task.taskClass)

        nb.setContentIntent(
            if (task.pendingIntent != null) task.pendingIntent
            else {
                val stackBuilder = TaskStackBuilder.create(applicationContext)
                stackBuilder.addParentStack(task.taskClass)
                stackBuilder.addNextIntent(intent)

                stackBuilder.getPendingIntent(
                    0,
                    DeviceUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
                )
            }
        )
        // Same id as startForeground, so this updates the notification in place.
        notificationManager.notify(
            ONGOING_NOTIFICATION_ID,
            nb.build()
        )
    }

    /**
     * Updated and display the new notification
     */
    private fun updateMessage(task: LongRunningTask, message: CharSequence) {
        val t = System.currentTimeMillis()
        if ((t - lastUpdateTime) < 1000L) {
            return
        }

        val nb = newNotificationBuilder()
        nb.setSmallIcon(IconRes.ic_notification)
        nb.setContentTitle(task.describe(applicationContext))
        nb.setContentText(message)
        nb.setOngoing(true)
        nb.setSound(null)
        // An indeterminate bar, used when no max progress was set for the task.
        nb.setProgress(1, 0, true)

        addStopAction(nb, task.taskId)
        postNotification(task, nb)

        lastUpdateTime = t
    }

    /**
     * Publish the progress to registered [LongRunningTaskCallbacks] clients, at most once per second.
     *
     * Updates the notification with the progress if a max. progress was set for the [task],
     * otherwise with the [message] (if any).
     *
     * Also broadcasts progress to [callbacks].
     */
    fun publishProgress(task: LongRunningTask, progress: Long, message: CharSequence?) {
        // Throttled calls return before anything happens, so neither lastProgressMap nor the
        // callbacks see them. Example: calls at t=1000, 1500 and 2100 deliver only the first and
        // third.
        val t = System.currentTimeMillis()
        if ((t - lastSendTime) < 1000L) {
            return
        }

        val taskId = task.taskId

        // Clients always receive a max; it falls back to 100 when setMaxProgress was never called
        // for this task.
        val maxProgress = maxProgressMap[taskId] ?: 100L

        if (maxProgressMap.containsKey(taskId)) {
            updateProgress(task, progress, maxProgress)
        } else {
            // Without a max and without a message, only the callbacks are told about the progress.
            if (message != null) {
                updateMessage(task, message)
            }
        }

        lastProgressMap[taskId] = progress

        synchronized(callbacks) {
            try {
                val size = callbacks.beginBroadcast()
                for (i in 0 until size) {
                    try {
                        (callbacks.getBroadcastItem(i) as LongRunningTaskCallbacks).let {
                            it.onTaskProgress(taskId, progress, maxProgress, message)
                        }
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
        // Updated only after a delivered broadcast, so the one-second window is measured from the
        // last call that got through.
        lastSendTime = t
    }

    fun setMaxProgress(task: LongRunningTask, max: Long) {
        val taskId = task.taskId
        // -1 marks the task as indeterminate but is still stored as its max, so the key exists in
        // maxProgressMap.
        indeterminateMap[taskId] = max == -1L
        maxProgressMap[taskId] = max
    }

    /**
     * Resolves msgId as a string resource and delegates to finishTask.
     */
    fun finishWithResource(task: LongRunningTask, msgId: Int, success: Boolean) {
        finishTask(task, getString(msgId), success)
    }

    /**
     * Clears the running flag first, so isIdle and getCurrentTask report the slot as free and
     * startTask accepts a new task.
     */
    fun finishTask(task: LongRunningTask, msg: String, success: Boolean) {
        task.isRunning = false
        // Removes the ongoing notification before the result notification is posted.
        notificationManager.cancel(ONGOING_NOTIFICATION_ID)

        val nb = NotificationCompat.Builder(this, CHANNEL_LRTS)
            .setSmallIcon(IconRes.ic_notification)

        nb.setContentTitle(task.describe(applicationContext))
        nb.setContentText(msg)


        val pintent = if (task.pendingIntent == null) {
            val intent = Intent(task.context, task.taskClass)

            val stackBuilder = TaskStackBuilder.create(applicationContext)
            stackBuilder.addParentStack(task.taskClass)
            stackBuilder.addNextIntent(intent)

            // Unlike the ongoing notification, this PendingIntent is FLAG_ONE_SHOT, so it can be
            // used only once.
            stackBuilder.getPendingIntent(
                0,
                DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
            )

        } else {
            task.pendingIntent
        }

        nb.setContentIntent(pintent)
        // The result notification disappears when the user taps it.
        nb.setAutoCancel(true)

        val finishedNotificationId = nextNotificationId()

        notificationManager.notify(finishedNotificationId, nb.build())

        synchronized(callbacks) {
            try {
                val size = callbacks.beginBroadcast()
                for (i in 0 until size) {
                    try {
                        (callbacks.getBroadcastItem(i) as LongRunningTaskCallbacks).let {
                            it.onTaskFinished(task.taskId, msg, success)
                        }
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }

        // Leaves foreground state and removes its notification, then stops the service only if no
        // client is bound.
        stopForeground(true)
        stopIfIdle()
    }

    override fun onBind(intent: Intent?): IBinder {
        bindCount++
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // The executor is created here, so tasks can only be run after onCreate has finished.
        execService = Executors.newSingleThreadExecutor()

        val filter = IntentFilter().apply {
            addAction(ACTION_STOP_TASK)
        }
        receiver = StopTaskReceiver()
        // Lets the Stop action in the notification reach this service while it is alive.
        DeviceUtils.registerReceiverCompat(this, receiver!!, filter)
    }

    override fun onDestroy() {
        receiver?.let {
            unregisterReceiver(it)
        }
        // shutdown lets an already-submitted task finish but accepts no new ones.
        execService.shutdown()
        notificationManager.cancel(ONGOING_NOTIFICATION_ID)
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        bindCount--
        return super.onUnbind(intent)
    }

    private inner class StopTaskReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                // The binder is a non-null val, so only the intent and extra checks decide whether
                // cancel is called.
                if (binder == null) return
                if (intent == null) return
                when (intent.action) {
                    ACTION_STOP_TASK -> {
                        val id = intent.getStringExtra(EXTRA_LONG_RUNNING_TASK_ID)
                        if (id != null) {
                            binder.cancel(id)
                        }
                    }
                }
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
        }
    }

    /**
     * Binder implementation
     */
    inner class TaskBinder : ILongRunningTaskService.Stub() {
        /**
         * Kept after the task ends; isRunning, not nullness, decides whether the slot is busy.
         */
        private var currentTask: LongRunningTask? = null
        private var lastError: Exception? = null

        override fun registerCallback(cb: LongRunningTaskCallbacks) {
            callbacks.register(cb)
        }

        /**
         * Returns the current [LongRunningTask] if it is running
         * (by returning if the [currentTask]'s [isRunning] flag is set to true).
         *
         * @return the current [LongRunningTask] or null if none is running.
         */
        override fun getCurrentTask(): LongRunningTask? {
            return if (currentTask != null && currentTask!!.isRunning) currentTask else null

        }

        /**
         * Starts a new [LongRunningTask].
         *
         * If none is running, a new one can be started.
         * Otherwise it will be rejected.
         *
         * @return -2 if a task is already running, 1 otherwise
         */
        override fun startTask(task: LongRunningTask): Int {
            // Only one task may run; a second request while one runs is refused with -2.
            if (currentTask != null && currentTask!!.isRunning) {
                return -2
            }

            val ctx = applicationContext

            // The explicit start keeps the service alive past the last unbind while a task runs,
            // until finishTask calls stopSelf.
            startService(
                Intent(
                    ctx,
                    LongRunningTaskService::class.java
                )
            )
            try {
                // The task is given the start time and a reference to this service so it can call
                // publishProgress and finishTask.
                task.timeout = System.currentTimeMillis()
                task.attachService(this@LongRunningTaskService)

                currentTask = task
                task.isRunning = true

                val notification = createTaskNotification(task)

                // Promotes the service to the foreground with the task notification before the
                // task body begins running.
                startForeground(ONGOING_NOTIFICATION_ID, notification)

                broadcastToCallbacks(task)

                execService.execute(task)

            } catch (e: Exception) {
                lastError = e
                Logger.logException(e)
                // Any failure during setup finishes the task with the exception text and notifies
                // clients, yet the method still returns 1.
                finishTask(task, e.toString(), false)
            }

            return 1
        }

        override fun unregisterCallback(cb: LongRunningTaskCallbacks) {
            callbacks.unregister(cb)
        }

        override fun isIdle(): Boolean {
            // True when no task was ever started or the last one has finished.
            return currentTask == null || !currentTask!!.isRunning
        }

        override fun isTaskRunning(taskId: String): Boolean {
            if (currentTask != null) {
                if (taskId == currentTask!!.taskId && currentTask!!.isRunning) {
                    return true
                }
            }
            return false
        }

        /**
         * Returns true whenever taskId matches the current task, whether or not it is still
         * running; it asks the task to cancel and leaves the foreground state.
         */
        override fun cancel(taskId: String): Boolean {
            var cancelled = false
            if (currentTask != null) {
                if (taskId == currentTask!!.taskId) {
                    currentTask!!.cancel()
                    stopForeground(true)
                    cancelled = true
                } else {
                    cancelled = false
                }
            } else {
                cancelled = false
            }
            return cancelled
        }
    }

    companion object {
        /**
         * Action and extra key shared by addStopAction and StopTaskReceiver.
         */
        private const val ACTION_STOP_TASK = "stop_Task"
        private const val EXTRA_LONG_RUNNING_TASK_ID = "task_id"
        private const val CHANNEL_LRTS = "lr_tasks"
        /**
         * Fixed id for the ongoing task notification, used by startForeground, postNotification,
         * finishTask and onDestroy.
         */
        private const val ONGOING_NOTIFICATION_ID = 1234
    }
}
