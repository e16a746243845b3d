/*
 * Builds unit-choice dialogs and a text summary of a track. Each show method fills one GroupData
 * with groups of units: custom first, then metric and imperial, plus nautical for distance. It
 * then hands that data and the caller's action code to an ExpandableListViewDialogFragment through
 * its argument bundle. describeTrackMetrics separately formats chunk count, distance and duration,
 * with the values wrapped in bold tags.
 */
package app.geo

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.dialog2.ExpandableListViewDialogFragment
import app.map.actionmode.OptionItems
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.StringRes
import geo2.TrackStats

object ShareDialogHelper {

    private fun addOptionGroup(
        activity: FragmentActivity,
        groupData: ExpandableListViewDialogFragment.GroupData,
        caption: Int,
        units: List<Measurement.MeasureUnit>
    ) {

        // children and irs are filled in step, so label i belongs to item i when addGroup receives
        // them as parallel lists.
        val children = arrayListOf<String>()
        val irs = arrayListOf<ExpandableListViewDialogFragment.Item>()

        for (u in units) {
            // CUSTOM is given the fixed customUnit string as its label; every other unit is
            // labelled through formatWithAbbreviation.
            children.add(
                if (u == Measurement.MeasureUnit.CUSTOM) activity.getString(res.StringRes.customUnit)
                else Measurement.formatWithAbbreviation(activity, u)
            )

            irs.add(
                OptionItems.UnitState(
                    u
                )
            )
        }
        groupData.addGroup(activity.getString(caption), children, irs)
    }

    /**
     * Example: tag "b" and caption "5 km" give "<b>5 km</b>".
     */
    private fun wrapInTag(tag: String, caption: String): String {
        return "<$tag>$caption</$tag>"
    }

    private fun showOptionsDialog(
        activity: FragmentActivity,
        groupData: ExpandableListViewDialogFragment.GroupData,
        action: Int
    ) {
        val frag = ExpandableListViewDialogFragment()
        val args = Bundle()
        // The fragment receives single selection, the group data, the positive button text and the
        // action code through these keys; the action code is passed through unchanged.
        args.putBoolean("multislct", false)
        args.putParcelable("groups", groupData)
        args.putString("bt.pos.txt", activity.getString(StringRes.positiveButton))
        args.putInt("action", action)
        // Arguments are attached before showing, so the fragment has them when it is created.
        frag.arguments = args
        DialogHelper.showDialogIfAlive(activity, frag)
    }

    fun showTrackOptionsDialog(activity: FragmentActivity, action: Int) {
        val groupData = ExpandableListViewDialogFragment.GroupData()
        addOptionGroup(
            activity,
            groupData,
            StringRes.customUnits,
            listOf(Measurement.MeasureUnit.CUSTOM)
        )
        // Area units, with argument 1 for the metric group and 2 for the imperial group.
        addOptionGroup(activity, groupData, StringRes.metricUnits, Measurement.unitsForArea(1))
        addOptionGroup(activity, groupData, StringRes.imperialUnits, Measurement.unitsForArea(2))
        showOptionsDialog(activity, groupData, action)
    }

    fun showTrackDisplayDialog(activity: FragmentActivity, action: Int) {
        val groupData = ExpandableListViewDialogFragment.GroupData()
        addOptionGroup(
            activity,
            groupData,
            StringRes.customUnits,
            listOf(Measurement.MeasureUnit.CUSTOM)
        )
        // Distance units use the same 1 and 2, plus 3 for an extra nautical group.
        addOptionGroup(activity, groupData, StringRes.metricUnits, Measurement.unitsForDistance(1))
        addOptionGroup(activity, groupData, StringRes.imperialUnits, Measurement.unitsForDistance(2))
        addOptionGroup(activity, groupData, StringRes.nauticalUnits, Measurement.unitsForDistance(3))
        showOptionsDialog(activity, groupData, action)
    }

    fun describeTrackMetrics(ctx: Context, trackMetrics: TrackStats, lf: String? = " "): String {
        val sb = StringBuilder()
        // The chunk line appears only when there is more than one chunk; otherwise the text starts
        // with the distance.
        if (trackMetrics.chunks.size > 1){
            val chunkCount = trackMetrics.chunks.size
            sb.append(ctx.resources.getQuantityString(PluralResources.chunks, chunkCount, chunkCount))
            // lf separates the parts; its default is a space, so the result stays on one line
            // unless the caller passes a line break.
            sb.append(lf)
        }
        sb.append(ctx.getString(StringRes.distance)).append(": ")
            .append(wrapInTag("b", UnitFormatter.formatDistanceDefault(trackMetrics.minLat, null).formatWithValue(ctx)))
            .append(lf)
            .append(ctx.getString(StringRes.duration)).append(": ")
            .append(wrapInTag("b", UnitFormatter.formatSeconds(trackMetrics.duration)))
        return sb.toString()
    }
}
