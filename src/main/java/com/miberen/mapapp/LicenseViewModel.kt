/*
 * Runs the app's startup sequence on a background coroutine and reports it to the UI through
 * LiveData: a stage number and status text while it runs, then a CacheState when it ends.
 * Construction bumps a launch counter, loads preference defaults from several XML resources and
 * applies the saved unit choices. startInit then checks the data root and its free space, seeds
 * the map scale from screen density, opens the layer database, sets up the billing component and
 * starts the tracking service. cacheState stays AboutToStart until the IO block returns, so
 * observers can treat that value as not yet finished.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.bulkdownload.LayerDatabase
import app.geo.FileUtils
import app.geo.Logger
import app.geo.UnitFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes
import kotlin.math.max

class LicenseViewModel(app: Application) : AndroidViewModel(app) {

    @Suppress("EnumEntryName")
    enum class CacheState {
        Ok,
        WarningLowMemory,
        ErrorCacheDirNotWritable,
        AboutToStart
    }

    /**
     * startInit sets 1, 3, 4, 5, 7 and 9 in that order, so observers can map the value to
     * progress.
     */
    val stage = MutableLiveData(0)
    /**
     * Set only at stage 1; later stages leave the preparing text in place.
     */
    val statusMessage = MutableLiveData("")
    val cacheState = MutableLiveData(CacheState.AboutToStart)

    private val repository: BillingComponent

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

    var sessionStarted = false

    var overlayVisible = false

    private var mapLayerId: Long = 0

    private var firstStart = false
    private var recoveryMode = false

    /**
     * Plain flags that the caller sets and reads back; nothing in this class reads them during
     * init.
     */
    fun setLicenseRequired(required: Boolean) { firstStart = required }
    fun isFirstStart() = firstStart
    fun setRecoveryMode(recovery: Boolean) { recoveryMode = recovery }
    fun isRecoveryMode() = recoveryMode

    init {
        repository = MapAppSpecificsProvider.getSpecifics(app.applicationContext)

        // Counts constructions of this view model: a missing key reads as 0 and is stored as 1.
        val c = prefs.getInt("app_sc", 0)
        prefs.edit { putInt("app_sc", c + 1) }

        val ctx = app.applicationContext

        // With readAgain false, each resource's defaults are written only if defaults have not
        // been applied before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(ctx, R.xml.preferences_map, false)
        PreferenceManager.setDefaultValues(ctx, R.xml.map_element_color, false)
        PreferenceManager.setDefaultValues(ctx, R.xml.apics_wp_icon_shaped, false)
        PreferenceManager.setDefaultValues(ctx, R.xml.apics_wp_container_shape, false)
        PreferenceManager.setDefaultValues(ctx, R.xml.apics_wp_icon_color, false)
        PreferenceManager.setDefaultValues(ctx, R.xml.apics_wp_icon_color_bg, false)
        PreferenceManager.setDefaultValues(ctx, R.xml.apics_wp_selected_color, false)
        PreferenceManager.setDefaultValues(ctx, R.xml.apics_track_paint, false)
        PreferenceManager.setDefaultValues(ctx, R.xml.apics_route_line, false)
        PreferenceManager.setDefaultValues(ctx, R.xml.apics_route_optimized_line, false)
        PreferenceManager.setDefaultValues(ctx, R.xml.builtin_maps_icon, false)
        PreferenceManager.setDefaultValues(ctx, R.xml.wp_unknown_icon, false)

        PrefsHelper.getInstance(ctx).applyDefaults(ctx, prefs, false)
        // the units chosen in the settings (CoordPrefsFragment applies a change at once) hold from the start
        prefs.getString("cb_units_list", null)?.toIntOrNull()?.let { UnitFormatter.unitSystem = it }
        // A missing or non-numeric value leaves the formatter's current unit untouched.
        prefs.getString("cb_units_compass_list", null)?.toIntOrNull()?.let { UnitFormatter.compassUnit = it }
    }

    /**
     * Hops to the main thread because LiveData.value may only be set there; each call from the IO
     * block switches threads and back.
     */
    private suspend fun updateLoadingStage(stageNo: Int) = withContext(Dispatchers.Main) {
        stage.value = stageNo
        val ctx = getApplication<Application>().applicationContext
        if (stageNo == 1) {
            statusMessage.value = ctx.getString(StringRes.app_init_preparing)
        }
    }

    private suspend fun skipStepSuspend() {
        // no-op
    }

    fun startInit() {
        CoroutineScope(Dispatchers.Main).launch {

            val newState = withContext(Dispatchers.IO) {

                var result = CacheState.Ok

                try {
                    updateLoadingStage(1)

                    val ctx = getApplication<Application>().applicationContext

                    updateLoadingStage(3)
                    skipStepSuspend()

                    val rootDir = AppHelper.getDataRootDir(ctx)
                    if (!FileUtils.isWritable(rootDir)) {
                        // An unwritable root ends init at once; the layer database, billing setup
                        // and tracking service are all skipped.
                        return@withContext CacheState.ErrorCacheDirNotWritable
                    }
                    // Less than 1 MiB (1,048,576 bytes) free only downgrades the result to a
                    // warning, and init continues.
                    if (rootDir.exists() && FileUtils.getAvailableSpace(rootDir) < 1024 * 1024) {
                        result = CacheState.WarningLowMemory
                    }

                    // Any non-empty list throws, so control jumps to the catch, which logs it; the
                    // remaining steps are skipped and the state gathered so far (Ok or
                    // WarningLowMemory) is still published.
                    val placeholders = repository.getPlaceholderBases(getApplication<Application>())
                    if (!placeholders.isNullOrEmpty()) {
                        // any placeholder base aborts the remaining initialization
                        throw NullPointerException()
                    }

                    // initially set the map scale using the actual device's dpi
                    if (!prefs.getBoolean("bs.inited", false)) {
                        // Example: 480 dpi gives 480 / 160 = 3.0 before clampZoom(..., 2) adjusts
                        // it; the bs.inited flag makes this a one-time seeding.
                        val dpi = ctx.resources.configuration.densityDpi
                        if (dpi != 0) {
                            AppHelper.clampZoom(dpi / 160f, 2).apply {
                                val editor = prefs.edit()
                                editor.putFloat("map.scale", this)
                                editor.putBoolean("bs.inited", true)
                                editor.apply()
                            }
                        }
                    }
                    skipStepSuspend()

                    updateLoadingStage(4)

                    // A missing key reads -1, and max turns it, or any stored negative id, into 0.
                    mapLayerId = max(0L, prefs.getLong("map.layer.id", -1L))

                    LayerDatabase.getOrCompute(ctx)

                    updateLoadingStage(5)

                    repository.setup(ctx)
                    skipStepSuspend()

                    updateLoadingStage(7)

                    val srvIntent = Intent(ctx, TrackingService::class.java)
                    ctx.startService(srvIntent)
                    skipStepSuspend()

                    updateLoadingStage(9)
                } catch (e: Exception) {
                    // Failures in any step are logged, not rethrown; result keeps its last value,
                    // so a late failure can still end as Ok.
                    Logger.logException(e)
                }
                result
            }
            // Runs back on the main dispatcher, so the state can be set directly.
            cacheState.value = newState
        }
    }

}
