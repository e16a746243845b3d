/*
 * Builds an alert dialog that shows the bitmap argument; its share button saves the image and
 * hands the file to SharedFileHelper.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import app.geo.SharedFileHelper
import com.miberen.mapapp.R
import java.io.File
import java.io.FileOutputStream

/**
 * Shows the image given as "bmp" and shares it: Share writes it as a PNG into the shared folder and
 * hands it to the share chooser.
 */
class ShareDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The caller must put a Bitmap under "bmp"; without it the !! throws when the dialog is
        // created.
        val bmp = requireArguments().getParcelable<Bitmap>("bmp")!!
        return AlertDialog.Builder(requireContext())
            .setView(ImageView(requireContext()).apply { setImageBitmap(bmp) })
            .setPositiveButton(R.string.share) { _, _ ->
                val ctx = requireContext()
                // The fixed name means each share overwrites the previous image.
                val png = File(SharedFileHelper.getSharedDir(ctx), "map.png")
                // use closes the stream even if compress throws; PNG is lossless and ignores the
                // quality of 100.
                FileOutputStream(png).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                SharedFileHelper.shareFile(ctx, png, null, png.name)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
