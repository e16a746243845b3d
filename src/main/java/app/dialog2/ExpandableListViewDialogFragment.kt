/*
 * Shows an alert dialog listing named groups, each expanded to show its child strings, and reports
 * choices back to the hosting activity when that activity implements the callback interface. The
 * groups, their children and one return item per child travel in a GroupData parcelled under the
 * "groups" argument. onCreateDialog reads that and the other arguments before it builds the
 * adapter, which copies the group and child lists once, when it is created. In single-select mode
 * a child click returns that child's item and closes the dialog. In multi-select mode each click
 * toggles a set of group/child positions, and the OK button returns all matching items once at
 * least the minimum number is chosen.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import app.geo.DeviceUtils
import app.geo.Logger

import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds

/**
 * A dialog fragment that creates a dialog based on a two level list structure: top level are groups and groups
 * may contain zero or more children.
 */
class ExpandableListViewDialogFragment : DialogFragment() {

    /**
     * Interface to be implemented by the calling activity.
     */
    interface ExpandableListViewDialogFragmentCallback {
        /**
         * This will get called if the list is not in multi select mode.
         *
         * @param action The action context.
         * @param item The selected item.
         * @param returnData Optional data to return.
         */
        fun onItemSelected(action: Int, item: Item, returnData: Intent?)

        /**
         * This will only get called if the list is in multi select mode.
         *
         * @param action The action context.
         * @param items The selected items.
         * @param returnData Optional data to return.
         */
        fun onItemsSelected(action: Int, items: Array<Item>, returnData: Intent?)
    }

    /**
     * Base type for the values handed back to the callback; subclasses must be Parcelable so they
     * can be stored in a Bundle.
     */
    abstract class Item : Parcelable

