/*
 * Shows a screen where the user turns personalized ads on or off, with two texts naming the ad
 * provider. The switch state is stored in the default shared preferences under "personalized_ads",
 * and each change updates both the label text and the stored value.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import ads.AdStrings

/**
 * A fragment to set the user specific preference related to Ad content.
 */
class AdPersonalizationFragment : Fragment() {

    /**
     * Builds the view in this order: provider texts, switch state from preferences, listener,
     * label, then a write of the current state so the stored flags match what is shown.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ret = inflater.inflate(LayoutIds.adPersonalization, container, false)

        val ctx = requireContext()
        val adProvName = getAdProviderName(ctx)
        ret.findViewById<TextView>(ViewIds.providerText1).text = getString(AdStrings.PROVIDER_TEXT_1, adProvName)
        ret.findViewById<TextView>(ViewIds.providerText2).text = getString(AdStrings.PROVIDER_TEXT_2, adProvName)

        val label = ret.findViewById<TextView>(ViewIds.adsLabel)
        val swtch = ret.findViewById<Switch>(ViewIds.adsSwitch)
        // When no value is stored, the switch keeps the checked state it was inflated with.
        swtch.isChecked = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("personalized_ads", swtch.isChecked)
        swtch.setOnCheckedChangeListener { button, isChecked ->
            onAdsSwitchChanged(label, ctx, button, isChecked)
        }

        updateAdsLabel(label, swtch.isChecked)

        // This runs on every view creation, so "personalized_ads_active" becomes true even if the
        // user never touches the switch.
        setPersonalizedAds(ctx, swtch.isChecked)

        return ret
    }

    private fun setPersonalizedAds(ctx: Context, personalizedAds: Boolean) {
        // Resolved for its side effect only; the result is not used.
        MapAppSpecificsProvider.getSpecifics(ctx)
            .resolveSpecifics(ctx)

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Both keys go into one edit, and apply() writes them asynchronously.
        prefs.edit().putBoolean("personalized_ads", personalizedAds).putBoolean("personalized_ads_active", true).apply()
    }

    /**
     * Falls back to "AdProxy" when resolveSpecifics returns null.
     */
    private fun getAdProviderName(ctx: Context) = MapAppSpecificsProvider.getSpecifics(ctx).resolveSpecifics(ctx)?.getLabel(ctx) ?: "AdProxy"

    private fun onAdsSwitchChanged(view: TextView, ctx: Context, button: CompoundButton, isChecked: Boolean) {
        updateAdsLabel(view, isChecked)
        setPersonalizedAds(ctx, isChecked)
    }

    private fun updateAdsLabel(view: TextView, isChecked: Boolean) {
        view.setText(if (isChecked) AdStrings.ADS_ON else AdStrings.ADS_OFF)
    }
}
