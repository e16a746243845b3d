package app.geo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.StringRes
import app.dialog2.PermissionRationaleDialogFragment

object PermissionUtils {
    /**
     * Evaluated once when the object is loaded, because the SDK level cannot change while the app
     * runs.
     */
    private val SDK_AT_LEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * @return The request code for the given [permission] or -1 if it is
     * not supported.
     */
    fun getRequestCode(permission: String): Int {
        return when (permission) {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> StringRes.req_permission_ACCESS_BACKGROUND_LOCATION
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION -> StringRes.req_permission_ACCESS_FINE_LOCATION
            Manifest.permission.READ_EXTERNAL_STORAGE -> StringRes.req_permission_READ_EXTERNAL_STORAGE
            Manifest.permission.POST_NOTIFICATIONS -> StringRes.req_permission_POST_NOTIFICATIONS
            else -> -1
        }
    }

    /**
     * Returns the message resource for a denied permission, or -1 for permissions it does not
     * handle. The mapping mirrors getRequestCode.
     */
    fun getDenialCode(permission: String): Int {
        return when (permission) {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> StringRes.err_permission_denied_ACCESS_BACKGROUND_LOCATION
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION -> StringRes.err_permission_denied_ACCESS_FINE_LOCATION
            Manifest.permission.READ_EXTERNAL_STORAGE ->  StringRes.err_permission_denied_READ_EXTERNAL_STORAGE
            Manifest.permission.POST_NOTIFICATIONS -> StringRes.err_permission_denied_POST_NOTIFICATION
            else -> -1
        }
    }

    /**
     * If the app must have the permissions as requested or not.
     *
     * @return `true` if runtime permissions are supported. So there must be checks for permissions
     * before executing a task. In other words: runtime permissions are only supported from
     * API level 23 on.
     */
    val isRuntimePermissionSupported: Boolean
        get() = SDK_AT_LEAST_M

    /**
     * @param searchedPermission The permission that was asked for.
     * @param permissions  All permissions that were asked for
     * @param grantResults  [PackageManager.PERMISSION_GRANTED] or PERMISSION_DENIED for each of the permissions requested.
     * @return `true` if the permission was granted by the user ([PackageManager.PERMISSION_GRANTED])
     */
    fun isPermissionGranted(searchedPermission: String, permissions: Array<String>, grantResults: IntArray): Boolean {
        // Only the first occurrence of searchedPermission is checked. If the permission is absent,
        // the result is false.
        for (i in permissions.indices) {
            val p = permissions[i]
            if (p == searchedPermission) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED
            }
        }

        return false
    }

    fun openAppSettings(ctx: Context) {
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // The package name comes from a string resource rather than from ctx.packageName,
                // so that resource must match the installed package.
                data = Uri.fromParts("package", ctx.getString(StringRes.app_package), null)
                // The new-task flag lets this work from a non-activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Logger.logException(e)
            Toast.makeText(ctx, res.StringRes.err_cant_open_app_settings, Toast.LENGTH_SHORT).show()
        }
    }

    fun requestPermissionWithRationale(activity: FragmentActivity, permission: String, reqCode: Int) {
        // When a rationale is due, no request is made here. The dialog receives the permission and
        // request code so it can make the request itself.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            val dlg = PermissionRationaleDialogFragment()
            val args = Bundle()
            args.putString("permission", permission)
            args.putInt("reqCode", reqCode)
            dlg.arguments = args
            DialogHelper.showDialogIfAlive(activity, dlg)
            return
        }
        ActivityCompat.requestPermissions(activity, arrayOf(permission), reqCode)
    }
}
