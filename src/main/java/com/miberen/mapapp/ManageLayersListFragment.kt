/*
 * Shows map layers read from LayerDatabase, optionally narrowed by a FilterConfig, and passes row
 * taps on to the host activity. FilterConfig turns its three flags into a selection string plus
 * arguments. It is kept across recreation as a Parcel and across fragment destruction as JSON in
 * activity preferences under "mglrs_fc". refreshLayers reads layers on the IO dispatcher, then on
 * the main thread either installs a new LayerAdapter or updates one row of the current adapter.
 * The adapter highlights the row whose id equals the fragment's selectedLayerId. onViewCreated
 * must run before refreshLayers, because it assigns the views and layerManager that refreshLayers
 * uses.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.LayerDatabase
import app.geo.Logger
import app.geo.setStringOrHide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import com.miberen.mapapp.StringHelper

/**
 * Lists the built-in and user-defined layers.
 */
class ManageLayersListFragment : Fragment() {

    /**
     * Holds additional filter settings - like show only hidden or overlay...etc.
     */
    class FilterConfig() : Parcelable {
        /**
         * The three flags are written and read in this same order by writeToParcel, the Parcel
         * constructor and the JSON methods.
         */
        private var overlays: Boolean = false
        private var hiddenLayers: Boolean = false
        private var builtinLayers: Boolean = false
        /**
         * Filled only by buildSelection; it is neither parcelled nor stored as JSON, so it is
         * rebuilt on the next buildSelection call.
         */
        private var selectionArgs: ArrayList<String>? = null

        /**
         * Each flag is written as 1 or 0, in the order the Parcel constructor reads them back.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (overlays) 1 else 0)
            dest.writeInt(if (hiddenLayers) 1 else 0)
            dest.writeInt(if (builtinLayers) 1 else 0)
        }

        override fun describeContents(): Int = 0

        /**
         * Reads the flags in writeToParcel's order; any int above zero counts as true.
         */
        private constructor(parcel: Parcel) : this() {
            overlays = parcel.readInt() > 0
            hiddenLayers = parcel.readInt() > 0
            builtinLayers = parcel.readInt() > 0
        }

        /**
         * Returns null when no flag is set, meaning no filter. It also replaces selectionArgs as a
         * side effect, so call this before getSelectionArgs(). Example: overlays and builtin set
         * gives "overlay!=? AND user_defined=?" with args ["0", "0"].
         */
        fun buildSelection(): String? {
            if (!overlays && !hiddenLayers && !builtinLayers) {
                return null
            }

            // Each set flag adds one condition joined with " AND " and one "0" argument, so the
            // placeholder count matches the argument count. Example: only hiddenLayers set gives
            // "hidden!=?" with ["0"].
            val _selectionArgs = ArrayList<String>()
            selectionArgs = _selectionArgs
            val sb = StringBuilder()
            if (overlays) {
                sb.append("overlay!=?")
                _selectionArgs.add("0")
            }
            if (hiddenLayers) {
                if (sb.isNotEmpty()) sb.append(" AND ")
                sb.append("hidden!=?")
                _selectionArgs.add("0")
            }
            if (builtinLayers) {
                if (sb.isNotEmpty()) sb.append(" AND ")
                sb.append("user_defined=?")
                _selectionArgs.add("0")
            }
            return sb.toString()
        }

        /**
         * Returns the arguments from the latest buildSelection call, or null if it never built any
         * or built an empty list.
         */
        fun getSelectionArgs(): Array<String>? {
            return if (selectionArgs?.isEmpty() == true) null else selectionArgs?.toTypedArray()
        }

        /**
         * Joins the names of the set flags with "/" in the order overlays, hidden, builtin, then
         * prefixes the filterPrefix string plus ": ". Example: overlays and builtin give prefix,
         * ": ", the overlays string, "/", then the builtinLayers string.
         */
        fun getLabel(ctx: Context?): String {
            if (!isActive()) {
                return ctx!!.getString(R.string.noFilter)
            }
            val sb = StringBuilder()
            if (overlays) {
                if (sb.isNotEmpty()) {
                    sb.append("/")
                }
                sb.append(ctx!!.getString(R.string.overlays))
            }
            if (hiddenLayers) {
                if (sb.isNotEmpty()) {
                    sb.append("/")
                }
                sb.append(ctx!!.getString(R.string.hiddenLayers))
            }
            if (builtinLayers) {
                if (sb.isNotEmpty()) {
                    sb.append("/")
                }
                sb.append(ctx!!.getString(R.string.builtinLayers))
            }

            if (sb.isNotEmpty()) {
                sb.insert(0, StringHelper.getStringWithSuffix(ctx, R.string.filterPrefix, ": "))
            }

            return sb.toString()
        }

