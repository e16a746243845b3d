/*
 * Shows a row or column of equally weighted datafield item views, sized from the screen width and
 * a layout flag, whose content a TripMasterController fills according to the map mode. init must
 * run before the menu actions work: it stores the activity, creates or reconfigures the
 * controller, and starts a main-thread handler that refreshes all views and then queues its own
 * next refresh one second later. Clicking an item opens a popup menu whose entries call the
 * controller, open the field selection dialog, resync or hide. stopUpdates, hiding from the menu
 * and GONE visibility all cancel the pending refresh message.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.ViewCompat
import app.dialog2.MultiChoiceDialogFragment
import res.BoolRes
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.ViewAnimations

/**
 * A view container for a [TripMasterController].
 */
class OnMapDatafieldContainer : LinearLayout, View.OnClickListener {

    /**
     * When set, show and hide slide the container toward this edge; when null they fade instead.
     */
    internal var positionInfo: ViewAnimations.EdgePosition? = null
    var datafieldController: TripMasterController? = null
        private set
    private var activity: AppCompatActivity? = null
    var shown = false
        private set
    /**
     * Holds the field id that getFieldId returned for the last clicked item, not a child position;
     * the popup actions pass it on.
     */
    private var selectedIndex: Int = 0
    /**
     * Column count fixed in the constructor; it sets both how many item views exist and the weight
     * sum.
     */
    private val itemCount: Int
    private val itemViews = ArrayList<View>()

    private var mode: MapModeKeys.Mode = MapModeKeys.Mode.Undefined

