/*
 * A fragment that inflates the search results layout and keeps the search box and result list in
 * fields. A tap on the close button makes it remove itself through its parent fragment manager.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

class SearchResultsFragment2 : Fragment() {

    private lateinit var searchBox: EditText
    private lateinit var resultList: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.searchResults, container, false)

        searchBox = v.findViewById(ViewIds.searchText)

        v.findViewById<View>(ViewIds.closeButton).setOnClickListener { closeFragment() }

        resultList = v.findViewById(ViewIds.resultList)

        return v
    }

    /**
     * Removes only this fragment; commit() schedules the transaction, so the fragment manager runs
     * it later rather than at once.
     */
    private fun closeFragment() {
        parentFragmentManager.beginTransaction().remove(this).commit()
    }
}
