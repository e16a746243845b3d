/*
 * Decides when to ask the user to rate the app and shows the prompt as a three-button AlertDialog.
 * maybeShowRatingPrompt checks the install flag, the start count and the stored answers. Each
 * button records its choice in the "rating" preferences, and later calls read those preferences.
 * askedLater lives in the companion, so one postponement also suppresses the prompt until the
 * process ends.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.NetworkUtils

/**
 * Ask the user to rate the app.
 */
class RatingDialogFragment : DialogFragment() {

    companion object {
        private var askedLater = false

        private fun get_rating_preferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("rating", Context.MODE_PRIVATE)
        }

        /**
         * Decide if the rating question has to get shown and if so show it.
         */
        fun maybeShowRatingPrompt(activity: FragmentActivity, appStartCount: Int) {
            val playStoreInstalled = activity.resources.getBoolean(R.bool.has_google_play_installed)

            // Returns early on the first two app starts; at appStartCount 3 the checks go on.
            if (!playStoreInstalled || appStartCount <= 2 || !DeviceUtils.isActivityUsable(activity)) return

            val ctx = activity.applicationContext
            val prefs = get_rating_preferences(ctx)

            // The first matching branch wins, so a stored rated or dont_ask answer overrides
            // ask_later.
            val showRating = when {
                askedLater -> false
                prefs.getBoolean("rated", false) -> false
                PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("app_rated", false) -> false
                prefs.getBoolean("dont_ask", false) -> false
                prefs.getBoolean("ask_later", false) -> {
                    val askLaterTs = prefs.getLong("ask_later_ts", 0L)

                    // Both conditions must hold. For example, 5000000 ms after postponing, start
                    // 50 shows the prompt but start 51 does not.
                    val diff = System.currentTimeMillis() - askLaterTs
                    diff > 4320000L && (appStartCount % 25) == 0
                }
                else -> true
            }

            if (showRating) {
                // Offline, nothing is recorded, so the same checks run again on a later start.
                if (NetworkUtils.isOnline(activity)) {
                    DialogHelper.showDialogIfAlive(activity, RatingDialogFragment())
                }
            }
        }
    }

    /**
     * Stores the timestamp that the ask_later branch measures from.
     */
    private fun postponeRating() {
        context?.let {
            get_rating_preferences(it)
                    .edit().putBoolean("ask_later", true).putLong("ask_later_ts", System.currentTimeMillis())
                    .apply()
        }
        askedLater = true
    }

    private fun neverAskAgain() {
        context?.let {
            get_rating_preferences(it).edit().putBoolean("dont_ask", true).apply()
        }
    }

    private fun markRated() {
        // The rated flag goes to both preference stores, and either one alone blocks future
        // prompts.
        activity?.let { act ->
            RatingForwardActivity.start(act)

            act.applicationContext?.let { ctx ->
                get_rating_preferences(ctx).edit().putBoolean("rated", true).apply()
                PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("app_rated", true).apply()
            }
        }
    }

    /**
     * If the dialog is dismissed without a button, no choice is stored and the prompt can come
     * back.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()

        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(getString(R.string.rate_app_title, getString(R.string.app_name)))
        builder.setMessage(R.string.rate_app_message)

        builder.setPositiveButton(R.string.rate_now) { _, _ -> markRated() }
        builder.setNegativeButton(R.string.dont_ask_again) { _, _ -> neverAskAgain() }
        builder.setNeutralButton(R.string.ask_later) { _, _ -> postponeRating() }

        return builder.create()
    }

}
