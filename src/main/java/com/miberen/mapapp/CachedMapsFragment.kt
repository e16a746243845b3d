/*
 * Loads all stored bulk downloads off the main thread once the view exists, then shows each one as
 * a two-line row with its name and its layer, zoom range and tile progress. The preselected id
 * from the arguments scrolls the list to that row. A tap passes the row's id to the details
 * activity under "blk_id".
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import androidx.lifecycle.lifecycleScope
import app.bulkdownload.BulkDownloadStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The list of the stored bulk downloads, newest first, with the one given as "selected_blkDlId"
 * selected; a tap opens its details (coverage, restart of the missing tiles).
 */
class CachedMapsFragment : ListFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        setEmptyText(ctx.getString(R.string.no_offline_maps))
        // Falls back to -1 when there are no arguments or no id, and -1 then matches no row.
        val selectedId = arguments?.getLong("selected_blkDlId", -1L) ?: -1L
        // Tied to the view's lifecycle, so the query result is dropped if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch {
            val downloads = withContext(Dispatchers.IO) {
                // A null result becomes an empty list, which shows the empty text.
                BulkDownloadStore.getInstance(ctx).queryAll(null, null) ?: arrayListOf()
            }
            listAdapter = object : ArrayAdapter<BulkDownloadStore.BulkDownload>(
                ctx, android.R.layout.simple_list_item_2, android.R.id.text1, downloads
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val v = super.getView(position, convertView, parent)
                    val bd = getItem(position)!!
                    v.findViewById<TextView>(android.R.id.text1).text = bd.name
                    v.findViewById<TextView>(android.R.id.text2).text =
                        "${bd.tcName} (${bd.fromZoom} - ${bd.toZoom}): ${bd.filesDl + bd.filesExisting} / ${bd.filesOverall}"
                    return v
                }
            }
            val pos = downloads.indexOfFirst { it.id == selectedId }
            // Scrolls to the matching row; with no match the list stays at the top.
            if (pos >= 0) setSelection(pos)
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val bd = l.getItemAtPosition(position) as BulkDownloadStore.BulkDownload
        startActivity(
            Intent(requireContext(), CachedMapDetailsFragmentActivity::class.java)
                .putExtra("blk_id", bd.id)
        )
    }
}
