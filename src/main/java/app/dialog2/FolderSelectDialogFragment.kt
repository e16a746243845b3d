/*
 * Lets the user pick a folder by browsing StoredItem lists supplied by a listener, and reports the
 * chosen ID on OK. onCreateView finds the listener, binds the views, and reads the start folder,
 * title and base path before showing the first list. Tapping an enabled item makes it the current
 * folder and shows its children; the back icon returns to the -1 level. folderId always holds the
 * folder that OK will confirm, and the path line shows the base path plus the current item's
 * label.
 */
package app.dialog2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.DrawableResIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import geo2.StoredItem

/**
 * App dialog to select a folder from a folder structure.
 *
 * @see StoredItem
 */
class FolderSelectDialogFragment : DialogFragment() {

    /**
     * Implemented by the hosting activity or the target fragment; the activity is checked first.
     */
    interface FolderSelectListener {

        /**
         * Called when the selected folder is confirmed.
         *
         * @param folderId The item ID of the selected element
         */
        fun onFolderConfirmed(folderId: Long)

        /**
         * Callback to get all available items at the given level.
         *
         * @param parentId The parent element
         * @return A list of all available items at the given level.
         */
        fun getItems(parentId: Long): List<StoredItem>
    }

    private lateinit var titleTV: TextView
    private lateinit var tvPath: TextView
    private lateinit var listview: ListView
    private lateinit var emptyTV: View
    private lateinit var adapter: FolderListAdapter
    private lateinit var iconView: View
    private lateinit var ivBack: ImageView

    /**
     * Resolved in onCreateView; when it is null, lists are never loaded and OK reports nothing but
     * still closes.
     */
    private var listener: FolderSelectListener? = null

    /**
     * -1 marks the top level, where the folder icon is hidden; it is the parent ID passed to
     * getItems when no start folder is given.
     */
    private var folderId: Long = -1L
    private var basePath: String? = null

    private fun findListener(): FolderSelectListener? {
        return when {
            activity is FolderSelectListener -> {
                activity as FolderSelectListener
            }
            targetFragment is FolderSelectListener -> {
                targetFragment as FolderSelectListener
            }
            else -> null
        }
    }

    /**
     * A new adapter is built on each call; without a listener, folderId and the icon change but
     * the previous list stays.
     */
    private fun showFolder(folderId: Long) {
        this.folderId = folderId
        iconView.visibility = if (folderId == -1L) View.GONE else View.VISIBLE
        listener?.getItems(folderId)?.let {
            adapter = FolderListAdapter(requireContext(), requireActivity().layoutInflater, LayoutIds.list_item_2, it)
            listview.adapter = adapter
            emptyTV.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Disabled items are shown but ignored on tap, so they can never become the confirmed folder.
     */
    private fun selectItem(item: StoredItem) {
        if (!item.enabled) return

        titleTV.text = item.label
        updatePath(item.label)
        showFolder(item.id)
    }

    /**
     * Click callback for the OK button.
     */
    private fun onConfirmClick(v: View) {
        listener?.onFolderConfirmed(folderId)
        dismiss()
    }

    /**
     * Click callback for the cancel button.
     */
    private fun onCancelClick(v: View) {
        dismiss()
    }

    /**
     * Click callback for the back icon.
     */
    private fun onBackClicked(v: View) {
        // Back always goes to the -1 level, not to the previous folder, and updatePath(null) hides
        // the back icon again.
        showFolder(-1)
        updatePath(null)
    }

    /**
     * On list item clicked, open the item if it is enabled.
     */
    private fun onListItemClicked(parent: AdapterView<*>, v: View, pos: Int, id: Long) {
        selectItem(adapter.getItem(pos) as StoredItem)
    }

    /**
     * Builds the path line: base path "Maps" with name "Trips" gives "Maps / Trips", a null name
     * gives "Maps", and no base path with "Trips" gives " / Trips". The back icon shows only while
     * a name is set.
     */
    private fun updatePath(name: String?) {
        val b = StringBuilder()
        basePath?.let {
            b.append(it)
        }
        name?.let {
            b.append(" / ")
            b.append(it)
        }
        tvPath.text = b.toString()
        ivBack.visibility = if (name == null) View.GONE else View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        listener = findListener()

        val v = inflater.inflate(LayoutIds.f_dlg_choose_folder, container, false)

        with(v) {
            findViewById<Button>(ResourceIds.bt_ok).setOnClickListener {
                onConfirmClick(it)
            }
            findViewById<Button>(ResourceIds.bt_cancel).setOnClickListener {
                onCancelClick(it)
            }

            titleTV = findViewById(ResourceIds.tv_path_name)
            tvPath = findViewById(ResourceIds.tv_path_info)
            ivBack = findViewById(ResourceIds.iv_back)
            ivBack.setOnClickListener(::onBackClicked)
            iconView = findViewById(ResourceIds.iv_icon)
            // folderId is still -1 here because arguments are read below; showFolder sets the icon
            // again once they are.
            iconView.visibility = if (folderId == -1L) View.GONE else View.VISIBLE

            listview = findViewById(android.R.id.list)
            emptyTV = findViewById(ResourceIds.tv_empty)
        }

        listview.setOnItemClickListener(::onListItemClicked)

        arguments?.let {
            // A "folderId" argument is the folder listed first, the one OK confirms until the user
            // navigates.
            if (it.containsKey("folderId")) {
                folderId = it.getLong("folderId")
            }
            if (it.containsKey("base_path_name")) {
                basePath = it.getString("base_path_name")
            }
            if (it.containsKey("title")) {
                titleTV.text = it.getString("title")
            }
        }

        showFolder(folderId)
        updatePath(null)

        return v
    }

    /**
     * Passes -1 as the layout resource because getView inflates layoutRes itself and never relies
     * on the base adapter's own view creation.
     */
    private class FolderListAdapter(
            ctx: Context,
            private val mInflater: LayoutInflater,
            private val layoutRes: Int,
            dbItems: List<StoredItem>) : ArrayAdapter<StoredItem>(ctx, -1, dbItems) {

        private class ViewHolder {
            lateinit var name: TextView
            lateinit var icon: ImageView
        }

        /**
         * Reuses a recycled row and its tagged ViewHolder to skip findViewById. Every row sets
         * both the icon and the enabled state, so a reused row never keeps the look of a previous
         * item.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val holder: ViewHolder

            if (convertView == null) {
                v = mInflater.inflate(layoutRes, parent, false)
                holder = ViewHolder()
                holder.icon = v.findViewById(ResourceIds.iv_icon)
                holder.name = v.findViewById(ResourceIds.tv_name)
                v.tag = holder
            } else {
                v = convertView
                holder = convertView.tag as ViewHolder
            }

            val item = getItem(position) as StoredItem

            holder.name.text = item.label

            if (item.enabled) {
                holder.icon.setImageResource(DrawableResIds.ic_folder)
                holder.icon.visibility = View.VISIBLE
                holder.name.isEnabled = true
            } else {
                holder.icon.visibility = View.GONE
                holder.name.isEnabled = false
            }

            return v
        }
    }

    companion object
}
