/*
 * Shows a status screen with a retry button and a link button. On creation it checks the active
 * network and reports when there is none. Retry either disables itself or, after a non-retryable
 * status, closes the activity. The link opens a uri supplied by MapAppSpecificsProvider. A
 * connectivity receiver stays registered from onCreate until onDestroy.
 */
package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import res.StringRes
import app.geo.Logger

/**
 * Shows a status message together with a retry button and a link button.
 *
 */
class LCFActivity : AppCompatActivity() {

    private var connectivityReceiver: ConnectivityReceiver? = null

    private lateinit var status: TextView

    /**
     * Set once a non-retryable status has been shown and never cleared again.
     */
    private var canClose = false

    private lateinit var retry: Button

    private fun onRetryClick(v: View) {
        // In the retryable state a click only disables the button; the next showStatus call
        // enables it again.
        if (!canClose) {
            retry.isEnabled = false
        } else {
            finish()
        }
    }

    private fun onOpenLinkClick(v: View) {
        try {
            val specs = MapAppSpecificsProvider.getSpecifics(this)
            val uri = specs.getLinkUri()
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            Logger.logException(e)
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showStatus(statusRes: Int, retryable: Boolean) {
        val status = getString(statusRes)
        showStatus(status, retryable)
    }

    /**
     * Tell the user about the status of the checks.
     *
     * @param text the status message.
     * @param retryable if 'false' the retry button becomes a button that closes the activity.
     */
    private fun showStatus(text: String, retryable: Boolean) {
        status.visibility = View.VISIBLE
        // A retryable status leaves the button text and canClose unchanged, so an earlier close
        // state persists.
        if (!retryable) {
            retry.setText(StringResIds.close)
            canClose = true
        }
        status.text = text
        retry.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_lcf)

        status = findViewById(ViewIds.textview_status)
        findViewById<TextView>(ViewIds.textview_bottom_info).movementMethod =
            ScrollingMovementMethod.getInstance()

        val specs = MapAppSpecificsProvider.getSpecifics(this)
        // The specifics object prepares the layout before the buttons are wired up.
        specs.initLcfView(this)

        retry = findViewById<Button>(ViewIds.button_retry).apply {
            setOnClickListener { onRetryClick(it) }
        }
        findViewById<Button>(ViewIds.button_link).apply {
            setOnClickListener { onOpenLinkClick(it) }
        }

        val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, and that case counts as
        // having no connection.
        val networkInfo = connManager.activeNetworkInfo
        if (networkInfo == null || !networkInfo.isConnected) { // no connectivity at all
            showStatus(StringRes.noConnection, true)
        }

        connectivityReceiver = ConnectivityReceiver()
        // Registered dynamically for the connectivity-change action; the instance is kept so
        // onDestroy can unregister the same object.
        registerReceiver(
            connectivityReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )

    }

    override fun onDestroy() {
        // Null when onCreate never got as far as creating the receiver.
        connectivityReceiver?.also {
            unregisterReceiver(it)
        }
        super.onDestroy()
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        /**
         * Receives the connectivity-change broadcasts registered in onCreate, for as long as the
         * activity lives.
         */
        override fun onReceive(context: Context, intent: Intent) {
            // the flag is read but not evaluated
            val noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        }
    }
}