        /**
         * Delegates to buildSelection, so it also replaces selectionArgs as a side effect.
         */
        fun isActive(): Boolean {
            return buildSelection() != null
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<FilterConfig> = object : Parcelable.Creator<FilterConfig> {
                override fun createFromParcel(parcel: Parcel): FilterConfig {
                    return FilterConfig(parcel)
                }

                override fun newArray(size: Int): Array<FilterConfig?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Null input gives null. A missing key leaves that flag false, and malformed JSON or a
             * non-boolean value throws JSONException, which callers catch.
             */
            fun fromJson(json: String?): FilterConfig? {
                if (json == null) return null

                val jo = JSONObject(json)
                val fc = FilterConfig()
                if (jo.has("filteroverlays")) {
                    fc.setOverlays(jo.getBoolean("filteroverlays"))
                }
                if (jo.has("filterhiddenlayers")) {
                    fc.setHiddenLayers(jo.getBoolean("filterhiddenlayers"))
                }
                if (jo.has("filterBuiltinLayers")) {
                    fc.setBuiltinLayers(jo.getBoolean("filterBuiltinLayers"))
                }

                return fc
            }
        }

        fun setHiddenLayers(value: Boolean) {
            this.hiddenLayers = value
        }

        fun setBuiltinLayers(value: Boolean) {
            this.builtinLayers = value
        }

        fun setOverlays(value: Boolean) {
            this.overlays = value
        }

        fun getHiddenLayers(): Boolean = hiddenLayers

        fun getBuiltinLayers(): Boolean = builtinLayers

        fun getOverlays(): Boolean = overlays

        /**
         * Always writes all three keys, under the same names fromJson reads.
         */
        fun toJson(): String {
            val jo = JSONObject()
            jo.put("filteroverlays", overlays)
            jo.put("filterhiddenlayers", hiddenLayers)
            jo.put("filterBuiltinLayers", builtinLayers)
            return jo.toString()
        }
    }

    /**
     * Null means no filter. onViewCreated restores it from saved state or preferences.
     */
    private var filterConfig: FilterConfig? = null

    /**
     * Reloads the list at once. If the fragment has no context, refreshLayers returns without
     * loading.
     */
    fun setFilterConfig(filterConfig: FilterConfig) {
        this.filterConfig = filterConfig

        refreshLayers()
    }

    fun getFilterConfig(): FilterConfig? {
        return filterConfig
    }

    private lateinit var filterTV: TextView

    interface LayerSelectionListener {
        /**
         * The user has selected a layer.
         */
        fun onLayerSelected(layerId: Long)
    }

    private lateinit var tvEmpty: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var layerManager: LayerDatabase
    /**
     * A no-op default lets taps before attach or after detach go nowhere instead of to a stale
     * activity.
     */
    private var listener: LayerSelectionListener = NO_OP_LISTENER
    /**
     * -1 means no selection. The adapter compares each row's id with this value to choose the
     * highlight colours.
     */
    private var selectedLayerId: Long = -1

    /**
     * Bound to the main dispatcher, so code after each withContext(IO) block touches views on the
     * UI thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    companion object {
        private val NO_OP_LISTENER = object : LayerSelectionListener {
            override fun onLayerSelected(layerId: Long) {}
        }

    }

    /**
     * With the default -1, the whole list is reloaded under the current filter. With a layer id,
     * only that row in the existing adapter is refreshed.
     */
    fun refreshLayers(selectedLayerId: Long = -1) {
        // Returns silently when not attached, since the adapter needs a context.
        val ctx = context ?: return
        if (selectedLayerId == -1L) {
            // buildSelection must run before getSelectionArgs, because it fills the arguments that
            // call returns.
            val selection = filterConfig?.buildSelection()
            val selectionArgs = filterConfig?.getSelectionArgs()
            coroutineScope.launch {
                val layers = withContext(Dispatchers.IO) {
                    // Sorts lower user_defined values first, then by id within each group.
                    val sortOrder = "user_defined ASC, _id ASC"

                    // Without a filter, an empty selection and an empty argument array are passed.
                    layerManager.readLayers(selection ?: "", selectionArgs ?: emptyArray(), sortOrder)
                }

                // Every full reload builds a new adapter, so its positionById map starts empty and
                // fills as rows are bound.
                recyclerView.adapter = LayerAdapter(ctx, layers) { layerInfo ->
                    this@ManageLayersListFragment.selectedLayerId = layerInfo.id
                    listener.onLayerSelected(layerInfo.id)
                    // Redraws only the row found by position lookup, or every row when the lookup
                    // gives -1.
                    recyclerView.adapter?.let { adapter ->
                        val pos = (adapter as LayerAdapter).getPositionForId(selectedLayerId)
                        if (pos != -1) {
                            adapter.notifyItemChanged(pos)
                        } else {
                            adapter.notifyDataSetChanged()
                        }
                    }
                }

                // The empty-state view shows only when the query returned no layers.
                tvEmpty.visibility = if (layers.isEmpty()) View.VISIBLE else View.GONE
            }
        } else {
            // A null result from getLayerById is ignored. updateLayer also ignores a layer that is
            // not in the list or not yet bound.
            coroutineScope.launch {
                val changedLayer = withContext(Dispatchers.IO) {
                    layerManager.getLayerById(selectedLayerId)
                }
                changedLayer?.let {
                    recyclerView.adapter?.let { adapter ->
                        (adapter as LayerAdapter).updateLayer(it)
                    }
                }
            }
        }
    }