    /**
     * Return item that wraps a string; fromMap uses it so that each child returns its own label.
     */
    class StringItem(val value: String) : Item() {
        /**
         * Reads the string that writeToParcel wrote; the non-null assertion throws if the parcel
         * holds a null string.
         */
        private constructor(parcel: Parcel) : this(parcel.readString()!!)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(value)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<StringItem> {
            override fun createFromParcel(parcel: Parcel): StringItem {
                return StringItem(parcel)
            }

            override fun newArray(size: Int): Array<StringItem?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Return item that wraps an integer, parcelled as a single int.
     */
    class IntItem(val value: Int) : Item() {
        private constructor(parcel: Parcel) : this(parcel.readInt())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(value)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<IntItem> {
            override fun createFromParcel(parcel: Parcel): IntItem {
                return IntItem(parcel)
            }

            override fun newArray(size: Int): Array<IntItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Used to hold the groups, children and return data.
     */
    class GroupData : Parcelable {

        /**
         * Maps each group name to its child labels, in insertion order; this map and
         * retValuesByGroup are the only data that gets parcelled.
         */
        private val childrenByGroup = LinkedHashMap<String, ArrayList<String>>()
        /**
         * Runs parallel to childrenByGroup by index: child i of a group returns item i of that
         * group's list.
         */
        private val retValuesByGroup = LinkedHashMap<String, ArrayList<Item>?>()

        /**
         * Positional lists built by buildLists; they are rebuilt only while groupNames is null, so
         * after the first build, groups added later do not appear in them.
         */
        private var groupNames: ArrayList<String>? = null
        private var childLists: ArrayList<ArrayList<String>>? = null
        private var retValueLists: ArrayList<ArrayList<Item>?>? = null

        constructor()

        /**
         * Returns an empty instance when the parcel holds no bundle.
         */
        private constructor(parcel: Parcel) : this() {
            val b = parcel.readBundle(GroupData::class.java.classLoader) ?: return

            // The bundle also holds the "_retvals" entries; those keys are skipped, so only real
            // group keys are taken.
            for (key in b.keySet()) {
                // Example: for the keys "Food" and "Food_retvals", the second key is skipped, and
                // "Food" gets its children plus the items stored under "Food_retvals".
                if (key.endsWith("_retvals") && b.containsKey(key.removeSuffix("_retvals"))) continue
                b.getStringArrayList(key)?.also {
                    childrenByGroup[key] = it
                    retValuesByGroup[key] = b.getParcelableArrayList(retValsKey(key))
                }
            }
        }

        /**
         * Flattens the maps into lists aligned by index, so adapter positions map straight to
         * groups: with group A (two children) followed by group B, group position 1 is B, and
         * retValueLists[1] holds B's items.
         */
        private fun buildLists() {

            if (groupNames == null) {
                val size = childrenByGroup.size
                val groups = ArrayList<String>(size)
                val listOfLists = ArrayList<ArrayList<String>>(size)
                val retValLists = ArrayList<ArrayList<Item>?>(size)

                var i = 0
                for ((key, list) in childrenByGroup) {
                    groups.add(i, key)

                    listOfLists.add(i, list)

                    // This can be null when a parcel had no return list for the group; null is
                    // still added, so positions stay aligned.
                    val retVals = retValuesByGroup[key]
                    retValLists.add(i, retVals)
                    i++
                }

                groupNames = groups
                childLists = listOfLists
                retValueLists = retValLists
            }
        }

        private fun retValsKey(key: String): String = "${key}_retvals"

        /**
         *  Add a group with children to the data structure.
         *
         * @param groupName The name of the group.
         * @param children The children in this partiocular group.
         * @param retVals The return values of the children.
         */
        fun addGroup(groupName: String, children: ArrayList<String>, retVals: ArrayList<Item>) {
            // Adding an existing name again replaces both of its lists but keeps the group at its
            // original position in the map.
            childrenByGroup[groupName] = children
            retValuesByGroup[groupName] = retVals
        }

        fun getChildren(): List<List<String>>? {
            buildLists()

            return childLists
        }

        fun getGroups(): List<String>? {
            buildLists()

            return groupNames
        }

        /**
         * Does not call buildLists, so it returns null until getGroups or getChildren has run; the
         * adapter calls both when it is created, which happens before any click can read this.
         */
        fun getRetValues(): java.util.ArrayList<ArrayList<Item>?>? {
            return retValueLists
        }

        override fun describeContents(): Int = 0

        /**
         * Writes each group as two Bundle entries: its child labels under the group name, and its
         * items under the name plus "_retvals".
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            val b = Bundle()

            for ((key, children) in childrenByGroup) {
                b.putStringArrayList(key, children)
                b.putParcelableArrayList(retValsKey(key), retValuesByGroup[key])
            }

            parcel.writeBundle(b)
        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<GroupData> {
                override fun createFromParcel(parcel: Parcel): GroupData {
                    return GroupData(parcel)
                }

                override fun newArray(size: Int): Array<GroupData?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Creates an instance from a map of group names to lists of child strings.
             */
            fun fromMap(from: Map<String, List<String>>): GroupData {
                val ed = GroupData()

                for ((key, list) in from) {
                    val retVals = ArrayList<Item>()
                    list.forEach { retVals.add(StringItem(it)) }
                    // Copies the child list, so later changes to the source map's lists do not
                    // reach this instance.
                    ed.addGroup(key, java.util.ArrayList(list), retVals)
                }
                return ed
            }

        }
    }

    /**
     * Identifies a selected child by group and child index, matching the return-value lists; data
     * class equality is what lets the HashSet toggle entries.
     */
    private data class GroupAndChildPosition(val group: Int, val child: Int)

    private lateinit var listView: ExpandableListView
    private var adapter: ExpandableAdapter? = null
    /**
     * Used only in multi-select mode: OK stays disabled until at least this many children are
     * selected.
     */
    private var minSelections = 1
    private var multiSelect = false
    private val selectedItems = HashSet<GroupAndChildPosition>()

    private lateinit var dialog: AlertDialog

    private lateinit var okButton: Button

    /**
     * Set only when the "grp0_bg_colot" argument is present; groupBgColor is applied to group
     * headers only while this flag is true.
     */
    private var hasGroupBgColor = false
    private var groupBgColor = 0

    private fun setGroupBgColor(color: Int) {
        hasGroupBgColor = true
        groupBgColor = color
    }

    /**
     * This gets passed into the dialog as an argument.
     */
    private var groups: GroupData? = null
    private var returnData: Intent? = null
    private var action: Int = 0

    private fun createListView(inflater: LayoutInflater): ExpandableListView {
        // Creates the adapter first; because the adapter reads groups when it is constructed,
        // groups must already be set from the arguments.
        adapter = ExpandableAdapter(inflater)
        val listView = inflater.inflate(LayoutIds.dlg_expandable_list, null) as ExpandableListView

        return listView.apply {
            setItemsCanFocus(false)
            choiceMode = ListView.CHOICE_MODE_SINGLE
            setAdapter(this@ExpandableListViewDialogFragment.adapter)
        }
    }

    /**
     * Called when a child item  was selected. Depending on the multi select mode, this will result
     * in an additional operation (adding the child to the selection set) or calling the callbacks
     * and closing the dialog.
     */
    private fun onChildClick(
        parent: ExpandableListView?,
        view: View?,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        if (multiSelect) {
            // The checked state is stored by flat list position, while the selection set is keyed
            // by group and child index.
            val pos = listView.getPositionForView(view)
            val groupAndChildPos = GroupAndChildPosition(groupPosition, childPosition)
            val checked = !selectedItems.contains(groupAndChildPos)
            if (checked) {
                selectedItems.add(groupAndChildPos)
            } else {
                selectedItems.remove(groupAndChildPos)
            }
            listView.setItemChecked(pos, checked)

            // Example: with minSelections 2, the first pick leaves OK disabled and the second
            // enables it; unchecking one of them disables it again.
            okButton.isEnabled = selectedItems.size >= minSelections
        } else {
            val act = activity

            if (DeviceUtils.isActivityUsable(act)) {
                if (act is ExpandableListViewDialogFragmentCallback) {
                    val retVal = groups?.getRetValues()?.get(groupPosition)?.get(childPosition)
                    if (retVal != null) {
                        act.onItemSelected(action, retVal, returnData)
                    } else {
                        Logger.logDebug("retVal is null !!")
                    }
                }
            }
            // The dialog closes even when no callback runs, for example when the activity is not
            // usable or does not implement the interface.
            dialog.dismiss()
        }

        // Returning true marks the click as handled.
        return true
    }

    /**
     * Called when the OK button was clicked. If the callback is implemented by the calling activity
     * the array of retrun values of the selected items will be passed to that callback.
     */
    private fun onPositiveClick(act: FragmentActivity, di: DialogInterface, which: Int) {
        if (act is ExpandableListViewDialogFragmentCallback) {

            // An empty selection sends no callback; items arrive in HashSet order rather than list
            // order, and positions with no return item are dropped.
            if (selectedItems.isNotEmpty()) {
                val retVals = mutableListOf<Item>()
                selectedItems.forEach {
                    val retVal = groups?.getRetValues()?.get(it.group)?.get(it.child)
                    if (retVal != null) retVals.add(retVal)
                }
                act.onItemsSelected(action, retVals.toTypedArray(), returnData)
            }
        }
    }

    private fun onDialogShow(di: DialogInterface) {
        // The positive button can only be fetched once the dialog is shown, so okButton is
        // assigned here; with the default minimum of 1 and nothing checked, OK starts disabled.
        okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        okButton.isEnabled = listView.checkedItemCount >= minSelections
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // This check fails only when arguments exist but lack "groups"; with no arguments at all
        // it passes, groups stays null, and the list is empty.
        require(arguments?.containsKey("groups") ?: true) { "No groups given!" }

        var posBtnTxt = getString(android.R.string.ok)

        var title: String? = null
        arguments?.apply {
            if (containsKey("returnData")) {
                returnData = this.getParcelable("returnData")
            }
            if (containsKey("multislct")) {
                multiSelect = this.getBoolean("multislct")
            }
            if (containsKey("minsels")) {
                minSelections = this.getInt("minsels")
            }
            if (containsKey("grp0_bg_colot")) {
                setGroupBgColor(this.getInt("grp0_bg_colot"))
            }

            if (containsKey("action")) {
                action = this.getInt("action")
            }

            if (containsKey("title")) {
                title = this.getString("title")
            }

            if (containsKey("bt.pos.txt")) {
                // A null stored text falls back to the platform's OK label.
                posBtnTxt = this.getString("bt.pos.txt") ?: getString(android.R.string.ok)
            }

            groups = this.getParcelable("groups")
        }

        val act = requireActivity()
        val inflater = act.layoutInflater

        listView = createListView(inflater)

        val builder = AlertDialog.Builder(act)
            .setView(listView)

        title?.also {
            builder.setTitle(it)
        }

        // expand all groups!
        adapter!!.also { adapter ->
            for (i in 0 until adapter.groupCount) {
                listView.expandGroup(i);
            }
        }

        listView.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
            onChildClick(parent, v, groupPosition, childPosition, id)
        }

        // Only multi-select dialogs get a positive button; a single-select dialog closes on a
        // child click and otherwise offers only cancel.
        if (multiSelect) {
            listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            builder.setPositiveButton(posBtnTxt) { di, which ->
                onPositiveClick(act, di, which)
            }
        }

        // Even with a null listener, the negative button still closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null)

        dialog = builder.create().apply {
            setCanceledOnTouchOutside(true)
            setOnShowListener { di ->
                onDialogShow(di)
            }
        }

        return dialog
    }

    @Suppress("LocalVariableName", "MagicNumber")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = super.onCreateView(inflater, container, savedInstanceState)
        // This reads the lateinit dialog, so it requires onCreateDialog to have run first.
        dialog.setCanceledOnTouchOutside(true)

        return v
    }

