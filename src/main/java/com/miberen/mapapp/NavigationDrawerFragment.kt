/*
 * Builds the app's navigation drawer as a list of numbered entries and separator rows, and turns a
 * tap on an entry into a Runnable that the hosting TileMapActivity runs after closing the drawer.
 * onCreateView puts the items in display order, gives them to the private NavigationAdapter, and
 * registers the fragment as the list's click listener. onItemClick maps each item's numeric id to
 * an action, and the About button gets its action from the same helper. Both paths cast the host
 * to TileMapActivity, so any other host throws ClassCastException. The purchase entry is kept in a
 * field so removeSessionItem can later take it out of the list.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment

class NavigationDrawerFragment : Fragment(), AdapterView.OnItemClickListener {

    companion object

    /**
     * The inflated layout must contain navframe_listview, and may contain btAbout.
     */
    private var layoutId = R.layout.fragment_navdrawer

    private lateinit var adapter: NavigationAdapter
    private lateinit var listView: ListView

    /**
     * When non-null, this item becomes the first row of the list; when null, the list has no
     * header row.
     */
    private var headerItem: NavigationItem? = null

    /**
     * Set only when the license check in onCreateView fails, so removeSessionItem has nothing to
     * remove otherwise.
     */
    private var purchaseItem: NavigationItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapAppSpecificsProvider.getSpecifics(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(layoutId, container, false)
        val btAbout: View? = view.findViewById(R.id.btAbout)
        // The About action fires on ACTION_DOWN rather than on a click, and returning true
        // consumes every touch event on the button.
        btAbout?.let { btn ->
            btn.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) runAboutAction()
                true
            }
        }
        listView = view.findViewById(R.id.navframe_listview)

        val navItemsList = arrayListOf<NavigationItem>()

        val ctx = requireContext()
        val act = requireActivity()

        headerItem?.let { navItemsList.add(it) }

        // item ids are the ones handled in onItemClick
        navItemsList.add(NavigationItem(ctx, 1, R.string.tracking, R.drawable.ic_exercise_24dp))
        navItemsList.add(SeparatorItem())

        navItemsList.add(NavigationItem(ctx, 2, R.string.waypoints, R.drawable.ic_star_24dp))
        navItemsList.add(NavigationItem(ctx, 3, R.string.tracks, R.drawable.ic_directions_24dp))
        navItemsList.add(NavigationItem(ctx, 4, R.string.tracks_on_map, R.drawable.ic_layers_24dp))
        // the shape list (handled as item 16 in onItemClick)
        navItemsList.add(NavigationItem(ctx, 16, R.string.shapes, R.drawable.ic_layers_24dp))

        navItemsList.add(SeparatorItem())

        navItemsList.add(
            NavigationItem(
                ctx,
                5,
                R.string.layers,
                R.drawable.ic_layers_24dp
            )
        )

        navItemsList.add(
            NavigationItem(
                ctx,
                7,
                R.string.menu_settings_mapview,
                R.drawable.ic_settings_24dp
            )
        )

        navItemsList.add(SeparatorItem())

        navItemsList.add(NavigationItem(ctx, 9, R.string.settings, R.drawable.ic_settings_24dp))

        navItemsList.add(SeparatorItem())

        // Unlicensed installs get the purchase entry (id 14), which opens the consent form.
        if (!AppHelper.checkLicense(act.application)) {
            purchaseItem = NavigationItem(
                ctx,
                14,
                StringRes.navdrwr_item_purchase,
                R.drawable.ic_redeem_24dp
            )
            navItemsList.add(purchaseItem!!)
        }

        // A boolean resource decides whether the offline maps entry (id 10) appears.
        if (resources.getBoolean(R.bool.offline_maps_entry_visible)) navItemsList.add(
            NavigationItem(
                ctx,
                10,
                R.string.helpManager,
                R.drawable.ic_file_download_24dp
            )
        )

        navItemsList.add(
            NavigationItem(
                ctx,
                11,
                R.string.minfo_activity_title,
                R.drawable.ic_info_24dp
            )
        )
        navItemsList.add(NavigationItem(ctx, 17, R.string.help, R.drawable.ic_info_24dp))

        navItemsList.add(SeparatorItem())

        navItemsList.add(
            NavigationItem(
                ctx,
                12,
                R.string.tutorial,
                R.drawable.ic_tutorial_24dp
            )
        )

        // ArrayAdapter works directly on navItemsList, so adapter.remove also changes this list.
        adapter = NavigationAdapter(act, act.layoutInflater, navItemsList)
        listView.adapter = adapter
        listView.onItemClickListener = this

        return view
    }

    /**
     * Removes the purchase row and redraws the list. Does nothing if the row was never added
     * because the license check passed.
     */
    fun removeSessionItem() {
        purchaseItem?.let { si ->
            adapter.remove(si)
            adapter.notifyDataSetChanged()
        }
    }

    fun refreshDrawer() {
    }

    /**
     * Runs About the same way as list actions, after the drawer has closed.
     */
    private fun runAboutAction() {
        val act = activity as TileMapActivity

        act.closeDrawerThen(aboutAction())
    }

    /**
     * Create the "About" action.
     *
     * @return The "About" action.
     */
    private fun aboutAction(): Runnable {
        return Runnable {
            startActivity(Intent(context, AboutActivity::class.java))
        }
    }

    /**
     * Handle the click on an item of the list.
     *
     * @param adapterView  The collection aka list.
     * @param view       The selected view in list.
     * @param position   The position in list.
     * @param itemId    The id of the element in the list.
     */
    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, itemId: Long) {
        val act = activity as TileMapActivity

        // The item's id chooses the action, not its position in the list. For example, tapping
        // Tracks (id 3) yields a Runnable that calls openTrackList. The result is null for ids
        // with no branch.
        val action = adapter.getItem(position)?.let { item ->
            when (item.id) {
                0 -> aboutAction()

                1 -> Runnable { act.openTripMaster() }

                2 -> Runnable { act.openWaypointList() }

                3 -> Runnable { act.openTrackList() }

                4 -> Runnable { act.showTracks() }

                5 -> Runnable { act.setupMapContent() }

                6 -> {
                    // Prerequisites are checked when the tap happens, not when the action runs; if
                    // they fail, no action is produced.
                    if (act.checkMapDownloadPrerequisites()) {
                        Runnable { act.resetOverlayState() }
                    } else null
                }

                7 -> Runnable { act.openManageLayers() }

                9 -> Runnable { act.openOptions() }

                10 -> Runnable { act.startActivity(Intent(act, CachedMapsListFragmentActivity::class.java)) }

                11 -> Runnable { act.openMapInfo(0) }

                12 -> Runnable { act.showTutorial() }

                14 -> Runnable { AppHelper.showConsentForm(act) }

                15 -> Runnable { }

                17 -> Runnable { act.openHelp() }

                16 -> Runnable { act.startActivity(Intent(act, com.miberen.mapapp.shapes.ShapeListFragmentActivity::class.java)) }

                else -> null
            }
        }

        // An action closes the drawer and then runs. A header row with no action still closes the
        // drawer, and an unmatched entry leaves it open.
        if (action != null) {
            act.closeDrawerThen(action)
        } else if (adapter.getItem(position)?.type == NavigationItem.NavigationItemType.HEADER) {
            act.closeDrawerThen(null)
        }
    }

    /**
     * id routes the click in onItemClick, iconRes is a drawable resource used when getIcon returns
     * null, and type chooses the row layout.
     */
    open class NavigationItem(
        val id: Int,
        val title: String?,
        val iconRes: Int,
        val type: NavigationItemType = NavigationItemType.ENTRY
    ) {

        /**
         * Looks up the title string once, when the item is built, so later configuration changes
         * do not update it.
         */
        constructor(ctx: Context, id: Int, titleRes: Int, iconRes: Int) : this(
            id,
            ctx.getString(titleRes),
            iconRes
        )

        /**
         * The base version returns null, which makes getView fall back to iconRes. Subclasses may
         * supply a drawable instead.
         */
        open fun getIcon(ctx: Context): Drawable? = null

        enum class NavigationItemType {
            HEADER,
            ENTRY,
            SEPARATOR
        }
    }

    /**
     * Id -1 matches no branch in onItemClick, and the adapter disables these rows, so they cannot
     * be clicked.
     */
    class SeparatorItem : NavigationItem(-1, null, -1, NavigationItemType.SEPARATOR)

    /**
     * Adapter for header, entry and separator rows.
     */
    private class NavigationAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        objects: ArrayList<NavigationItem>
    ) : ArrayAdapter<NavigationItem>(context, R.layout.simple_list_item_1_no_selection_menu, objects) {

        /**
         * Must equal the number of distinct values (0, 1 and 2) that getItemViewType returns, so
         * that recycled views are reused only for rows of the same type.
         */
        override fun getViewTypeCount(): Int = 3

        override fun getItemViewType(position: Int): Int {
            return when (getItem(position)?.type) {
                NavigationItem.NavigationItemType.ENTRY -> 1
                NavigationItem.NavigationItemType.SEPARATOR -> 2
                NavigationItem.NavigationItemType.HEADER -> 0
                else -> 0
            }
        }

        /**
         * Separator rows take no clicks or selection, so onItemClick never receives them.
         */
        override fun isEnabled(position: Int): Boolean {
            return getItem(position)?.type != NavigationItem.NavigationItemType.SEPARATOR
        }

        override fun getView(position: Int, oldView: View?, parent: ViewGroup): View {
            val entry = getItem(position)
            return when (entry?.type ?: NavigationItem.NavigationItemType.SEPARATOR) {
                NavigationItem.NavigationItemType.HEADER -> {
                    var view = oldView

                    // Header rows are not inflated here: a header at a position with no recycled
                    // view throws NullPointerException.
                    if (view == null) {
                        throw NullPointerException()
                    }
                    view
                }
                NavigationItem.NavigationItemType.ENTRY -> {
                    val view: View = oldView ?: inflater.inflate(
                        R.layout.simple_list_item_1_no_selection_menu,
                        parent, false
                    )

                    val tv = view.findViewById<TextView>(android.R.id.text1)
                    tv.text = entry?.title
                    // A drawable from getIcon wins, and the early return skips the iconRes line
                    // below.
                    entry?.getIcon(context)?.let { icon ->
                        tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                        return view
                    }

                    // iconRes 0 clears any icon left on a recycled view.
                    tv.setCompoundDrawablesWithIntrinsicBounds(entry?.iconRes ?: 0, 0, 0, 0)

                    view
                }
                else -> {
                    // Separator rows, and positions with a null item, use the divider layout and
                    // show no text.
                    oldView ?: inflater.inflate(
                        R.layout.simple_list_item_1_no_selection_divider,
                        parent, false
                    )
                }
            }
        }
    }
}
