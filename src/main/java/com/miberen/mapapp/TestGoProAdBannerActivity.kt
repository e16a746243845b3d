/*
 * Shows a screen that inflates a banner layout into a frame, opens the consent form when the
 * banner is tapped, and switches the app-wide night mode with a button.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.geo.ThemeHelper

class TestGoProAdBannerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.test_pro_adbanner)

        val vgAdBanner = findViewById<FrameLayout>(R.id.pd2_vg_ad_banner)
        // With attachToRoot set to true, inflate returns the parent frame, not the inflated view,
        // so the click listener below is set on the whole frame.
        val bannerView = layoutInflater.inflate(R.layout.pd2_adview_become_a_pro, vgAdBanner, true)

        bannerView.setOnClickListener {
            AppHelper.showConsentForm(this)
        }

        val btnToggleDarkMode = findViewById<Button>(R.id.pd2_btn_toggle_dark_mode)
        btnToggleDarkMode.setOnClickListener {
            // Picks the opposite of the current theme; for example, a night-themed screen gets
            // MODE_NIGHT_NO.
            val newMode = if (ThemeHelper.isNightMode(this)) {
                AppCompatDelegate.MODE_NIGHT_NO
            } else {
                AppCompatDelegate.MODE_NIGHT_YES
            }
            // The default night mode applies to every AppCompat activity, not only this one.
            AppCompatDelegate.setDefaultNightMode(newMode)
        }
    }
}