    companion object {}

    /**
     * An inner class so it can read the fragment's groups, multiSelect flag and background colour;
     * the group and child lists are captured once, at construction.
     */
    inner class ExpandableAdapter(private val inflater: LayoutInflater) : BaseExpandableListAdapter() {

        private val groupList: List<String>? = groups?.getGroups()
        private val childList: List<List<String>>? = groups?.getChildren()

        override fun getChild(groupPosition: Int, childPosition: Int): String {
            return childList!![groupPosition][childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // Ids are plain positions, and hasStableIds reports them as stable.
            return childPosition.toLong()
        }

        override fun getChildView(
            groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup
        ): View {
            // A recycled view keeps the layout chosen when it was first inflated; the holder
            // caches text1, so each bind only resets the text.
            val v = convertView ?: inflater.inflate(
                if (multiSelect) LayoutIds.list_item_multiple_choice else LayoutIds.list_item_single_choice, parent, false
            ).also {
                it.tag = ViewHolderChild().also { holder ->
                    holder.textView = it.findViewById<View>(android.R.id.text1) as TextView
                }
            }
            (v.tag as ViewHolderChild).also {
                val data = childList!![groupPosition][childPosition]
                it.textView!!.text = data
            }

            return v
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return childList!![groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groupList!![groupPosition]
        }

        override fun getGroupCount(): Int {
            // With no group data this returns zero groups, so no other adapter method is queried.
            return groupList?.size ?: 0
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(
            groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup
        ): View {
            // The background colour is set only on newly inflated headers; recycled headers
            // already carry it.
            val v = convertView ?: inflater.inflate(LayoutIds.expandable_list_group, parent, false).also {
                if (hasGroupBgColor) {
                    it.setBackgroundColor(groupBgColor)
                }

                it.tag = ViewHolderGroup(it)
            }

            (v.tag as ViewHolderGroup).also { holder ->
                holder.textView!!.text = getGroup(groupPosition).toString()
            }

            return v
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

    }

    private class ViewHolderGroup(v: View) {
        /**
         * Looks up the title view once for each inflated header.
         */
        val textView: TextView? = v.findViewById(ResourceIds.group_title)
    }

    private class ViewHolderChild {
        var textView: TextView? = null
    }

}
