/*
 * Shows a progress dialog for a download run by ADownloadService, with a binding opened on resume
 * and closed on pause. Each onResume creates a DownloadServiceConnection. Once it binds,
 * onServiceBound adds this dialog as a progress listener, so that onDownloadUpdate and
 * onDownloadFinished feed updateProgress. A local broadcast receiver registered alongside it
 * handles the completion action through dismissOrFinish, the same path that onDownloadFinished
 * takes. initCustomView reads the request and the finish flag from the arguments, and
 * shouldSkipResult uses that request to cancel the download.
 */
package com.miberen.mapapp.download

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialog2.ProgressDialogBase
import app.geo.UnitFormatter
import java.text.DecimalFormat

/**
 * Shows the progress of a download run by [ADownloadService] and its completion status.
 */
class DownloadDialog : ProgressDialogBase(), ADownloadService.ProgressListener, DownloadServiceConnection.DownloadServiceListener {

    companion object

    /**
     * Replaced on every onResume, and its binding is released in onPause.
     */
    private var serviceConnection: DownloadServiceConnection? = null
    /**
     * Set when the connection reports the bound service. onPause removes this dialog as a listener
     * but leaves the reference set.
     */
    private var serviceBinder: ADownloadService.LocalBinder? = null

    /**
     * Registered with LocalBroadcastManager in onResume and unregistered in onPause.
     */
    private var receiver: CompletionReceiver? = null

    /**
     * If true, the associated activity is finished when the download is done.
     */
    private var finishOnDone = false

    /**
     * The request that's currently being executed.
     */
    private var request: DownloadRequest? = null

    /**
     * Formats a fraction from 0 to 1 as a whole percent, so 0.42 becomes "42%".
     */
    private val percentFormat = DecimalFormat("#%")

    /**
     * Reached both from onDownloadFinished and from the completion broadcast.
     */
    private fun dismissOrFinish() {
        if (finishOnDone) {
            activity?.finish()
        } else {
            // The dismiss is posted through the progress text view to run 1000 ms later, so the
            // final value stays on screen for a second.
            primaryProgressText.postDelayed({ dismiss() }, 1000)
        }
    }

    /**
     * Called by DownloadServiceConnection after binding. Registering here is what routes progress
     * callbacks to this dialog.
     */
    override fun onServiceBound(serviceBinder: ADownloadService.LocalBinder) {
        this.serviceBinder = serviceBinder
        serviceBinder.addListener(this)
    }

    override fun onDownloadUpdate(request: DownloadRequest, done: Long, total: Long) {
        updateProgress(request, done, total)
    }

    override fun onDownloadFinished(request: DownloadRequest, done: Long, total: Long) {
        updateProgress(request, done, total)
        dismissOrFinish()
    }

    /**
     * Does nothing while the fragment has no context, because the byte size formatting needs one.
     */
    private fun updateProgress(request: DownloadRequest, done: Long, total: Long) {
        context?.let {
            // Example: done 512 and total 2048 give 0.25, which sets the bar to 25 and the text to
            // "25%".
            var progress = done.toDouble() / total
            // A negative quotient, which happens when exactly one of the counts is negative, is
            // shown as 0.
            if (progress < 0) {
                progress = 0.0
            }
            // The bar's max is 100, set in initCustomView. toInt truncates, so 0.999 shows as 99.
            progressBar.progress = (progress * 100).toInt()
            primaryProgressText.text = percentFormat.format(progress)
            secondaryProgressText.text = UnitFormatter.formatByteSize(it, done) + " / " + UnitFormatter.formatByteSize(it, total)
        }
    }

    /**
     * Returns true whenever a request came in the arguments. The cancel is sent only if a binder
     * has already been received.
     */
    override fun shouldSkipResult(): Boolean {
        var skipResult = false
        request?.let {
            serviceBinder?.cancelDownload(it)
            skipResult = true
        }
        return skipResult
    }

    override fun initCustomView(args: Bundle?, builder: AlertDialog.Builder, customView: View): Boolean {
        // Both keys are optional. A missing bundle or key leaves the flag false and the request
        // null.
        finishOnDone = args?.getBoolean("finish_act_on_dl_finish", false) ?: false
        request = args?.getParcelable("arequest")
        // The determinate range 0..100 matches the percentage computed in updateProgress.
        progressBar.isIndeterminate = false
        progressBar.max = 100

        return true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        (arguments)?.putBoolean("bt.pos.visible", false)
        return super.onCreateDialog(savedInstanceState)
    }

    /**
     * Unregister the [CompletionReceiver].
     */
    override fun onPause() {
        // The listener is removed before unbinding, so no further progress callbacks reach a
        // paused dialog.
        serviceBinder?.removeListener(this)
        serviceConnection?.unbind()

        val ctx = context
        val r = receiver
        if (ctx != null && r != null) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(r)
        }
        super.onPause()
    }

    /**
     * Register the [CompletionReceiver].
     */
    override fun onResume() {
        super.onResume()
        // Constructing the connection starts the bind. The listener is attached later, in
        // onServiceBound.
        serviceConnection = DownloadServiceConnection(requireContext(), this)
        // Only these two actions are delivered to CompletionReceiver.
        val filter = IntentFilter().apply {
            addAction("ADOWNLOAD_COMPLETE")
            addAction("ADOWNLOAD_FAILED")
        }
        receiver = CompletionReceiver().also {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(it, filter)
        }
    }

    /**
     * Handles download service completion and failure broadcasts.
     */
    private inner class CompletionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ADOWNLOAD_COMPLETE" -> {
                    dismissOrFinish()
                }
                "ADOWNLOAD_FAILED" -> {

                }
            }
        }
    }
}
