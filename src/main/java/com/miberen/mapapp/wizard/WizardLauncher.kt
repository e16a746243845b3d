/*
 * Starts file picking for the import flows and hands the chosen uri to ImportSwitchActivity. Each
 * public entry point first checks the license, then asks for read permission, then opens either
 * the system open-document picker or FileBrowseActivity depending on supportsScopedStorage. The
 * permission request and the pickers started without a launcher finish asynchronously. For that
 * reason, the host activity must pass their results to onPermissionResult and onActivityResult,
 * which match the request codes used here. Picks made through an ActivityResultLauncher return to
 * that launcher's callback instead.
 */
package com.miberen.mapapp.wizard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.util.FileBrowseActivity
import app.geo.MimeTypes
import app.geo.StringUtils
import app.geo.getMessageOr
import java.io.File

object WizardLauncher {
    /**
     * True from API 24 (N) upward; chooses between the document picker and the in-app file
     * browser.
     */
    private val supportsScopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    /**
     * Returns false and shows a dialog when the license check fails; callers stop there.
     */
    private fun ensureStorageAccess(activity: FragmentActivity): Boolean {
        val licenseValid = AppHelper.checkLicense(activity.application)
        if (!licenseValid) {
            AppHelper.showGenericDialog(activity)
            return false
        }
        return true
    }

    /**
     * Returns true only when a request was just issued, so the caller must stop and wait for
     * onPermissionResult. Below API 23, or when permission is already granted, it returns false.
     */
    private fun requestReadPermission(activity: FragmentActivity): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    34587
                )
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Appends three fixed XML and text types after whatever MimeTypes finds for the extensions, so
     * the list is never empty.
     */
    private fun buildMimeTypes(fileExtensions: Array<String>): List<String> {
        val mimeTypes = mutableListOf<String>()
        MimeTypes.mimeTypesFor(fileExtensions)?.let { mimeTypes += it }
        mimeTypes += "application/xml"
        mimeTypes += "text/plain"
        mimeTypes += "text/xml"
        return mimeTypes
    }

    private fun launchOpenDocument(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Intent>?,
        mimeTypes: List<String>?,
    ) {
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            if (launcher != null) {
                launcher.launch(intent)
            } else {
                // Code 9846 is matched in onActivityResult.
                activity.startActivityForResult(intent, 9846)
            }
        } catch (e: Exception) {
            Toast.makeText(activity, e.getMessageOr(), Toast.LENGTH_LONG).show()
        }
    }

    private fun openFileBrowser(activity: FragmentActivity, fileExtensions: Array<String>) {
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        // Starts in the directory last saved by onActivityResult, or in the parent of external
        // storage on first use.
        val startDir = prefs.getString(
            "last_import_dir",
            Environment.getExternalStorageDirectory().parent
        )

        val intent = Intent(activity, FileBrowseActivity::class.java).apply {
            action = "de.miberen.tilemapview.util.PICK_FILE"
            putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", fileExtensions)
            putExtra("start.dir", startDir)
            putExtra("de.miberen.tilemapview.util.HINTTEXT", StringUtils.join(fileExtensions))
        }

        // Code 9845 is matched in onActivityResult, which expects a file path uri back.
        activity.startActivityForResult(intent, 9845)
    }

    private fun startImportSwitch(activity: FragmentActivity, uri: Uri?) {
        val switchIntent = Intent(activity, ImportSwitchActivity::class.java).apply {
            data = uri
            // Marks the uri as picked in-app, so ImportSwitchActivity skips copying it to the
            // cache.
            putExtra("start_from_app", true)
        }
        activity.startActivity(switchIntent)
    }

    private fun pickFiles(
        activity: FragmentActivity,
        fileExtensions: Array<String>,
        launcher: ActivityResultLauncher<Intent>?,
    ) {
        if (!ensureStorageAccess(activity)) return
        if (requestReadPermission(activity)) return

        if (supportsScopedStorage) {
            launchOpenDocument(activity, launcher, buildMimeTypes(fileExtensions))
        } else {
            openFileBrowser(activity, fileExtensions)
        }
    }

    /**
     * Unlike pickFiles, it passes no MIME list, and the file browser is limited to map extensions.
     */
    private fun openPicker(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>?) {
        if (supportsScopedStorage) {
            launchOpenDocument(activity, launcher, null)
        } else {
            openFileBrowser(activity, ImportGeoDataActivity.mapExtensions())
        }
    }

    /**
     * Returns true when the result belongs to one of this object's pickers and was handed on;
     * cancelled results, missing data or other codes return false.
     */
    fun onActivityResult(
        activity: FragmentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        if (resultCode != android.app.Activity.RESULT_OK || data == null) {
            return false
        }

        val uri = data.data
        when (requestCode) {
            9846 -> {
                startImportSwitch(activity, uri)
                return true
            }

            9845 -> {
                val prefs = activity.getPreferences(Context.MODE_PRIVATE)
                // The browser result is a file uri, so the parent of its path is stored as the
                // next start directory.
                val selectedFile = File(uri!!.path!!)
                prefs.edit().putString("last_import_dir", selectedFile.parent)
                    .apply()
                startImportSwitch(activity, uri)
                return true
            }
        }
        return false
    }

    /**
     * Matches the code used in requestReadPermission, then opens the picker with no launcher, so
     * its pick arrives through onActivityResult.
     */
    fun onPermissionResult(activity: FragmentActivity, requestCode: Int): Boolean {
        if (requestCode != 34587) return false
        openPicker(activity, null)
        return true
    }

    /**
     * Repeats the license and permission steps of pickFiles, then opens the picker without an
     * extension list.
     */
    fun requestImportFile(activity: FragmentActivity) {
        if (!ensureStorageAccess(activity)) return
        if (requestReadPermission(activity)) return
        openPicker(activity, null)
    }

    /**
     * With the default null launcher, the pick returns through onActivityResult under code 9846 or
     * 9845.
     */
    fun importGeoData(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>? = null) {
        pickFiles(activity, ImportGeoDataActivity.geoDataExtensions(), launcher)
    }

    fun importShapes(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>? = null) {
        pickFiles(activity, ImportGeoDataActivity.shapeExtensions(), launcher)
    }

    fun importMap(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>? = null) {
        pickFiles(activity, ImportGeoDataActivity.mapExtensions(), launcher)
    }
}
