/*
 * Hosts a new CoordPrefsFragment in PreferenceHostActivity and adds no behavior.
 */
package com.miberen.mapapp.prefs

import app.settings.CoordPrefsFragment

class V11UnitsAndFormatsPreferenceActivity : PreferenceHostActivity(CoordPrefsFragment())
