/*
 * Builds a dialog for one file, given as a URI argument with an optional plain path, showing its
 * type and location and offering share, view and cancel buttons as the file allows. onCreate must
 * read the arguments before onCreateDialog uses them. On Android Q and newer, the label comes from
 * the content resolver's name and relative path, with the URI path as fallback. Sharing first
 * copies the file into the shared directory on the IO dispatcher, then shares it on the main
 * thread.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.geo.FileUtils
import app.geo.Logger
import app.geo.SharedFileHelper
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.StringRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import shared.SharedStrings
import java.io.File
import java.io.IOException

class FileActionDialogFragment : DialogFragment() {

    /**
     * Read from the "furi" argument in onCreate and needed by onCreateDialog.
     */
    private lateinit var uri: Uri
    /**
     * Optional "cPath" argument; sharing prefers it over the URI path.
     */
    private var path: String? = null

    /**
     * Query the display name and the relative path of a content URI.
     *
     * @param uri The content [Uri].
     * @return The [DisplayNameInfo] or `null` if nothing was found.
     */
    private fun queryDisplayInfo(uri: Uri): DisplayNameInfo? {
        val ctx = requireContext()

        val columns: Array<String> = arrayOf(
            OpenableColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH
        )

        // A null cursor or an empty result gives null; use closes the cursor in every case.
        return ctx.contentResolver
            .query(uri, columns, null, null, null)?.use { cursor ->

                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // getColumnIndex returns -1 for a missing column, so each index is checked
                    // before reading.
                    val pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                    val displayName = if (nameIndex >= 0) cursor.getString(nameIndex) else null
                    val relativePath = if (pathIndex >= 0) cursor.getString(pathIndex) else null

                    // Returns null if a column is missing, null or the relative path is empty, so
                    // the caller falls back to the URI path.
                    if (displayName == null || relativePath.isNullOrEmpty()) null
                    else DisplayNameInfo(displayName, relativePath)
                } else null
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // error throws IllegalStateException when the argument has no URI.
            uri = it.getParcelable("furi") ?: error("no uri argument given !!")
            path = it.getString("cPath", null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = context
        val builder = AlertDialog.Builder(ctx)
        val inflater = LayoutInflater.from(activity)
        val root = inflater.inflate(LayoutIds.DLG_FILE_ACTION, null)

        // The RELATIVE_PATH column only exists from Android Q on, so older releases skip the query
        // and show uri.path.
        val displayInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            queryDisplayInfo(uri)
        } else null

        (FileUtils.getExtension(uri.path) ?: FileUtils.getExtension(displayInfo?.displayName))?.let { ext ->
            root.findViewById<TextView>(ResourceIds.TV_FILE_TYPE).apply {
                text = getString(StringRes.FILE_PATH, ext)
            }
        }

        val msg = root.findViewById<TextView>(ResourceIds.TV_FILE_PATH)
        msg.text = displayInfo?.toString() ?: uri.path

        // Counts the share and view buttons added, which decides below whether a cancel button is
        // needed.
        var buttonCount = 0
        builder.apply {
            setView(root)

            ctx?.let {
                val filePath = path ?: uri.path
                if (filePath != null && ShareUtils.canShareFile(it, filePath)) {
                    setPositiveButton(StringRes.SHARE) { _, _ ->

                        val shareDir = SharedFileHelper.getSharedDir(it)
                        // The copy runs on the IO dispatcher; building the share URI and starting
                        // the share happen back on the main thread.
                        CoroutineScope(Dispatchers.Main).launch {
                            val file = withContext(Dispatchers.IO) {
                                var file = File(filePath)
                                // copy into the shared directory unless it already lies there
                                if (shareDir != file.parentFile) {
                                    try {
                                        file = FileUtils.copyFileToDir(file, shareDir)
                                    } catch (e: IOException) {
                                        Logger.logException(e)
                                    }
                                }

                                file
                            }
                            val shareUri = SharedFileHelper.getShareUri(it, file)
                            ShareUtils.shareFile(it, shareUri, it.getString(StringRes.SHARE))
                        }
                    }
                    buttonCount++
                }

                if (ShareUtils.canViewFile(it, uri)) {
                    setNeutralButton(SharedStrings.VIEW) { _, _ ->
                        ShareUtils.viewFile(it, uri)
                    }
                    buttonCount++
                }

                // Cancel is only added when at most one of share and view was added: with both
                // present, the dialog has no cancel button.
                if (buttonCount < 2) {
                    setNegativeButton(StringRes.CANCEL) { _, _ ->
                        dialog?.dismiss()
                    }
                }
            }
        }

        return builder.create()

    }

    private class DisplayNameInfo(val displayName: String, private val relPath: String) {
        override fun toString(): String {
            // No separator is inserted, e.g. relative path "Download/" and name "track.gpx" give
            // "Download/track.gpx".
            return relPath + displayName
        }
    }


    companion object
}
