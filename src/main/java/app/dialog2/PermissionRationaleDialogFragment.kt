/*
 * Builds an AlertDialog explaining why a permission is needed and, when OK is tapped, asks for
 * that permission with the request code from the arguments. The title and message are string
 * resources looked up by permission name through PermissionUtils, with -1 treated as "no
 * resource".
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import app.geo.PermissionUtils

class PermissionRationaleDialogFragment : DialogFragment() {

    private fun requestPermission(requestedPermission: String, reqCode: Int, d: DialogInterface, which: Int) {
        // Passing the activity sends the permission result to the activity's callback with
        // reqCode.
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(requestedPermission), reqCode)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())

        // Without arguments or a "permission" string, the dialog has no title, message or button.
        arguments?.let { args ->
            val permission = args.getString("permission", null)
            permission?.let { p ->
                val reqCode = args.getInt("reqCode", -1)

                val denialMessageRes = PermissionUtils.getDenialCode(p)
                // When no denial resource exists, the raw permission string becomes the title.
                if (denialMessageRes != -1)  {
                    builder.setTitle(denialMessageRes)
                } else {
                    builder.setTitle(p)
                }

                val requestMessageRes = PermissionUtils.getRequestCode(p)
                // When no request resource exists, the dialog shows only a title and the OK
                // button.
                if (requestMessageRes != -1) {
                    builder.setMessage(requestMessageRes)
                }

                builder.setPositiveButton(android.R.string.ok) { d, which -> requestPermission(p, reqCode, d, which) }

            }
        }

        return builder.create()
    }

    companion object {

    }

}
