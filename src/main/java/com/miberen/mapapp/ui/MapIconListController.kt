/*
 * Fills a horizontal RecyclerView with the marker icons of one category and reports the icon the
 * user taps to a callback. Icons are resolved through an IconFactory, and a type with no icon is
 * skipped. The adapter's selection listener is an IconSelectForwarder, which passes the chosen
 * icon straight to the callback.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.IconFactory
import res.IntIds

/**
 * Initializes the UI.
 *
 * @param ctx [Context]
 * @param recyclerView [RecyclerView]
 * @param mapIconCategory Category this controller is for.
 */
class MapIconListController(
    ctx: Context,
    recyclerView: RecyclerView,
    mapIconCategory: IconFactory.MarkerCategory,
    addNoneIcon: Boolean,
    cb: ((selected: IconFactory.MarkerIcon?) -> Unit)
) {
    /**
     * Dummy for adapter->controller communication.
     *
     * @param cb Callback to be triggered when the user selects an icon.
     */
    internal class IconSelectForwarder(private val cb: (selected: IconFactory.MarkerIcon?) -> Unit) :
        MapIconAdapter.OnIconSelectedListener {

        override fun onIconSelected(mapIcon: IconFactory.MarkerIcon) {
            cb(mapIcon)
        }
    }

    private val adapter: MapIconAdapter

    init {
        // with makes the new manager the receiver, so its orientation is set before it is attached
        // to the list.
        with(LinearLayoutManager(ctx)) {
            orientation = LinearLayoutManager.HORIZONTAL
            recyclerView.layoutManager = this
        }

        val icFac = IconFactory(ctx)

        val mapIcons = ArrayList<IconFactory.MarkerIcon>()
        // Icons follow the order returned by typesFor.
        IconFactory.typesFor(mapIconCategory).forEach {
            icFac.getIcon(it)?.let { ic ->
                mapIcons.add(ic)
            }
        }

        // The optional "none" entry is inserted at index 0, so it is listed before the category's
        // icons.
        if (addNoneIcon) {
            mapIcons.add(
                0,
                IconFactory.MarkerIcon(ctx, -100, IntIds.icNone)
            )
        }

        val inflater = LayoutInflater.from(ctx)
        adapter =
            MapIconAdapter(inflater, mapIcons)
        adapter.setListener(IconSelectForwarder(cb))

        // The adapter is attached last, so the list binds only after the icons and the listener
        // are in place.
        recyclerView.adapter = adapter
    }

    companion object {
    }
}
