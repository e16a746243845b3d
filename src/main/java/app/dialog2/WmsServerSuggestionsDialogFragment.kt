/*
 * Dialog that downloads a JSON index of WMS servers, lists them and lets the user pick one.
 * onCreateView inflates a ViewSwitcher: child 0 holds the list, and child 1 holds a details page
 * with a preview map. It then sets up the map and starts loadServerList. The fetch runs on the IO
 * dispatcher, and its result is applied on the main thread. Tapping an entry stores it in
 * selectedServer, fills in the details and shows child 1. The done button then hands that entry's
 * gcUrl to a host implementing WmsServerDialog.ServerPickListener.
 */
package app.dialog2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import app.geo.AppFiles
import app.geo.Logger
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.CM
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapWebApi
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.ViewIds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import geo2.BoundingBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import res.StringRes

/**
 * Shows WMS servers suggestions in a separate dialog and allows for user interaction.
 *
 */
class WmsServerSuggestionsDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    private lateinit var listView: ListView
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var tvCrs: TextView
    private lateinit var tvFormats: TextView

    private lateinit var mapFragment: TileMapPreviewFragment

    /**
     * Set only by onItemClick. While it is null, the done button does nothing.
     */
    private var selectedServer: ServerInfo? = null

    /**
     * Holder for one server entry; a field stays null when its key is absent from the JSON.
     */
    private class ServerInfo {
        var region: String? = null
        var area: String? = null
        var gcUrl: String? = null
        var title: String? = null
        var abstractText: String? = null
        var crs: String? = null
        var bbox: String? = null
        var formats: String? = null

        /**
         * Only entries with a non-blank title are added to the list, so listed items never reach
         * the empty fallback.
         */
        override fun toString(): String {
            return title ?: ""
        }
    }

    /**
     * The row layout id goes to the ArrayAdapter constructor, but getView inflates and fills the
     * rows itself.
     */
    private class ServerListAdapter(context: Context, private val inflater: LayoutInflater, servers: ArrayList<ServerInfo>) : ArrayAdapter<ServerInfo>(context, LayoutIds.list_item_wms_server, servers) {

        private class ViewHolder {
            lateinit var areaAndRegionView: TextView
            lateinit var titleView: TextView
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val viewHolder: ViewHolder

            // View-holder recycling: a new row caches its two TextViews in the tag, and a recycled
            // convertView reuses them, so findViewById runs once per row view.
            if (convertView == null) {
                v = inflater.inflate(LayoutIds.list_item_wms_server, parent, false)

                viewHolder = ViewHolder()

                viewHolder.areaAndRegionView = v.findViewById(ViewIds.tv_area_and_region)
                viewHolder.titleView = v.findViewById(ViewIds.tv_title)

                v.tag = viewHolder
            } else {
                v = convertView
                viewHolder = v.tag as ViewHolder
            }

            getItem(position)?.let {
                val areaAndRegionView = viewHolder.areaAndRegionView
                // The text starts with the region passed through CM.translate, and area follows
                // after a comma only when it is non-null. For example, region text "A" with area
                // "B" shows "A, B", and a null area shows just "A".
                val sb = StringBuilder(CM.translate(it.region))
                if (it.area != null) {
                    sb.append(", ").append(it.area)
                }
                areaAndRegionView.text = sb.toString()

                viewHolder.titleView.text = it.title
            }

            return v
        }
    }

    /**
     * On success servers is non-null, though possibly empty. On failure servers is null and error
     * holds the exception; loadServerList branches on servers being null.
     */
    private class WmsServerResult(val servers: ArrayList<ServerInfo>?) {
        var error: Throwable? = null
    }

    /**
     * Fetches the servers in a worker thread.
     *
     * @return Returns a '[WmsServerResult]' instance holding the parsed servers or
     * the error thrown during processing.
     */
    private fun fetchServers(): WmsServerResult {
        try {
            val al = AppFiles()
            // A null response body leaves the list empty rather than producing an error result.
            val data = al.fetch(MapWebApi.getSecondaryUrl(requireContext())).result
            val servers = ArrayList<ServerInfo>()

            if (data != null) {
                val json = JSONObject(data)
                // Expects a top-level array named wmsindex whose elements each wrap a server
                // object. A missing key or a wrong type throws and becomes an error result below.
                val wmsIndex = json.getJSONArray("wmsindex")
                val max = wmsIndex.length()
                for (i in 0 until max) {
                    // JSON null entries are skipped instead of failing the whole list.
                    if (!wmsIndex.isNull(i)) {
                        val o = wmsIndex.get(i) as JSONObject
                        val server = o.get("server") as JSONObject

                        val si = ServerInfo()
                        si.gcUrl = getJsonStringOrNull(server, "gcurl")
                        si.region = getJsonStringOrNull(server, "region")
                        si.area = getJsonStringOrNull(server, "area")
                        si.title = getJsonStringOrNull(server, "title")
                        si.abstractText = getJsonStringOrNull(server, "abstract")
                        si.crs = getJsonStringOrNull(server, "crs")
                        si.bbox = getJsonStringOrNull(server, "bbox")
                        si.formats = getJsonStringOrNull(server, "formats")

                        // A blank title such as "  " drops the entry.
                        if (!si.title.isNullOrBlank()) {
                            servers.add(si)
                        }
                    }
                }
            }

            return WmsServerResult(servers)
        } catch (e: Exception) {
            Logger.logException(e)
            // Returned instead of thrown, so the main-thread step can show the message in a
            // Snackbar.
            return WmsServerResult(null).also { it.error = e }
        }
    }

    private fun getJsonStringOrNull(json: JSONObject, name: String): String? {
        // The has check turns an absent key into null instead of the JSONException that getString
        // would throw.
        return if (json.has(name)) json.getString(name) else null
    }

    private fun showSearchPage(v: View) {
        // Child 0 of the switcher is the list page; child 1 is the server details page.
        viewSwitcher.displayedChild = 0
    }

    private fun onServerSelected(v: View) {
        // Acts only when a server was picked, it has a gcUrl and the host activity implements
        // ServerPickListener. Only then is the dialog dismissed.
        selectedServer?.gcUrl?.also { url ->
            val act = activity
            if (act is WmsServerDialog.ServerPickListener) {
                act.onServerPicked(url)
                dialog?.dismiss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Runs first because a window feature must be requested before the dialog's content view
        // is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        val view = inflater.inflate(LayoutIds.dlg_wms_server_suggestions, container, false)

        listView = view.findViewById(ViewIds.lv_server_list)
        viewSwitcher = view.findViewById(ViewIds.vs_show_search_or_server_info)

        view.findViewById<ImageView>(ViewIds.b_back_to_search).setOnClickListener { this.showSearchPage(it) }

        tvTitle = view.findViewById(ViewIds.tv_title)
        tvAbstract = view.findViewById(ViewIds.tv_abstract)
        tvCrs = view.findViewById(ViewIds.tv_crs)
        tvFormats = view.findViewById(ViewIds.tv_formats)

        view.findViewById<FloatingActionButton>(ViewIds.fab_done).setOnClickListener { this.onServerSelected(it) }

        // initialize the preview map
        mapFragment = childFragmentManager.findFragmentById(ViewIds.f_tile_map_preview) as TileMapPreviewFragment
        val ctx = requireContext()
        val db = LayerDatabase.getInstance(ctx)
        // The preview map starts at 0.0/0.0 with the loaded layer's minimum zoom, and its zoom and
        // manage buttons are hidden.
        val l = db.loadLayerWithFallback(ctx, -1L, true, null)
        val initConf = TileMapPreviewFragment.MapInitConfig(l!!, 0.0, 0.0, l.minZoomLevel, false, false, false)
        initConf.zoomControlsVisible = false
        initConf.manageButtonVisible = false

        mapFragment.applyInitConfig(ctx, initConf)

        // Single choice mode marks the tapped row, and this fragment receives the clicks in
        // onItemClick.
        listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        listView.onItemClickListener = this

        // Started last, so listView and viewSwitcher are assigned before the coroutine can touch
        // them.
        loadServerList()

        return view
    }

    /**
     * Loads the server list.
     */
    private fun loadServerList() {
        CoroutineScope(Dispatchers.IO).launch {
            val wmsServerResult = fetchServers()

            withContext(Dispatchers.Main) {
                // The fetch may finish after the fragment is detached or its view destroyed; the
                // result is then dropped instead of touching views that no longer exist.
                if (!isAdded || view == null) return@withContext
                wmsServerResult.servers?.also {
                    listView.adapter = ServerListAdapter(requireContext(), layoutInflater, it)
                } ?: run {
                    // Falls back to a generic string resource when the error has no message or no
                    // error was recorded.
                    val msg = wmsServerResult.error?.message ?: getString(StringRes.error_occurred)
                    Snackbar.make(viewSwitcher, msg, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Adapter items are ServerInfo objects, so the cast holds for every row.
        val server = listView.getItemAtPosition(position) as ServerInfo

        selectedServer = server

        tvTitle.text = server.title
        tvAbstract.text = server.abstractText
        tvCrs.text = server.crs
        tvFormats.text = server.formats

        // update the preview map ...
        server.bbox?.let {
            val bbox = BoundingBox.parse(it)
            mapFragment.zoomToBboxAnimated(bbox)
        }

        // Switches to the details page only after all the fields are filled.
        viewSwitcher.displayedChild = 1
    }

}
