/*
 * Downloads files over HTTP on a small thread pool and reports progress to bound clients, to
 * notifications and through broadcasts. A start intent becomes a DownloadRequest, which is queued
 * at most once per URL. Each DownloadTask streams into a ".dwn" temp file, renames it to the
 * destination on success, and calls back into the service. The service posts listener calls to the
 * main thread and sends a completion or failure broadcast. activeTasks ties each request to its
 * task from enqueue until one of those broadcasts removes it, and cancelling only sets the task's
 * flag, which the copy loop checks between reads.
 */
package com.miberen.mapapp.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.geo.Logger
import app.geo.NetworkReceiver
import app.geo.getMessageOr
import res.IntIds
import res.StringRes
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The ADownload Service for downloading data.
 */
class ADownloadService : Service(), NetworkReceiver.Callback {

    /**
     * Progress listener interface.
     */
    interface ProgressListener {

        /**
         * Notify a progress.
         *
         * @param req DownloadRequest
         * @param doneBytes Long
         * @param maxBytes Long
         */
        fun onDownloadUpdate(req: DownloadRequest, doneBytes: Long, maxBytes: Long)

        /**
         * Download finished.
         *
         * @param req DownloadRequest
         * @param doneBytes Long
         * @param maxBytes Long
         */
        fun onDownloadFinished(req: DownloadRequest, doneBytes: Long, maxBytes: Long)
    }

    /**
     * Keyed by the request object. An entry lives from enqueueDownload until broadcastComplete or
     * broadcastFailure removes it, and its presence is what blocks a second download of the same
     * URL.
     */
    private val activeTasks = ConcurrentHashMap<DownloadRequest, DownloadTask>()
    /**
     * Iterated only inside mainHandler posts, so listener callbacks run on the main thread;
     * clients add and remove entries through LocalBinder.
     */
    private val listeners = ArrayList<ProgressListener>()
    private var executor: ThreadPoolExecutor? = null

    private val binder = LocalBinder()

    /**
     * Worker threads post through this, so listener calls and notification updates never run on a
     * download thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Handles the binding of the download service.
     */
    inner class LocalBinder : Binder() {

        /**
         * Add a progress listener.
         *
         * @param l ProgressListener
         */
        fun addListener(l: ProgressListener) {
            listeners.add(l)
        }

        /**
         * Remove a progress listener.
         *
         * @param l ProgressListener
         */
        fun removeListener(l: ProgressListener) {
            listeners.remove(l)
        }

        /**
         * @param dwnReq DownloadRequest
         */
        fun cancelDownload(dwnReq: DownloadRequest) {
            // Only flags the task. The running download notices the flag after its current read,
            // deletes its temp file and reports a cancellation failure.
            cancelTask(dwnReq)
        }
    }

    /**
     * @return IBinder
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Service is created
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        if (executor == null) {
            // One core thread, up to three threads, and the idle timeout is passed as 5000 seconds
            // because createExecutor uses TimeUnit.SECONDS.
            executor = createExecutor(1, 3, 5000L)
        }
    }

    /**
     * Service is destroyed.
     */
    override fun onDestroy() {
        // shutdownNow interrupts running workers and drops queued tasks, so downloads still
        // waiting never start.
        executor?.shutdownNow()
        executor = null
        super.onDestroy()
    }

    /**
     * @param intent Intent
     * @param flags Int
     * @param startId Int
     * @return Int
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // A request arrives either as a parcelled DownloadRequest under "request" or as four
        // separate extras, all of which must be present. If any is missing, the call returns
        // without queuing anything.
        intent.extras?.let { extras ->
            val req = if (extras.containsKey("request")) {
                extras.getParcelable<DownloadRequest>("request") ?: return Service.START_NOT_STICKY
            } else {
                val url = extras.getString("url", null)
                val destUri = extras.getParcelable<Uri>("dest_uri")
                val title = extras.getString("title", null)
                val contentTypeId = extras.getString("contentTypeId", null)
                if (url != null && destUri != null && title != null && contentTypeId != null) {
                    DownloadRequest(url, destUri, title, contentTypeId)
                } else return Service.START_NOT_STICKY
            }
            enqueueDownload(req)
        }

        // Every path returns START_NOT_STICKY, so a killed service is not restarted unless new
        // start intents are pending.
        return Service.START_NOT_STICKY
    }

    override fun onUpgraded() {
    }

    /**
     * Cancels all active downloads.
     */
    override fun onDowngraded() {
        // Only sets each task's flag. Each task then stops after its next read and reports a
        // cancellation failure.
        activeTasks.values.forEach { task ->
            task.cancelled = true
        }
    }

