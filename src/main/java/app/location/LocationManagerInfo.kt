package app.location

import com.miberen.mapapp.StyleIds

/**
 * Details of the [LocationManagerProvider]: its settings are the location preferences screen.
 */
class LocationManagerInfo : LocationProviderInfo() {
    override fun getPreferencesResId(): Int = StyleIds.locationProviderPrefs
}
