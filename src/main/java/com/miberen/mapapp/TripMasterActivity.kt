/*
 * Shows the trip information screen: a grid of field cells built from the saved column and row
 * counts, kept up to date from a bound tracking service. The service is bound in onResume and
 * unbound in onPause. Its callbacks only post bit-flag messages to a main-looper handler. The
 * handler refreshes the fields through TripMasterController, runs a 500 ms tick loop while the
 * service state calls for it, and rebuilds the action-bar status and options menu. A double tap or
 * a cell's popup menu can open an enlarged copy of a field. Dialog results come back through the
 * DataListener and dialog callbacks, which pass commands to the controller.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.prefs.V11UnitsAndFormatsPreferenceActivity
import com.miberen.mapapp.ui.AGridLayout
import com.miberen.mapapp.views.ClonableView
import common.CommonStrings
import common.ServiceViewIds
import app.dialog2.DataListener
import app.dialog2.ExpandableListViewDialogFragment
import app.dialog2.MultiChoiceDialogFragment
import app.dialog2.TimedSelectionDialog
import geo2.GeoPoint
import geo2.Orientation
import app.navigation.NavigationState
import res.AnimRes
import res.BoolRes
import res.DimenRes
import res.StringRes
import app.geo.BitMaskUtils
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.ScreenUtils

/**
 * Tracking Info Display.
 */
