package geo2

import app.overlay.DbItemProvider

/**
 * Base class for items that are stored in databases and need to be identified by a _id and have a text (label).
 *
 * @param id The _id from the databases.
 * @param label The label / name. Leading and trailing whitespace gets trimmed.
 * @param enabled Marks an item as 'enabled'. Of course it's up to consumers to evaluate this somehow.
 */
open class StoredItem(override var id: Long, label: String?, var enabled: Boolean) :
    Identifiable {

    /**
     * The item label.
     */
    var label: String = label?.trim() ?: ""

    /**
     * Some kind of count value. Default: -1
     */
    var offset: Long = -1

    /**
     * Unix timestamp of last time item was used. Default: -1
     */
    var lastUsed: Long = -1

    /**
     * Simple way to mark items as selected. Default: false.
     */
    var selected: Boolean = false

    /**
     * The _id of the folder holding this item; -1 for an item at the top level.
     */
    var parentId: Long = -1

    /**
     * The id the sync server gave this item; -1 while it has none.
     */
    var globalId: Long = -1

    /**
     * Extra data that can be added if needed.
     */
    protected var extras: MutableMap<String, Any>? = null

    /**
     * @param key The extra key.
     * @return The data for the key if available.
     */
    fun getExtra(key: String): Any? {
        // Returns null both when no extras were ever put and when the key is absent, so use
        // hasExtra to tell them apart.
        return extras?.get(key)
    }

    /**
     * @return 'true' if there are extras for the given key.
     */
    fun hasExtra(key: String): Boolean {
        return extras?.containsKey(key) == true
    }

    /**
     * @param key The extra key.
     * @param data Anything to associate with the key.
     */
    fun putExtra(key: String, data: Any) {
        // The map is created lazily on the first put, so items without extras carry no map at all.
        if (extras == null) {
            extras = HashMap()
        }
        extras?.put(key, data)
    }

    /**
     * @param key The extra key to drop; a key that is absent is ignored.
     */
    fun removeExtra(key: String) {
        extras?.remove(key)
    }

    /**
     *
     * @return the label.
     */
    override fun toString(): String {
        return label
    }

    companion object {

        /**
         * Usefull to provide the root item fot ItemList based views like spinners etc.
         *
         * @param dbItemProvider The provider to use for items.
         * @param rootFolderLabel The label for the root folder. Default: '-'.
         * @return The list of items incl. root folder as first item.
         */
        fun withRootItem(dbItemProvider: DbItemProvider, rootFolderLabel: String = "-"): ArrayList<StoredItem> {
            val list = ArrayList<StoredItem>()
            val items = dbItemProvider.items()
            // An empty provider yields an empty list without the root entry, so callers never see
            // a lone root item.
            if (items.isNotEmpty()) {
                // The root entry uses id -1 and is always enabled, so it is the first element
                // whenever there are items.
                list.add(StoredItem(-1, rootFolderLabel, true))
                list.addAll(items)
            }

            return list
        }

        /**
         * Provides an LongArray of ids for a list of items.
         *
         * @return LongArray of ids for items. Or 'null' if list is null or empty.
         */
        fun toIdArray(list: List<StoredItem>?): LongArray? {
            // Null and empty input both give null rather than an empty array.
            if (list.isNullOrEmpty()) {
                return null
            }

            // Ids keep the list order, e.g. items with ids 7, 3 give [7, 3].
            return LongArray(list.size) { list[it].id }
        }
    }
}
