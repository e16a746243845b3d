/*
 * Preference host screen showing a new LocationProviderSettingsFragment.
 */
package com.miberen.mapapp.prefs

import app.settings.LocationProviderSettingsFragment

class TrackingServicePreferenceFragmentActivity : PreferenceHostActivity(
    LocationProviderSettingsFragment()
)
