/*
 * -1 is what callers receive in place of a preferences resource id, because this provider has
 * none.
 */
package app.location

/**
 * Details of the [LocationManagerProvider]: it has no settings screen of its own (-1); the provider choice
 * (StyleIds.locationProviderPrefs) is the settings screen's own.
 */
class LocationManagerInfo : LocationProviderInfo() {
    override fun getPreferencesResId(): Int = -1
}
