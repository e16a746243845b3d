/*
 * Opens the system share chooser with a recommendation subject and text. Both are built from
 * string resources with the app name, and the text also carries the app store link. The activity
 * then finishes at once, so no screen of its own stays open.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class AppRecommendationActivity : Activity() {

    private fun buildShareText(): String {
        return getString(
            StringRes.recommendAppText, getString(common.StringRes.appName), AppHelper
                .getAppStoreUrl(this, true)
        )
    }

    private fun buildShareSubject(): String {
        return getString(StringRes.recommendAppSubject, getString(common.StringRes.appName))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_SUBJECT, buildShareSubject())
            putExtra(Intent.EXTRA_TEXT, buildShareText())
            type = "text/plain"
        }

        val chooserIntent = Intent.createChooser(shareIntent, getString(common.StringRes.appName))
        startActivity(chooserIntent)

        // Called right after the chooser is started; the chooser is shown as a separate activity.
        finish()
    }
}
