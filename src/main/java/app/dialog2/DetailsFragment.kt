/*
 * Shows a dialog fragment that lists the entries of a string map, passed as a serializable
 * argument, as label/value rows in a RecyclerView, plus an optional image loaded over HTTP. On
 * view creation the map is relabelled and sorted on a background dispatcher. Back on the main
 * thread, the adapter is attached and a ViewFlipper switches to its second child. An address line
 * is derived from the relabelled map and added as an extra row when it is not blank. If the map
 * has an "image" entry, the loading view is shown for it, and it hides itself again through
 * onError when loading fails.
 */
package app.dialog2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.DialogFragment
import app.geo.AddressFormatter
import app.geo.Logger
import com.miberen.mapapp.CommonUtils
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.view.HTTPLoadingImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment to display key/value combinations.
 */
class DetailsFragment : DialogFragment(), HTTPLoadingImageView.ErrorListener {

    /**
     * Null when the arguments lack "stringMap"; then no list is built and the flipper keeps its
     * first child.
     */
    private var stringMap: Map<String, String>? = null

    private lateinit var loadingView: HTTPLoadingImageView

    /**
     * Adapter to display entries in a [RecyclerView].
     */
    private class DetailsAdapter(
        private val inflater: LayoutInflater,
        private val sortedMap: Map<String, String>
    ) : RecyclerView.Adapter<DetailViewHolder>() {

        /**
         * Keys are snapshotted once so that positions map to keys in the sorted map's order; the
         * map must not change after construction.
         */
        private val keys = sortedMap.keys.toList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailViewHolder {
            val view = inflater.inflate(LayoutIds.detailsListItem, parent, false)
            return DetailViewHolder(view)
        }

        override fun getItemCount() = keys.size

        override fun onBindViewHolder(holder: DetailViewHolder, position: Int) {
            bindRow(holder, position)
        }

        private fun bindRow(holder: DetailViewHolder, position: Int) {
            val key = keys[position]
            // getValue cannot fail here, because every key came from the same map.
            val value = sortedMap.getValue(key)
            holder.titleView.text = key
            holder.valueView.text = value
        }
    }

    /**
     * Holder for a row-view.
     */
    private class DetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The `TextView` for the 'title'.
         */
        val titleView: TextView = itemView.findViewById(ResourceIds.tvTitle)

        /**
         * The `TextView` for the 'value'.
         */
        val valueView: TextView = itemView.findViewById(ResourceIds.tvValue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            if (bundle.containsKey("stringMap")) {
                @Suppress("UNCHECKED_CAST")
                stringMap = bundle.getSerializable("stringMap") as Map<String, String>
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.fragmentDetails, container, false)

        val ctx = requireContext()
        val flipper = view.findViewById<ViewFlipper>(ResourceIds.viewFlipper)
        loadingView = view.findViewById(ResourceIds.httpLoadingImageView)
        loadingView.setErrorListener(this)

        val list = view.findViewById<RecyclerView>(ResourceIds.recyclerView)
        list.layoutManager = LinearLayoutManager(ctx)

        stringMap?.let { map ->
            CoroutineScope(Dispatchers.Main).launch {
                val sortedMap = withContext(Dispatchers.Default) {
                    val localizedMap = HashMap<String, String>()
                    // Keys that format to the same label collide in localizedMap and the later one
                    // wins, so the row count can be lower than the map size.
                    map.keys.forEach { k ->
                        localizedMap[CommonUtils.formatLabel(k)] = localizeValue(map.getValue(k))
                    }

                    // Formats from the relabelled map, not from the raw arguments.
                    val formatted = AddressFormatter.format(localizedMap)
                    if (!formatted.isBlank()) {
                        localizedMap[CommonUtils.formatLabel("address")] = formatted
                    }

                    // Sorted by the natural String order of the formatted labels, which fixes the
                    // row order in the list.
                    localizedMap.toSortedMap()
                }

                list.adapter = DetailsAdapter(LayoutInflater.from(ctx), sortedMap)
                // Switches to the flipper's second child once the sorted data is ready.
                flipper.displayedChild = 1
            }

            // Checked on the raw map, so the image load starts right away while the list is still
            // being built in the background.
            if (map.containsKey("image")) {
                loadingView.visibility = View.VISIBLE
                loadingView.setImageURL(map["image"])
            }
        }

        return view
    }

    override fun onError(errMsg: String) {
        Logger.logDebug(errMsg)
        loadingView.visibility = View.GONE
    }

    /**
     * If the value string is a reserved key it will get the localized version
     * of the string.
     *
     * @param v The value to resolve.
     * @return The resolved value.
     */
    private fun localizeValue(v: String): String {
        // For example, "yes" (3 chars) goes through formatLabel, while a 25-character string or
        // any value containing "addr" is shown as is.
        return if (!v.contains("addr") && v.length < 20) CommonUtils.formatLabel(v) else v
    }

    companion object {
    }
}
