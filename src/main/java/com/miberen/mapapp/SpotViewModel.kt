package com.miberen.mapapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.overlay.GeoObjectOverlay
import app.overlay.NodesOverlay

class SpotViewModel(app: Application) : AndroidViewModel(app) {

    companion object

    var controller: NodesOverlay? = null
        set(value) {
            field = value
        }
    var state: GeoObjectOverlay? = null

    init {
        // Runs when the ViewModel is cleared, so the overlay in state is cleaned up with it.
        addCloseable {
            releaseOnClose(this)
        }
    }

    // Освобождает ресурсы слоя при закрытии ViewModel.
    private fun releaseOnClose(vm: SpotViewModel) {
        // Does nothing when state is null; controller is not released here.
        vm.state?.resetModel()
    }
}
