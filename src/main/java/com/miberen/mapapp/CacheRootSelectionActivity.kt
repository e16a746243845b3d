/*
 * Shows the cache root selection dialog fragment inside this activity's layout. When a folder is
 * picked, the activity saves its absolute path to the default shared preferences, closes, and
 * opens MapAppStartActivity2.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.internal.StabilityInferred
import androidx.preference.PreferenceManager
import app.dialog2.CacheRootSelectionDialogFragment as CacheRootSelectionDialog
import java.io.File

/**
 * Activity letting the user select the cache root folder.
 */
@StabilityInferred(parameters = 0)
class CacheRootSelectionActivity : AppCompatActivity(), CacheRootSelectionDialog.FolderSelectListener {

    override fun folderSelected(cacheRoot: File) {
        // store selected folder in shared-preferences
        PreferenceManager.getDefaultSharedPreferences(this).edit().apply {
            putString("sdcard.cache.root", cacheRoot.absolutePath)
            putBoolean("cache_selected_from_list", true)
            // apply writes to disk asynchronously, but the in-memory preferences are already
            // updated when the start activity launches.
            apply()
        }

        // finish takes this activity off the back stack, so going back from the start activity
        // does not return here. The new activity is still started from this context afterwards.
        finish()

        val startIntent = Intent(this@CacheRootSelectionActivity, MapAppStartActivity2::class.java)
        startActivity(startIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.cacheRootLayout)

        // Runs only on first creation. After recreation the fragment manager restores the existing
        // dialog, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            val frgmt = CacheRootSelectionDialog()
            frgmt.arguments = Bundle().apply {
                putBoolean("show_no_automatic", true)
            }
            supportFragmentManager.beginTransaction().add(R.id.fl_container, frgmt, "dialog").commit()
        }
    }
}
