/*
 * Hosts the map settings fragment in the shared preference host activity.
 */
package com.miberen.mapapp.prefs

import app.settings.MapPrefsFragment

class V11MapPreferenceActivity : PreferenceHostActivity(MapPrefsFragment())
