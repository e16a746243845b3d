/*
 * Edits a route's name and description in a dialog and then does one of two things: it saves them
 * straight to the RouteDatabase, or it hands them with a chosen parent folder to the hosting
 * activity. onCreate loads the route and the mode flags from the arguments, and onCreateDialog
 * builds the form and buttons and reads the other options. submit picks the path: the activity
 * listener when "store_with_on_finish_listener" is set, otherwise saveRoute. The Save button is
 * captured when the dialog shows and starts enabled only in listener mode; any text edit enables
 * it. Pressing Done on the description keyboard also submits.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import app.bulkdownload.RouteDatabase
import app.geo.Logger
import app.geo.ScreenUtils
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.ui.ItemIdArrayAdapter
import geo2.RouteInfo
import geo2.StoredItem

/**
 * A simple dialog to edit and rename routes.
 */
class RouteEditFragment : DialogFragment(), TextView.OnEditorActionListener, TextWatcher {

    companion object {}

    private lateinit var etName: EditText
    private lateinit var etDesc: EditText
    private var positiveButton: Button? = null
    private lateinit var spFolder: AppCompatSpinner
    private lateinit var folderGroup: View

    private lateinit var routeMan: RouteDatabase

    /**
     * Stays null when no "_id" argument is given.
     */
    private var route: RouteInfo? = null

    private var extras: Bundle? = null

    private var storeWithOnFinish = false
    private var action: Int = -1

    /**
     * Stays -1 unless a folder is picked in the spinner.
     */
    private var parentFolderId = -1L

    /**
     * In listener mode the activity must implement NameInputDialog.OnNameEnteredListener,
     * otherwise an IllegalStateException is thrown. The trimmed name is passed as an argument. The
     * trimmed description and parentFolderId are put into the "xtra" bundle, or into a new bundle
     * when none was given. Unlike saveRoute, this path does not dismiss the dialog.
     */
    private fun submit() {
        if (storeWithOnFinish) {
            val listener = activity
            if (listener is NameInputDialog.OnNameEnteredListener) {
                val xtra = extras ?: Bundle()
                xtra.apply {
                    putString("desc", etDesc.text.toString().trim())
                    putLong("parentFolderId", parentFolderId)
                }
                listener.onNameEntered(action, etName.text.toString().trim(), null, xtra)
            } else throw IllegalStateException("activity is not of type EnterNameDialogListener")
        } else {
            saveRoute()
        }
    }

    private fun onSaveClicked(context: Context?, di: DialogInterface, i: Int) {
        // Hides the keyboard tied to the name field before submitting; context is force-unwrapped
        // here.
        ScreenUtils.hideKeyboard(context!!, etName)
        submit()
    }

    // open this app's settings
    private fun onOpenSettingsClicked(context: Context?, di: DialogInterface, i: Int) {
        try {
            // The settings activity is loaded by reflection from a class name stored in a string
            // resource. If that class cannot be loaded, the exception is only logged and nothing
            // opens.
            val c: Class<*> = Class.forName(getString(StringRes.settings_activity_class))
            val intent = Intent(context, c)
            activity?.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            Logger.logException(e)
        }
    }

    private fun onCancelClicked(di: DialogInterface, i: Int) {
        dialog?.dismiss()
    }

