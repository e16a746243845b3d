/*
 * Shows a dialog that adds a new waypoint or edits an existing one: its name, description, map
 * icon, folder and an optional photo. onCreate resolves the waypoint and whether it is new from
 * the arguments, and onCreateDialog builds the views from it. A view flipper switches between the
 * form (child 0) and an icon grid (child 1). Text edits, icon picks, folder changes and photo
 * picks enable the save button. Saving from the button or the keyboard's done action writes the
 * waypoint through WaypointStore and closes the dialog.
 */
package app.dialog2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.WaypointStore
import app.geo.Logger
import app.geo.PhotoHelper
import app.geo.ScreenUtils
import app.geo.ViewAnimations
import app.overlay.WaypointLabelOverlay
import com.miberen.mapapp.ColorResIds
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DimenProvider
import com.miberen.mapapp.DrawableResIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.ui.ItemIdArrayAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import geo2.NamedLocation
import geo2.StoredItem
import res.AnimRes
import java.io.File
import kotlin.math.max

class EditWaypointDialog : DialogFragment(), TextView.OnEditorActionListener, TextWatcher {

    companion object {
        /**
         * Shared by the activity-result path and the permission callback, so both lead back to
         * picking a photo.
         */
        private const val REQUEST_CODE_PHOTO = 2400
    }

    private lateinit var wpMan: WaypointStore
    private lateinit var mapIcons: IconFactory
    /**
     * Null when the arguments name no waypoint or the stored id is not found; onCreateDialog then
     * builds only an error message.
     */
    private var waypoint: NamedLocation? = null
    private var isNew = false

    private lateinit var viewFlipper: ViewFlipper
    private lateinit var btIcon: ImageButton
    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var btPhoto: FloatingActionButton
    private lateinit var ivPhotoThumb: ImageView

    private lateinit var wpName: EditText
    private lateinit var wpDesc: EditText
    private lateinit var folderGroup: View
    private lateinit var spFolder: AppCompatSpinner

