/*
 * Dialog that summarizes a set of tracks. Ids arrive as a long array under "trackIds" and are
 * looked up in the track database when the view is created. The count, the earliest and latest
 * track times and the total distance are then written into four text views.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.bulkdownload.TrackDatabase
import app.geo.DateFormatter
import app.geo.UnitFormatter
import kotlin.math.max
import kotlin.math.min

class TrackStatsDialog : DialogFragment() {

    /**
     * Filled once in onCreate; stays empty if the argument is missing.
     */
    private val trackIds = ArrayList<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey("trackIds")) {
                it.getLongArray("trackIds")?.let { ids ->
                    for (id in ids) trackIds.add(id)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView: View = inflater.inflate(LayoutIds.dlgTrackStats, container, false)

        val ctx = requireContext()

        val tvNumber = rootView.findViewById<TextView>(ResourceIds.tvNumber)
        val tvFrom = rootView.findViewById<TextView>(ResourceIds.tvFrom)
        val tvUntil = rootView.findViewById<TextView>(ResourceIds.tvUntil)
        val tvSum = rootView.findViewById<TextView>(ResourceIds.tvSum)

        val trackList = TrackDatabase.getInstance(ctx).queryTrackInfosByIds(trackIds)

        // A null or empty result leaves the text views as the layout defines them.
        if (trackList?.isNotEmpty() == true) {
            // Start at the opposite extremes so the first track sets both bounds; times 500 and
            // 200 give from 200 and until 500.
            var minTime = Long.MAX_VALUE
            var maxTime = Long.MIN_VALUE
            var distance = 0.0

            for (track in trackList) {
                minTime = min(minTime, track.getTime())
                maxTime = max(maxTime, track.getTime())
                distance += track.getDistance()
            }

            tvNumber.text = trackList.size.toString()
            tvFrom.text = DateFormatter.formatMillis(minTime)
            tvUntil.text = DateFormatter.formatMillis(maxTime)

            // Distances are summed raw and formatted once into the default unit text.
            val sb = UnitFormatter.formatDistanceDefault(distance, null)
            tvSum.text = sb.formatWithValue(ctx)
        }

        return rootView
    }
}
