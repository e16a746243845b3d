/*
 * Loads the waypoint named by the "wpId" extra, fills the name and description editors, the icon
 * button and an optional photo area, and writes changes back to the store only when the confirm
 * action runs. Edits call markDirty, inherited from ExitConfirmActivity. A picked photo goes
 * through pickLauncher and PhotoHelper, which yield a Uri and a temporary File. These are shown as
 * a thumbnail and in a fragment tagged "vpFrag", and the file is only inserted into the store on
 * confirm; its path survives recreation as "tpPath". Deleting a photo runs from menu item 234
 * through a confirm dialog to onDialogResult and clearPhoto, while photoAvailable decides whether
 * that menu item is visible.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.floatingactionbutton.FloatingActionButton
import common.CommonStrings
import app.bulkdownload.WaypointStore as WaypointManager
import app.dialog2.AlertDialogFragment
import app.dialog2.IconPickerDialog
import app.dialog2.ListChoiceDialogFragment
import java.io.File
import geo2.NamedLocation as WayPoint
import res.StringRes
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.PhotoHelper
import com.miberen.mapapp.ViewPhotoFragment as WaypointPhotoFragment

/**
 * Edit existing [WayPoint] entries.
 *
 * Starts another activity [ViewPhotoActivity] to view a full screen version of a photo associated with
 * the [WayPoint].
 *
 */
