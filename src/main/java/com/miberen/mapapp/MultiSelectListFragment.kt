package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment

/**
 * Base class for a generic fragment to select items from a list.
 *
 */
abstract class MultiSelectListFragment protected constructor(
    /**  The LayoutId for this fragment. */
    private val layoutResId: Int, protected var emptyTextResId: Int
) : Fragment(), AdapterView.OnItemClickListener {
    /** List view for the data. */
    lateinit var listView: ListView

    /** Empty view text. */
    lateinit var tvEmpty: TextView
    private var adManager: AdHelper? = null

    /** The ActionMode. */
    protected var actionMode: ActionMode? = null
    protected val finishActionOnDestroy = false

    /** Array for the checked positions - can be used to restore selection. */
    private var checkedPositions: IntArray? = null

    protected val choiceEnabled: Boolean = true

    protected val initialEmptyTextResId: Int = emptyTextResId

    var restoreSelection = true

    val checkedItemIds: LongArray
        get() = listView.checkedItemIds

    /**
     * Finish the ActionMode for the multiple select process.
     *
     */
    protected fun finishActionMode() {
        actionMode?.also {
            it.finish()
            actionMode = null
        }
    }

    /**
     * Update the [actionMode].
     */
    protected open fun updateActionMode() {
        // checkedItemIds stays empty unless the adapter has stable IDs, so the action mode only
        // appears with such adapters.
        val l = checkedItemIds
        if (l.isNotEmpty() && actionMode == null) {
            // The mode is started only for the first checked item; later changes just retitle and
            // refresh it.
            actionMode = (activity as AppCompatActivity).startSupportActionMode(createActionModeCallback())
        }

        if (l.isNotEmpty()) {
            actionMode?.also {
                // The title is the count of checked items, e.g. "3".
                it.title = l.size.toString()
                // Invalidating reruns onPrepareActionMode, so menu enabled state follows the new
                // count.
                it.invalidate()
            }
        } else if (l.isEmpty()) {
            actionMode?.also {
                it.finish()
                actionMode = null
            }
        }
    }

    /**
     * The ActionMode gets created each time the first item is enabled in the CHOICE_MODE_MULTIPLE mode.
     *
     * @return Return your implementation for the CAB life cycle ActionMode.Callback.
     */
    abstract fun createActionModeCallback(): ActionMode.Callback

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // These positions are written in onSaveInstanceState and reapplied in onResume.
        if (savedInstanceState != null && savedInstanceState.containsKey("bkey.checked.pos")) {
            checkedPositions = savedInstanceState.getIntArray("bkey.checked.pos")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(layoutResId, container, false)

        listView = v.findViewById(android.R.id.list)
        listView.onItemClickListener = this

        // Multiple choice mode is what makes the list track checkedItemIds and
        // checkedItemPositions.
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        tvEmpty = v.findViewById(android.R.id.empty)
        tvEmpty.setText(emptyTextResId)
        listView.emptyView = tvEmpty

        // A banner is loaded only for builds that are not ad-free, and only if the layout has the
        // adbox stub.
        activity?.takeIf { !AppHelper.checkLicense(it.application) }?.also { frgAct ->
            val ctx = frgAct.applicationContext
            adManager = MapAppSpecificsProvider.getSpecifics(ctx).createAdHelper(ctx)
            adManager?.also { adMgr ->
                with(adMgr) {
                    v.findViewById<ViewStub>(ViewIds.adbox)?.also { loadBannerIntoStub(frgAct, it) }
                }
            }
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (finishActionOnDestroy) {
            actionMode?.also { actMode ->
                actMode.finish()
                actionMode = null
            }
        }

        activity?.also { adManager?.hideBanner(it) }
    }

    override fun onResume() {
        super.onResume()
        if (restoreSelection) {
            checkedPositions?.also { arr ->
                checkedPositions = null
                arr.iterator().forEach { listView.setItemChecked(it, true) }
                if (arr.isNotEmpty()) {
                    updateActionMode()
                }
            } ?: finishActionMode()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val positions = listView.checkedItemPositions
        val j = positions.size()
        if (j > 0) {
            val l = mutableListOf<Int>()
            for (i in 0 until j) {
                // The sparse array can also hold false entries for unchecked rows, so only true
                // ones are saved.
                if (positions.valueAt(i)) l.add(positions.keyAt(i))
            }
            outState.putIntArray("bkey.checked.pos", l.toIntArray())
        } else {
            // With no checked rows, the key is removed so no old selection is restored.
            outState.remove("bkey.checked.pos")
        }
    }

    /**
     * The base callback for the CAB in multiple item selection mode.
     *
     * @property items The action items for which [onPrepareActionMode]
     * will enable/disable the corresponding menu/action menu entries.
     * If `'null`, this step will get skipped.
     */
    abstract inner class BaseActionCallback(protected val items: List<Number>? = null) : ActionMode.Callback {
        override fun onDestroyActionMode(mode: ActionMode) {
            // Closing the action bar unchecks every row, and clearing actionMode lets the next
            // check start a new mode.
            for (i in 0 until listView.count) listView.setItemChecked(i, false)
            actionMode = null
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Listed menu items are enabled only when exactly one item is checked. With null items
            // this returns false and leaves the menu untouched.
            return items?.run {
                val checkedCount = listView.checkedItemIds.size
                for (menuId: Number in this) menu.findItem(menuId.toInt())?.run { isEnabled = checkedCount == 1 }
                true
            } ?: false
        }
    }

    companion object
}
