/*
 * Shows one image in a dialog, taken either from a bitmap in the arguments or from a URL, inside a
 * LinearLayout whose background colour can also be set by argument. onCreateView reads the
 * argument bundle to set the title and fill the layout. onResume then stretches the dialog window
 * to fill the screen.
 */
package app.dialog2

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.ui.ScalableImageView

class ImageDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The arguments are required; without them no view can be built, so an
        // IllegalStateException is thrown.
        val args = arguments ?: throw IllegalStateException("no arguments !!")

        // "no.title" only takes effect when it is present and true.
        if (args.containsKey("no.title") && args.getBoolean("no.title")) {
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        // Without a "title" argument, the title falls back to the image string resource.
        if (!args.containsKey("title"))
            dialog?.setTitle(getString(StringRes.image))
        else
            dialog?.setTitle(args.getString("title"))


        val layout = LinearLayout(activity)

        if (args.containsKey("bg.color")) {
            layout.setBackgroundColor(args.getInt("bg.color"))
        }

        val sIV = ScalableImageView(requireContext())

        // "bmp" takes precedence over "bmp_url"; if neither key is present, the empty layout is
        // returned.
        if (args.containsKey("bmp")) {
            val bmp = args.getParcelable<Bitmap>("bmp")
            sIV.setImageBitmap(bmp)
            // The height is four times the bitmap's pixel height but never below image_min_height;
            // for example, a 50 px bitmap gives 200 px unless the minimum is larger. The !! throws
            // if "bmp" maps to null.
            val height = Math.max(bmp!!.height * 4, resources.getDimension(DimenResIds.image_min_height).toInt())
            layout.addView(sIV, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        } else if (args.containsKey("bmp_url")) {
            // For a URL, both the layout and the image view match their parent, because no bitmap
            // size is known yet.
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layout.layoutParams = layoutParams

            layout.addView(sIV, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            sIV.setImageURL(args.getString("bmp_url")!!)
        }
        return layout
    }

    override fun onResume() {
        super.onResume()
        // The attributes are changed and then assigned back so the window applies the full-screen
        // size. Doing this in onResume reapplies it each time the dialog resumes.
        dialog?.window?.attributes?.let {
            it.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog?.window?.attributes = it
        }
    }

    companion object {

    }
}