class TripMasterActivity : TrackingActivity(), ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback, DataListener,
    View.OnClickListener {
    /**
     * Set when the service connects and cleared on disconnect or unbind, so onResume does not bind
     * twice.
     */
    private var serviceBound = false
    private lateinit var tripMasterController: TripMasterController
    private lateinit var rootView: AGridLayout
    /**
     * Grid size from TripMasterPrefs.getGridSpans, stored in onCreate. getCellBounds uses it to
     * detect the last column or row.
     */
    private var columns = 0
    private var rows = 0
    private var gestureDetector: GestureDetector? = null

    /**
     * The one enlarged-field popup. It is replaced on each showPopup and dismissed on back, double
     * tap, pause, or its dismiss button.
     */
    private var popup: PopupWindow? = null
    /**
     * Scratch result of collectViewsAt. It holds the last view, in depth-first order, whose screen
     * rectangle contains the point.
     */
    private var touchedView: View? = null
    /**
     * Reused buffers for screen locations and AGridLayout cell positions, so hit-testing allocates
     * no arrays.
     */
    private var screenLocation = IntArray(2)
    private val cellPosition = IntArray(2)
    private lateinit var statusViewFlipper: ViewFlipper

    /**
     * Main-thread handler. Its what field is a bit set of the MSG_FLAG constants, so one message
     * can request several actions. For example, 1 or 4 = 5 refreshes the views and then handles
     * the service state.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if ((msg.what and MSG_FLAG_LOCATION) == MSG_FLAG_LOCATION) {
                tripMasterController.refreshAllViews()
            }
            // Each tick message schedules the next one 500 ms later. The loop continues until
            // removeMessages in this handler (state 0) or in onPause.
            if ((msg.what and MSG_FLAG_TICK) == MSG_FLAG_TICK) {
                tripMasterController.refreshAllViews()
                this.sendEmptyMessageDelayed(MSG_FLAG_TICK, 500)
            }
            if ((msg.what and MSG_FLAG_SERVICE_STATE) == MSG_FLAG_SERVICE_STATE) {
                try {
                    // Reads the state from the service. A null service skips the whole block, and
                    // a RemoteException is only logged.
                    service?.currentState?.let {
                        refreshOptionsMenu(it)
                        updateStatus(it)
                        // A state matching the 5760 mask starts the tick loop. Only a state of
                        // exactly 0 stops it; any other state leaves the loop as it is.
                        if (BitMaskUtils.hasFlag(it, 5760)) this.sendEmptyMessage(
                            MSG_FLAG_TICK
                        )
                        else if (it == 0) removeMessages(MSG_FLAG_TICK)

                        tripMasterController.onServiceChanged(it)
                    }
                } catch (e: RemoteException) {
                    Logger.logException(e)
                }
            }
        }
    }

    /**
     * Only the binder type returned by TrackingService is accepted; the cast fails for any other
     * binder.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            val service = binder as TrackingService.TrackingBinder
            this@TripMasterActivity.service = service
            try {
                service.registerCallback(trackingListener)
                tripMasterController.setTrackingService(service)
                // Posts both location and state flags so the screen refreshes once as soon as the
                // service is attached. There is no need to wait for a callback.
                handler.sendEmptyMessage(MSG_FLAG_LOCATION or MSG_FLAG_SERVICE_STATE)
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
            // Set even if registration threw, so unbindTrackingService still unbinds later.
            serviceBound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            try {
                service?.unregisterCallback(trackingListener)
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
            service = null
            serviceBound = false
        }
    }

    /**
     * Only state and location events are used. Both just post a message, so the handler does the
     * view work on the main looper.
     */
    private val trackingListener: TrackingCallback = object : TrackingCallback {
        private val binder = android.os.Binder()
        override fun asBinder(): IBinder = binder
        override fun onTrackFinished(trackId: Long) {}
        override fun onLocationProcessed(loc: Location?, orientation: Orientation?, wasLogged: Boolean) {}
        override fun onStateChanged(newState: Int, oldState: Int) {
            handler.sendEmptyMessage(MSG_FLAG_SERVICE_STATE)
        }

        override fun onNextRoutePoint(newRoutePoint: GeoPoint) {}
        override fun onLocation(currentLocation: Location?, orientation: Orientation?) {
            handler.sendEmptyMessage(MSG_FLAG_LOCATION)
        }

        override fun onNavigationState(navigationUpdateInfo: NavigationState) {}
    }

    /**
     * Covers the screen rectangle from the top-left corner of topLeft to the bottom-right corner
     * of bottomRight. For example, topLeft at (0, 100) and bottomRight at (200, 300) with size
     * 200×150 give width 400 and height 350. gravity stays 0, so showAtLocation uses x and y as
     * given.
     */
    private class PopupBounds(topLeft: View, bottomRight: View) {
        val x: Int
        val y: Int
        val width: Int
        val height: Int
        val gravity = 0

        init {
            val coordinates = intArrayOf(0, 0)
            topLeft.getLocationOnScreen(coordinates)
            x = coordinates[0]
            y = coordinates[1]
            bottomRight.getLocationOnScreen(coordinates)
            val right = coordinates[0] + bottomRight.width
            val bottom = coordinates[1] + bottomRight.height
            width = right - x
            height = bottom - y
        }
    }

    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {}

        /**
         * If a popup was showing, this tap only dismisses it. Otherwise the field under the tap is
         * enlarged. The gesture is always consumed.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!dismissPopup()) return true
            val root = rootView
            val touchedView = findViewAt(root, e.x.toInt(), e.y.toInt())
            if (touchedView != null) showPopup(touchedView)
            return true
        }
    }

    private var adController: AdHelper? = null

    private val allowQuickMenu = true

    /**
     * Picks a 2×2 block of cells that includes v: the cell to its right and below it, or the one
     * to its left or above it when v is in the last column or row. For example, with 3×3, cell
     * (2,0) gives topLeft (1,0) and bottomRight (2,1). Returns null when v is not a grid child.
     */
    private fun getCellBounds(v: View): PopupBounds? {
        val grid = rootView
        if (!grid.getViewPosition(v, cellPosition)) return null
        val c = cellPosition[0]
        val r = cellPosition[1]
        val isLastColumn = c == columns - 1
        val isLastRow = r == rows - 1
        val topLeft = grid.getView(if (isLastColumn) c - 1 else c, if (isLastRow) r - 1 else r)
        val bottomRight = grid.getView(if (isLastColumn) c else c + 1, if (!isLastRow) r + 1 else r)
        return PopupBounds(topLeft!!, bottomRight!!)
    }

    /**
     * Returns false when it actually closed a showing popup and true when there was nothing to
     * close. Callers use this to decide whether the event was used up.
     */
    private fun dismissPopup(): Boolean {
        popup?.run {
            if (isShowing) {
                dismiss()
                return false
            }
        }
        return true
    }

    /**
     * Resolves a hit to a field view. If the deepest hit is one of the configured field views it
     * is returned; otherwise its parent is returned. For example, a TextView inside a cell
     * resolves to the cell. Returns null when nothing contains the point.
     */
    private fun findViewAt(parent: View, x: Int, y: Int): View? {
        touchedView = null
        collectViewsAt(parent, x, y)
        var result: View? = null
        touchedView?.also { v ->
            result = if (tripMasterController.getConfig().getViews().contains(v)) v else v.parent as View
        }
        return result
    }

    /**
     * Recurses only into views that contain the point and overwrites touchedView as it goes
     * deeper. The final value is the innermost hit, and among overlapping siblings the last child
     * wins.
     */
    private fun collectViewsAt(view: View, x: Int, y: Int) {
        view.getLocationOnScreen(screenLocation)
        val viewRect = Rect(
            screenLocation[0],
            screenLocation[1],
            screenLocation[0] + view.width,
            screenLocation[1] + view.height
        )
        if (viewRect.contains(x, y)) {
            touchedView = view
            if (view is ViewGroup) {
                val numberOfChildren = view.childCount
                for (i in 0 until numberOfChildren) {
                    val child = view.getChildAt(i)
                    collectViewsAt(child, x, y)
                }
            }
        }
    }

    private fun getPrefs(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Sends every touch to the gesture detector before normal dispatch. Double taps anywhere are
     * therefore caught even over child views that handle clicks.
     */
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        if (gestureDetector?.onTouchEvent(e) == true) {
            return true
        }
        return super.dispatchTouchEvent(e)
    }

    /**
     * Builds a fresh view for the same field id, copies the displayed state when the view supports
     * ClonableView, and sizes the popup to the 2×2 block from getCellBounds. Field id -1 means v
     * is not a known field, and nothing is shown.
     */
    private fun showPopup(v: View) {
        val fieldId = tripMasterController.getFieldId(v)
        if (fieldId == -1) return

        getCellBounds(v)!!.run {

            val context = applicationContext
            val popupView = tripMasterController.getViewFactory().createView(context, fieldId)

            (popupView as? ClonableView)?.also { it.copyFrom(v) }

            val dismissView = popupView.findViewById<View>(ServiceViewIds.dismissButton)
            dismissView.setBackgroundResource(DrawableIds.dismissButtonBackground)
            dismissView.setOnClickListener { onPopupClick(it) }

            // The last argument makes the window focusable, so it takes key input while open.
            val pw = PopupWindow(popupView, width, height, true)
            pw.animationStyle = R.style.PopupAnimation
            val c = ContextCompat.getColor(context, ColorIds.popupBackground)
            pw.setBackgroundDrawable(ColorDrawable(c))
            pw.showAtLocation(rootView, gravity, x, y)

            // Registered so the controller updates the enlarged view like the grid cells. It is
            // unregistered on dismiss so a closed popup is not refreshed.
            tripMasterController.registerViewTag(popupView, fieldId)
            pw.setOnDismissListener { tripMasterController.unregisterViewTag(popupView) }
            popup = pw
        }
    }

    private fun onPopupClick(v: View) {
        dismissPopup()
    }

    /**
     * Lists only enabled fields. idsArray runs parallel to items, so index i of a checked label
     * maps back to field id i. The result arrives in onResult with action code 405.
     */
    private fun showFieldSelector() {
        val ids = tripMasterController.getFieldIds()
        val idsList = mutableListOf<Int>()
        val valuesList = mutableListOf<String>()
        for (id in ids) {
            val isVisible = tripMasterController.isFieldEnabled(id)
            if (isVisible) {
                idsList.add(id)
                valuesList.add(TripMasterController.labelFor(this, id))
            }
        }
        val items = valuesList.toTypedArray()
        val idsArray = IntArray(idsList.size) { idsList[it] }

        // With no service the state counts as 0. When the 384 mask matches, a dialog that closes
        // itself on a timer is used instead of the multi-choice dialog.
        val isStarted = BitMaskUtils.hasFlag(service?.currentState ?: 0, 384)

        val df: DialogFragment = if (isStarted) {
            //if tracking is running show a selection dialog that closes itself automatically
            TimedSelectionDialog()
        } else {
            MultiChoiceDialogFragment()
        }

        // Keys read by the dialog fragment. The same string resource is used for the title and the
        // positive button.
        with(Bundle()) {
            putString("title", getString(StringResIds.removeFields))
            putString("bt.pos.txt", getString(StringResIds.removeFields))
            putStringArray("slct.arr", items)
            putIntArray("slct.retvals.arr", idsArray)
            putInt("action", 405)
            if (isStarted) {
                putBoolean("timed", true)
                putInt("autoCloseResId", StringResIds.autoClose)
            }
            df.arguments = this
        }
        DialogHelper.showDialogIfAlive(this, df)
    }

    /**
     * Unbinds the tracking service.
     */
    private fun unbindTrackingService() {
        Logger.logInfo(TripMasterActivity::class.java.name + "#unbindService()")
        // Does nothing unless bound. If unregistering throws, unbindService is skipped and
        // serviceBound stays true.
        if (serviceBound) {
            try {
                service?.unregisterCallback(trackingListener)
                unbindService(serviceConnection)
                serviceBound = false
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
        }
    }

    private fun refreshOptionsMenu(state: Int) {
        invalidateOptionsMenu()
    }

    /**
     * Chooses which ViewFlipper child the action bar shows and what it says. GPS on and GPS
     * timeout count as one provider. Child 2 is the provider view, child 1 the trip-info view and
     * child 0 the default. When the child is already correct, the early returns leave it alone and
     * only the texts are updated.
     */
    private fun updateStatus(state: Int) {
        val flipperDefaultDisplayId = 0
        val flipperIsGpsId = 2
        val flipperTripId = 1

        val currentDisplayed = statusViewFlipper.displayedChild

        val isGPSOn = BitMaskUtils.hasFlag(state, 128)
        val isGPSTimeout = BitMaskUtils.hasFlag(state, 256)
        val isBTOn = BitMaskUtils.hasFlag(state, 1024)
        val isNetworkOn = BitMaskUtils.hasFlag(state, 512)
        val isGPSAnywhere = BitMaskUtils.hasFlag(state, 4096)

        // Example: GPS on plus network on gives enabledCount 2. The main text then reads the GPS
        // label and the sub text the network label.
        var enabledCount = 0
        if (isGPSOn || isGPSTimeout) enabledCount++
        if (isBTOn) enabledCount++
        if (isNetworkOn) enabledCount++
        if (isGPSAnywhere) enabledCount++

        //if only one provider is active show its label.
        if (enabledCount == 1) {
            if (isGPSOn || isGPSTimeout) {
                statusViewFlipper.findViewById<TextView>(ViewIds.statusText).also {
                    it.setText(if (isGPSOn) StringResIds.gpsOn else StringResIds.gpsTimeout)
                    it.visibility = View.VISIBLE
                }
                statusViewFlipper.findViewById<View>(ViewIds.statusSubText).visibility = View.GONE
                if (currentDisplayed == flipperIsGpsId) return
            } else if (isNetworkOn || isBTOn) {
                statusViewFlipper.findViewById<TextView>(ViewIds.statusText).also {
                    it.setText(if (isNetworkOn) StringResIds.networkOn else CommonStrings.btOn)
                    it.visibility = View.VISIBLE
                }
                statusViewFlipper.findViewById<View>(ViewIds.statusSubText).visibility = View.GONE
                if (currentDisplayed == flipperIsGpsId) return
            } else if (isGPSAnywhere) {
                statusViewFlipper.findViewById<TextView>(ViewIds.statusText).also {
                    it.setText(StringRes.providerLabel)
                    it.visibility = View.VISIBLE
                }
                statusViewFlipper.findViewById<TextView>(ViewIds.statusSubText).also {
                    it.visibility = View.VISIBLE
                    it.text = CommonUtils.getProviderName(
                        if (isGPSAnywhere) {
                            LocationManager.GPS_PROVIDER
                        } else {
                            LocationManager.NETWORK_PROVIDER
                        }
                    )
                }
                if (currentDisplayed == flipperIsGpsId) return
            } else return
            // Reached only for the single-provider cases when child 2 is not already shown.
            statusViewFlipper.displayedChild = flipperIsGpsId
        } else if (enabledCount > 1) {
            with(statusViewFlipper.findViewById<TextView>(ViewIds.statusText)) {
                if (isGPSOn) {
                    setText(StringResIds.gpsOn)
                }
                visibility = if (isGPSOn) View.VISIBLE else View.GONE
            }
            with(statusViewFlipper.findViewById<TextView>(ViewIds.statusSubText)) {
                if (isNetworkOn && isBTOn) {
                    text = "${getString(StringResIds.networkOn)} / ${getString(CommonStrings.btOn)}"
                    visibility = View.VISIBLE
                } else if (isBTOn) {
                    setText(CommonStrings.btOn)
                    visibility = View.VISIBLE
                } else if (isNetworkOn) {
                    setText(StringResIds.networkOn)
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
            if (currentDisplayed == flipperIsGpsId) return
            statusViewFlipper.displayedChild = flipperIsGpsId
        } else {
            // With no provider active, a state matching the 54 mask shows the trip-info child.
            // State 0 shows the default child, and any other state leaves the flipper unchanged.
            if (BitMaskUtils.hasFlag(state, 54)) {
                statusViewFlipper.findViewById<TextView>(ViewIds.statusInfoText).setText(StringResIds.statusInfo)
                if (currentDisplayed != flipperTripId) {
                    statusViewFlipper.displayedChild = flipperTripId
                }
                return
            } else if (state == 0) {
                if (currentDisplayed != flipperDefaultDisplayId) {
                    statusViewFlipper.displayedChild = flipperDefaultDisplayId
                }
                return
            }
        }
    }

    /**
     * Asks the controller to resync its views, then posts a location refresh so the cells redraw
     * at once.
     */
    private fun clearTrip() {
        tripMasterController.syncViews()
        handler.sendEmptyMessage(MSG_FLAG_LOCATION)
    }

    override fun onItemsSelected(
        actionCode: Int,
        selected: Array<ExpandableListViewDialogFragment.Item>,
        returnData: Intent?
    ) {
    }

    /**
     * Result of the field selector. Each selected field id is passed to sendServiceCommand in
     * turn, and a single refresh follows.
     */
    override fun onResult(actionCode: Int, selectedIds: IntArray) {
        if (actionCode == 405) {
            for (sType in selectedIds) {
                tripMasterController.sendServiceCommand(sType)
            }
            handler.sendEmptyMessage(MSG_FLAG_LOCATION)
        }
    }

    /**
     * Result of the group dialog opened with action code 2 from onClick. The used_field extra
     * names the field being replaced; without it nothing changes. The selected item is cast to
     * IntItem to get the new field id.
     */
    override fun onItemSelected(actionCode: Int, selected: ExpandableListViewDialogFragment.Item, returnData: Intent?) {
        if (actionCode == 2) {
            returnData?.also {
                if (it.hasExtra("used_field")) {
                    //indicates that a field should be replaced by the new selection
                    val fieldIdToReplace = it.getIntExtra("used_field", -1)
                    //replace the field id
                    tripMasterController.updateField(fieldIdToReplace, (selected as ExpandableListViewDialogFragment.IntItem).value)
                }
            }
        }
    }

    private fun removeField(fieldId: Int) {
        tripMasterController.sendServiceCommand(fieldId)
        handler.sendEmptyMessage(MSG_FLAG_LOCATION)
    }

    /**
     * Swaps in the close animation pair after finishing.
     */
    public override fun finish() {
        super.finish()
        overridePendingTransition(AnimRes.closeEnter, AnimRes.closeExit)
    }

    /**
     * Clicks come from a control inside a cell, so its parent is the cell whose field the popup
     * menu acts on.
     */
    override fun onClick(view: View) {
        val v = view.parent as View

        val fieldIdToReplace = tripMasterController.getFieldId(v)

        PopupMenu(this, view).apply {
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    MENU_ID_REMOVE_FIELD -> removeField(fieldIdToReplace)
                    MENU_ID_REPLACE_FIELD -> TripMasterPrefs.showGroupDialog(
                        this@TripMasterActivity,
                        tripMasterController,
                        fieldIdToReplace,
                        2,
                        true
                    )
                    MENU_ID_SHOW_ENLARGED -> showPopup(v)
                    else -> return@setOnMenuItemClickListener false
                }
                return@setOnMenuItemClickListener true
            }

            menu.apply {
                add(Menu.NONE, MENU_ID_REPLACE_FIELD, Menu.NONE, "${getString(StringResIds.replaceField)} …")
                add(Menu.NONE, MENU_ID_SHOW_ENLARGED, Menu.NONE, StringResIds.showEnlarged)
                // Remove is offered only for enabled fields, the same rule the field selector
                // uses.
                if (tripMasterController.isFieldEnabled(fieldIdToReplace)) {
                    add(Menu.NONE, MENU_ID_REMOVE_FIELD, Menu.NONE, StringResIds.removeFields)
                }
            }
        }.also {
            it.show()
        }
    }

    /**
     * Rebuilt through invalidateOptionsMenu on every service state change. The status item is
     * added only when the state does not match the 384 mask. When it is absent, field selection is
     * always shown as an action.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuItemOrderOptions = Menu.NONE
        val menuItemActionable = MenuItem.SHOW_AS_ACTION_ALWAYS
        var statusItemShown = true

        try {
            // A RemoteException here skips the status item and buildOptionsMenu. The field, clear
            // and settings items below are still added.
            val state = service?.currentState ?: 0

            if (!allowQuickMenu || (allowQuickMenu && !BitMaskUtils.hasFlag(state, 384))) {
                menu.add(Menu.NONE, MENU_ITEM_ID_SHOW_STATUS, Menu.NONE, StringResIds.showStatus)
                    .setIcon(RouteIcons.getOrientationIcon(state))
                    .setShowAsAction(menuItemActionable)
                statusItemShown = true
            } else {
                statusItemShown = false
            }

            buildOptionsMenu(menu, state)
        } catch (e: RemoteException) {
            Logger.logException(e)
        }

        menu.add(Menu.NONE, MENU_ITEM_ID_GROUP_DIALOG, Menu.NONE, StringResIds.fieldSelection)
            .setIcon(DrawableIds.fieldSelectionIcon)
            .setShowAsAction(if (statusItemShown) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, MENU_ITEM_ID_CLEAR_TRIP, Menu.NONE, StringResIds.clearTrip)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        val subMenu = menu.addSubMenu(StringResIds.settings)
        subMenu.add(menuItemOrderOptions, MENU_ITEM_ID_OPTIONS, Menu.NONE, StringResIds.options)
        subMenu.add(menuItemOrderOptions, MENU_ITEM_ID_UNITS_AND_FORMATS, Menu.NONE, StringResIds.unitsAndFormats)
        subMenu.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    /**
     * Saves the field order after the base teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        tripMasterController.saveFieldOrder()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Back first closes an open popup and is consumed. Only when no popup is showing does
            // it reach the default handling.
            KeyEvent.KEYCODE_BACK -> return if (dismissPopup()) {
                super.onKeyDown(keyCode, event)
            } else true
            KeyEvent.KEYCODE_VOLUME_DOWN -> return super.onKeyDown(keyCode, event)
            // T closes the screen with the shared-element exit transition, like the home button.
            KeyEvent.KEYCODE_T -> {
                finishAfterTransition()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ITEM_ID_GROUP_DIALOG -> {
                showFieldSelector()
                true
            }
            MENU_ITEM_ID_CLEAR_TRIP -> {
                clearTrip()
                true
            }
            MENU_ITEM_ID_UNITS_AND_FORMATS -> {
                startActivity(Intent(this, V11UnitsAndFormatsPreferenceActivity::class.java))
                true
            }
            MENU_ITEM_ID_OPTIONS -> {
                startActivity(Intent(this, V11OptionsActivity::class.java))
                true
            }
            MENU_ITEM_ID_SHOW_STATUS -> {
                TrackingStarter.showGpsStatusDialog(this, service)
                true
            }
            // Home releases the ad view, if one was created, before leaving.
            android.R.id.home -> {
                adController?.also {
                    it.destroyAdView(this)
                }
                finishAfterTransition()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Stops the tick loop before unbinding so no refresh runs against a detached service. Any
     * popup is closed as well.
     */
    override fun onPause() {
        super.onPause()
        handler.removeMessages(MSG_FLAG_TICK)
        unbindTrackingService()
        dismissPopup()
    }

    override fun onResume() {
        super.onResume()
        if (!serviceBound) {
            val intent = Intent(this, TrackingService::class.java)
            // Flags 0 means no BIND_AUTO_CREATE. The connection is made only while the service
            // already exists; the activity never starts it.
            bindService(intent, serviceConnection, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.tripMaster)


        gestureDetector = GestureDetector(this, TapGestureListener())

        rootView = findViewById(ViewIds.fieldGrid)

        // Cells are created one per grid slot in row-major order. childViews keeps that order and
        // is handed to the controller's field config.
        val childViews = ArrayList<View>()
        TripMasterPrefs.let {
            val (cols, rows) = it.getGridSpans(this)
            columns = cols
            this.rows = rows

            rootView.cols = cols
            rootView.rows = rows
            val spacing = resources.getDimensionPixelSize(DimenRes.fieldSpacing)
            for (row in 0 until rows) {
                for (col in 0 until cols) {
                    val cellView = layoutInflater.inflate(LayoutIds.tripMasterField, rootView, false)
                    // The id encodes the position as row * 10 + col. For example, row 2, column 3
                    // gets id 23.
                    cellView.id = row * 10 + col
                    // Every cell gets spacing above it, and all but the first column get spacing
                    // on the left. Gaps therefore appear only between columns and above each row.
                    val layoutParams = AGridLayout.LayoutParams(col, row).apply {
                        topMargin = spacing
                        bottomMargin = 0
                        leftMargin = if (col == 0) 0 else spacing
                        rightMargin = 0
                    }
                    rootView.addView(cellView, layoutParams)
                    childViews.add(cellView)
                }
            }
        }

        // Created after the grid exists because its config takes the inflated cells. The activity
        // is passed twice, once as context and once as listener.
        tripMasterController = TripMasterController(
            this,
            this.layoutInflater,
            FieldsConfig.GeneralFieldsConfig(this, childViews, TripMasterActivity::class.java.name),
            this
        )

        getPrefs().run {
            // Keep-screen-on follows the cb_keep_display_active preference, with false as the
            // default.
            rootView.setKeepScreenOn(getBoolean("cb_keep_display_active", false))
        }

        supportActionBar?.also {
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowCustomEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayUseLogoEnabled(false)
            it.setCustomView(LayoutIds.tripMasterStatus)
            // The status flipper lives in the custom action-bar view, so it is found from there.
            statusViewFlipper = (it.customView.findViewById<View?>(ViewIds.statusFlipper) as ViewFlipper)
        }

        // On screens that are not large and have a scale of at most 420, the trip-info text is
        // reduced to 12sp.
        if (!resources.getBoolean(BoolRes.largeScreen)) {
            if (ScreenUtils.getScreenScale(this) <= 420f) {
                statusViewFlipper.findViewById<TextView>(ViewIds.statusInfoText).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }
        }

        // Ads are set up only when the starting intent asks for them. adController stays null
        // otherwise.
        if (intent.getBooleanExtra("show_ads", false)) {
            adController = MapAppSpecificsProvider.getSpecifics(this).resolveSpecifics(this)?.apply {
                resumeAdView(this@TripMasterActivity)
            }
        }

    }

    companion object {
        /**
         * Distinct bit values so they can be ORed into one message's what and tested separately.
         */
        private const val MSG_FLAG_LOCATION = 1
        private const val MSG_FLAG_TICK = 2
        private const val MSG_FLAG_SERVICE_STATE = 4

        private const val MENU_ITEM_ID_CLEAR_TRIP = 404
        private const val MENU_ITEM_ID_UNITS_AND_FORMATS = 8
        private const val MENU_ITEM_ID_OPTIONS = 7
        private const val MENU_ITEM_ID_GROUP_DIALOG = 405
        private const val MENU_ITEM_ID_SHOW_STATUS = 401
        /**
         * Popup-menu ids counted from Menu.FIRST and handled in onClick. The options-menu ids
         * above are handled in onOptionsItemSelected.
         */
        private const val MENU_ID_SHOW_ENLARGED = Menu.FIRST + 2
        private const val MENU_ID_REMOVE_FIELD = Menu.FIRST + 1
        private const val MENU_ID_REPLACE_FIELD = Menu.FIRST
    }
}
