/*
 * Shows one geographic point written out in every coordinate and projection format, and lets the
 * user share the chosen one as text. onCreate reads the point from the fragment arguments and
 * builds the format helper. onCreateDialog joins the two format lists and formats each entry on an
 * IO thread. Back on the main thread it sets the adapter and checks either the saved default
 * format or the first row. The positive button takes the checked row and passes its text and label
 * to the share helper.
 */
package app.dialog2

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.StringHelper
import com.miberen.mapapp.StringResIds
import common.StringRes
import app.geo.CoordinateFormat
import app.geo.CoordinateFormats
import geo2.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.DialogLayoutIds

class CoordinateFormatsDialog : DialogFragment() {

    /**
     * Set in onCreate, which the fragment lifecycle runs before onCreateDialog, so it is ready
     * when the dialog is built.
     */
    private lateinit var coordFormatUtils: CoordinateFormats

    /**
     * Both stay 0.0 when there is no "gpoint" argument or it holds null, and every format then
     * shows the point 0,0.
     */
    private var latitude = 0.0
    private var longitude = 0.0

    private class ViewHolder(itemView: View) {
        val nameView: TextView = itemView.findViewById(ResourceIds.nameText)
        val detailView: TextView = itemView.findViewById(ResourceIds.detailText)
    }

    /**
     * The layout resource is -1 because getView inflates its own row layout, so the adapter's
     * default view creation is never reached.
     */
    private class CoordinateFormatAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        coordTypes: List<CoordinateFormat>,
    ) : ArrayAdapter<CoordinateFormat>(ctx, -1, coordTypes) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val holder: ViewHolder
            // A recycled convertView brings back the holder stored in its tag, so findViewById
            // runs only once for each row view.
            val view = if (convertView == null) {
                val v = inflater.inflate(LayoutIds.coordFormatItem, parent, false)
                holder = ViewHolder(v)
                v.tag = holder
                v
            } else {
                holder = convertView.tag as ViewHolder
                convertView
            }

            // If the item is null, the row keeps whatever text a recycled view already had.
            getItem(position)?.let {
                holder.nameView.text = it.label
                holder.detailView.text = it.text
            }

            return view
        }
    }

    /**
     * Compares with equals and returns the first matching index. A null or missing default gives
     * -1, and the caller then checks row 0.
     */
    private fun findCoordTypeIndex(coordTypes: List<CoordinateFormat>, coordType: CoordinateFormat?): Int {
        if (coordType == null) return -1
        for ((index, type) in coordTypes.withIndex()) {
            if (type == coordType) return index
        }
        return -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = requireActivity()
        coordFormatUtils = CoordinateFormats(c)

        arguments?.let { b ->
            if (b.containsKey("gpoint")) {
                b.getParcelable<GeoPoint>("gpoint")?.let { gp ->
                    latitude = gp.latitude
                    longitude = gp.longitude
                }
            }
        }
    }

    /**
     * The shared message is the formatted text followed by the format label in parentheses, and
     * the subject is the share prefix joined to the coordinate label.
     */
    private fun showSelectedCoordinate(view: ListView, context: Context, di: DialogInterface, which: Int) {
        (view.getItemAtPosition(view.checkedItemPosition) as CoordinateFormat?)?.let {
            val msg = "${it.text} (${it.label})"
            val subject = StringHelper.concat(
                context.getString(StringRes.shareSubject),
                ": ",
                StringHelper.getStringWithSuffix(context, StringResIds.coordinateLabel)
            )
            ShareUtils.shareText(context, "", subject, msg)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = getContext()!!
        val builder = AlertDialog.Builder(context)

        val inflater = LayoutInflater.from(context)

        val v = inflater.inflate(DialogLayoutIds.coordinateFormats, null, false)

        val listView: ListView = v.findViewById(android.R.id.list)
        val coordTypes = mutableListOf<CoordinateFormat>()
        // Geographic formats come first and projected ones after, so indexes into coordTypes line
        // up with the list rows.
        coordTypes.addAll(coordFormatUtils.coordTypes)
        coordTypes.addAll(coordFormatUtils.projTypes)

        val emptyView = v.findViewById<View>(android.R.id.empty)
        (emptyView as TextView).setText(res.StringRes.emptyMessage)
        listView.emptyView = emptyView
        // Single-choice mode lets checkedItemPosition name the one row that the positive button
        // shares.
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        with(builder) {
            setView(v)
            setPositiveButton(StringResIds.positiveButton) { di, which -> showSelectedCoordinate(listView, context, di, which) }
        }

        //start loading off the main thread
        CoroutineScope(Dispatchers.Main).launch {
            (listView.emptyView as TextView).setText(res.StringRes.loadingMessage)

            // Each format's text is filled in here, before the adapter exists, so the list never
            // shows an entry without its text.
            val adapter = withContext(Dispatchers.IO) {
                coordTypes.forEach { it.text = coordFormatUtils.formatCoord(context, it, latitude, longitude) }
                CoordinateFormatAdapter(context, LayoutInflater.from(context), coordTypes)
            }

            // Once rows exist, the list hides the empty view that was showing the loading message.
            listView.adapter = adapter

            val defaultType = coordFormatUtils.loadDefaultCoordType(context)

            findCoordTypeIndex(coordTypes, defaultType).also {
                if (it != -1) listView.setItemChecked(it, true)
                else listView.setItemChecked(0, true)
            }
        }

        // The dialog is returned before loading ends, and the coroutine fills in the list
        // afterward.
        return builder.create()
    }

    companion object

}
