/*
 * Preference host screen whose content is a new DisplayPreferencesFragment.
 */
package com.miberen.mapapp.prefs

import app.settings.DisplayPreferencesFragment

class V11ColorsAndStylesPreferenceActivity : PreferenceHostActivity(
    DisplayPreferencesFragment()
)