    /**
     * The host activity must implement LayerSelectionListener, or attaching throws
     * IllegalStateException.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is LayerSelectionListener) {
            listener = activity
        } else {
            throw IllegalStateException("Activity must implement fragment's callbacks.")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.manage_layers_list, container, false)
    }

    /**
     * The filter is stored in activity preferences only while it is active. A filter turned off
     * removes the saved value, so onViewCreated does not read an old one back.
     */
    override fun onDestroy() {
        // With no filterConfig, preferences are neither written nor cleared.
        filterConfig?.let { fc ->
            if (fc.isActive()) {
                try {
                    val activity: Activity = requireActivity()
                    val prefs = activity.getPreferences(Activity.MODE_PRIVATE)
                    val edit = prefs.edit()

                    edit.putString("mglrs_fc", fc.toJson())

                    edit.apply()
                } catch (e: JSONException) {
                    Logger.logException(e)
                }
            } else {
                requireActivity().getPreferences(Activity.MODE_PRIVATE).edit().remove("mglrs_fc").apply()
            }
        }

        super.onDestroy()
    }

    /**
     * Drops the reference to the activity, so later taps reach the no-op listener.
     */
    override fun onDetach() {
        super.onDetach()
        listener = NO_OP_LISTENER
    }

    override fun onResume() {
        super.onResume()

        // A full reload runs first. After 300 ms the remembered selection is refreshed
        // individually, once the full load has probably replaced the adapter; it stays selected.
        refreshLayers()
        // Copied now so the delayed call refreshes the layer selected at resume time, even if the
        // field changes within the 300 ms.
        val slId = selectedLayerId
        if (slId != -1L) {
            recyclerView.postDelayed({
                refreshLayers(slId)
            }, 300)
        }
    }

    /**
     * Stored under "filter", which onViewCreated reads back before it falls back to preferences.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        filterConfig?.let { outState.putParcelable("filter", it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = requireContext()

        filterTV = view.findViewById(R.id.filter_conf)
        tvEmpty = view.findViewById(R.id.empty)
        recyclerView = view.findViewById(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL))

        // Saved instance state takes precedence, and preferences are read only when no filter came
        // from it.
        if (savedInstanceState != null && savedInstanceState.containsKey("filter")) {
            filterConfig = savedInstanceState.getParcelable<Parcelable>("filter") as FilterConfig
        }
        if (filterConfig == null) {
            activity?.getPreferences(Activity.MODE_PRIVATE)?.let { prefs ->
                if (prefs.contains("mglrs_fc")) {
                    try {
                        filterConfig = FilterConfig.fromJson(prefs.getString("mglrs_fc", null))
                    } catch (e: JSONException) {
                        Logger.logException(e)
                    }
                }
            }
        }

        // The label is visible only for an active filter. With no filterConfig, filterTV keeps its
        // layout default.
        filterConfig?.let { fc ->
            filterTV.visibility = if (fc.isActive()) View.VISIBLE else View.GONE
            filterTV.text = fc.getLabel(activity)
        }

        // Assigned last in view setup, and onResume's refreshLayers uses it after this point.
        layerManager = LayerDatabase.getInstance(ctx)
    }

    /**
     * Caches the four text views of one row, so bind does not look them up again.
     */
    private class LayerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameView: TextView = itemView.findViewById(R.id.name)
        private val detailView: TextView = itemView.findViewById(R.id.details)
        private val typeView: TextView = itemView.findViewById(R.id.layer_type)
        private val statusView: TextView = itemView.findViewById(R.id.layer_status)

        fun getNameView(): TextView {
            return nameView
        }

        fun getTypeView(): TextView {
            return typeView
        }

        fun getStatusView(): TextView {
            return statusView
        }

        fun getDetailView(): TextView {
            return detailView
        }
    }

