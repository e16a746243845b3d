/*
 * Preference host screen whose base is given StyleIds.datafieldPreferences rather than a fragment
 * instance.
 */
package com.miberen.mapapp.prefs

import com.miberen.mapapp.StyleIds

class V11DatafieldsPreferenceActivity : PreferenceHostActivity(
    StyleIds.datafieldPreferences
)