    override fun onNoConnectivity() {
    }

    /**
     * The download was completed.
     *
     *
     * This is running on a non-UI-thread.
     *
     * @param req DownloadRequest
     */
    private fun broadcastComplete(req: DownloadRequest) {
        // Removing the entry first lets the same URL be queued again as soon as completion is
        // announced.
        activeTasks.remove(req)
        val applicationContext = this.applicationContext
        val intent = Intent(applicationContext, ADownloadService::class.java)
        intent.action = "ADOWNLOAD_COMPLETE"
        intent.putExtra("uriString", req.destUri.toString())
        intent.putExtra("url", req.url)
        intent.putExtra("contentTypeId", req.contentTypeId)
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // see it.
        LocalBroadcastManager.getInstance(this.applicationContext).sendBroadcast(intent)
    }

    private fun broadcastFailure(dwnReq: DownloadRequest, errMsg: String = getString(StringRes.download_cancelled)) {
        activeTasks.remove(dwnReq)
        if (dwnReq.isFinished) {
            showNotification(123, buildFailedNotification(dwnReq))
        }

        // Unlike completion, the failure intent goes out through the context's regular broadcast.
        val intent = Intent("ADOWNLOAD_FAILED")
        intent.putExtra("uriString", dwnReq.destUri.toString())
        intent.putExtra("url", dwnReq.url)
        intent.putExtra("errMsg", errMsg)
        applicationContext.sendBroadcast(intent)
    }

    /**
     *
     * @param dwnReq DownloadRequest
     * @param doneBytes Long
     * @param maxBytes Long
     */
    private fun postDownloadUpdate(dwnReq: DownloadRequest, doneBytes: Long, maxBytes: Long) {
        mainHandler.post {
            listeners.forEach {
                it.onDownloadUpdate(dwnReq, doneBytes, maxBytes)
            }
            // For example, 512 of 2048 bytes gives 25; the progress bar's maximum is 100.
            val donePct = (doneBytes.toDouble() / maxBytes * 100).toInt()
            if (dwnReq.isFinished) {
                // Every download uses notification id 123, so each post replaces the notification
                // shown before.
                showNotification(123, buildProgressNotification(dwnReq, donePct))
            }
        }
    }

    private fun postDownloadFinished(dwnReq: DownloadRequest, doneBytes: Long, maxBytes: Long) {
        mainHandler.post {
            listeners.forEach {
                it.onDownloadFinished(dwnReq, doneBytes, maxBytes)
            }
            if (dwnReq.isFinished) {
                showNotification(123, buildStatusNotification(dwnReq))
            }
        }
    }

    private fun cancelTask(dwnReq: DownloadRequest) {
        activeTasks[dwnReq]?.cancelled = true // cancel the task
    }

    /**
     * Enqueue a download request.
     *
     * @param dwnReq DownloadRequest
     */
    private fun enqueueDownload(dwnReq: DownloadRequest) {
        // Duplicates are found by URL, not by request equality. A second request for a URL already
        // in activeTasks is dropped, even if its destination differs.
        if (activeTasks.keys.firstOrNull { it.url == dwnReq.url } != null) {
            return
        }

        if (dwnReq.isFinished) {
            showNotification(123, buildProgressNotification(dwnReq))
        }
        val downloadTask = DownloadTask(dwnReq, this@ADownloadService)
        // Registered before submission, so a cancel that arrives while the task is still queued
        // already finds it.
        activeTasks[dwnReq] = downloadTask
        try {
            executor?.submit(downloadTask)
        } catch (e: RejectedExecutionException) {
            // The failure broadcast also removes the entry added above.
            broadcastFailure(dwnReq, e.getMessageOr())
        }
    }

