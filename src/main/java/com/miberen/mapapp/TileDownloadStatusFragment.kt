/*
 * Shows a panel with the map's pending tile requests and refreshes it live. onCreateView inflates
 * and sizes the panel and wires its buttons. onResume starts a StatusUpdateHandler that, every 200
 * ms, reads the map view's pending request count and list, feeds the count into the bar chart and
 * counters, and fills the RecyclerView through PendingTaskAdapter. onPause stops the loop by
 * removing its queued messages. The handler reaches views only through weak references, and the
 * last handler started is kept in the companion object so onPause can reach it.
 */
package com.miberen.mapapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.views.MovingBarsView
import java.lang.ref.WeakReference
import res.AnimRes
import res.CommonStringRes
import res.DimenRes

/**
 * Show the currently pending downloads.
 *
 */
class TileDownloadStatusFragment : Fragment() {

    /**
     * All these views are bound in onCreateView and handed to the handler in onResume, so they
     * must not be read before the view exists.
     */
    private lateinit var tvMapTileProvider: TextView
    private lateinit var tvMapTileProviderOffline: TextView
    private lateinit var tvActiveThreadsCount: TextView
    private lateinit var tvCurrentMax: TextView
    private lateinit var tvCollapsed: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var movingBarsView: MovingBarsView
    private lateinit var tvEmpty: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutIds.tileDownloadStatusFragment, container, false)

        tvMapTileProvider = v.findViewById(ViewIds.tvMapTileProvider)
        tvMapTileProviderOffline = v.findViewById(ViewIds.tvMapTileProviderOffline)
        tvActiveThreadsCount = v.findViewById(ViewIds.tvActiveThreadsCount)
        tvCurrentMax = v.findViewById(ViewIds.tvCurrentMax)
        tvCollapsed = v.findViewById(ViewIds.tvCollapsed)

        movingBarsView = v.findViewById(ViewIds.movingBarsView)

        // A fixed size lets the list skip re-measuring itself when the adapter contents change.
        recyclerView = v.findViewById<RecyclerView>(android.R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
        }

        tvEmpty = v.findViewById(ViewIds.tvEmpty)

        // The panel takes a bit under half the physical screen width, for example 1080 px / 2.1 =
        // 514 px. It sits on the left, below the anchor view, with a left margin.
        val panelWidth = (Resources.getSystem().displayMetrics.widthPixels / 2.1f).toInt()
        val lp = RelativeLayout.LayoutParams(panelWidth, RelativeLayout.LayoutParams.MATCH_PARENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            addRule(RelativeLayout.BELOW, ViewIds.anchorView)
            setMargins(resources.getDimensionPixelSize(DimenRes.marginLeft), 0, 0, 0)
        }
        v.layoutParams = lp

        v.findViewById<Button>(ViewIds.btClose).setOnClickListener { dismissFragment(this, it) }

        val viewSwitcher = v.findViewById<ViewSwitcher>(ViewIds.viewSwitcher)
        // Child 1 of the switcher is the expanded view and child 0 is the collapsed one.
        v.findViewById<View>(ViewIds.btExpand).setOnClickListener { showExpandedView(viewSwitcher, it) }
        tvCollapsed.setOnClickListener { showCollapsedView(viewSwitcher, it) }

        return v
    }

    override fun onPause() {
        super.onPause()
        // Removing the queued message breaks the self-rescheduling loop in handleMessage, so no
        // updates run while paused.
        currentStatusHandler?.stopUpdates()
    }

    override fun onResume() {
        super.onResume()

        val ctx = context

        val act = activity
        // Only a TileMapActivity host gives access to the map view. With any other host no handler
        // starts, and the panel keeps its inflated contents.
        if (act is TileMapActivity && ctx != null) {
            val mapView = act.mapView
            val mapTileProvider = mapView.mapTileProvider
            if (mapTileProvider != null) {
                tvMapTileProvider.text = mapTileProvider.toString()
                tvMapTileProviderOffline.text =
                    if (mapTileProvider.isOffline()) getString(CommonStringRes.offline) else getString(StringRes.online)
            } else {
                tvMapTileProvider.text = "No map tile provider !!"
            }
            val handler = StatusUpdateHandler(
                ctx, mapView, tvActiveThreadsCount, tvCurrentMax,
                movingBarsView, tvCollapsed, recyclerView, tvEmpty
            )
            // Starts the loop at once, and each handled message queues the next one.
            handler.sendEmptyMessage(1)

            // Replaces the static reference on each resume, so onPause stops the most recent
            // handler.
            currentStatusHandler = handler
        }
    }

    /** Periodically updates the pending requests views. */
    private class StatusUpdateHandler(
        ctx: Context,
        mapTileView: ScreenTileMapView2,
        activeCountTV: TextView,
        currentMaxView: TextView,
        movingBarsView: MovingBarsView,
        collapsedView: TextView,
        recyclerView: RecyclerView,
        emptyTV: TextView
    ) : Handler() {
        /**
         * Weak references let the context and the fragment's views be collected even while
         * messages are still queued, so each get() may return null.
         */
        private val contextRef = WeakReference(ctx)
        private val mapTileViewRef = WeakReference(mapTileView)
        private val activeCountRef = WeakReference(activeCountTV)
        private val currentMaxRef = WeakReference(currentMaxView)
        private val movingBarsRef = WeakReference(movingBarsView)
        private val collapsedRef = WeakReference(collapsedView)
        private val recyclerRef = WeakReference(recyclerView)
        private val emptyRef = WeakReference(emptyTV)
        private val inflater = LayoutInflater.from(ctx)

        /**
         * Created on the first non-empty refresh and reused after that.
         */
        private var adapter: PendingTaskAdapter? = null

        /**
         * Only message code 1 is ever sent, so removing it cancels every pending refresh.
         */
        fun stopUpdates() = removeMessages(1)

        override fun handleMessage(msg: Message) {
            // Any cleared reference returns before the reschedule at the end, which ends the loop
            // for good.
            val ctx = contextRef.get() ?: return
            val mapTileView = mapTileViewRef.get() ?: return

            if (msg.what == 1) {
                val activeCountTV = activeCountRef.get() ?: return
                val activeCount = mapTileView.pendingRequestsCount
                activeCountTV.text = activeCount.toString()

                val movingBarsView = movingBarsRef.get() ?: return
                // The chart tracks its own running maximum. Both the current-max label and the
                // collapsed label show that maximum, not the latest count.
                movingBarsView.addValue(activeCount)
                movingBarsView.invalidate()

                val currentMaxView = currentMaxRef.get() ?: return
                currentMaxView.text = movingBarsView.currentMax.toString()

                val collapsedView = collapsedRef.get() ?: return
                collapsedView.text = movingBarsView.currentMax.toString()

                val rv = recyclerRef.get() ?: return
                val emptyView = emptyRef.get() ?: return

                val pendingRequests = mapTileView.pendingRequests
                if (pendingRequests.isNullOrEmpty()) {
                    rv.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                } else {
                    // Copies the requests into a new list so the adapter works on a snapshot
                    // rather than on the map view's live collection.
                    val list = ArrayList(pendingRequests as Collection<MtFutureTask>)
                    var a = adapter
                    if (a == null) {
                        a = PendingTaskAdapter(ctx, list, inflater)
                        adapter = a
                        rv.adapter = a
                    } else {
                        a?.apply {
                            // Replaces the adapter's list in place and then redraws everything; no
                            // per-item change events are sent.
                            updateItems(list)
                            notifyDataSetChanged()
                        }
                    }
                    rv.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                }
            }

            // Reschedules itself 200 ms later, which gives about five refreshes per second while
            // the fragment is resumed.
            sendEmptyMessageDelayed(1, 200)
        }
    }

    companion object {
        /**
         * This field is static, so it outlives a fragment instance and is shared by all instances.
         * Only the last handler started is held here.
         */
        private var currentStatusHandler: StatusUpdateHandler? = null
    }

    private class PendingTaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val descriptionView = itemView.findViewById<TextView>(ViewIds.tvDescription)
        val nameView = itemView.findViewById<TextView>(ViewIds.tvName)
        val sizeView = itemView.findViewById<TextView>(ViewIds.tvSize)
        val progressBar = itemView.findViewById<ProgressBar>(ViewIds.progressBar)
    }

    private class PendingTaskAdapter(
        private val context: Context,
        private val items: ArrayList<MtFutureTask>,
        private val inflater: LayoutInflater,
        private val expandable: Boolean = false
    ) : RecyclerView.Adapter<PendingTaskViewHolder>() {

        override fun onBindViewHolder(holder: PendingTaskViewHolder, position: Int) = bindItem(holder, position)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PendingTaskViewHolder(inflater.inflate(LayoutIds.pendingTaskItem, parent, false))

        override fun getItemCount() = items.size

        /**
         * Locks the list while swapping its contents, replacing every item with the new snapshot.
         */
        fun updateItems(pendingRequests: ArrayList<MtFutureTask>) {
            synchronized(items) {
                items.clear()
                items.addAll(pendingRequests)
            }
        }

        private fun bindItem(holder: PendingTaskViewHolder, position: Int) {
            val task = items[position]
            holder.descriptionView.text = task.task.describe(context) ?: ""
            holder.nameView.text = task.toString()
            // A finished task gets a bold name and a visible progress bar. An unfinished task
            // shows normal text and a hidden bar.
            holder.nameView.typeface = if (task.isTaskFinished) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            holder.sizeView.text = task.task.details()
            holder.progressBar.visibility = if (task.isTaskFinished) View.VISIBLE else View.GONE
            // Tapping a row copies the task's details text, which is the same text shown in the
            // size column.
            holder.itemView.setOnClickListener {
                copyToClipboard(task, it)
            }
        }

        /**
         * The clipboard write is skipped if the service is not a ClipboardManager, but the toast
         * still shows.
         */
        private fun copyToClipboard(task: MtFutureTask, view: View) {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(
                ClipData.newPlainText("Desc", task.task.details())
            )
            Toast.makeText(context, "Copied to clipbaord", Toast.LENGTH_SHORT).show()
        }
    }

    private fun dismissFragment(fragment: TileDownloadStatusFragment, view: View) {
        // Does nothing when the fragment is no longer attached, since activity is then null.
        // Otherwise it removes the fragment with the enter and exit animations.
        fragment.activity?.apply {
            supportFragmentManager.beginTransaction().setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim)
                .remove(fragment)
                .commit()
        }
    }

    private fun showExpandedView(switcher: ViewSwitcher, view: View) {
        switcher.displayedChild = 1
    }

    private fun showCollapsedView(switcher: ViewSwitcher, view: View) {
        switcher.displayedChild = 0
    }
}