    /**
     * A photo picked in this session but not saved yet; it is kept across recreation through
     * onSaveInstanceState.
     */
    private var photoFile: File? = null
    /**
     * Null until the dialog is shown, so setOkEnabled calls before that have no effect.
     */
    private var btPositive: Button? = null
    /**
     * Registered as a property initializer so that registration happens while the fragment is
     * being constructed, before it starts. A canceled pick is ignored.
     */
    private val photoPickLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onPickerResult(result) }

    private fun onPickerResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) context?.let {
            handleImageResult(it, result.data)
        }
    }

    /**
     * The positive button exists only once the dialog is shown, so it is looked up here and not in
     * onCreateDialog.
     */
    private fun onDialogShown(dialog: AlertDialog, di: DialogInterface) {
        btPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // an existing waypoint can only be saved after something was changed
        if (!isNew) {
            btPositive?.isEnabled = false
        }
    }

    private fun onPositiveClicked(di: DialogInterface, type: Int) {
        ScreenUtils.hideKeyboard(requireContext(), wpName)

        saveWaypoint()
    }

    /**
     * Child 1 is the icon grid. The save button fades out so it is not pressed while an icon is
     * being chosen, and showMainView fades it back in.
     */
    private fun onIconButtonClick(activity: FragmentActivity, view: View) {
        viewFlipper.setInAnimation(activity, AnimRes.anim_in)
        viewFlipper.setOutAnimation(activity, AnimRes.anim_out)
        viewFlipper.displayedChild = 1
        ViewAnimations.fadeOut(context, btPositive)
    }

    private fun onPhotoButtonClick(view: View) = launchPhotoPicker()

    private fun onThumbClick(view: View) = launchPhotoPicker()

    private fun onBackClick(view: View) = showMainView()

    /**
     * Covers results delivered through the older request-code path. They reach the same
     * handleImageResult as the launcher callback, but without the RESULT_OK check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.logMessage("EditWaypointDialog: onActivityResult data: $data")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_PHOTO) {
            handleImageResult(requireContext(), data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // New is the default, so a dialog without arguments counts as new.
        isNew = true

        wpMan = WaypointStore.getOrCompute(requireContext())

        val argsBundle = arguments
        if (argsBundle != null) {
            if (argsBundle.containsKey("wp_parc")) {
                waypoint = argsBundle.getParcelable("wp_parc")
                // A parcelled waypoint with id -1 has not been stored yet. Any other id is edited
                // in place.
                isNew = waypoint?.id == -1L
            } else if (argsBundle.containsKey("wpId")) {
                // Looking up by id always means editing, even if the lookup returns null.
                waypoint = wpMan.findWaypoint(argsBundle.getLong("wpId"))
                isNew = false
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoFile?.let { outState.putString("photo_fpath", it.absolutePath) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(activity)
        val waypoint = waypoint
        if (waypoint == null) {
            b.setMessage(StringRes.error_occurred)
            return b.create()
        }

        val context = requireContext()
        val activity = requireActivity()

        // Restored before the thumbnail is chosen, so a photo picked before recreation wins over
        // the stored ones.
        savedInstanceState?.let { savedBundle ->
            if (savedBundle.containsKey("photo_fpath")) {
                photoFile = File(savedBundle.getString("photo_fpath"))
            }
        }

        val l = activity.layoutInflater

        val mainView = l.inflate(LayoutIds.dlg_edit_waypoint, null)
        if (isNew) {
            mainView.findViewById<TextView>(ResourceIds.tv_title)
                    .setText(StringRes.add_waypoint)
        }

        viewFlipper = mainView.findViewById(ResourceIds.view_flipper)

        val tvCoord = mainView.findViewById<TextView>(ResourceIds.tv_coords)
        tvCoord.text = CoordFormatFactory
                .fromPreferences(requireContext()).formatObject(waypoint.point, "\n")

        val iconGridView = mainView.findViewById<RecyclerView>(ResourceIds.rv_icons)

        mapIcons = IconFactory(activity)

        btIcon = mainView.findViewById(ResourceIds.bt_icon)
        btIcon.setOnClickListener { view -> onIconButtonClick(activity, view) }

        viewSwitcherPhoto = mainView.findViewById(ResourceIds.view_switcher_photo)
        // The photo views are assigned only in this branch. With the flag off, btPhoto and
        // ivPhotoThumb stay uninitialized and must not be touched.
        if (resources.getBoolean(ColorResIds.show_photo_button)) {
            btPhoto = mainView.findViewById(ResourceIds.bt_photo)
            btPhoto.setImageDrawable(
                    ContextCompat.getDrawable(context, DrawableResIds.ic_add_photo)
            )
            btPhoto.setOnClickListener { view -> onPhotoButtonClick(view) }
            btPhoto.visibility = View.VISIBLE

            ivPhotoThumb = mainView.findViewById(ResourceIds.iv_photo_thumb)
            ivPhotoThumb.setOnClickListener { view -> onThumbClick(view) }

            val photoFile = photoFile
            if (photoFile != null) {
                loadThumbnail(context, photoFile)
            } else if (!isNew) {
                // Only the first stored photo is shown, for example the first of three rows
                // returned for this waypoint id.
                val stored = wpMan.findPhotos(waypoint.id)
                if (stored.isNotEmpty()) {
                    val file = File(stored.first().fPath)
                    loadThumbnail(context, file)
                }
            }
        } else {
            viewSwitcherPhoto.visibility = View.GONE
        }

        mainView.findViewById<View>(ResourceIds.bt_back).setOnClickListener { view -> onBackClick(view) }

        wpName = mainView.findViewById(ResourceIds.et_name)
        wpDesc = mainView.findViewById(ResourceIds.et_desc)

        val currentIcon = mapIcons.getOrCreateIcon(waypoint.rank)
        currentIcon?.let { btIcon.setImageResource(it.resId) }

        // The fields are filled before the text watchers are added, so loading the stored text
        // does not enable saving.
        wpName.setText(waypoint.label)
        wpDesc.setText(waypoint.label2)
        wpDesc.setOnEditorActionListener(this)

        wpName.addTextChangedListener(this)
        wpDesc.addTextChangedListener(this)

        val initialFolderId = waypoint.lastUsed
        val openedWithDescription = arguments?.getBoolean("desc_focused") ?: false
        // Focus goes to the description only when asked for; otherwise the name is selected so
        // that typing replaces it.
        if (openedWithDescription) {
            wpDesc.selectAll()
            wpDesc.requestFocus()
        } else {
            wpName.selectAll()
        }

        spFolder = mainView.findViewById(ResourceIds.sp_folder)
        folderGroup = mainView.findViewById(ResourceIds.folder_group)
        val showFolders = arguments?.getBoolean("show_folders") ?: false
        if (showFolders) {
            val folders = StoredItem.withRootItem(wpMan)
            if (folders.isNotEmpty()) {
                spFolder.adapter = ItemIdArrayAdapter(
                    context,
                    folders,
                    android.R.layout.simple_spinner_item
                )
                // indexOfFirst returns -1 for an unknown folder, and max(0, -1) selects the first
                // entry. With initial id -1 no selection is made and the spinner stays on its
                // first entry.
                if (initialFolderId != -1L) {
                    val selectionIndex = folders.indexOfFirst { folder -> folder.id == initialFolderId }
                    spFolder.setSelection(max(0, selectionIndex), false)
                }
                // Attached after setSelection. The listener compares ids, so a report of the
                // initial folder does not count as a change.
                spFolder.onItemSelectedListener = FolderSelectListener(initialFolderId, waypoint, this)
                folderGroup.visibility = View.VISIBLE
            }
        }

        val iconList = ArrayList<IconFactory.MarkerIcon>()

        // Icons that getIcon cannot resolve are skipped, so the grid can hold fewer entries than
        // typesFor lists.
        for (id in IconFactory.typesFor(IconFactory.MarkerCategory.Waypoint)) {
            val mapIcon = mapIcons.getIcon(id)
            if (mapIcon != null) iconList.add(mapIcon)
        }

        // Five columns, so 12 icons fill three rows, the last holding two.
        iconGridView.layoutManager = GridLayoutManager(context, 5)
        iconGridView.adapter = MapIconAdapter(
                context,
                iconList,
                object : MapIconAdapter.OnIconSelectedListener {
                    override fun onIconSelected(id: Int) {
                        onMapIconSelected(id)
                        showMainView()
                    }
                }
        )

        b.setView(mainView)
        b.setPositiveButton(
            StringRes.save
        ) { dialog: DialogInterface, whichButton: Int ->
            onPositiveClicked(dialog, whichButton)
        }

        val dialog = b.create()
        dialog.setOnShowListener { di -> onDialogShown(dialog, di) }

        return dialog
    }

    /**
     * Returns to the form and fades the save button back in. It is null-guarded because it may run
     * before the dialog is shown.
     */
    private fun showMainView() {
        viewFlipper.setInAnimation(activity, AnimRes.anim_in)
        viewFlipper.setOutAnimation(activity, AnimRes.anim_out)
        viewFlipper.displayedChild = 0

        btPositive?.let { ViewAnimations.fadeIn(context, it) }
    }

    /**
     * Registered only on the description field. Returning true for IME_ACTION_DONE consumes the
     * action after saving, and other actions are left to the default handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        var retValue = false
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveWaypoint()
            retValue = true
        }
        return retValue
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Any change to either field enables saving. Clearing a field does not disable it again.
     */
    override fun afterTextChanged(s: Editable) {
        setOkEnabled()
    }

    /**
     * Runs asynchronously. A null bitmap leaves the switcher on its first child, and a loaded one
     * switches to child 1, the thumbnail.
     */
    private fun loadThumbnail(context: Context, file: File) {
        val padding = DimenProvider.getPaddingPx(context)
        PhotoHelper.loadThumbAsync(
            context,
            file,
            "thumb_wp_",
            padding
        ) { bmp ->
            if (bmp != null) {
                ivPhotoThumb.setImageBitmap(bmp)
                viewSwitcherPhoto.displayedChild = 1
            }
        }
    }

    /**
     * Does nothing once the fragment is detached from its activity.
     */
    private fun launchPhotoPicker() {
        val act = activity ?: return
        PhotoHelper.launchPicker(
            act, REQUEST_CODE_PHOTO, photoPickLauncher
        )
    }

    /**
     * On success the file is kept for saving, shown as a thumbnail and enables saving; an error is
     * shown as a long toast. When both result and error are null, nothing happens. Rotation is
     * applied when the picked image is processed.
     */
    private fun handleImageResult(context: Context, data: Intent?) {
        PhotoHelper.processPickedIntent(
            context,
            data,
            object : PhotoHelper.PhotoCallback {
                override fun onResult(result: Pair<android.net.Uri, File>?, error: String?) {
                    Logger.logMessage("EditWaypointDialog#onFinish result: $result")
                    if (result != null) {
                        photoFile = result.second
                        loadThumbnail(context, result.second)
                        setOkEnabled(true)
                    } else if (error != null) {
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                    }
                }
            },
            applyRotation = true
        )
    }

    /**
     * Both names are trimmed before they are stored, so "  Hut  " is saved as "Hut". New waypoints
     * are inserted and their returned id links the photo, while existing ones are updated under
     * their own id. The explicit dismiss closes the dialog when saving comes from the keyboard
     * action, which does not close it by itself.
     */
    private fun saveWaypoint() {
        val wp = waypoint ?: return

        wp.label = wpName.text.toString().trim()
        wp.label2 = wpDesc.text.toString().trim()
        val context = requireActivity()
        // Only a new waypoint is also pushed into the map overlays when the host is MapActivity,
        // so it shows without a reload.
        val toast = if (isNew) {
            val wpId = wpMan.insertWaypointRow(wp)

            photoFile?.let { wpMan.insertPhoto(wpId, it) }

            val act = context
            if (act is MapActivity) {
                val overlayManager = act.getOverlayManager()
                if (overlayManager != null) {
                    // Overlay slot 2 is cast to WaypointLabelOverlay so the new point appears without a
                    // reload. While the label overlay is visible, overlay 24 is removed.
                    val wpOverlay = overlayManager.getOverlay(2) as WaypointLabelOverlay
                    wpOverlay.addWaypoint(wp)
                    val labelOverlay = overlayManager.getLabelOverlay()
                    if (labelOverlay != null && labelOverlay.isVisible()) {
                        overlayManager.removeOverlay(24)
                    }
                    act.mapView.invalidate()
                }
            }

            Toast.makeText(
                 context, context.getString(StringRes.waypoint_added, waypoint?.label ?: ""), Toast.LENGTH_SHORT
            )
        } else {
            wpMan.updateAndNotify(wp)
            // A photo is inserted only when one was picked in this session; stored photos are not
            // touched.
            photoFile?.let { wpMan.insertPhoto(wp.id, it) }

            Toast.makeText(context, StringRes.changes_saved, Toast.LENGTH_SHORT)
        }
        toast.show()
        dialog?.dismiss()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_CODE_PHOTO -> {
                // An empty result array, as on a canceled request, does nothing; only a granted
                // first permission opens the picker again.
                if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                    launchPhotoPicker()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The rank field holds the chosen icon id. The button image changes only when the factory
     * resolves the id, but saving is enabled either way.
     */
    private fun onMapIconSelected(id: Int) {
        waypoint?.rank = id
        val mapIcon = mapIcons.getOrCreateIcon(id)
        if (mapIcon != null) {
            btIcon.setImageResource(mapIcon.resId)
        }
        setOkEnabled()
    }

    /**
     * Only ever called to enable the button. The disabled state comes solely from onDialogShown
     * for existing waypoints.
     */
    private fun setOkEnabled(enabled: Boolean = true) {
        btPositive?.isEnabled = enabled
    }

    /**
     * Nested, so it can call the dialog's private setOkEnabled through the reference it holds. The
     * folder id is written straight into the waypoint and is persisted only when saved.
     */
    private class FolderSelectListener(
        private val initialId: Long,
        private val waypoint: NamedLocation,
        private val dialog: EditWaypointDialog
    ) : AdapterView.OnItemSelectedListener {

        /**
         * The waypoint takes the picked folder, the original one included; only a folder other
         * than the initial one counts as a change. Picking the original folder again leaves the
         * button state as it is.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            waypoint.lastUsed = id
            if (id != initialId) {
                dialog.setOkEnabled()
            }
        }

        /**
         * Losing a selection leaves the waypoint's folder as it was.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
}
