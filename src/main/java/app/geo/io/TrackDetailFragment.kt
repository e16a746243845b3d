/*
 * Shows the details of the object selected in the activity-scoped FeatureViewModel. The layout is
 * inflated and its views are looked up once. An observer tied to the view lifecycle then fills in
 * the title, subtitle, center and bounding box each time the selection changes, and it skips
 * selections that are not an Overlay.
 */
package app.geo.io

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.drawing.objects.GeoObjectHelper
import app.drawing.objects.GeometryType
import app.drawing.objects.Overlay
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.LabelAndValueView

class TrackDetailFragment : Fragment() {

    /**
     * This model is scoped to the host activity, so other fragments in that activity that use
     * activityViewModels see the same selection.
     */
    private val viewModel by activityViewModels<FeatureViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.fragment_object_details, container, false)

        val tvTitle = view.findViewById<TextView>(ResourceIds.tv_title)
        val tvSubtitle = view.findViewById<TextView>(ResourceIds.tv_subtitle)
        val statCenter = view.findViewById<InlineLabelAndValueView>(ResourceIds.liv_center)
        val statBbox = view.findViewById<LabelAndValueView>(ResourceIds.lav_bbox)

        val ctx = requireContext()
        // The coordinate format is read from preferences once per view creation, so a changed
        // preference appears only after the view is recreated.
        val cf = CoordFormatFactory.fromPreferences(ctx)

        viewModel.getSelectedObject().observe(viewLifecycleOwner) {
            // A selection that is not an Overlay leaves the views showing whatever the last
            // Overlay put there. A null title sets the text to null, because the let block is
            // skipped.
            if (it is Overlay) {
                val context = requireContext()
                // a blank title is replaced by the label of the object's type
                tvTitle.text = it.title?.let { title ->
                    if (title.isBlank()) GeometryType.LabelProvider.getLabel(context, GeoObjectHelper.getType(it))
                    else title
                }
                val shortDescr = it.description
                // A null or blank description hides the subtitle. A non-blank one sets the text
                // and sets VISIBLE again, because an earlier object may have hidden the view.
                if (shortDescr == null || shortDescr.isBlank()) {
                    tvSubtitle.visibility = View.GONE
                } else {
                    tvSubtitle.text = shortDescr
                    tvSubtitle.visibility = View.VISIBLE
                }

                statCenter.setValueText(cf.formatObject(it.center, " "))
                // The center goes through formatObject and the bounding box through formatPoint,
                // each with a space as separator.
                statBbox.setValueText(cf.formatPoint(GeoObjectHelper.getBbox(it), " "))
            }
        }
        return view
    }
}
