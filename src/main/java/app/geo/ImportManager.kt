/*
 * Starts a system picker for any file type and, when the activity result arrives, copies the
 * chosen content into the folder registered for that request code. The folder travels from
 * startImport to onActivityResult through a map keyed by request code, so the same ImportManager
 * instance must receive both calls. The outcome goes to a callback rather than a return value.
 */
package app.geo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Lets the user pick a file with the system file picker and copies it into a target folder; the copy is handed
 * back when the activity result arrives.
 */
class ImportManager {

    /** What the picker shows: a caption, the start folder, the accepted file extensions and a readable filter. */
    class ImportParams {
        private var captionText: String? = null
        private var dir: String? = null
        private var exts: Array<String>? = null
        private var filterText: String? = null

        fun setCaption(caption: String?) {
            captionText = caption
        }

        fun getCaption(): String? = captionText

        fun setDirPath(path: String?) {
            dir = path
        }

        fun getDirPath(): String? = dir

        fun setExtensions(extensions: Array<String>?) {
            exts = extensions
        }

        fun getExtensions(): Array<String>? = exts

        fun setFilter(filter: String?) {
            filterText = filter
        }

        fun getFilter(): String? = filterText

        private var legacy = false

        /** Legacy mode: the older content picker (ACTION_GET_CONTENT) instead of the document picker. */
        fun setLegacyMode(legacyMode: Boolean) {
            legacy = legacyMode
        }

        fun isLegacyMode(): Boolean = legacy
    }

    /** The imported file, copied into the target folder. */
    class ImportResult(val file: File)

    // target folder of each pending request
    private val destDirs = HashMap<Int, File>()

    /**
     * The folder must be registered before launching, because onActivityResult looks it up by
     * requestCode. Reusing a code that is still pending replaces the earlier folder.
     */
    fun startImport(activity: Activity, requestCode: Int, params: ImportParams, destDir: File) {
        destDirs[requestCode] = destDir
        val intent = Intent(if (params.isLegacyMode()) Intent.ACTION_GET_CONTENT else Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        params.getCaption()?.let { intent.putExtra(Intent.EXTRA_TITLE, it) }
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Copies the picked file into the folder given to [startImport] and passes it to the callback; the callback
     * gets null when nothing was picked, the request is unknown or the copy fails.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?, callback: (ImportResult?) -> Unit) {
        // The folder is removed rather than read, so the first result for a code consumes it and a
        // repeated result for that code reports null.
        val destDir = destDirs.remove(requestCode)
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null || destDir == null) {
            callback(null)
            return
        }
        try {
            // The name is the provider's display name, else the URI's last segment, else "import".
            // File(...).name keeps only the final path element, so "a/b.gpx" becomes "b.gpx"
            // directly inside destDir.
            val name = File(displayName(activity, uri) ?: uri.lastPathSegment ?: "import").name
            val outFile = File(destDir, name)
            val input = activity.contentResolver.openInputStream(uri)
            if (input == null) {
                callback(null)
                return
            }
            // use closes both streams. A file of the same name already in destDir is overwritten.
            input.use { inp -> outFile.outputStream().use { inp.copyTo(it) } }
            callback(ImportResult(outFile))
        } catch (e: Exception) {
            Logger.logException(e)
            callback(null)
        }
    }

    /**
     * Reads the DISPLAY_NAME column of the first row, or returns null when the query gives no
     * cursor or no rows. The cursor is closed even on the early return, because use is inline.
     */
    private fun displayName(activity: Activity, uri: Uri): String? {
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(0)
            }
        }
        return null
    }
}