    private fun onDialogShown(di: DialogInterface) {
        // The button is fetched here because an AlertDialog creates its buttons only once it is
        // shown. Until then positiveButton stays null, and the text listeners change nothing.
        positiveButton = (di as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton?.isEnabled = storeWithOnFinish
    }

    /**
     * Writes the trimmed fields into the loaded route and passes it to renameRoute. With no route
     * loaded nothing is stored, but the toast and the dismiss still happen.
     */
    private fun saveRoute() {
        route?.let { route ->
            route.label = etName.text.toString().trim() // update the name
            route.summary = etDesc.text.toString().trim() // update the description
            routeMan.renameRoute(route)
        }

        Toast.makeText(activity, StringRes.your_changes_have_been_saved, Toast.LENGTH_SHORT).show()
        dialog?.dismiss()
    }

    /**
     * Any edit to either field enables Save, even one that restores the original text.
     */
    override fun afterTextChanged(s: Editable?) {
        positiveButton?.isEnabled = true
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        routeMan = RouteDatabase.getInstance(requireContext())

        val args = arguments
        if (args != null) {
            if (args.containsKey("_id")) {
                val id = args.getLong("_id")
                route = routeMan.getRoute(id)
            }

            storeWithOnFinish = args.getBoolean("store_with_on_finish_listener", false)

            // Passed back unchanged as the first argument of onNameEntered; -1 when absent.
            action = args.getInt("action", -1)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = this.context
        val builder = AlertDialog.Builder(context)

        val inflater = layoutInflater
        val rootView: View = inflater.inflate(LayoutIds.edit_name_desc, null)

        etName = rootView.findViewById(ResourceIds.et_name)
        etDesc = rootView.findViewById(ResourceIds.et_desc)
        folderGroup = rootView.findViewById(ResourceIds.folder_group)
        spFolder = rootView.findViewById(ResourceIds.sp_folder)

        // Local copy so the nullable field can be smart-cast.
        val route = route
        if (route != null) {
            etName.setText(route.label)
            etDesc.setText(route.summary)
        }

        val args = arguments
        // The name is chosen in this order: a "name.sug" value in the saved state beats the one in
        // the arguments, and either one replaces the route label set just above.
        if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
            etName.setText(savedInstanceState.getString("name.sug"))
        } else if (args != null && args.containsKey("name.sug")) {
            etName.setText(args.getString("name.sug"))
        }

        // The folder picker is shown only when StoredItem.withRootItem returns items; otherwise
        // parentFolderId keeps -1.
        val rootFolders = StoredItem.withRootItem(routeMan)
        if (rootFolders.isNotEmpty()) {
            val spAdapter = ItemIdArrayAdapter(context!!, rootFolders, android.R.layout.simple_spinner_item)
            spFolder.adapter = spAdapter
            spFolder.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Stores the adapter's id for the chosen row, not its position.
                    parentFolderId = id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
            folderGroup.visibility = View.VISIBLE
        }

        // Listeners are attached after the fields are filled, so the setText calls above do not
        // enable Save.
        etName.addTextChangedListener(this)
        etDesc.addTextChangedListener(this)

        // Only the description field reacts to the Done action.
        etDesc.setOnEditorActionListener(this)
        builder.setView(rootView)
            .setPositiveButton(StringRes.save) { di, i -> onSaveClicked(context, di, i) }

        if (args != null && args.getBoolean("show_open_settings_bt")) {
            builder.setNeutralButton(app.strings.StringRes.proj_settings) { di, i -> onOpenSettingsClicked(context, di, i) }
        }

        if (args != null) {
            if (args.containsKey("title")) {
                builder.setTitle(args.getString("title"))
            }

            if (args.containsKey("cnclbl")) {
                builder.setCancelable(args.getBoolean("cnclbl"))
            }
            if (args.containsKey("bt.neg.txt")) {
                builder.setNegativeButton(args.getString("bt.neg.txt")) { di, i -> onCancelClicked(di, i) }
            }
            // The bundle read here is the one submit later fills and sends to the activity.
            if (args.containsKey("xtra")) {
                extras = args.getBundle("xtra")
            }
        }

        return builder.create().apply {
            // Runs once the dialog is on screen, which is when the Save button can be captured.
            setOnShowListener { di -> onDialogShown(di) }
        }
    }

    /**
     * Done on the description field submits the form. In listener mode the dialog is dismissed
     * here, because submit leaves it open on that path, while saveRoute dismisses on its own.
     * Returning true consumes the action; any other action is left to default handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit()
            if (storeWithOnFinish) dialog?.dismiss()
            return true
        }
        return false
    }
}
