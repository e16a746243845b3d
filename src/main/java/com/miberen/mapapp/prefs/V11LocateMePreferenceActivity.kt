/*
 * Hosts the locate-me preference screen, built from a preference resource, in the shared host
 * activity.
 */
package com.miberen.mapapp.prefs

import com.miberen.mapapp.StyleIds

class V11LocateMePreferenceActivity : PreferenceHostActivity(StyleIds.locate_me_prefs)
