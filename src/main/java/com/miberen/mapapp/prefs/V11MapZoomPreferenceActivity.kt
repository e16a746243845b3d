/*
 * Hosts the tools settings fragment in the shared preference host activity.
 */
package com.miberen.mapapp.prefs

import app.settings.ToolsPrefsFragment

class V11MapZoomPreferenceActivity : PreferenceHostActivity(ToolsPrefsFragment())
