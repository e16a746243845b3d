/*
 * Shows how a route's length splits across surface types. loadData takes the segments from the
 * shared route result and sorts them heaviest first off the main thread. It then hands the same
 * sorted list to the distribution bar and to a RecyclerView adapter. Both views use surfaceStyles,
 * where each item's name is matched against a style tag to pick its color. The adapter formats
 * each weight as a distance with Measurement and UnitFormatter.
 */
package com.miberen.mapapp.route

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.geo.Measurement
import app.geo.UnitFormatter
import com.miberen.mapapp.CommonUtils
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.views.TypeDistributionPathView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SurfaceTypeFragment : AbstractRouteDetailsFragment() {

    interface Weighted {
        val weight: Double
    }

    /**
     * Orders higher weights first, so sorting puts the largest share at index 0; for weights 3.0
     * and 1.0, compare returns -1 and 3.0 comes first.
     */
    class DescendingWeightComparator : Comparator<Weighted> {
        override fun compare(o1: Weighted, o2: Weighted): Int {
            return if (o1.weight > o2.weight) -1 else 1
        }
    }

    /**
     * loadData casts every route segment to this type, so each segment must be a distribution
     * entry that also carries a name and a weight.
     */
    private abstract class SurfaceItem : TypeDistributionPathView.DistributionEntry(), Weighted {
        abstract val name: String
        abstract override val weight: Double
    }

    /**
     * Tags here must equal item names exactly for colorFor to find them; in the list, a name with
     * no matching tag is drawn red.
     */
    val surfaceStyles = listOf(
        TypeDistributionPathView.EntryStyle("gravel", Color.GRAY),
        TypeDistributionPathView.EntryStyle("paving_stones", Color.DKGRAY),
        TypeDistributionPathView.EntryStyle("compacted", Color.LTGRAY),
        TypeDistributionPathView.EntryStyle("unpaved", Color.CYAN),
        TypeDistributionPathView.EntryStyle("asphalt", Color.BLUE),
        TypeDistributionPathView.EntryStyle("missing", Color.MAGENTA)
    )

    class SurfaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val swatch: View = itemView.findViewById(ViewIds.type_color)
        val nameText: TextView = itemView.findViewById(ViewIds.tv_type)
        val valueText: TextView = itemView.findViewById(ViewIds.tv_value)
    }

    private class SurfaceAdapter(
        ctx: Context,
        private val items: List<SurfaceItem>,
        private val styles: List<TypeDistributionPathView.EntryStyle>
    ) : RecyclerView.Adapter<SurfaceViewHolder>() {

        private val context = ctx
        private val inflater = LayoutInflater.from(ctx)
        private val formatter = Measurement()

        private fun colorFor(item: SurfaceItem): Int {
            // This is a linear scan, and when several styles share a tag the first one in the list
            // wins.
            val style = styles.firstOrNull { it.tag == item.name }
            return style?.color ?: Color.RED
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurfaceViewHolder {
            val view = inflater.inflate(LayoutIds.listitem_type_distribution, parent, false)
            return SurfaceViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: SurfaceViewHolder, position: Int) {
            val item = items[position]
            holder.swatch.setBackgroundColor(colorFor(item))
            holder.nameText.text = CommonUtils.formatLabel(item.name)
            // The weight is treated as a distance and turned into display text using the adapter's
            // context.
            holder.valueText.text = UnitFormatter.formatDistanceDefault(item.weight, formatter)
                .formatWithValue(context)
        }
    }

    override fun loadData() {
        // Returns without drawing anything while no route result, or no segment list, is
        // available.
        val segments = viewModel.routeResult.value?.segments ?: return
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {

            // Copying and sorting run on the Default dispatcher to keep the main thread free, and
            // the result comes back on Main for the view updates.
            val segmentDistResult = withContext(Dispatchers.Default) {
                val tmpList = mutableListOf<SurfaceItem>()
                for (segment in segments) {
                    tmpList.add(segment as SurfaceItem)
                }

                tmpList.sortWith(DescendingWeightComparator())

                // The distribution view and the adapter both receive the sorted items.
                Pair(tmpList, tmpList)
            }

            // context is null once the fragment is detached; the sorted result is then dropped and
            // neither view is touched.
            context?.let { ctx ->
                typeDistView.setDataset(segmentDistResult.first, surfaceStyles)
                recyclerView.adapter = SurfaceAdapter(ctx, segmentDistResult.second, surfaceStyles)
            }
        }
    }
}
