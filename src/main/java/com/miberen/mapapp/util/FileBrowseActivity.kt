/*
 * Lets the user pick a file or a folder by walking the file system in a list. onCreate reads the
 * intent action and extras (extensions, pick flags, title, hint, start folder) and opens either
 * the saved folder or a start folder. navigateTo fills the list for a directory or asks to confirm
 * a file, and confirming returns the file's Uri to the caller. In folder mode a tap enters a
 * folder and the long-press context menu picks it. currentDir is the shared position, saved across
 * recreation.
 */
package com.miberen.mapapp.util

import android.app.ListActivity
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.geo.FileUtils
import app.geo.getMessageOr
import java.io.File
import java.util.Locale
import res.ArrayRes
import res.DialogLayoutIds
import res.IdRes
import res.IntIds
import res.StringRes

/**
 * List files and folders.
 */
class FileBrowseActivity : ListActivity() {

    companion object {
        /**
         * Intent extra naming the start folder; if it does not exist, the nearest existing
         * ancestor is used.
         */
        const val PAR_START_DIR = "start.dir"

        private const val KEY_CURRENT_DIR = "current_directory"

        /**
         * Id of the only context menu item, matched again in onContextItemSelected.
         */
        private const val CONTEXTMENU_ITEM_PICK_FOLDER = Menu.FIRST

    }

    /**
     * Facility class wrapping the icons, labels for each entry and links to the file.
     */
    private class FileEntry(val label: String, val icon: Drawable) : Comparable<FileEntry> {

        /**
         * Null only for the ".." entry built from the label constructor.
         */
        var file: File? = null

        constructor(file: File, icon: Drawable) : this(file.name, icon) {
            this.file = file
        }

        /**
         * Create a more human readable displayname.
         */
        private fun displayName(file: File): String {
            // The leading space makes directories sort ahead of files whose names start with a
            // letter or digit, e.g. folder "Maps" gives " maps", which sorts before "a.gpx".
            return (if (file.isDirectory) " " else "") + file.name.lowercase()
        }

        /**
         * Helper method to compare the names of the file objects.
         */
        fun compareByName(other: FileEntry): Int {

            val c = file
            val oc = other.file

            if (c != null && oc != null) {
                return displayName(c).compareTo(displayName(oc))
            }

            // Used when either side has no file, i.e. the ".." entry: labels compared ignoring
            // case.
            return label.compareTo(other.label, true)
        }

        override fun compareTo(other: FileEntry): Int {
            return compareByName(other)
        }
    }

