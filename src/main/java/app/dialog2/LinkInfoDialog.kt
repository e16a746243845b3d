/*
 * Shows an info dialog whose body is text with clickable web links built from the specifics' URL,
 * plus buttons to open the store page or that URL. The specifics object is fetched once in
 * onCreateDialog and captured by the neutral button's handler, which passes it to openLink.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.miberen.mapapp.AdManager
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.StringRes
import com.google.android.material.R

import res.DimenRes

class LinkInfoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()

        val specs = MapAppSpecificsProvider.getSpecifics(ctx)

        val ma = AlertDialog.Builder(ctx)

        val eightDp = ctx.resources.getDimensionPixelSize(DimenRes.dialogPadding)

        // The Material body-text style is passed as the default style resource, and
        // DimenRes.dialogPadding is applied on all four sides.
        val tv = TextView(ctx, null, R.style.MaterialAlertDialog_Material3_Body_Text)
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.setPadding(eightDp, eightDp, eightDp, eightDp)
        val linkStr = SpannableString(getString(StringRes.infoAtUrl, specs.url))
        // Linkify adds URL spans into the SpannableString, and the LinkMovementMethod set above
        // makes those spans respond to taps.
        Linkify.addLinks(linkStr, Linkify.WEB_URLS)
        tv.text = linkStr

        ma.setView(tv)

        ma.setPositiveButton(StringRes.openStore) { _, _ ->
            requireActivity().let { activity ->
                AppHelper.openStoreLink(activity)
            }
        }

        ma.setNeutralButton(StringRes.openLink) { _, _ ->
            openLink(specs)
        }

        return ma.create()
    }

    private fun openLink(specs: AdManager) {
        // A null URL makes the neutral button open nothing.
        specs.url?.let { url ->
            requireActivity().let { activity ->
                AppHelper.openUrl(activity, url)
            }
        }
    }
}
