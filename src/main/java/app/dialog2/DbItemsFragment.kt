/*
 * Presents a full-screen dialog where the user names an export and picks one file format, then
 * hands both to an ExportViewModel shared across the activity. onCreate copies the fragment
 * arguments into the view model. onCreateView builds the name field and a RecyclerView of radio
 * buttons, and the private adapter reports each new pick back into the view model. The share
 * button runs the export with the current name text and closes the dialog. Because the view model
 * outlives this fragment, any value the arguments do not overwrite carries over from earlier use.
 */
package app.dialog2

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.StringRes
import res.BoolRes

/**
 * A popup with the supported formats for export
 */
class DbItemsFragment : DialogFragment() {

    private val viewModel: ExportViewModel by activityViewModels()

    private lateinit var optionsPanel: View
    private lateinit var nameField: EditText

    private lateinit var formatList: RecyclerView
    private lateinit var formatAdapter: FormatAdapter

    private lateinit var shareButton: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, the view model keeps every value from its previous use, including
        // exportType, item IDs, waypoints and directWrite.
        val args = arguments ?: return
        viewModel.exportType = args.getInt("dbItemType", viewModel.exportType)

        // Item IDs take precedence over temporary waypoints. The waypoints are cleared so entries
        // from an earlier export do not mix in.
        if (args.containsKey("dbItemIDs")) {
            viewModel.waypoints.clear()
            viewModel.itemIds = args.getLongArray("dbItemIDs")
        }
        else if (args.containsKey("tmpWPs")) {
            val tmpWPs: java.util.ArrayList<geo2.NamedLocation>? = args.getParcelableArrayList("tmpWPs")
            // A missing or empty waypoint list leaves the view model's waypoints untouched, so
            // earlier entries survive.
            if (tmpWPs?.isNotEmpty() == true) {
                val list = viewModel.waypoints
                list.clear()
                list.addAll(tmpWPs)
            }
        }

        // Unlike the other keys, directWrite is reset to false whenever arguments exist but lack
        // "export_only".
        viewModel.directWrite = args.getBoolean("export_only", false)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(LayoutIds.ds2_dbitems_dialog, container, false)
        val ctx = requireContext()

        v.findViewById<TextView>(ResourceIds.headerTv).text = viewModel.getExportLabel(ctx)

        val tabletMode = resources.getBoolean(BoolRes.is_tablet)

        optionsPanel = v.findViewById(ResourceIds.options_panel)
        nameField = v.findViewById(ResourceIds.nameEdit)
        nameField.setText(viewModel.describeExport(ctx))
        nameField.setMaxLines(if (tabletMode) 2 else 5)

        formatList = v.findViewById(ResourceIds.recyclerview)
        shareButton = v.findViewById(ResourceIds.shareButton)
        if (viewModel.directWrite) {
            shareButton.setText(StringRes.export)
        }
        shareButton.setOnClickListener {
            viewModel.export(requireActivity(), nameField.text.toString())
            this@DbItemsFragment.dismiss()
        }

        // The default pick is the last supported format, and it replaces any earlier choice each
        // time the view is built; for formats [A, B, C], both the view model and the adapter start
        // on C.
        val formats = viewModel.getSupportedFormats()
        if (formats.isNotEmpty()) {
            viewModel.format = formats.last()
        }

        // Tablets lay the formats out in 3 columns, so 7 formats take 3 rows; phones use a single
        // column.
        val span = if (tabletMode) 3 else 1
        formatList.setLayoutManager(GridLayoutManager(ctx, span))
        formatAdapter = FormatAdapter(ctx, formats, viewModel.format) { format ->
            viewModel.format = format
        }
        formatList.setAdapter(formatAdapter)

        return v
    }

    override fun onStart() {
        super.onStart()

        // Stretches the dialog window to fill the screen; this is done in onStart because the
        // dialog and its window already exist by then.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    /**
     * The item layout's root must itself be a RadioButton, since the holder casts the whole item
     * view.
     */
    private class FormatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val radioButton: RadioButton = itemView as RadioButton
    }

    private class FormatAdapter(
        context: Context,
        private val formats: List<ShareUtils.FileFormat>,
        initialFormat: ShareUtils.FileFormat,
        private val onFormatPicked: ((ShareUtils.FileFormat) -> Unit)?
    ) : RecyclerView.Adapter<FormatViewHolder>() {

        private val context: Context
        private val inflater: LayoutInflater
        private var selectedFormat: ShareUtils.FileFormat
        /**
         * Row index of the current pick; indexOf gives -1 when the initial format is not in the
         * list.
         */
        private var selectedPosition = formats.indexOf(initialFormat)

        init {
            this.context = context
            inflater = LayoutInflater.from(context)
            selectedFormat = initialFormat
        }

        /**
         * Tapping the row that is already selected does nothing. Otherwise the old row is rebound
         * so its button unchecks, while the tapped button checks itself on click. For example,
         * with C selected at position 2, tapping position 0 refreshes row 2 and moves the
         * selection to 0.
         */
        private fun onItemClicked(position: Int, format: ShareUtils.FileFormat, v: View) {
            if (position != selectedPosition) {
                notifyItemChanged(selectedPosition)
                selectedFormat = format
                selectedPosition = position
                onFormatPicked?.invoke(format)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormatViewHolder {
            val v = inflater.inflate(LayoutIds.ds2_item_format_radio_btn, parent, false)
            return FormatViewHolder(v)
        }

        override fun getItemCount(): Int {
            return formats.size
        }

        override fun onBindViewHolder(holder: FormatViewHolder, position: Int) {
            val pos = holder.absoluteAdapterPosition
            val f = formats[pos]
            holder.radioButton.text = ShareUtils.getFormatName(context, f)
            // The checked state comes from comparing formats, not positions, so a recycled holder
            // shows the current selection.
            val isSelected = f == selectedFormat
            holder.radioButton.isChecked = isSelected
            holder.radioButton.setOnClickListener { view: View ->
                onItemClicked(
                    pos,
                    f,
                    view
                )
            }
        }
    }

    companion object
}