    /**
     * Inner so that bind can read the fragment's selectedLayerId. Rows are bound from mapLayers,
     * which updateLayer changes in place.
     */
    private inner class LayerAdapter(
        private val ctx: Context,
        private val mapLayers: ArrayList<LayerDatabase.LayerInfo>,
        private val clickCB: (LayerDatabase.LayerInfo) -> Unit
    ) : RecyclerView.Adapter<LayerViewHolder>() {
        private val inflater = LayoutInflater.from(ctx)

        /**
         * Drawable and colours are resolved once per adapter, not for each bound row.
         */
        private val iconDrawable = ContextCompat.getDrawable(ctx, R.drawable.ic_layer)
        private val normalBackgroundColor =
            ContextCompat.getColor(ctx, R.color.normalBackground)
        private val selectedBackgroundColor =
            ContextCompat.getColor(ctx, R.color.selectedBackground)
        private val textColor =
            ContextCompat.getColor(ctx, R.color.textColor)
        private val selectedTextColor =
            ContextCompat.getColor(ctx, R.color.selectedText)

        /**
         * Utility map to be able to get the list position for a given layer ID.
         */
        private val positionById = HashMap<Long, Int>()

        /**
         * Linear search of the list by id; -1 when absent.
         */
        private fun indexOfLayer(layerId: Long): Int {
            for ((i, value) in mapLayers.withIndex()) {
                if (value.id == layerId) return i
            }
            return -1
        }

        /**
         * Knows only rows bound so far, so a layer that has not yet been on screen gives -1.
         */
        fun getPositionForId(layerId: Long): Int {
            return if (!positionById.containsKey(layerId)) {
                -1
            } else {
                positionById[layerId] ?: -1
            }
        }

        /**
         * Records the row's position, then colours the text and background by selection. Example:
         * with selectedLayerId 7, only the row whose layer id is 7 gets selectedTextColor and
         * selectedBackgroundColor.
         */
        fun bind(holder: LayerViewHolder, i: Int) {
            val layerInfo = mapLayers[i]
            positionById[layerInfo.id] = i
            val isSelected = selectedLayerId == layerInfo.id
            val selTxtColor = if (isSelected) selectedTextColor else textColor

            with(holder) {
                getNameView().text = layerInfo.label
                getNameView().setTextColor(selTxtColor)
                // Hidden layers show the layer icon before the name. Otherwise the drawables are
                // cleared, because a recycled view may still carry one.
                if (layerInfo.hidden) {
                    getNameView().setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null)
                    getNameView().compoundDrawablePadding = ctx.resources.getDimensionPixelSize(R.dimen.iconPadding)
                } else {
                    getNameView().setCompoundDrawables(null, null, null, null)
                }


                getDetailView().setStringOrHide(layerInfo.description)
                getDetailView().setTextColor(selTxtColor)

                // Covers the three layer types. The combined type shows both labels joined with "
                // & ".
                val layerType = when (layerInfo.layerType) {
                    TiledMapLayer.LayerType.BaseLayer -> ctx.getString(R.string.baseLayer)
                    TiledMapLayer.LayerType.Overlay -> ctx.getString(R.string.overlay)
                    TiledMapLayer.LayerType.BaseLayerAndOverlay -> "${ctx.getString(R.string.baseLayer)} & ${
                        ctx.getString(
                            R.string.overlay
                        )
                    }"
                }
                getTypeView().text = layerType
                getTypeView().setTextColor(selTxtColor)

                val isUserDefined = layerInfo.userDefined
                // Shows userDefined for user layers and builtinLayers for all others.
                getStatusView().setText(if (isUserDefined) R.string.userDefined else R.string.builtinLayers)
                getStatusView().setTextColor(selTxtColor)

                itemView.setBackgroundColor(if (isSelected) selectedBackgroundColor else normalBackgroundColor)
                // Reset on every bind, so a recycled view reports the layer it is now showing.
                itemView.setOnClickListener {
                    clickCB(layerInfo)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayerViewHolder {
            val view = inflater.inflate(R.layout.layer_item, parent, false)
            return LayerViewHolder(view)
        }

        /**
         * Replaces the entry found by id and redraws the row at its recorded position. Nothing
         * changes unless both lookups succeed.
         */
        fun updateLayer(layerInfo: LayerDatabase.LayerInfo) {
            val idx = indexOfLayer(layerInfo.id)
            val pos = getPositionForId(layerInfo.id)
            if (idx != -1 && pos != -1) {
                mapLayers[idx] = layerInfo
                notifyItemChanged(pos)
            }
        }

        override fun getItemCount(): Int {
            return mapLayers.size
        }

        override fun onBindViewHolder(holder: LayerViewHolder, position: Int) {
            bind(holder, position)
        }
    }
}