    /**
     * Each 0x01 message refreshes on the main thread and queues another 0x01 one second later, so
     * the loop runs until removeMessages(0x01) is called; the sync action removes the pending
     * message before sending a new one so that only one chain stays queued.
     */
    private val updateHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Only the low bit of what is tested, so any odd what value, for example 3, also
            // triggers a refresh.
            val dataMsg = msg.what and 0x01
            if (dataMsg == 0x01) {
                datafieldController?.refreshAllViews()
                sendEmptyMessageDelayed(0x01, 1000)
            }
        }
    }

    /**
     * The popup menu item click listener.
     */
    private fun onPopupItemClick(container: OnMapDatafieldContainer, menu: PopupMenu, item: MenuItem): Boolean {
        // Dispatches on the ids assigned in onClick: 1 opens groups, 2 sends a command, 3 syncs, 4
        // selects fields, 5 hides; any other id returns false, so the click is not consumed.
        return when (item.itemId) {
            2 -> {
                container.datafieldController!!.sendServiceCommand(container.selectedIndex)
                true
            }

            // Stops the refresh loop, resyncs the views, then restarts the loop with a single
            // fresh message.
            3 -> {
                menu.dismiss()

                container.updateHandler.removeMessages(0x01)
                container.datafieldController!!.syncViews()
                container.updateHandler.sendEmptyMessage(0x01)
                true
            }

            4 -> {
                container.showSelectionDialog()
                true
            }

            // Hiding also stops the loop; only init or startUpdates restart it.
            5 -> {
                container.updateHandler.removeMessages(0x01)
                container.hide()
                true
            }

            1 -> {
                TripMasterPrefs.showGroupDialog(
                    container.activity!!,
                    container.datafieldController!!,
                    container.selectedIndex,
                    2310
                )
                true
            }

            else -> false
        }
    }

    /**
     * Show the select dialog.
     */
    private fun showSelectionDialog() {
        // Builds parallel lists from enabled fields only, so labels[i] names the field whose id is
        // values[i] in the dialog's returned selection.
        val labelsList = mutableListOf<String>()
        val valuesList = mutableListOf<Int>()

        val dfc = datafieldController!!
        val fieldIds = dfc.getFieldIds()
        for (id in fieldIds) {
            if (datafieldController!!.isFieldEnabled(id)) {
                valuesList.add(id)
                val label = TripMasterController.labelFor(context, id)
                labelsList.add(label)
            }
        }

        val labels = labelsList.toTypedArray()
        // Copies the ids into a primitive IntArray because Bundle.putIntArray takes one.
        val values = IntArray(valuesList.size)
        for (i in values.indices) {
            values[i] = valuesList[i]
        }

        val dialogFragment = MultiChoiceDialogFragment()

        val args = Bundle()
        args.putString("title", activity!!.getString(StringResIds.selectFieldsTitle))
        args.putString(
            "bt.pos.txt",
            activity!!.getString(StringResIds.selectFieldsTitle)
        )
        args.putStringArray("slct.arr", labels)
        args.putIntArray("slct.retvals.arr", values)
        // The action value 4 matches the popup menu id of the select fields entry.
        args.putInt("action", 4)
        dialogFragment.arguments = args

        DialogHelper.showDialogIfAlive(activity, dialogFragment)
    }

    /**
     * Hide the datafield view.
     */
    fun hide() {
        positionInfo?.let {
            ViewAnimations.slideOut(context, this, it)
        } ?: run {
            ViewAnimations.fadeOut(context, this)
        }
        shown = false
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val res = resources
        // The same verticalLayout flag sets orientation here and landscape in computeLayout, so a
        // vertical strip gets the landscape column counts.
        orientation = if (res.getBoolean(BoolRes.verticalLayout)) VERTICAL else HORIZONTAL

        val config = LayoutCalculator.computeLayout(context)
        itemCount = config.columns
        // weightSum equals the column count and each item gets weight 1, so the items share the
        // strip's length equally.
        weightSum = itemCount.toFloat()

        val margin = res.getDimensionPixelOffset(DimenResIds.datafieldMargin)

        // Margins fall only between items along the strip: with 3 horizontal items and an 8px
        // margin, the left margins are 0, 8, 8. A vertical strip also gets a right margin on every
        // item, and a horizontal one a bottom margin.
        for (i in 0 until itemCount) {
            val view = View.inflate(getContext(), LayoutIds.datafieldItem, null)
            view.id = ViewCompat.generateViewId()
            val lp: LayoutParams
            if (orientation == VERTICAL) {
                // Size 0 along the strip's axis lets the weight alone decide each item's length.
                lp = LayoutParams(LayoutParams.MATCH_PARENT, 0)
                lp.topMargin = if (i == 0) 0 else margin
                lp.bottomMargin = 0
                lp.leftMargin = 0
                lp.rightMargin = margin
            } else {
                lp = LayoutParams(0, LayoutParams.MATCH_PARENT)
                lp.topMargin = 0
                lp.bottomMargin = margin
                lp.leftMargin = if (i == 0) 0 else margin
                lp.rightMargin = 0
            }
            lp.weight = 1f
            addView(view, lp)
            itemViews.add(view)
        }
    }

    /**
     * Whether this view is currently (value and animation) shown.
     */
    fun isShownAndVisible(): Boolean =
        visibility == View.VISIBLE && shown

    /**
     * Show the datafield view.
     */
    fun show() {
        positionInfo?.let {
            ViewAnimations.slideIn(context, this, it)
        } ?: run {
            ViewAnimations.fadeIn(context, this)
        }
        shown = true
    }

    /**
     * Set the view visibility.
     */
    override fun setVisibility(visibility: Int) {
        // Going GONE cancels the refresh loop, but becoming VISIBLE does not restart it; that
        // takes startUpdates or init.
        if (visibility == View.GONE) {
            updateHandler.removeMessages(0x01)
        }
        super.setVisibility(visibility)
    }

    /**
     * Initialize the datafield view.
     *
     * @param activity The activity needed for some tasks.
     * @param trackingServiceBinder The tracking service binder.
     * @param mode The map mode that selects the fields configuration.
     */
    fun init(
        activity: AppCompatActivity,
        trackingServiceBinder: TrackingService.TrackingBinder,
        mode: MapModeKeys.Mode
    ) {
        this.activity = activity

        // The first call builds the controller over itemViews. Later calls keep it and swap in a
        // new FieldsConfig only when the mode changed, so repeating init with the same mode keeps
        // the current configuration.
        if (datafieldController == null) {
            val adapter = createAdapter(mode)
            val inflater = activity.layoutInflater
            datafieldController = TripMasterController(context, inflater, adapter, this)
        } else {
            if (this.mode != mode) {
                datafieldController?.applyConfig(createAdapter(mode))
            }
        }
        this.mode = mode
        datafieldController?.setTrackingService(trackingServiceBinder)
        updateHandler.sendEmptyMessage(0x01)
    }

    /**
     * Create the fields adapter for the given mode.
     */
    private fun createAdapter(mode: MapModeKeys.Mode): FieldsConfig {
        val ctx = context
        // Goto maps to track fields, Route to route fields and LocateMe to location fields;
        // Undefined and any other mode fall back to record fields.
        return when (mode) {
            MapModeKeys.Mode.Goto -> {
                FieldsConfig.TrackFieldsConfig(ctx, itemViews)
            }

            MapModeKeys.Mode.Route -> {
                FieldsConfig.RouteFieldsConfig(ctx, itemViews)
            }

            MapModeKeys.Mode.LocateMe -> {
                FieldsConfig.LocationFieldsConfig(ctx, itemViews)
            }

            else -> FieldsConfig.RecordFieldsConfig(ctx, itemViews)
        }
    }

    /**
     * Start the view update.
     */
    fun startUpdates() {
        updateHandler.sendEmptyMessage(0x01)
    }

    /**
     * Stop the view update.
     */
    fun stopUpdates() {
        // Cancels the loop and has the controller persist the current field order.
        updateHandler.removeMessages(0x01)
        datafieldController?.saveFieldOrder()
    }

    override fun onClick(v: View) {
        // getFieldId receives the clicked view's parent; the cast throws if that parent is not a
        // View.
        val parent = v.parent as View

        val id = datafieldController!!.getFieldId(parent)
        selectedIndex = id

        val menu = PopupMenu(context, v)
        menu.setOnMenuItemClickListener { item ->
            this@OnMapDatafieldContainer.onPopupItemClick(this@OnMapDatafieldContainer, menu, item)
        }
        val mnu = menu.menu

        mnu.add(
            Menu.NONE,
            1,
            Menu.NONE,
            StringHelper.getStringWithSuffix(context, StringResIds.menuFieldGroups, "\u2026")
        )

        // The command entry appears only for enabled fields; all entries use order Menu.NONE, so
        // they appear in the order they are added.
        if (datafieldController?.isFieldEnabled(selectedIndex) == true) {
            mnu.add(Menu.NONE, 2, Menu.NONE, StringResIds.menuFieldCommand)
        }
        mnu.add(Menu.NONE, 4, Menu.NONE, StringResIds.menuSelectFields)
        mnu.add(Menu.NONE, 3, Menu.NONE, StringResIds.menuSyncFields)
        mnu.add(Menu.NONE, 5, Menu.NONE, StringResIds.menuHide)
        menu.show()
    }

    /**
     * Result of the layout calculation: number of columns, item width and orientation.
     */
    class LayoutConfig {
        var columns: Int = 0
        var width: Int = 0
        var landscape: Boolean = false
    }

    /**
     * Helper to calculate the number of columns for the view.
     */
    companion object LayoutCalculator {

        /**
         * Portrait example on a 1080px wide screen that is not large: 1080/4 = 270, then 270*3/4 =
         * 202, with 3 columns; on a large screen it is 1080/6 = 180, then 135, with 4 columns. In
         * landscape the width is always the screen width divided by 6, with 6 or 5 columns.
         */
        fun computeLayout(ctx: Context): LayoutConfig {
            val res = ctx.resources
            val config = LayoutConfig()
            config.landscape = res.getBoolean(BoolRes.verticalLayout)
            val large = res.getBoolean(ColorResIds.largeLayout)
            val size = DeviceUtils.getScreenSize(ctx)
            val width = size.x.toFloat()

            if (config.landscape) {
                config.width = (width / 6f).toInt()
                config.columns = if (large) 6 else 5
            } else {
                config.width = width.div(if (large) 6f else 4f).toInt()
                config.width = (config.width * 3f / 4f).toInt()
                config.columns = if (large) 4 else 3
            }
            return config
        }
    }


}
