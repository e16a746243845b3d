/*
 * Opens the track export settings fragment.
 */
package com.miberen.mapapp.prefs

import app.settings.TrackExportSettingsFragment

class AfterTrackSavePreferenceActivity : PreferenceHostActivity(TrackExportSettingsFragment())
