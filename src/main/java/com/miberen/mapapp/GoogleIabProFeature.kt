/*
 * Background task that reports the pro status. It fetches the map overlay from the app specifics
 * and treats it as a GoogleIabFeatureManager; if the billing service resolves, it reads feature
 * flag 256 into isPro and a license check into proUnlocked. The status text goes into failure, and
 * onFinished reads isPro to show either a toast or the consent form.
 */
package com.miberen.mapapp

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import java.io.File
import res.IntIds
import res.StringRes
import strings.StringResources

class GoogleIabProFeature(ctx: Context) :
    BaseTask(ctx, StorageTarget.NamePair(ctx.getString(StringResources.proFeatureLabel))) {

    /**
     * Set only when isPro is true; makes the enabled icon the unlocked one.
     */
    private var proUnlocked: Boolean = false
    private var isPro = false

    override fun getIconRes(enabled: Boolean): Int {
        return if (enabled) {
            if (proUnlocked) IntIds.iconProUnlocked else super.getIconRes(enabled)
        } else {
            super.getIconRes(enabled)
        }
    }

    override fun doInBackground(activity: FragmentActivity, cacheRootDir: File): StorageTarget.ResultStatus {
        return try {
            val ctx = activity.applicationContext
            val specs = MapAppSpecificsProvider.getSpecifics(ctx)
            // If the overlay is another type, the cast throws and the catch below returns Error.
            val overlay = specs.getMapOverlay(activity.application) as GoogleIabFeatureManager
            if (overlay.isPro(ctx)) {
                isPro = overlay.isEnabled(ctx, 256)
                val msg = if (isPro) "PRO Version" else "Free version"
                failure = StorageTarget.NamePair(msg)
                if (isPro) {
                    proUnlocked = isProPurchased(ctx)
                }
                return StorageTarget.ResultStatus.Ok
            }
            // Billing service not found: isPro stays false, so onFinished shows the consent form.
            return StorageTarget.ResultStatus.Error
        } catch (e: Exception) {
            val msgLoc = e.localizedMessage ?: e.message ?: activity.getString(StringRes.errorMessage)
            val msg = e.message ?: e.javaClass.name
            failure = StorageTarget.NamePair(msgLoc, msg)
            StorageTarget.ResultStatus.Error
        }
    }

    override fun onFinished(ctx: FragmentActivity, cacheRootDir: File) {
        if (isPro) {
            Toast.makeText(ctx, StringResources.proVersionUnlocked, Toast.LENGTH_SHORT).show()
        } else {
            AppHelper.showConsentForm(ctx)
        }
    }

    private fun isProPurchased(context: Context): Boolean {
        return LicenseChecker.get(context).check()
    }

}
