/*
 * Shows an alert dialog explaining why fine location access is needed, and on OK asks the hosting
 * activity for ACCESS_FINE_LOCATION using the request code passed under "reqCode". The argument
 * must be set before the fragment is created, because onCreate reads it before onCreateDialog can
 * show the button.
 */
package app.dialog2

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.StringRes

/**
 * A [DialogFragment] dialog asking for the fine location permission.
 */
class LocationPermissionDialog : DialogFragment() {

    /**
     * Stays -1 until onCreate copies the code from the arguments.
     */
    private var requestCode: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Failing here stops a request from ever being sent with the -1 placeholder code.
        if (args == null || !args.containsKey("reqCode")) throw IllegalStateException("No request code given")
        requestCode = args.getInt("reqCode")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())

        builder.setTitle(StringRes.location_permission_title)
        builder.setMessage(StringRes.location_permission_msg)
        builder.setPositiveButton(android.R.string.ok, ::onPermissionConfirmed)

        return builder.show()
    }

    /**
     * The permission result goes to the activity's callback under requestCode, not to this
     * fragment.
     */
    private fun onPermissionConfirmed(di: DialogInterface, which: Int) {
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            requestCode
        )
        dialog?.dismiss()
    }

    companion object {
    }
}
