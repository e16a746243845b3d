/*
 * Shows the start date, duration and a map preview of the track still held as recorded, and lets
 * the user open the save dialog, save or discard it. On each resume it binds to the tracking
 * service and loads the track off the main thread; unbinding happens in onPause. Save and discard
 * pass the bound binder to TrackingStarter and then finish the activity.
 */
package com.miberen.mapapp

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import app.bulkdownload.TrackDatabase
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.UnitFormatter

import geo2.Track2
import geo2.TrackStats

class UnsavedTrackDataActivity : TrackingActivity(), TrackingServiceBinder.ServiceBoundListener {

    private lateinit var mapFrag: TileMapPreviewFragment

    private lateinit var tvDate: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView

    private var serviceBinder: TrackingServiceBinder? = null

    /**
     * Stores the binder in the inherited service field; until this runs, save and discard skip
     * TrackingStarter but still finish.
     */
    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        this.service = service
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.unsavedTrackData)

        tvDate = findViewById(ResourceIds.tvDate)
        tvDuration = findViewById(ResourceIds.tvDuration)
        tvDistance = findViewById(ResourceIds.tvDistance)

        findViewById<Button>(ResourceIds.btSaveDialog).setOnClickListener { v -> showSaveDialog(this, v) }
        findViewById<Button>(ResourceIds.btSaveTrack).setOnClickListener { v -> saveTrack(this, v) }
        findViewById<Button>(ResourceIds.btDiscard).setOnClickListener { v -> discardTrack(this, v) }

        try {
            // Hides the management button, the zoom controls and the centre coordinates; a failure
            // is logged and the screen stays without those settings.
            mapFrag = supportFragmentManager.findFragmentById(ResourceIds.mapFragment) as TileMapPreviewFragment
            var initConfig = mapFrag.createInitConfig(this)
            initConfig?.let {
                it.manageButtonVisible = false
                it.zoomControlsVisible = false
                mapFrag.centerCoordsEnabled = false
                // MapInitConfig has no label or tile-overlay switch: the preview shows neither unless asked (setMapLabel, addMarkerForPoint).
                // it.mapLabelVisible = false
                // it.tileOverlayEnabled = false
            }
            if (initConfig != null) {
                mapFrag.applyInitConfig(this, initConfig)
            }
        } catch (ex: Exception) {
            Logger.logException(ex)
        }
    }

    override fun onPause() {
        super.onPause()

        serviceBinder?.unbind()
    }

    override fun onResume() {
        super.onResume()

        // A new binding on each resume pairs with the unbind in onPause.
        serviceBinder = TrackingServiceBinder(this, this)

        // Reads the recorded track and its statistics on a background thread; onPostExecute then
        // fills the views on the main thread.
        object : AsyncTask<Void, Void, TrackStats?>() {

            private var track: Track2? = null

            override fun doInBackground(vararg params: Void?): TrackStats? {
                track = TrackDatabase.getInstance(this@UnsavedTrackDataActivity).getRecordedTrack()
                return track?.let { TrackStats(it) }
            }

            override fun onPostExecute(result: TrackStats?) {
                showTrackSummary(result)
            }

            /**
             * Show the track data of the current recorded track.
             */
            private fun showTrackSummary(trackStats: TrackStats?) {
                // Nothing is shown when there is no recorded track or no statistics.
                val track = track ?: return
                trackStats?.let { ts ->
                    tvDate.text = DateFormatter.formatMillis(ts.startTime)
                    tvDuration.text = UnitFormatter.formatSeconds(ts.duration)
                    tvDistance.text = UnitFormatter.formatDistanceDefault(ts.minLat, null).formatWithValue(this@UnsavedTrackDataActivity)
                    mapFrag.showTrack(track, true)
                }
            }
        }.execute()

    }

    companion object {
        private fun showSaveDialog(context: UnsavedTrackDataActivity, v: View) {
            val dlg = TrackSaveDialogFragment()
            val args = Bundle()
            // The dialog gets hide_dscrd_bt set to true.
            args.putBoolean("hide_dscrd_bt", true)
            dlg.arguments = args
            DialogHelper.showDialogIfAlive(context, dlg)
        }

        /**
         * Both this and discardTrack finish the activity whether or not the service is bound.
         */
        private fun saveTrack(context: UnsavedTrackDataActivity, v: View) {
            context.service?.let { service ->
                TrackingStarter.startTrackingDelayed(context, service, 64558L)
            }
            context.finish()
        }

        private fun discardTrack(context: UnsavedTrackDataActivity, v: View) {
            context.service?.let { service ->
                TrackingStarter.startTracking(context, service)
            }
            context.finish()
        }
    }
}
