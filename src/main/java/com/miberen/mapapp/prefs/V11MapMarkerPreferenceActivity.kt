/*
 * Hosts the map marker settings fragment in the shared preference host activity.
 */
package com.miberen.mapapp.prefs

import app.settings.MarkerPrefsFragment

class V11MapMarkerPreferenceActivity : PreferenceHostActivity(MarkerPrefsFragment())
