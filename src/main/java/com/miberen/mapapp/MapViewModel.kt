package com.miberen.mapapp

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.bulkdownload.LayerDatabase
import app.geo.BitMaskUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Keeps the license state of an optional feature.
 */
class MapViewModel(app: Application) : AndroidViewModel(app),
    MapOverlay.FlagsListener {

    private val specifics = MapAppSpecificsProvider.getMapAppSpecifics(app.applicationContext)

    val flagsLive = MutableLiveData(false)

    private var initOk = false

    private val scope = CoroutineScope(Dispatchers.Main)

    private var layerLive = MutableLiveData<LayerDatabase.LayerInfo?>()

    /**
     * User has licensed an option flag.
     */
    var pending = false
    private var registered = false

    var suppressed = false
    var zoom = 0

    init {
        val c = app.applicationContext
        val appInit = MapAppSpecificsProvider.getMapAppSpecifics(c).getInitializer(app)
        appInit.initialize(app, object : MapOverlay.ResultCallback {
            override fun onResult(initResult: MapOverlay.OverlayResult) {
                // Only an ERROR state counts as failure; every other setup state permits the hint.
                initOk = (initResult.state != MapOverlay.OverlayResult.ResultStatus.ERROR)
                pending = appInit.isLicensed(c)
                // The listener is added only after setup finishes, so onCleared removes it only
                // when registered is set.
                appInit.items.add(this@MapViewModel)
                registered = true
            }
        })
    }

    override fun onFlagsChanged(oldFlags: Int, newFlags: Int) {
        // Reacts only when flag 256 changes from unset to set; postValue is used because the
        // callback may arrive off the main thread.
        if (!BitMaskUtils.hasFlag(oldFlags, 256)) {
            if (BitMaskUtils.hasFlag(newFlags, 256)) {
                pending = true
                flagsLive.postValue(true)
            }
        }
    }

    /**
     * Shows a dialog if the given layer needs a license that is not present.
     *
     * @return True if the dialog was shown, otherwise false.
     */
    fun openLayerIfAvailable(
        act: FragmentActivity,
        layerInfo: LayerDatabase.LayerInfo
    ): Boolean {
        // Restricted layer classes are blocked only while pending is false, meaning no license was
        // found.
        if (!pending && layerInfo.className in specifics.restrictedLayerClassNames()) {
            AppHelper.showGenericDialog(act)
            return true
        }
        return false
    }

    /** The settings' names for the licence state: the pro version is licensed. */
    fun isProVersion(): Boolean = pending

    /** Turns true once a purchase switched the pro version on. */
    fun getProVersionBoughtLiveData(): MutableLiveData<Boolean> = flagsLive

    /** Ads show only in the free version. */
    fun isAdEnabled(): Boolean = !pending

    fun shouldShowHint(): Boolean {
        // The hint needs zoom above 3, a setup without error, no license and no suppression.
        return !suppressed && zoom > 3 && initOk && !pending
    }

    override fun onCleared() {
        super.onCleared()

        if (registered) {
            val application = getApplication<Application>()
            MapAppSpecificsProvider.getMapAppSpecifics(application.applicationContext)
                .getInitializer(
                    application
                ).items.remove(this)
        }
    }
}
