/*
 * Shows how many search history entries are stored and lets the user clear them with one button,
 * which closes the screen instead once nothing is left. onCreate binds the views, hides the
 * progress container, wires the button, gets the SearchManager and then starts the first count.
 * Each count runs on the IO dispatcher and updates labels, the button and the noEntries flag on
 * the main thread. A delete shows the progress container, clears the history on IO, hides it again
 * and counts once more, so the screen shows the emptied state.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.bulkdownload.SearchManager
import com.miberen.mapapp.BaseActivity3
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeleteSearchHistoryEntriesActivity : BaseActivity3() {

    /**
     * Coroutines started here resume on the main thread, so view updates after each
     * withContext(Dispatchers.IO) block run on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private lateinit var tvEntries: TextView
    private lateinit var tvQuestion: TextView
    private lateinit var btDelete: Button
    private lateinit var prgContainer: View

    private lateinit var searchMan: SearchManager

    /**
     * Stays false until the first count finishes, so a click before then starts a deletion rather
     * than closing.
     */
    private var noEntries: Boolean = false

    private fun onDeleteClick(v: View) {
        if (noEntries) {
            finish()
        } else {
            deleteEntries()
        }
    }

    private fun updateEntriesCount() {
        scope.launch {
            val count = withContext(Dispatchers.IO) {
                searchMan.getHistoryCount()
            }

            // The count both picks the plural form and fills its format argument, and the result
            // is inserted into the entries label.
            val quan = resources.getQuantityString(PluralResources.entries, count, count)
            tvEntries.text = getString(StringRes.searchHistoryEntries, quan)

            if (count > 0) {
                tvQuestion.visibility = View.VISIBLE
                btDelete.setText(res.StringRes.delete)
                btDelete.visibility = View.VISIBLE
            } else {
                tvQuestion.visibility = View.GONE
                btDelete.setText(StringRes.close)
            }
            // Zero or a negative count turns the button into a close action on the next click.
            noEntries = count <= 0
        }
    }

    private fun deleteEntries() {
        scope.launch {
            prgContainer.visibility = View.VISIBLE

            withContext(Dispatchers.IO) {
                searchMan.clearHistory()
            }

            prgContainer.visibility = View.GONE

            // Starts a separate coroutine that reads the count again, so the label and button show
            // the cleared history.
            updateEntriesCount()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityDeleteSearchHistoryEntries)

        tvEntries = findViewById(ViewIds.tvEntries)
        tvQuestion = findViewById(ViewIds.tvQuestion)
        btDelete = findViewById(ViewIds.btDelete)
        prgContainer = findViewById(ViewIds.prgContainer)

        prgContainer.visibility = View.GONE

        btDelete.setOnClickListener { onDeleteClick(it) }

        // Must be assigned before updateEntriesCount, because the coroutine it launches reads
        // searchMan.
        searchMan = SearchManager.getInstance(this) as SearchManager

        updateEntriesCount()
    }
}
