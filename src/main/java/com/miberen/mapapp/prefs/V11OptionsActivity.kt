/*
 * Hosts the root settings fragment and acts as the listener for the data root folder dialog.
 * Choosing a folder stores its path in the default shared preferences and then raises the restart
 * prompt. The prompt is raised through CoordRefPrefHandler's handling of a locale key change.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.dialog2.CacheRootSelectionDialogFragment
import app.settings.RootPrefsFragment
import com.miberen.mapapp.CoordRefPrefHandler
import java.io.File

/** The settings root screen: hosts [RootPrefsFragment], its folder choice and its restart dialog. */
class V11OptionsActivity : PreferenceHostActivity(RootPrefsFragment()),
    CacheRootSelectionDialogFragment.FolderSelectListener {

    /** Lets the user pick another data root folder among the storage locations. */
    fun showFolderChoiceDialog() {
        val dlg = CacheRootSelectionDialogFragment()
        dlg.arguments = Bundle().apply {
            putBoolean("show_no_automatic", true)
            putBoolean("allow_select_current", false)
            putBoolean("cancel", true)
        }
        dlg.show(supportFragmentManager, "cache_root_dlg")
    }

    /** Asks the user to restart the app so that a changed setting takes effect. */
    fun showRestartDialog() {
        // Reuses the locale preference's change handling, passing that preference's key, to show
        // the restart prompt.
        CoordRefPrefHandler(this).onLocaleKeyChanged(this, "cb_custom_locale")
    }

    /** Stores the chosen data root the way the start screen does; it is used after a restart. */
    override fun folderSelected(folder: File) {
        // The core-ktx edit applies asynchronously by default, so the prompt can appear before the
        // write reaches disk, while the in-memory preferences already hold the new path.
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putString("sdcard.cache.root", folder.absolutePath)
            putBoolean("cache_selected_from_list", true)
        }
        showRestartDialog()
    }
}