class EditWaypointActivity : ExitConfirmActivity(), WaypointPhotoFragment.Callback, TextWatcher,
    TextView.OnEditorActionListener, ListChoiceDialogFragment.ListChoiceListener {

    /**
     * Cache to access waypoint map icons.
     */
    private lateinit var mapIcons: IconFactory

    /**
     * The loaded [WayPoint]
     */
    private var waypoint: WayPoint? = null

    /**
     * Access to waypoints / photos
     */
    private lateinit var wpMan: WaypointManager

    /**
     * Button for the icon
     */
    private lateinit var btIcon: ImageButton

    /**
     * Name editor
     */
    private lateinit var wpName: EditText

    /**
     * Description editor
     */
    private lateinit var wpDesc: EditText

    /**
     * Holds the 'no-photo'/button or 'thumbnail' view.
     */
    private lateinit var viewSwitcherPhoto: ViewSwitcher

    /**
     * Floating button that launches the picker; it is only assigned in onCreate when photos are
     * enabled.
     */
    private lateinit var btPhoto: FloatingActionButton

    /**
     * Thumbnail shown as child 1 of viewSwitcherPhoto once a bitmap loads; clicking it launches
     * the picker again. It is only assigned when photos are enabled.
     */
    private lateinit var ivPhotoThumb: ImageView

    /**
     * If a new photo was taken or selected, we store that in a file here first until the user clicks
     * the 'OK' button.
     */
    private var tempPhotoFile: File? = null

    /**
     * URI of a photo selected/taken.
     */
    private var photoUri: Uri? = null

    /**
     * Flag determining if a photo is available; either an existing one or a new one selected/taken.
     * This flag determines if a 'delete photo' menu item will be shown in the activity's options menu.
     */
    private var photoAvailable = false

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; every result is forwarded to onPickResult.
     */
    private val pickLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPickResult(result)
        }

    /**
     * Remove the photo fragment.
     */
    private fun removePhotoFragment() {
        val fm = supportFragmentManager
        val frag = fm.findFragmentByTag("vpFrag")
        // When no fragment is attached nothing changes, so photoUri and photoAvailable keep their
        // values; callers that must reset them do so themselves.
        if (frag != null) {
            fm.beginTransaction().remove(frag).commit()
            photoUri = null
            photoAvailable = false
        }
    }

    /**
     * Show the photo fragment. If already present, reload it with a possible new photo.
     *
     * @param photoUri the photo (uri) to show.
     */
    private fun showPhotoFragment(photoUri: Uri) {
        val fm = supportFragmentManager
        var frag = fm.findFragmentByTag("vpFrag")
        // An existing fragment is reloaded in place, so repeated picks never stack fragments under
        // the same tag.
        if (frag != null) {
            // The cast throws if another fragment type were ever added under the "vpFrag" tag.
            frag = frag as WaypointPhotoFragment
            frag.loadPhoto(photoUri)
        } else {
            fm.beginTransaction().add(
                ViewIds.vpFrag,
                WaypointPhotoFragment().apply {
                    arguments = Bundle().apply {
                        putString("photo_uri", photoUri.toString())
                    }
                }, "vpFrag"
            ).commit()
        }
    }

    private fun onIconClick(v: View) {
        // Action 1 is the value onChoiceSelected checks, where the chosen index becomes the
        // waypoint's rank.
        DialogHelper.showDialogIfAlive(this, IconPickerDialog().apply {
            arguments = Bundle().apply {
                putInt("action", 1)
            }
        })
    }

    private fun onPhotoButtonClick(v: View) {
        launchPicker()
    }

    private fun onThumbnailClick(v: View) {
        launchPicker()
    }

    private fun clearPhoto() {
        // Does nothing when no waypoint was loaded.
        val wp = waypoint ?: return

        // Stored photos are deleted right away rather than on confirm, so leaving without saving
        // does not bring them back.
        wpMan.deletePhotos(wp.id)
        // Child 0 is the no-photo view holding the photo button.
        viewSwitcherPhoto.displayedChild = 0
        removePhotoFragment()

        // These are reset here as well because removePhotoFragment skips them when no fragment is
        // attached.
        photoUri = null
        // Dropping the temp file keeps onActionConfirmed from inserting a photo the user just
        // deleted.
        tempPhotoFile = null
        photoAvailable = false
        // Forces onPrepareOptionsMenu to run again so the delete item is hidden.
        invalidateOptionsMenu()
        markDirty()
    }


    /**
     * Callback for the photo picker
     */
    private fun onPickResult(result: ActivityResult) {
        // Cancelled picks are ignored without any message.
        if (result.resultCode == Activity.RESULT_OK) {
            handlePhotoDialogResult(this, result.data)
        }
    }

    /**
     * Handles the result from the picker dialog.
     */
    private fun handlePhotoDialogResult(ctx: Context, data: Intent?) {
        PhotoHelper.processPickedIntent(ctx, data, object : PhotoHelper.PhotoCallback {
            override fun onResult(result: Pair<Uri, File>?, error: String?) {
                Logger.logMessage("EditWaypointDialog#onFinish result: $result")
                // The callback gets either a uri and file pair or an error text; if both are null
                // nothing happens.
                if (result != null) {
                    this@EditWaypointActivity.photoUri = result.first
                    // Kept as a temp file until confirm; onSaveInstanceState stores its path so a
                    // recreation keeps the pick.
                    tempPhotoFile = result.second
                    onPhotoSelected(result.first)
                    loadThumbnail(ctx, result.second)
                    photoAvailable = true
                    markDirty()
                } else if (error != null) {
                    Toast.makeText(ctx, error, Toast.LENGTH_LONG).show()
                }
            }
        }, true)
    }

    private fun onPhotoSelected(photoUri: Uri) {
        showPhotoFragment(photoUri)
        photoAvailable = true
        this.photoUri = photoUri
        invalidateOptionsMenu()
    }

    private fun loadThumbnail(ctx: Context, photoReference: File) {
        // The thumbnail loads asynchronously. The switcher flips to child 1 only when a bitmap
        // arrives, so a null bitmap leaves the current view in place.
        PhotoHelper.loadThumbAsync(
            ctx,
            photoReference,
            "thumb_wp_",
            DimenProvider.getPaddingPx(ctx),
            object : (Bitmap?) -> Unit {
                override fun invoke(p1: Bitmap?) {
                    if (p1 != null) {
                        ivPhotoThumb.setImageBitmap(p1)
                        viewSwitcherPhoto.displayedChild = 1
                    }
                }
            })
    }

    /**
     * Launch the chooser for the photo picker.
     */
    private fun launchPicker() {
        // 1679 is also the request code that onRequestPermissionsResult checks before launching
        // the picker again after a grant.
        PhotoHelper.launchPickerWithCamera(this, 1679, pickLauncher)
    }

    override fun onDialogResult(action: Int, payload: Intent?) {
        super.onDialogResult(action, payload)

        // 234 matches the action put into the delete-photo dialog in onOptionsItemSelected, so
        // this runs only after the user confirms deletion.
        if (action == 234) {
            clearPhoto()
        }
    }

    override fun onChoiceSelected(action: Int, index: Int, which: Intent?) {
        if (action == 1) { // the selected icon/waypoint-rank
            waypoint?.also {
                // The picked list index is stored directly as the rank, and the rank is also the
                // key used to look up the icon.
                it.rank = index
                mapIcons.getOrCreateIcon(it.rank)?.also { ic ->
                    btIcon.setImageResource(ic.resId)
                    // Runs only when an icon was found. If no photo uri is set, any leftover photo
                    // fragment is removed.
                    if (photoUri == null) {
                        removePhotoFragment()
                    }
                }
                // Marked dirty even when no icon exists for the new rank.
                markDirty()
            }
        }
    }

    override fun onImageClicked(imgView: ImageView, photoUri: Uri?, photoFile: File?) {
        // Without a uri there is nothing to view. Otherwise ViewPhotoActivity receives the label,
        // or a no-name fallback, as title and the uri as a string.
        if (this.photoUri == null) {
            return
        }

        val intent = Intent(this, ViewPhotoActivity::class.java)
        intent.putExtra("title", waypoint?.label ?: getString(CommonStrings.noName))
        intent.putExtra("photo_uri", this.photoUri.toString())
        startActivity(intent)
    }

    /**
     * Also reached from the keyboard's done action on the description. finish runs even when no
     * waypoint is loaded.
     */
    override fun onActionConfirmed() {
        val wp = this.waypoint
        if (wp != null) {
            // The photo is inserted before the waypoint update, so the update and its broadcast
            // come after the photo is stored.
            tempPhotoFile?.also { wpMan.insertPhoto(wp.id, it) }
            // Both texts are trimmed, so a name of only spaces is saved as an empty label.
            wp.label = wpName.text.toString().trim()
            wp.label2 = wpDesc.text.toString().trim()

            wpMan.updateAndNotify(wp)
            WaypointBroadcaster.notifyWaypointChanged(wp.id)
            Toast.makeText(this, StringResIds.waypointUpdated, Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    override fun afterTextChanged(s: Editable) {
        markDirty()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // no op
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_wp_edit)

        // The shared layout's fab is not used on this screen.
        findViewById<View>(ViewIds.fab).visibility = View.GONE


        mapIcons = IconFactory(this)
        this.wpMan = WaypointManager.getInstance(this)
        val intent = this.intent
        val extras = intent.extras
        // A missing extra or missing bundle gives -1, which goes through the same lookup and
        // not-found path as an unknown id.
        val wpId = extras?.getLong("wpId") ?: -1L

        this.waypoint = wpMan.findWaypoint(wpId)
        if (this.waypoint == null) {
            Toast.makeText(
                this, getString(
                    StringResIds.errorNotFound, getString(StringRes.waypoint)
                ), Toast.LENGTH_SHORT
            ).show()
            finish()
            // Returning here skips all view setup, so the lateinit views stay unassigned for this
            // finishing instance.
            return
        }

        btIcon = findViewById<ImageButton>(ViewIds.button_wp_icon).apply {
            setOnClickListener { onIconClick(it) }
        }
        wpName = findViewById<EditText>(ViewIds.et_wp_name).apply {
            setText(waypoint?.label)
            addTextChangedListener(this@EditWaypointActivity)
        }
        wpDesc = findViewById<EditText>(ViewIds.et_wp_description).apply {
            setText(waypoint?.label2)
            addTextChangedListener(this@EditWaypointActivity)
            setOnEditorActionListener(this@EditWaypointActivity)
        }

        // The waypoint is known to be non-null at this point; the block provides a non-null wp.
        waypoint?.also { wp ->
            this.viewSwitcherPhoto = findViewById(ViewIds.vs_photo)

            // With photos disabled the whole photo area is hidden, and btPhoto and ivPhotoThumb
            // stay unassigned.
            if (resources.getBoolean(BoolResources.photosEnabled)) {
                btPhoto = findViewById<FloatingActionButton>(ViewIds.mnu_take_photo).apply {
                    setOnClickListener { onPhotoButtonClick(it) }
                    visibility = View.VISIBLE
                }

                ivPhotoThumb = findViewById<ImageView>(ViewIds.thumbnail).apply {
                    setOnClickListener { onThumbnailClick(it) }
                }

                val photoList = wpMan.findPhotos(wp.id)
                if (photoList.isNotEmpty()) {
                    // Only the first stored photo is shown. tempPhotoFile stays null, so
                    // confirming does not insert the existing photo again.
                    val photo = photoList.first()
                    val file = File(photo.fPath)
                    val uri = PhotoHelper.getShareUri(this, file)
                    loadThumbnail(this, file)
                    this.photoUri = uri
                    photoAvailable = true
                }
            } else {
                this.viewSwitcherPhoto.visibility = View.GONE
            }

            mapIcons.getOrCreateIcon(wp.rank)?.also { btIcon.setImageResource(it.resId) }
        }

        val fm = supportFragmentManager
        if (savedInstanceState == null) { // if savedInstanceState != null, Android will restore saved fragments
            // On a fresh start the fragment is added only when a stored photo exists; otherwise
            // removePhotoFragment normally finds nothing to remove.
            val photoFragment = WaypointPhotoFragment()
            if (photoUri != null) {
                photoFragment.arguments = Bundle().apply {
                    putString("photo_uri", photoUri.toString())
                    putBoolean("rounded_corners", true)
                }
                fm.beginTransaction()
                    .add(ViewIds.vpFrag, photoFragment, "vpFrag")
                    .commit()
            } else {
                removePhotoFragment()
            }
        }

        // Restores an unconfirmed pick saved in onSaveInstanceState. It overrides the stored
        // photo's uri, and its thumbnail reload replaces the stored one.
        savedInstanceState?.also {
            it.getString("tpPath")?.also {
                val file = File(it)
                val uri = PhotoHelper.getShareUri(this, file)
                loadThumbnail(this, file)
                tempPhotoFile = file
                photoUri = uri
                photoAvailable = true
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // 234 is the item id that onPrepareOptionsMenu and onOptionsItemSelected look up.
        super.onCreateOptionsMenu(menu)
        // 234: delete photo
        menu.add(0, 234, 0, StringResIds.deletePhoto).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER
        )
        return true
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // The done key on the description saves and closes, like the confirm action; other
        // keyboard actions keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onActionConfirmed()
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This only asks for confirmation; the deletion itself happens in onDialogResult with the
        // same 234 action.
        if (item.itemId == 234) {
            val dlg = AlertDialogFragment()
            dlg.arguments = Bundle().apply {
                putString("title", getString(StringResIds.deletePhoto))
                putString("msg", getString(StringResIds.deletePhotoQuestion))
                putString("bt.pos.txt", getString(StringRes.delete))
                putInt("action", 234)
            }
            DialogHelper.showDialog(supportFragmentManager, dlg)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Re-evaluated after each invalidateOptionsMenu call, so the delete item tracks
        // photoAvailable.
        menu.findItem(234).isVisible = photoAvailable
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant result is checked, and request codes other than the picker's are
        // ignored.
        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1679) {
                launchPicker()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the unconfirmed pick's path is saved; its uri is rebuilt from the file in onCreate.
        tempPhotoFile?.also {
            outState.putString("tpPath", it.absolutePath)
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // no op
    }

    companion object
}
