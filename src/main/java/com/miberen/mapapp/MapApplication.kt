package com.miberen.mapapp

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.geo.FileUtils
import app.geo.Logger
import app.geo.ThemeHelper
import java.io.File

/**
 * Custom Application to handle global/app scope events.
 *
 */
open class MapApplication : Application(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Registered only through LocalBroadcastManager, so it receives in-process broadcasts only.
     * Only a completed download leads to any action.
     */
    private inner class DownloadReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ADOWNLOAD_COMPLETE" -> handleMapsforgeIntent(intent)
                "ADOWNLOAD_FAILED" -> {
                    // failed downloads are not handled here
                }
            }
        }
    }

    private fun openLocalFile(ctx: Context, uri: Uri) {
        val localFileName = FileUtils.getFilePath(ctx, uri)
        Logger.logMessage("localFileName: $localFileName")

        localFileName?.let {
            val file = File(it)
            if (file.exists()) {
                val intent = Intent().setClassName(ctx, "com.miberen.mapapp.AddLocalRenderedMapActivity")
                intent.putExtra("tc_classname", "com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo")
                intent.putExtra("fpath", file.absolutePath)
                // Needed because the start comes from the Application context rather than an
                // Activity, which Android rejects without a new task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                ctx.startActivity(intent)
            }
        } ?: Logger.logDebug("Unable to get the local path!!!")
    }

    /**
     * If the intent specifies the download as a Mapsforge map, open the 'add local map' UI for it
     * right away (=> see [openLocalFile]).
     */
    protected open fun handleMapsforgeIntent(intent: Intent): Boolean {
        // Returns true only when the extras exist and name the "mapsforge" content type. Null
        // extras or any other type return false and open nothing.
        intent.extras?.let { extras ->
            if (extras.getString(EXTRA_KEY_CONTENT_TYPE_ID) == "mapsforge") {
                val localFileName = extras.getString(EXTRA_KEY_URI_STR)
                openLocalFile(this, Uri.parse(localFileName))

                return true
            }
        }

        return false
    }

    override fun onCreate() {
        super.onCreate()

        val appCtx = applicationContext

        // make sure we respect the last user selected theme, but default to 'always'
        // light theme, on small screens
        if (ThemeHelper.isLargeScreen(appCtx)) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            ThemeHelper.applyThemePreference(prefs)

            // Live theme changes are followed only on large screens. Smaller screens never
            // register, so they stay on the light theme forced below.
            prefs.registerOnSharedPreferenceChangeListener(this)
        } else {
            // Forces light mode whatever the stored theme preference says.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        val intentFilter = IntentFilter().apply {
            addAction("ADOWNLOAD_COMPLETE")
            addAction("ADOWNLOAD_FAILED")
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(DownloadReceiver(), intentFilter)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the "app_theme" key reapplies the theme, and a null preferences object is ignored.
        if (key == "app_theme") {
            sharedPreferences?.let {
                ThemeHelper.applyThemePreference(sharedPreferences)
            }
        }
    }

    override fun onTerminate() {
        // Specifics are reset before the framework's own teardown runs. Android calls onTerminate
        // only on emulated processes.
        MapAppSpecificsProvider.getSpecifics(applicationContext).reset()
        super.onTerminate()
    }

    companion object {
        const val EXTRA_KEY_CONTENT_TYPE_ID = "contentTypeId"
        const val EXTRA_KEY_URI_STR = "uriString"
    }
}
