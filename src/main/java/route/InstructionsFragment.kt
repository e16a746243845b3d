/*
 * Lists the items of the route published by the activity's shared RouteDetailsViewModel, one text
 * row each, and replaces the adapter whenever routeResult changes.
 */
package route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.geo.Measurement
import app.geo.UnitFormatter

/** The turn instructions of the route chosen in the route calculation, one row each: text and length. */
class InstructionsFragment : Fragment() {

    private val viewModel: RouteDetailsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(requireContext())
        val formatter = Measurement()
        viewModel.routeResult.observe(viewLifecycleOwner) { rr ->
            val ctx = context ?: return@observe
            // A null list gives an empty view. Each row is the item's text, or nothing when null,
            // then two spaces, then its length as formatDistanceDefault formats it.
            val rows = rr.alternatives.orEmpty().map {
                "${it.text ?: ""}  ${UnitFormatter.formatDistanceDefault(it.length, formatter).formatWithValue(ctx)}"
            }
            list.adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, rows)
        }
        return list
    }
}