    private fun newThread(r: Runnable) = Thread(r)

    private fun dispatchProgress(dwnReq: DownloadRequest, doneBytes: Long, contentLength: Long, finished: Boolean = false) {
        Logger.logMessage("progressMade: $doneBytes / $contentLength / $finished")
        if (finished) postDownloadFinished(dwnReq, doneBytes, contentLength)
        else postDownloadUpdate(dwnReq, doneBytes, contentLength)
    }

    /**
     * With (1, 3, 5000L), the first task gets the core thread and the next three wait in the
     * queue. The fifth and sixth each start an extra thread, and the seventh is rejected.
     */
    private fun createExecutor(coreCount: Int, maxCount: Int, timeoutInS: Long): ThreadPoolExecutor {
        // The queue holds at most maxCount tasks; with all threads busy and the queue full,
        // AbortPolicy rejects new submissions, and enqueueDownload reports them as failures.
        return ThreadPoolExecutor(coreCount, maxCount, timeoutInS, TimeUnit.SECONDS,
            LinkedBlockingQueue(maxCount),
            this::newThread,
            ThreadPoolExecutor.AbortPolicy())
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O; earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val name = getString(StringRes.notification_channel_name_download)
        val descr = getString(StringRes.notification_channel_name_download)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val ch = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
        ch.description = descr
        // A null sound keeps the frequent progress updates silent.
        ch.setSound(null, null)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(ch)
    }


    private fun showNotification(id: Int, notification: Notification) {
        NotificationManagerCompat.from(this).notify(id, notification)
    }