    /**
     * Simple [ListAdapter] facility.
     */
    private class FileListAdapter(ctx: Context, private val mItems: ArrayList<FileEntry>) :
        BaseAdapter() {

        private val inflater = LayoutInflater.from(ctx)

        override fun getCount(): Int = mItems.size

        override fun getItem(p1: Int): Any = mItems[p1]

        override fun getItemId(p1: Int): Long = p1.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val v: View
            val holder: ViewHolder

            // Views and their lookups are created only for new rows; recycled rows get their
            // ViewHolder back from the tag.
            if (convertView == null) {
                v = inflater.inflate(DialogLayoutIds.fileBrowserItem, parent, false)

                holder = ViewHolder()

                holder.icon = v.findViewById(IdRes.itemIcon)
                holder.label = v.findViewById(IdRes.itemLabel)

                v.tag = holder

            } else {
                v = convertView
                holder = convertView.tag as ViewHolder
            }

            holder.label.text = mItems[position].label
            holder.icon.setImageDrawable(mItems[position].icon)

            return v
        }
    }

    /**
     * Holds the views of a list row.
     */
    private class ViewHolder {
        lateinit var label: TextView
        lateinit var icon: ImageView
    }

    private lateinit var pathTV: TextView
    private lateinit var hintTV: TextView

    private var folderMode = false
    private var pickFlags = 0

    /**
     * Entries must be lowercase with a leading dot to match, e.g. ".gpx". A null or empty list
     * accepts every file.
     */
    private var fileExtensions: ArrayList<String>? = ArrayList()
    private val entries = ArrayList<FileEntry>()
    /**
     * Changes only when navigateTo gets a directory; populateList reads it to decide on "..", and
     * onSaveInstanceState stores it.
     */
    private var currentDir = File("/")

    /**
     * Show an [AlertDialog] with actions for the selected file/folder.
     */
    private fun showActionDialog(file: File) {

        // Folder mode shows the full path in the message, file mode only the name.
        val pickFolder = folderMode
        val adb = AlertDialog.Builder(this)
        adb.setTitle(if (pickFolder) StringRes.selectFolder else StringRes.selectFile)
        adb.setIcon(IntIds.pickDialogIcon)
        adb.setMessage(
            getString(
                if (pickFolder) StringRes.selectFolderMessage else StringRes.selectFileMessage,
                if (pickFolder) file.absolutePath else file.name
            )
        )
        adb.setPositiveButton(if (pickFolder) StringRes.selectFolder else StringRes.selectFile) { _, _ ->
            returnPickedFile(file)
        }
        adb.setNegativeButton(android.R.string.cancel) { _, _ ->
            // do nothing, just close the dialog
        }
        adb.create().show()
    }

    /**
     * Navigate to the given [dir]
     */
    private fun navigateTo(dir: File) {
        // Set before the directory check, so a chosen file's path shows while its dialog is open.
        pathTV.text = dir.absolutePath
        try {
            // An exception while listing is shown as a hint and leaves the previous list in place.
            if (dir.isDirectory) {
                currentDir = dir
                // listFiles returns null for an unreadable directory; populateList then shows at
                // most the ".." entry.
                populateList(dir.listFiles())
            } else {
                showActionDialog(dir)
            }
        } catch (e: Exception) {
            showHint(e.getMessageOr(getString(StringRes.genericError)))
        }
    }

    /**
     * Case-sensitive suffix test against each ending in turn.
     */
    private fun endsWithAny(checkItsEnd: String, fileEndings: Array<String>): Boolean {

        for (fileEnding in fileEndings) {
            if (checkItsEnd.endsWith(fileEnding)) return true
        }
        return false
    }

    /**
     * Fill the [ListView]
     */
    private fun populateList(files: Array<File>?) {

        entries.clear()
        val resources = resources

        if (files != null) {
            for (f in files) {
                if (isAcceptedFile(f)) {
                    val fileName = f.name
                    val iconRes = when {
                        f.isDirectory -> IntIds.folderIcon
                        // The first matching rule wins: directory, then the resource ending
                        // arrays, then .gpx and .kml, else the generic icon. The arrays are read
                        // again for each file.
                        endsWithAny(fileName, resources.getStringArray(ArrayRes.imageFileEndings)) -> IntIds.imageFileIcon
                        endsWithAny(fileName, resources.getStringArray(ArrayRes.audioFileEndings)) -> IntIds.audioFileIcon
                        endsWithAny(fileName, resources.getStringArray(ArrayRes.videoFileEndings)) -> IntIds.videoFileIcon
                        endsWithAny(fileName, resources.getStringArray(ArrayRes.archiveFileEndings)) -> IntIds.archiveFileIcon
                        fileName.endsWith(".gpx") -> IntIds.gpxFileIcon
                        fileName.endsWith(".kml") -> IntIds.kmlFileIcon
                        else -> IntIds.fileIcon
                    }

                    val icon = ContextCompat.getDrawable(this, iconRes)!!
                    entries.add(FileEntry(f, icon))
                }
            }
        }
        // Sorted before ".." is inserted, so ".." stays at the top.
        entries.sort()

        // The root has no parent, so its listing gets no ".." entry.
        if (currentDir.parent != null) {
            entries.add(0, FileEntry("..", resources.getDrawable(IntIds.parentFolderIcon)))
        }

        // A new adapter over the same entries list is set on every navigation.
        listAdapter = FileListAdapter(this, entries)
    }

    /**
     * If the target folder does not exist look for an existing parent.
     */
    private fun findExistingParent(dir: File): File {

        // Walks up until an ancestor exists: for a missing /a/b/c with /a present, /a/b fails and
        // /a is returned. If no ancestor exists, dir itself comes back unchanged.
        var parentFile: File? = dir
        do {
            parentFile = parentFile?.parentFile
            if (parentFile == null) return dir
        } while (!parentFile.exists())

        return parentFile
    }

    /**
     * Return the picked [File].
     *
     */
    private fun returnPickedFile(file: File) {
        // The incoming intent is reused as the result, so its extras go back to the caller along
        // with the file Uri in data.
        val result = intent
        result.data = Uri.fromFile(file)
        setResult(RESULT_OK, result)
        finish()
    }

    private fun showHint(msg: String) {
        hintTV.text = msg
        hintTV.visibility = View.VISIBLE
    }

    /**
     * goto one directory up.
     */
    private fun navigateUp() {
        // Does nothing at the root.
        if (currentDir.parent != null) {
            navigateTo(currentDir.parentFile)
        }
    }

    /**
     * Determine if a file object is accepted or should be filtered.
     *
     * @param file The [File] to check.
     * @return `true` if ist accepted, otherwise `false`
     */
    private fun isAcceptedFile(file: File): Boolean {

        // Order matters: hidden names are dropped first, then directories pass in every mode, then
        // folder mode rejects all files.
        val name = file.name
        // in all cases, do not show any hidden files
        if (name.startsWith(".")) return false

        if (file.isDirectory) return true
        // If in folder mode, no files should be shown.
        if (folderMode) return false

        if (fileExtensions.isNullOrEmpty()) return true

        // The extension is lowercased and given a dot, e.g. "Track.GPX" becomes ".gpx", which
        // matches ".gpx" but not "gpx" or ".GPX".
        val ext = FileUtils.getExtension(file.name)
        if (ext != null) {
            // just concat the leading dot
            val testExt = "." + ext.lowercase(Locale.getDefault())
            fileExtensions!!.forEach {
                if (testExt == it) return true
            }
        }

        return false
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {

        if (item.itemId == CONTEXTMENU_ITEM_PICK_FOLDER) {
            // The ".." entry has no file and is ignored, but the item still counts as handled.
            val acmi = item.menuInfo as AdapterView.AdapterContextMenuInfo
            val itemAtPos = listView.getItemAtPosition(acmi.position)

            if (itemAtPos is FileEntry) {
                val folder = itemAtPos.file
                if (folder != null) {
                    // flag 2: write access to the picked folder is required
                    if (pickFlags and 2 == 2 && !folder.canWrite()) {
                        Toast.makeText(
                            this@FileBrowseActivity,
                            StringRes.folderNotWritable,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        showActionDialog(folder)
                    }
                }
            }
            return true
        }
        return super.onContextItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(DialogLayoutIds.fileBrowser)
        pathTV = findViewById(IdRes.pathText)
        hintTV = findViewById(IdRes.hintText)

        // An action ending in neither suffix leaves folderMode at its default, file mode.
        val desiredInput = intent
        val action = desiredInput.action
        if (action != null && action.endsWith("PICK_FILE")) {
            folderMode = false
        } else if (action != null && action.endsWith("PICK_FOLDER")) {
            folderMode = true
        }

        // The comma string wins over the array. Trailing empty pieces are dropped, e.g.
        // ".gpx,.kml," gives [".gpx", ".kml"]. The array is read only when the string gives
        // nothing, e.g. "," yields an empty list.
        if (!folderMode) {
            desiredInput.getStringExtra("de.miberen.tilemapview.util.FILEEXT")?.also { fe ->
                fileExtensions = ArrayList(fe.split(",").dropLastWhile { it.isEmpty() })
            }

            if (fileExtensions.isNullOrEmpty()) {
                desiredInput.getStringArrayExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY")
                    ?.also { fea ->
                        fileExtensions = ArrayList(fea.asList())
                    }
            }
        }

        if (desiredInput.hasExtra("com.miberen.filebrowser.FILE_PICK_ATTR")) {
            // Bit value 2 is tested in onContextItemSelected.
            pickFlags = desiredInput.getIntExtra("com.miberen.filebrowser.FILE_PICK_ATTR", 0)
        }

        if (desiredInput.hasExtra("com.miberen.filebrowser.TITLETEXT")) {
            desiredInput.getStringExtra("com.miberen.filebrowser.TITLETEXT")?.also { titleText ->
                if (titleText.isNotBlank()) {
                    setTitle(titleText)
                }
            }
        }

        desiredInput.getStringExtra("de.miberen.tilemapview.util.HINTTEXT")?.also { hint ->
            if (hint.isNotBlank()) showHint(hint)
        }

        // On recreation the saved folder is reopened if it still exists, and the start folder
        // extra is not read.
        savedInstanceState?.also { b ->
            val currentDirPath = b.getString(KEY_CURRENT_DIR)
            if (currentDirPath != null) {
                val dir = File(currentDirPath)
                if (dir.exists()) {
                    navigateTo(dir)
                }
            }
        } ?: run {
            // Set the initial path of the list:
            // first assume it should start with the SD-card root
            var initialPath = Environment.getExternalStorageDirectory()
            // but check if there's a path provided by intent
            if (desiredInput.hasExtra(PAR_START_DIR)) {
                var dir: File? = desiredInput.getStringExtra(PAR_START_DIR)?.run {
                    File(this)
                }

                if (dir != null) {
                    // If the provided path exists: Just use it
                    if (dir.exists()) {
                        initialPath = dir
                    } else {
                        // In case the folder does not exist, search for an existing parent
                        initialPath = findExistingParent(dir)
                    }
                }
            }
            // If the start path is a file, navigateTo opens the confirm dialog at once.
            navigateTo(initialPath)
        }

        // The context menu is registered for every row, but onCreateContextMenu adds an item only
        // in folder mode.
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        registerForContextMenu(listView)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // In folder mode a tap on a folder enters it, so this menu is how a folder gets picked;
        // inside the branch the title is therefore always selectFolder.
        if (folderMode) {
            menu.add(
                0,
                CONTEXTMENU_ITEM_PICK_FOLDER,
                0,
                if (folderMode) StringRes.selectFolder else StringRes.selectFile
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // adjust here if another behavior is wanted
        return super.onKeyDown(keyCode, event)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        // Labels are file names, so File(currentDir, label) rebuilds the path; only the exact ".."
        // label goes up.
        val t = entries[position].label
        if ("..".equals(t, false)) {
            navigateUp()
        } else {
            navigateTo(File(currentDir, t))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate under the same key.
        outState.putString(KEY_CURRENT_DIR, currentDir.absolutePath)
    }
}
