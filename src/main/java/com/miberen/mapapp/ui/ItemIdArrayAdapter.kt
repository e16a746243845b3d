package com.miberen.mapapp.ui

import android.content.Context
import android.widget.ArrayAdapter
import app.geo.Logger
import com.miberen.mapapp.ValueListener
import geo2.StoredItem

open class ItemIdArrayAdapter : ArrayAdapter<StoredItem> {

    private var listener: ValueListener? = null

    constructor(ctx: Context) : super(ctx, -1)

    constructor(ctx: Context, items: ArrayList<StoredItem>) : super(ctx, -1, items)

    constructor(ctx: Context, items: List<StoredItem>, resId: Int) : super(ctx, resId, items)

    /**
     * Find the item with the given id.
     *
     * @param id Item ID
     * @return [StoredItem] or null if no such item.
     */
    fun findItemById(id: Long): StoredItem? {
        for (i in 0 until count) {
            val item = getItem(i)
            if (item?.id == id) {
                return item
            }
        }
        return null
    }

    /**
     * Returns -1 for positions past the end or for null items. The catch also covers the list
     * shrinking between the count check and getItem.
     */
    override fun getItemId(position: Int): Long {
        return try {
            if (position < count) getItem(position)?.id ?: -1 else -1
        } catch (e: IndexOutOfBoundsException) {
            Logger.logError(e)
            -1
        }
    }

    /**
     * Searches for the position of the given ID.
     *
     * @param id Item ID
     * @return Position; -1 in case no such ID.
     */
    fun getPositionById(id: Long): Int {
        for (i in 0 until count) {
            val item = getItem(i)
            // A null item here throws, unlike findItemById, which skips nulls.
            if (item!!.id == id)
                return i
        }
        return -1
    }

    /**
     * IDs come from StoredItem.id, so they are expected to be unique and not to change while the
     * item stays in the list.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    protected fun getListener(): ValueListener? {
        return listener
    }

    fun setListener(l: ValueListener) {
        this.listener = l
    }
}
