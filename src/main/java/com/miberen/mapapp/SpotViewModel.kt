package com.miberen.mapapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.overlay.GeoObjectOverlay
import app.overlay.NodesOverlay

class SpotViewModel(app: Application) : AndroidViewModel(app) {

    companion object

    var nodesOverlay: NodesOverlay? = null
        set(value) {
            field = value
        }
    var geoObjectOverlay: GeoObjectOverlay? = null

    init {
        // Runs when the ViewModel is cleared, so the overlay in geoObjectOverlay is cleaned up with it.
        addCloseable {
            releaseOnClose(this)
        }
    }

    // Освобождает ресурсы слоя при закрытии ViewModel.
    private fun releaseOnClose(vm: SpotViewModel) {
        // Does nothing when geoObjectOverlay is null; nodesOverlay is not released here.
        vm.geoObjectOverlay?.resetModel()
    }
}
