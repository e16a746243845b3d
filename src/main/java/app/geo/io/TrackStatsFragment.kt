/*
 * Shows summary statistics for the collection in the activity-scoped FeatureViewModel. Three
 * separate observers, each bound to the view lifecycle, update the title, the subtitle and the
 * stat rows. Each observer writes only its own views, so the order in which their values change
 * does not matter. The counts are the sizes of the collection's five object lists.
 */
package app.geo.io

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.LabelAndValueView

class TrackStatsFragment : Fragment() {
    private val viewModel by activityViewModels<FeatureViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.fragment_collection_stats, container, false)

        val tvTitle = view.findViewById<TextView>(ResourceIds.tv_title)
        val tvSubtitle = view.findViewById<TextView>(ResourceIds.tv_subtitle)
        val statCenter = view.findViewById<InlineLabelAndValueView>(ResourceIds.liv_center)
        val statBbox = view.findViewById<LabelAndValueView>(ResourceIds.lav_bbox)
        val statPt = view.findViewById<InlineLabelAndValueView>(ResourceIds.liv_points)
        val statMarker = view.findViewById<InlineLabelAndValueView>(ResourceIds.liv_markers)
        val statPaths = view.findViewById<InlineLabelAndValueView>(ResourceIds.liv_paths)
        val statPoly = view.findViewById<InlineLabelAndValueView>(ResourceIds.liv_polygons)
        val statMPoly = view.findViewById<InlineLabelAndValueView>(ResourceIds.liv_multipolygons)

        val ctx = requireContext()
        // The format is chosen once here, and every coordinate row of this view uses it until the
        // view is recreated.
        val cf = CoordFormatFactory.fromPreferences(ctx)

        viewModel.getTitle().observe(viewLifecycleOwner) {
            tvTitle.text = it
        }

        viewModel.getSubtitle().observe(viewLifecycleOwner) {
            // isNullOrBlank treats an absent subtitle and an empty one the same way. VISIBLE is
            // set again because an earlier value may have hidden the view.
            if (it.isNullOrBlank())
                tvSubtitle.visibility = View.GONE
            else {
                tvSubtitle.text = it
                tvSubtitle.visibility = View.VISIBLE
            }
        }

        viewModel.getCollection().observe(viewLifecycleOwner) {
            // A null collection leaves the previous numbers on screen rather than clearing them.
            if (it != null) {
                // The center shown is the center of the bounding box, not of the individual
                // objects.
                statCenter.setValueText(cf.formatObject(it.getBoundingBox().center(), " "))
                statBbox.setValueText(cf.formatPoint(it.getBoundingBox(), " "))
                // Each count is the list size as text, so an empty list shows 0.
                statPt.setValueText(it.points.size.toString())
                statMarker.setValueText(it.markers.size.toString())
                statPaths.setValueText(it.paths.size.toString())
                statPoly.setValueText(it.polygons.size.toString())
                statMPoly.setValueText(it.multiPolygons.size.toString())
            }
        }
        return view
    }
}
