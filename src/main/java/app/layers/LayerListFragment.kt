/*
 * Shows a layer tree in a RecyclerView, building the adapter off the main thread and keeping
 * scroll and collapse state between visits. onCreate binds the host activity as map callback and
 * opens a private preferences file. onCreateView inflates the views, then starts a coroutine. The
 * coroutine calls createAdapter on Dispatchers.Default, re-collapses nodes by their saved
 * flat-list index, attaches the adapter, restores the scroll position and calls onLayersLoaded.
 * onPause writes the collapsed indices and the first visible position back under the two keys
 * passed to the constructor.
 */
package app.layers

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.LayerDatabase.LayerInfo
import com.miberen.mapapp.PrefsHelper
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapViewManager
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.ui.TreeListAdapter
import com.miberen.mapapp.ui.TreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The two key names let each subclass keep its own scroll and collapse state inside the shared
 * dlg_toggle_layers preferences file.
 */
abstract class LayerListFragment protected constructor(
    pkeyScrollPosition: String,
    pkeyCollapsedStates: String
) : Fragment() {

    private val scrollPositionKey = pkeyScrollPosition
    private val collapsedStatesKey = pkeyCollapsedStates

    /**
     * These lateinit views are assigned in onCreateView, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var layersDescription: TextView

    protected lateinit var recyclerView: RecyclerView
    
    protected lateinit var mapActivity: TileMapActivity

    protected lateinit var callback: MapViewManager

    private lateinit var progressContainer: View
    private lateinit var tvEmpty: TextView
    private lateinit var preferences: SharedPreferences

    /**
     * Stays null until the loading coroutine finishes, and onPause skips saving collapsed state
     * while it is null.
     */
    protected var adapter: TreeListAdapter? = null

    /**
     * Moves the layers matching [criteriaFun] out of [layers] and returns tree items for them.
     */
    protected fun extractMatchingLayers(
        layers: MutableList<LayerInfo>,
        criteriaFun: (LayerInfo) -> Boolean
    ): List<TreeNode> {
        val matchingLayers = ArrayList<LayerInfo>()
        val layerItems = ArrayList<TreeNode>()
        // Matches are gathered first and removed after the loop, because removing from layers
        // while iterating over it would throw ConcurrentModificationException.
        for (layer in layers) {
            if (criteriaFun(layer)) {
                matchingLayers.add(layer)
                // Leaf nodes come from the subclass's createLayerItem and keep the input order.
                layerItems.add(createLayerItem(layer))
            }
        }
        layers.removeAll(matchingLayers)
        return layerItems
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().let {
            // Any host other than TileMapActivity throws ClassCastException here; the same
            // activity object also serves as callback.
            mapActivity = it as TileMapActivity
            callback = mapActivity
            // Every subclass shares this preference file, and the constructor keys keep their
            // entries apart.
            preferences = it.getSharedPreferences("dlg_toggle_layers", Context.MODE_PRIVATE)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.layoutLayerList, container, false)
        val ctx = requireContext()

        layersDescription = view.findViewById(ResourceIds.layersDescription)

        //recyclerView config
        recyclerView = view.findViewById(android.R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(ctx)

        progressContainer = view.findViewById(ResourceIds.progressContainer)
        tvEmpty = view.findViewById(android.R.id.empty)

        // The license is checked on the main thread before loading, and the result is passed
        // through createAdapter to the adapter.
        val isPro = AppHelper.checkLicense(requireActivity().application)

        CoroutineScope(Dispatchers.Main).launch {

            /**
             * 1. Create and fill adapter
             **/
            val newAdapter = withContext(Dispatchers.Default) {
                // This runs on a background dispatcher, so createAdapter must not touch views; the
                // code after withContext resumes on the main thread.
                createAdapter(ctx, isPro)
            }

            /**
             * 2. Apply collapsed states to nodes we know the new adapter contains
             **/
            val collapsed = PrefsHelper.getIntegerSet(preferences, collapsedStatesKey)

            // Collapsed state is keyed by flat-list index, not by node id, so it only restores the
            // right nodes when the tree has the same shape as when it was saved.
            val flatList = newAdapter.flatList
            for (i in flatList.indices) {
                if (collapsed.contains(i)) {
                    // This step only collapses nodes, and any index not in the set keeps its
                    // default expansion.
                    flatList[i].isExpanded = false
                }
            }

            /**
             * 3. Once all data and state is prepared, assign the adapter to the view
             **/
            recyclerView.adapter = newAdapter
            // The field is set only at this point, so an onPause before it saves no collapsed set.
            adapter = newAdapter

            /**
             * 4. Finally update UI visibility and scroll position.
             **/
            tvEmpty.visibility = if (newAdapter.itemCount > 0) View.GONE else View.VISIBLE
            // The progress indicator is hidden even for an empty list, in which case tvEmpty shows
            // instead.
            progressContainer.visibility = View.GONE

            // -1 means no position has been saved yet.
            val pos = preferences.getInt(scrollPositionKey, -1)
            if (pos != -1) {
                recyclerView.scrollToPosition(pos)  // instant jump, no animation
            }

            onLayersLoaded()
        }
        return view
    }

    override fun onPause() {
        val editor = preferences.edit()

        adapter?.let { currentAdapter ->
            val flatList = currentAdapter.flatList
            val collapsedIndices = HashSet<Int>()
            for (i in flatList.indices) {
                // For example, a flat list whose items 0 and 4 are collapsed saves {0, 4}.
                if (!flatList[i].isExpanded) {
                    collapsedIndices += i
                }
            }
            PrefsHelper.putIntegerSet(editor, collapsedStatesKey, collapsedIndices)
        }

        val manager = recyclerView.layoutManager as LinearLayoutManager
        // Returns RecyclerView.NO_POSITION (-1) when no item is visible, which onCreateView reads
        // back as no saved position.
        val pos = manager.findFirstVisibleItemPosition()

        editor.putInt(scrollPositionKey, pos)
        // apply() writes both values in one asynchronous commit.
        editor.apply()

        super.onPause()
    }

    /**
     * Optional hook for subclasses to perform UI updates or other actions
     * after the layer list has been loaded and the adapter has been assigned.
     */
    protected open fun onLayersLoaded() {
    }

    /**
     * Subclasses may override this to return a LayerListAdapter subclass with custom group icons
     * or colours.
     */
    protected open fun createDefaultAdapter(
        ctx: Context,
        inflater: LayoutInflater,
        topGroups: MutableList<TreeNode>,
        isPro: Boolean
    ) =
        LayerListAdapter(ctx, inflater, topGroups, isPro)

    /**
     * LayerTreeFragment lists whatever is left in layers after this call as a separate group, so
     * layers moved out here (as extractMatchingLayers does) are not listed twice.
     */
    protected abstract fun buildTopGroups(ctx: Context, layers: MutableList<LayerInfo>): List<TreeNode>

    /**
     * Called on the background thread while createAdapter builds the tree.
     */
    protected abstract fun createLayerItem(layer: LayerInfo): TreeNode

    /**
     * Called on Dispatchers.Default from onCreateView, and the returned adapter is attached on the
     * main thread.
     */
    protected abstract fun createAdapter(ctx: Context, isPro: Boolean): TreeListAdapter

    companion object
}
