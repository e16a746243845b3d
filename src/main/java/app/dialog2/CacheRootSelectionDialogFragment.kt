/*
 * Lets the user pick a storage folder for cached data and hands the chosen File to the hosting
 * activity through FolderSelectListener. Arguments decide three things: whether the dialog can be
 * cancelled, whether the list is shown or the first location is taken at once, and whether the
 * active location may be picked again. The location list is loaded on the IO dispatcher and then
 * shown on the main thread through CacheRootAdapter. A click then delivers the item, rejects it,
 * or parks it in pendingItem until confirmPendingSelection is called.
 */
package app.dialog2

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CacheRoots
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import res.Strings

import app.geo.Logger
import app.geo.UnitFormatter

import java.io.File

class CacheRootSelectionDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    companion object {
        /**
         * Request code passed to AppHelper.requestWriteStoragePermission when a non-removable
         * location is clicked.
         */
        private const val REQUEST_CODE_NECESSARY_WRITE_PERMISSION = 17
    }

    /**
     * Set only when the list is displayed; stays null when the first location is picked
     * automatically, and then onItemClick does nothing.
     */
    private var adapter: CacheRootAdapter? = null

    /**
     * When false (the default) and locations exist, the list is skipped and the first location is
     * delivered at once.
     */
    private var showNoAutomatic: Boolean = false

    /** Absolute path of the data root folder, handed to the cache root loader */
    private var rootPath: String? = null

    /** Whether the user may pick the currently active cache root as target */
    private var allowSelectCurrent: Boolean = true

    /**
     * Item that was clicked while the permission request returned false; it is never cleared here,
     * so a later confirm delivers the last parked item.
     */
    private var pendingItem: CacheRoots.CacheRootItem? = null

    interface FolderSelectListener {
        fun folderSelected(folder: File)
    }

    /**
     * Delivers only to an activity that implements FolderSelectListener; with any other host
     * nothing is reported and the dialog stays open.
     */
    private fun notifyFolderSelected(item: CacheRoots.CacheRootItem) {
        when (activity) {
            is FolderSelectListener -> {
                (activity as FolderSelectListener).folderSelected(item.file)
                dialog?.dismiss()
            }
        }
    }

    /**
     * Does nothing if no item was parked by onItemClick.
     */
    fun confirmPendingSelection() {
        pendingItem?.let {
            notifyFolderSelected(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        // Cancelable only with an explicit "cancel"=true argument; no arguments or a missing key
        // make the dialog non-cancelable.
        isCancelable = args != null && args.containsKey("cancel") && args.getBoolean("cancel", false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)

        dlg.setTitle(StringRes.selectCacheRoot)

        return dlg
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        arguments?.let {
            if (it.containsKey("show_no_automatic")) {
                showNoAutomatic = it.getBoolean("show_no_automatic", false)
            }
            if (it.containsKey("allow_select_current")) {
                allowSelectCurrent = it.getBoolean("allow_select_current", true)
            }
        }

        val ctx = context

        val root = inflater.inflate(LayoutIds.cacheRootSelection, container, false)

        try {
            // ctx!! throws if the fragment is detached; the catch below only logs it, and the
            // inflated but unfilled layout is still returned.
            rootPath = AppHelper.getDataRootDir(ctx!!).absolutePath

            val pbLoading = root.findViewById<ProgressBar>(ResourceIds.pbLoading1)
            val lv = root.findViewById<ListView>(android.R.id.list)

            // The storage scan runs off the main thread; the views are touched only after
            // withContext returns on Main.
            CoroutineScope(Dispatchers.Main).launch {
                val list = withContext(Dispatchers.IO) {
                    CacheRoots.listStorageLocations(ctx, rootPath)
                }

                when {
                    // Empty result: only a toast is shown, the progress bar stays visible and the
                    // list stays empty.
                    list.isEmpty() -> {
                        Toast.makeText(ctx, Strings.noCacheRoots, Toast.LENGTH_SHORT).show()
                    }
                    showNoAutomatic || list.isEmpty() -> {
                        adapter = CacheRootAdapter(ctx, inflater, list)
                        lv.adapter = adapter
                        pbLoading.visibility = View.GONE
                    }
                    else -> {
                        // Example: showNoAutomatic false and two locations found, so the first one
                        // is sent to the activity and the dialog is dismissed before the user sees
                        // the list.
                        notifyFolderSelected(list.first())
                    }
                }
                // The listener is set in every branch, but clicks only take effect once adapter is
                // non-null.
                lv.choiceMode = ListView.CHOICE_MODE_SINGLE
                lv.onItemClickListener = this@CacheRootSelectionDialogFragment
            }

        } catch (e: Exception) {
            Logger.logException(e)
        }
        return root
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        adapter?.getItem(position)?.let { item ->
            if (!allowSelectCurrent && item.isSelected()) {
                Toast.makeText(context, "This location is currently set", Toast.LENGTH_SHORT).show()
                return
            }
            // Removable locations skip the permission request. For the others, a false return
            // parks the item instead of delivering it.
            if (!item.isRemovable()) {
                val requested = AppHelper.requestWriteStoragePermission(
                    requireActivity(),
                    childFragmentManager,
                    REQUEST_CODE_NECESSARY_WRITE_PERMISSION
                )
                if (!requested) {
                    pendingItem = item
                    return
                }
            }
            notifyFolderSelected(item)
        }
    }

    private class CacheRootAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        extDirs: ArrayList<CacheRoots.CacheRootItem>
    ) : ArrayAdapter<CacheRoots.CacheRootItem>(
        context,
        LayoutIds.cacheRootItem,
        extDirs
    ) {

        /**
         * View-holder recycling: a new row is inflated once and its ViewHolder stored in the tag,
         * and recycled rows get their holder back from that tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val viewHolder: ViewHolder

            if (null == convertView) {
                view = inflater.inflate(LayoutIds.cacheRootItem, parent, false)
                viewHolder = ViewHolder(view)
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = view.tag as ViewHolder
            }

            getItem(position)!!.let { rootItem ->
                viewHolder.tvName.text = rootItem.label
                viewHolder.tvSize.text = UnitFormatter.formatByteSize(context, rootItem.availableBytes)
                viewHolder.pathView.text = rootItem.file.absolutePath
                when {
                    // The label must be hidden again in the else branch, because a recycled row
                    // may still show it from an earlier item.
                    rootItem.isSelected() -> {
                        viewHolder.optionalView.setText(StringRes.currentLabel)
                        viewHolder.optionalView.visibility = View.VISIBLE
                    }
                    else -> {
                        viewHolder.optionalView.visibility = View.GONE
                    }
                }
            }

            return view
        }

        /**
         * Caches the four lookups so findViewById runs only once per inflated row.
         */
        private class ViewHolder(view: View) {

            val tvName = view.findViewById<TextView>(ResourceIds.name)
            val tvSize = view.findViewById<TextView>(ResourceIds.tvSize)
            val pathView = view.findViewById<TextView>(ResourceIds.pathView)
            val optionalView= view.findViewById<TextView>(ResourceIds.optionalView)
        }
    }
}
