/*
 * Shows a dialog with an elevation chart and, when enabled, text for its total distance, lowest
 * and highest altitude, and ascent and descent. onCreateView binds the views and reads "elevId"
 * and "showNums" from the fragment arguments. The stored profile is read off the main thread and
 * handed to the chart. The chart's load callback then fills in the text and redraws it.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.ui.ElevationProfileView
import geo2.ElevationProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.bulkdownload.ElevationProfileStore
import app.geo.UnitFormatter

open class ElevationProfileFragment : DialogFragment() {

    private lateinit var tvDist: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvGainLoss: TextView
    private lateinit var elevView: ElevationProfileView
    /**
     * Defaults to true; false hides container_numbers and stops onLoaded from writing the
     * distance, altitude and gain/loss texts.
     */
    private var showNums = true

    /**
     * Loads the profile and sets it on the elevation profile view.
     */
    private fun loadElevationProfile(elevId: Long) {
        // With no context (fragment not attached) nothing is loaded and the views keep their
        // inflated state.
        val cx = context ?: return

        // Launch elevation profile loading
        CoroutineScope(Dispatchers.Main).launch {
            // The store lookup and read run on the Default dispatcher; a null result skips the let
            // block, so the chart gets no data set.
            withContext(Dispatchers.Default) {
                ElevationProfileStore.getOrCompute(cx).readProfile(elevId)
            }?.let {
                elevView.setDataSet(it, object : ElevationProfile.ProfileLoadCallback {
                    override fun onLoaded(elevationDataSet: ElevationProfile) {
                        // Texts are written only for a profile that has elevation data and only
                        // when numbers are shown, but the chart is invalidated in both cases.
                        if (elevationDataSet.hasElevationData() && showNums) {
                            tvDist.text = UnitFormatter.formatDistanceDefault(elevationDataSet.totalDistance, null).formatWithValue(cx)
                            // Min/Max
                            tvAltMinMax.text = StringHelper.join(
                                UnitFormatter.formatMeters(elevationDataSet.minElevation, null).formatWithValue(cx), " / ",
                                UnitFormatter.formatMeters(elevationDataSet.maxElevation, null).formatWithValue(cx))
                            // Gain/Loss
                            tvGainLoss.text = StringHelper.join(
                                "↗", UnitFormatter.formatMeters(elevationDataSet.ascent, null).formatWithValue(cx),
                                " ",
                                "↘", UnitFormatter.formatMeters(elevationDataSet.descent, null).formatWithValue(cx)
                            )
                        }
                        elevView.invalidate()
                    }

                    // A failed load leaves the texts and chart untouched.
                    override fun onFailed() {
                    }
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.frag_elevation_profile, container, false)
        this.elevView = view.findViewById(ViewIds.elev_view)
        this.tvDist = view.findViewById(ViewIds.tv_dist)
        this.tvAltMinMax = view.findViewById(ViewIds.tv_alt_min_max)
        this.tvGainLoss = view.findViewById(ViewIds.tv_gain_loss);

        // Without arguments no profile is loaded and showNums stays true.
        arguments?.apply {
            // The profile load starts only when "elevId" is present; otherwise the dialog shows an
            // empty chart.
            if (containsKey("elevId")) {
                val elevId = getLong("elevId")
                loadElevationProfile(elevId)
            }
            if (containsKey("showNums")) {
                this@ElevationProfileFragment.showNums = getBoolean("showNums")
            }
        }
        if (!showNums) {
            view.findViewById<View>(ViewIds.container_numbers).visibility = View.GONE
        }
        return view
    }

    companion object
}
