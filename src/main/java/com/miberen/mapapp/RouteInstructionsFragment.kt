/*
 * Shows the turn-by-turn instructions of one stored route, picked by the "route_id" argument.
 * onCreate must run before onCreateView because it sets the lateinit database, route id and curve
 * builder. onCreateView reads the route info, contour points and instructions from RouteDatabase,
 * shows the total distance, zooms the child map to the route and fills the list. Tapping a row
 * cuts the instruction's part out of the contour, adds a curve for it to the map's debug overlay
 * and zooms the map to that part.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.RouteDatabase
import app.geo.Measurement
import app.geo.UnitFormatter
import com.miberen.views.RouteSignView
import geo2.GeoPoint
import geo2.RouteInstruction

/**
 * Route instructions list fragment.
 *
 */
class RouteInstructionsFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView

    private lateinit var routeManager: RouteDatabase
    /**
     * -1L stands for "no route given" and is passed unchanged to getRoute, whose result is then
     * forced with !!, so a null route throws there.
     */
    private var routeId: Long = -1L
    /**
     * Set in onCreateView; sliceContour and the click handler force it with !!, so neither may run
     * before the view exists.
     */
    private var contourPoints: ArrayList<GeoPoint>? = null

    private lateinit var curveBuilder: CurvePathBuilder

    /**
     * Both indexes are inclusive, so 3..5 yields three points. The capacity is only a hint and is
     * one short. contourPoints must be loaded, which onCreateView does, before this is called.
     */
    private fun sliceContour(startIdx: Int, endIdx: Int): ArrayList<GeoPoint> {
        val result = ArrayList<GeoPoint>(endIdx - startIdx)
        for (i in startIdx..endIdx) {
            result.add(contourPoints!![i])
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        routeManager = RouteDatabase.getInstance(ctx)
        // Both a missing arguments bundle and a missing key give -1L.
        routeId = arguments?.getLong("route_id", -1L) ?: -1L

        curveBuilder = CurvePathBuilder(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.fragment_instruction_list, container, false)

        recyclerView = result.findViewById(android.R.id.list)
        val layoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager

        val context = requireContext()

        val totalDist = result.findViewById<TextView>(R.id.atl_total_distance)
        val routeInfo = routeManager.getRoute(routeId)
        // Loaded before the adapter is attached, so it is already set when a row can be clicked.
        contourPoints = routeManager.getContour(routeId)
        totalDist.text = UnitFormatter.formatDistanceDefault(routeInfo!!.totalDistance, null).formatWithValue(context)
        // A blank label leaves the activity's current title as it is.
        if (!routeInfo.label.isBlank()) activity?.title = routeInfo.label

        emptyView = result.findViewById(android.R.id.empty)

        val instructions = routeManager.getInstructions(routeId)
        // With null instructions no adapter is set and the map is not zoomed to the route.
        if (instructions != null) {
            // The "as" cast throws if the child is missing or of another type.
            val mapFragment = childFragmentManager.findFragmentById(R.id.atl_map_fragment) as AnimatedMapViewFragment
            mapFragment.zoomToRoute(routeId)

            val inflater = requireActivity().layoutInflater
            // For an instruction with index 3 and endIndex 5, the zoom uses contour points 3, 4
            // and 5, and the curve gets the whole contour with those same bounds.
            val onClick = { instruction: RouteInstruction ->
                val slice = sliceContour(instruction.index, instruction.endIndex)
                val curve = curveBuilder.buildCurve(contourPoints!!, instruction.index, instruction.endIndex)
                mapFragment.routeDebugOverlay.addGdObject(curve)
                mapFragment.zoomToSegment(slice)
            }
            val instructionAdapter = InstructionAdapter(context, inflater, instructions, onClick)
            recyclerView.adapter = instructionAdapter
        }

        return result
    }

    /**
     * Looks the row's views up once per inflated row, so binding does not search again.
     */
    private class InstructionViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val numberView: TextView = rootView.findViewById(R.id.atl_number)
        val nameView: TextView = rootView.findViewById(R.id.atl_name)
        val distanceView: TextView = rootView.findViewById(R.id.atl_distance)
        val durationView: TextView = rootView.findViewById(R.id.atl_duration)
        val rangeView: TextView = rootView.findViewById(R.id.atl_range)
        val streetView: TextView = rootView.findViewById(R.id.atl_street)
        val signView: RouteSignView = rootView.findViewById(R.id.atl_route_sign_view)
    }

    private class InstructionAdapter(private val context: Context, private val inflater: LayoutInflater, private val instructions: List<RouteInstruction>, private val onClickCallback: (RouteInstruction) -> Unit) : RecyclerView.Adapter<InstructionViewHolder>() {

        /**
         * One instance shared by all rows for distance formatting; the total distance in
         * onCreateView passes null instead.
         */
        private val unitFormatter = Measurement()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstructionViewHolder {
            val rootView = inflater.inflate(R.layout.ilist_item_route_instruction_item, parent, false)
            return InstructionViewHolder(rootView)
        }

        override fun getItemCount(): Int = instructions.size

        override fun onBindViewHolder(holder: InstructionViewHolder, position: Int) {
            val instruction = instructions[position]
            // Numbering is 1-based: position 0 shows "1.".
            holder.numberView.text = "${position + 1}."
            holder.nameView.text = instruction.text
            holder.distanceView.text = UnitFormatter.formatDistanceDefault(instruction.length, unitFormatter).formatWithValue(context)
            holder.durationView.text = UnitFormatter.formatSeconds(instruction.time)

            val turnInstr = instruction.turn.getLocalizedName(context)
            // getLocalizedName may give `null`, which would otherwise leave the recycled row's previous
            // street text.
            holder.streetView.text = turnInstr ?: ""
            // Shows the raw contour indexes, the same bounds the click handler slices with.
            holder.rangeView.text = "${instruction.index} - ${instruction.endIndex}"

            holder.signView.setTurnInstruction(instruction)
            // Set again on every bind so a recycled row reports its current instruction, not the
            // one it showed before.
            holder.itemView.setOnClickListener { onClickCallback(instruction) }
        }
    }
}
