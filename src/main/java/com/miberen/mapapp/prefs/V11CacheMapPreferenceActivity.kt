/*
 * Preference host screen whose content is a new MapPreferencesFragment.
 */
package com.miberen.mapapp.prefs

import app.settings.MapPreferencesFragment

class V11CacheMapPreferenceActivity : PreferenceHostActivity(
    MapPreferencesFragment()
)
