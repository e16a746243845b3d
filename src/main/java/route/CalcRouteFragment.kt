/*
 * Shows the routes between two points from the arguments and lets the user pick a route type and
 * an alternative. It stacks two layouts, hides the sheet parts it does not fill and observes the
 * RouteDetailsViewModel shared by its activity's fragments. loadDefaults publishes types,
 * renderRouteTypes builds buttons and calls calculate, and the published route fills distance,
 * time and alternatives. onActionConfirmed stores the chosen route and ends the activity with its
 * id.
 */
package route

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.bulkdownload.RouteDatabase
import app.geo.Measurement
import app.geo.UnitFormatter
import app.geo.setStringOrHide
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ExitConfirmActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteDialogs
import com.miberen.mapapp.RouteListFragment
import geo2.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes
import routenames.RouteNameRes
import routing.RouteType
import widgets.ButtonGroup

/**
 * The route calculation of the lists ([com.miberen.mapapp.route.CalcRouteFragmentActivity]): the provider's routes
 * between the points "start.gp" and "end.gp", by route type and alternative; confirming saves the chosen one.
 */
class CalcRouteFragment : Fragment() {

    /**
     * Swapped by the reverse button. With no arguments both stay null, the labels stay empty and
     * calculate never runs a request.
     */
    private var startPoint: GeoPoint? = null
    private var endPoint: GeoPoint? = null
    private val viewModel: RouteDetailsViewModel by activityViewModels()
    private val formatter = Measurement()
    private lateinit var tvError: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvTime: TextView
    private lateinit var routeTypes: ButtonGroup
    private lateinit var alternatives: ButtonGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            startPoint = it.getParcelable("start.gp")
            endPoint = it.getParcelable("end.gp")
        }
        // Sets the provider that loadDefaults reads; with none found, loadDefaults shows the
        // missing-provider error instead of route types.
        viewModel.init(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // Inflating with root as parent, unattached, lets each layout's LayoutParams be read as
        // LinearLayout params before addView stacks them.
        val top = inflater.inflate(R.layout.frag_route_calc, root, false)
        val sheet = inflater.inflate(R.layout.route_calc_bottom_sheet, root, false)
        root.addView(top)
        root.addView(sheet)
        val cProv = CoordFormatFactory.fromPreferences(requireContext())
        val showEnds = {
            top.findViewById<TextView>(R.id.route_start).text = startPoint?.let { it.getExtra("name") ?: cProv.formatObject(it, " ") }
            top.findViewById<TextView>(R.id.route_end).text = endPoint?.let { it.getExtra("name") ?: cProv.formatObject(it, " ") }
        }
        showEnds()
        top.findViewById<View>(R.id.route_inverse).setOnClickListener {
            val s = startPoint
            startPoint = endPoint
            endPoint = s
            showEnds()
            calculate()
        }
        tvError = top.findViewById(R.id.route_error)
        routeTypes = ButtonGroup(top.findViewById(R.id.map_route_types_list_cont))
        alternatives = ButtonGroup(top.findViewById(R.id.map_route_alternatives_cont))
        tvDistance = sheet.findViewById(R.id.route_length)
        tvTime = sheet.findViewById(R.id.route_time)
        sheet.findViewById<View>(R.id.start).visibility = View.GONE
        // the profile, elevations, surfaces, road classes and instructions: this screen fills none of them
        for (id in intArrayOf(R.id.profile, R.id.xy_scale, R.id.frag_surface_type, R.id.frag_road_class_distr, R.id.instructions)) {
            // Each id must exist in the sheet: findViewById returns null for a missing one, and
            // setting its visibility then throws.
            sheet.findViewById<View>(id).visibility = View.GONE
        }
        (sheet.findViewById<View>(R.id.elev_min).parent as View).visibility = View.GONE

        // Observers end with the view; a new view's observers at once receive the latest values
        // the view model holds.
        viewModel.errorMessage.observe(viewLifecycleOwner) { tvError.setStringOrHide(it) }
        // Publishing types starts the first calculation, since renderRouteTypes calls calculate
        // while no route exists.
        viewModel.routeTypes.observe(viewLifecycleOwner) { renderRouteTypes(it) }
        viewModel.alternativeCount.observe(viewLifecycleOwner) { renderAlternatives(it) }
        viewModel.routeResult.observe(viewLifecycleOwner) { rr ->
            val ctx = context ?: return@observe
            tvDistance.text = UnitFormatter.formatDistanceDefault(rr.routeInfo.totalDistance, formatter).formatWithValue(ctx)
            tvTime.text = UnitFormatter.formatDuration(rr.routeInfo.time, formatter).formatWithValue(ctx)
        }
        // routeReady turns false when a calculation starts and true only on success, so after an
        // error or an empty result both groups keep isEnabled false.
        viewModel.routeReady.observe(viewLifecycleOwner) { ready ->
            routeTypes.isEnabled = ready
            alternatives.isEnabled = ready
            // a route to save: the host's confirm action shows
            (activity as? ExitConfirmActivity)?.setDirty(ready)
        }
        viewModel.loadDefaults(requireContext())
        return root
    }

    private fun calculate() {
        val s = startPoint ?: return
        val e = endPoint ?: return
        viewModel.calculateRoute(requireContext(), s, e)
    }

    /**
     * Rebuilds every button on each call, selecting the one equal to viewModel.routeType;
     * RouteType is a data class, so equality compares id and label.
     */
    private fun renderRouteTypes(types: List<RouteType>) {
        val ctx = context ?: return
        routeTypes.clear()
        for (rt in types) {
            routeTypes.add(RouteDialogs.createButton(ctx, rt.label, routeTypes.container).apply {
                isSelected = viewModel.routeType == rt
                setOnClickListener {
                    if (viewModel.routeType != rt) {
                        viewModel.selectRouteType(rt)
                        renderRouteTypes(types)
                        calculate()
                    }
                }
            })
        }
        // Runs only while no route exists, so types re-delivered to a recreated view start no
        // second request.
        if (viewModel.routeResult.value == null) calculate()
    }

    private fun renderAlternatives(count: Int) {
        val ctx = context ?: return
        // A count of 0 or 1 hides the row; a count of 3 shows buttons 1, 2, 3 for indexes 0 to 2,
        // with the selected one bold.
        alternatives.container.visibility = if (count > 1) View.VISIBLE else View.GONE
        alternatives.clear()
        for (i in 0 until count) {
            alternatives.add(RouteDialogs.createButton(ctx, (i + 1).toString(), alternatives.container).apply {
                isSelected = viewModel.selectedAlternative.value == i
                typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                setOnClickListener {
                    viewModel.selectAlternative(i)
                    renderAlternatives(count)
                }
            })
        }
    }

    /** Saves the chosen route (named after its end points, or a unique "Route" name) and closes the screen. */
    fun onActionConfirmed() {
        val rr = viewModel.routeResult.value ?: return
        val act = requireActivity()
        val db = RouteDatabase.getOrCompute(act)
        val startName = startPoint?.getExtra("name")
        val endName = endPoint?.getExtra("name")
        // Both ends need a name extra for the from-to label, else uniqueRouteName derives one from
        // the route string. The label is set on the RouteResult the view model holds.
        rr.routeInfo.label = if (startName != null && endName != null) {
            getString(RouteNameRes.route_from_to, startName, endName)
        } else db.uniqueRouteName(getString(StringRes.route))
        CoroutineScope(Dispatchers.Main).launch {
            val routeId = withContext(Dispatchers.IO) { db.insertFullRoute(rr) }
            // On -1 the screen stays open. Any other id marks the route list to reload on resume
            // and returns RESULT_OK with the id as "_id".
            if (routeId != -1L) {
                RouteListFragment.setReloadOnResume(true)
                act.setResult(Activity.RESULT_OK, act.intent.putExtra("_id", routeId))
                act.finish()
            }
        }
    }
}
