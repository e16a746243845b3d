package com.miberen.mapapp

import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder

import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope

import app.bulkdownload.TrackDatabase
import app.geo.DateFormatter
import geo.PendingIntentHelper
import app.geo.ShareDialogHelper

import geo2.TrackInfo
import geo2.TrackStats

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackingService : TrackingServiceCompat() {

    /**
     * Orders stop locations by ascending distance.
     */
    internal class TrackEntryComparator : Comparator<StopLocation> {
        override fun compare(o1: StopLocation, o2: StopLocation): Int {
            return compareValues(o1.distance, o2.distance)
        }

    }

    inner class TrackingBinder : Binder() {
        val service: TrackingService
            get() = this@TrackingService


        private fun notifyTrackRecorded(trackTitle: String?, trackFrom: String?) {
            lifecycleScope.launch { trackNotificationTask(trackTitle, trackFrom) }
        }

        /**
         * Saves the recorded track and posts a notification for it.
         *
         * @param trackName Name of the track; a default date title is used when it is null or blank.
         */
        private suspend fun trackNotificationTask(trackName: String?, trackFrom: String?) {
            // A null or blank name falls back to a date title, so the notification title and saved
            // track always have a non-blank name.
            val trackTitle = if (!trackName.isNullOrBlank()) trackName else DateFormatter.defaultDate()

            var trackStats: TrackStats? = null
            // The database save and load run on the IO dispatcher; only the resulting id and stats
            // come back to the main thread for building the notification.
            val trackId = withContext(Dispatchers.IO) {
                val tdb = TrackDatabase.getInstance(applicationContext)
                val id = tdb.saveRecordedTrack(TrackInfo(trackTitle, "", trackFrom))
                val t = tdb.loadTrack(id)
                // trackStats stays null when the saved track cannot be loaded, and the
                // notification is then posted without content text.
                t?.let { trackStats = TrackStats(it) }

                id
            }

            // A return of -1 means the track was not saved, so no notification is posted and
            // onTrackNotified is not called.
            if (trackId == -1L) {
                return
            }

            notificationBuilder.run {
                setLargeIcon(BitmapFactory.decodeResource(this@TrackingService.resources, IconRes.largeIcon))
                setSmallIcon(DrawableIds.smallNotificationIcon)
                setContentTitle("${getString(StringRes.recordedTrackTitle)} ($trackTitle)")
                trackStats?.let {
                    setContentText(
                        HtmlCompat.fromHtml(
                            ShareDialogHelper.describeTrackMetrics(this@TrackingService, it), HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                    )
                }

                val viewIntent = Intent(this@TrackingService, TrackDetailsFragmentActivity::class.java).apply {
                    putExtra("trackId", trackId)
                }

                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
                // the notification always opens the newest track id.
                val contentIntent = PendingIntent.getActivity(
                    this@TrackingService,
                    0,
                    viewIntent,
                    PendingIntentHelper.compatFlags(PendingIntent.FLAG_CANCEL_CURRENT)
                )
                setContentIntent(contentIntent)
                setAutoCancel(true)
                // The action reuses contentIntent, so tapping the button and tapping the
                // notification open the same details screen.
                addAction(
                    NotificationCompat.Action(
                        DrawableIds.viewTrackActionIcon, getString(res.StringRes.showTrack),
                        contentIntent
                    )
                )
            }
            // The fixed id 6 makes each new recorded-track notification replace the previous one
            // instead of stacking.
            notificationManager.notify(6, notificationBuilder.build())

            onTrackNotified(trackId)
        }

        private suspend fun locationUpdateTask() {
            withContext(Dispatchers.IO) { fetchLastLocation() }?.let {
                // The location is applied only while state flag 4096 is not set.
                if (!hasStateOf(4096)) {
                    onLocationUpdate(it, true)
                }
            }
        }
    }
}
