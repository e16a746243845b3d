/*
 * Gives each map bottom sheet the same life cycle: onViewCreated attaches a collapsed
 * BottomSheetBehavior when the parent is a CoordinatorLayout, onResume binds the tracking service
 * and onPause releases it, and closeSheet runs the subclass hook before removing the fragment.
 * Subclasses fill their views and call scheduleExpand, which defers the peek height until layout
 * and remembers a request made before the view exists. trackingService is set only between the
 * bind callback and onPause, so callers must expect null.
 */
package app.waypoint

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import app.geo.Logger
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.TrackingServiceBinder

/**
 * Base of the map screen's bottom sheets: a fragment in the activity's bottom container that shows one item of type [T]
 * at its peek height, binds the [TrackingService] while resumed, and removes itself when closed.
 */
abstract class BaseSheetFragment<T> : Fragment(), TrackingServiceBinder.ServiceBoundListener {

    private var payloadValue: T? = null

    /** The item handed in before the sheet is shown, if any. */
    val payload: T?
        get() = payloadValue

    fun setPayload(value: T) {
        // Overwrites any earlier payload; nothing here reacts to the change.
        payloadValue = value
    }

    private var serviceBinder: TrackingServiceBinder? = null

    /** The bound tracking service, null while the sheet is not resumed or not bound yet. */
    var trackingService: TrackingService.TrackingBinder? = null
        private set

    /** The sheet behaviour, when the sheet lies in a CoordinatorLayout; null otherwise. */
    var sheetBehavior: BottomSheetBehavior<View>? = null
        private set

    /** Whether the user may swipe the sheet away. */
    open fun isHideable(): Boolean = true

    /** The height the collapsed sheet shows. */
    open fun getPeekHeight(ctx: Context): Int = view?.height ?: 0

    /** Shows the given item in the sheet. */
    open fun showFeatureInfo(ctx: Context, featureInfo: T) {}

    /** Called before the sheet is removed or replaced by another one. */
    open fun onSheetClosing() {}

    /** Called when the user has swiped the sheet away. */
    open fun onSheetHidden() {}

    /** Called once the tracking service is bound, and by subclasses when their state needs the service again. */
    open fun onServiceBound() {}

    override fun onServiceBound(binder: TrackingService.TrackingBinder) {
        // Stores the binder before the no-argument hook runs, so overrides can read
        // trackingService there.
        trackingService = binder
        onServiceBound()
    }

    fun currentTrackingService(): TrackingService.TrackingBinder? = trackingService

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.layoutParams as? CoordinatorLayout.LayoutParams)?.let { lp ->
            val behavior = BottomSheetBehavior<View>()
            // Read once when the view is created; a later change of isHideable does not reach the
            // behaviour.
            behavior.isHideable = isHideable()
            // Starts collapsed; the peek height is set later by scheduleExpand, once the content
            // is laid out.
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Only the hidden state is passed on; dragging, settling and expanding are
                    // ignored.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) onSheetHidden()
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
            // Setting the behaviour on the layout params is what makes the CoordinatorLayout treat
            // the view as a bottom sheet; a view in any other parent keeps sheetBehavior null.
            lp.behavior = behavior
            sheetBehavior = behavior
        }
        // a sheet filled from onCreateView (MarkerInfoFragment) asked for its peek before its view was set
        if (expandPending) scheduleExpand()
    }

    override fun onResume() {
        super.onResume()
        // A new binder on each resume; its bind callback arrives later through onServiceBound.
        serviceBinder = TrackingServiceBinder(requireContext(), this)
    }

    override fun onPause() {
        // Unbinds before super.onPause and clears trackingService, so no stale binder is used
        // while the sheet is paused.
        serviceBinder?.unbind()
        serviceBinder = null
        trackingService = null
        super.onPause()
    }

    /** True from a [scheduleExpand] asked before the view was set until onViewCreated runs it. */
    private var expandPending = false

    /** Shows the sheet at its peek height once its content is laid out. */
    fun scheduleExpand() {
        // Records whether the view is missing: a call from onCreateView sees null, sets the flag
        // and returns, then onViewCreated calls again and the flag drops back to false.
        expandPending = view == null
        val v = view ?: return
        // Posting defers the work until the pending layout has run, so getPeekHeight measures
        // laid-out children.
        v.post {
            // The fragment may be detached by the time the posted work runs; then nothing changes.
            val ctx = context ?: return@post
            sheetBehavior?.let {
                it.peekHeight = getPeekHeight(ctx)
                // A swiped-away sheet is brought back to collapsed; an expanded one is left as it
                // is.
                if (it.state == BottomSheetBehavior.STATE_HIDDEN) it.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            if (v.visibility != View.VISIBLE) v.visibility = View.VISIBLE
        }
    }

    /** Closes the sheet: tells the subclass, then removes the fragment. */
    fun closeSheet() {
        // The hook runs first, while the fragment and its views are still attached.
        onSheetClosing()
        removeSheetFragment()
    }

    /** Removes this sheet from its fragment manager. */
    fun removeSheetFragment() {
        // Returns for a sheet that is not attached or is already being removed, so repeated closes
        // commit no second transaction.
        if (!isAdded || isRemoving) return
        try {
            // commitAllowingStateLoss lets the removal happen even after the activity has saved
            // its state, and that removal is then not restored.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            // An IllegalStateException from the fragment manager is logged and swallowed; the
            // sheet then stays where it is.
            Logger.logException(e)
        }
    }
}
