/*
 * Base for route detail screens that share one layout, made of a distribution bar above a list.
 * The route data comes from a view model scoped to the activity, so every subclass reads the same
 * route. Views are looked up and the grid is set up before the subclass's loadData runs.
 */
package com.miberen.mapapp.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.views.TypeDistributionPathView
import res.BoolRes
import route.RouteDetailsViewModel

abstract class AbstractRouteDetailsFragment : Fragment() {
    val viewModel: RouteDetailsViewModel by activityViewModels()

    /**
     * Method to override for loading the data to display.
     */
    abstract fun loadData()

    protected lateinit var typeDistView: TypeDistributionPathView
    protected lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(LayoutIds.fragment_surface_type_details, container, false)
        typeDistView = root.findViewById(ViewIds.surface_type_num_bar)
        recyclerView = root.findViewById(ViewIds.recycler_view_list)
        // For example, a landscape device gets 2 grid columns and portrait gets 1.
        val columns = if (resources.getBoolean(BoolRes.landscape)) 2 else 1
        recyclerView.layoutManager = object : GridLayoutManager(context, columns) {}
        // Called only after both lateinit views are assigned. Calling it earlier would make
        // subclass access throw UninitializedPropertyAccessException.
        loadData()
        return root
    }
}
