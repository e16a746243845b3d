/*
 * Before a bulk download, this confirms that the app's data root folder exists or can be created
 * and is writable, and tells the user when it is not.
 */
package util

import android.app.Activity
import android.widget.Toast
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.StringRes

/** Checks before a bulk download of a route or track that its tiles can be written: the app's data folder is writable. */
object AccessChecker {

    fun checkAccess(act: Activity, itemId: Long, requestCode: Int): Boolean {
        val dir = AppHelper.getDataRootDir(act)
        // mkdirs runs only when the folder is missing; if that fails or the folder cannot be
        // written, a long toast shows the folder's path and the check returns false.
        if ((dir.isDirectory || dir.mkdirs()) && app.geo.FileUtils.isWritable(dir)) return true
        Toast.makeText(act, act.getString(StringRes.error) + ": " + dir.absolutePath, Toast.LENGTH_LONG).show()
        return false
    }
}
