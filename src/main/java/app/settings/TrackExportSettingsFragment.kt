/*
 * Loads the track export preferences. It then sets the save/export switch summary to a relative
 * folder path built from the downloads directory name and two folder-name strings.
 */
package app.settings

import android.os.Bundle
import android.os.Environment
import androidx.preference.SwitchPreferenceCompat
import app.common.StringRes
import com.miberen.mapapp.StringRes as AppStringRes
import com.miberen.mapapp.StyleIds

/**
 * The user wants to manage the track export settings.
 */
class TrackExportSettingsFragment : BasePrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.trackExportPrefs)
        updateSummaries(preferenceScreen)

        // The summary reads, for example, "Download/<downloads folder name>/<tracks folder name>".
        // It is skipped when the switch is absent.
        findPreference<SwitchPreferenceCompat>("pkey_wf_track_save_export")?.let {
            it.summary = "${Environment.DIRECTORY_DOWNLOADS}/${getString(StringRes.downloadsFolderName)}/${getString(AppStringRes.tracksFolderName)}"
        }
    }
}