    /**
     *
     * @param dwnReq DownloadRequest
     * @param progress Int
     * @return Notification
     */
    private fun buildProgressNotification(dwnReq: DownloadRequest, progress: Int = 0): Notification {
        // setProgress(100, progress, false) draws a determinate bar that reads progress as a
        // percent. The default 0 shows an empty bar at enqueue time.
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(IntIds.ic_stat_notify)
            .setContentTitle(getString(StringRes.download_progress))
            .setContentText(dwnReq.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSound(null)
            .setProgress(100, progress, false)
            .setAutoCancel(false)
        return builder.build()
    }

    private fun buildStatusNotification(dwnReq: DownloadRequest): Notification {
        val pendingIntent = dwnReq.pendingIntent
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(IntIds.ic_stat_notify)
            .setContentTitle(getString(StringRes.notification_msg_download_completed))
            .setContentText(dwnReq.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        // Without a pendingIntent, tapping the notification opens nothing, but auto-cancel still
        // clears it.
        if (pendingIntent != null) builder.setContentIntent(pendingIntent)
        return builder.build()
    }

    private fun buildFailedNotification(dwnReq: DownloadRequest): Notification {
        val pendingIntent = dwnReq.pendingIntent
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(IntIds.ic_stat_notify)
            .setContentTitle(getString(StringRes.notification_msg_download_failed))
            .setContentText(dwnReq.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        if (pendingIntent != null) builder.setContentIntent(pendingIntent)
        return builder.build()
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "ADownloadService"
    }

    /**
     * Runs one request on an executor thread. The service sets cancelled from outside, and the
     * copy loop and the cleanup read it.
     */
    class DownloadTask(private val request: DownloadRequest, private val callback: ADownloadService) : Runnable {
        var cancelled = false
        private var destFile: File? = null
        /**
         * Seeded from the request's time value. -1 means unknown and makes download ask the server
         * for the length.
         */
        private var totalLength = request.time
        private var running = false
        private var lastUpdateTime = 0L
        private var failure: Exception? = null

        private fun download(req: DownloadRequest) {
            val u = URL(req.url)
            // These steps sit outside download's try, so a malformed URL, a failed open or a
            // non-file destUri throws up to run, which reports the failure.
            val httpConnection = u.openConnection() as HttpURLConnection
            httpConnection.connectTimeout = 5000
            httpConnection.readTimeout = 10000

            if (totalLength == -1L) {
                // Reading responseCode sends the request, and the later inputStream reads that
                // same response.
                totalLength = fetchContentLength(httpConnection)
            }

            destFile = req.destUri.toFile()
            // The data goes to a sibling file with ".dwn" appended, so the destination name
            // appears only once the whole body has been written.
            val tmpFile = File(destFile!!.parentFile, destFile!!.name + ".dwn")
            var totalDownloaded: Long = 0
            var renamed = false
            try {
                FileOutputStream(tmpFile).use { outStream ->
                    httpConnection.inputStream.use { inputStream ->
                        val buffer = ByteArray(8192)
                        var readCnt = inputStream.read(buffer)
                        // Cancellation is checked once per 8 KB chunk, so a cancel takes effect
                        // only after the current read returns.
                        while (!cancelled && readCnt >= 0) {
                            outStream.write(buffer, 0, readCnt)
                            totalDownloaded += readCnt.toLong()
                            readCnt = inputStream.read(buffer)
                            reportProgress(totalDownloaded)
                        }
                    }
                }
                if (!cancelled) {
                    // renameTo signals failure by returning false rather than throwing; renamed
                    // records the result for the cleanup below.
                    renamed = tmpFile.renameTo(destFile!!)

                    // The final dispatch bypasses the 500 ms throttle in reportProgress.
                    callback.dispatchProgress(req, totalDownloaded, totalLength, true)
                }
            } catch (e: Exception) {
                Logger.logException(e)
                // Stored rather than rethrown, so run can send the failure broadcast with this
                // message after the cleanup.
                failure = e
            } finally {
                // On cancel the partial temp file is removed, and the destination file only if
                // this task already renamed into it.
                if (cancelled) {
                    if (renamed) destFile?.let { if (it.exists()) it.delete() }
                    if (tmpFile.exists()) tmpFile.delete()
                }
            }
        }

        private fun fetchContentLength(httpConnection: HttpURLConnection): Long {
            try {
                val responseCode = httpConnection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // contentLength is -1 when the server sends no length, so even a 200 response
                    // can leave the total unknown.
                    return httpConnection.contentLength.toLong()
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }

            // Any status other than 200, or an error while reading it, leaves the length unknown.
            return -1
        }

        fun reportProgress(totalDownloaded: Long) {
            Logger.logMessage("progressMade: $totalDownloaded")
            val timeNow = System.currentTimeMillis()
            // lastUpdateTime starts at 0, so the first chunk always reports. After that, reports
            // come at most every 500 ms; for example, chunks at 0, 200 and 600 ms report at 0 and
            // 600.
            if (timeNow - lastUpdateTime >= 500) {
                callback.dispatchProgress(request, totalDownloaded, totalLength)
                lastUpdateTime = timeNow
            }
        }

        override fun run() {
            try {
                running = true
                download(request)
                val err = failure
                // Cancellation takes precedence over a stored error, so a cancelled download
                // reports the default cancelled message.
                if (cancelled) callback.broadcastFailure(request)
                else if (err != null) callback.broadcastFailure(request, err.getMessageOr())
                else callback.broadcastComplete(request)
            } catch (ste: SocketTimeoutException) {
                Logger.logException(ste)
                if (cancelled) return
                callback.broadcastFailure(request, ste.getMessageOr())
            } catch (ioe: Exception) {
                Logger.logException(ioe)
                // Removes a destination file that had already been resolved when download threw
                // outside its own handler.
                destFile?.let { if (it.exists()) it.delete() }
                if (cancelled) return
                callback.broadcastFailure(request, ioe.getMessageOr())
            } finally {
                running = false
            }
        }
    }
}
