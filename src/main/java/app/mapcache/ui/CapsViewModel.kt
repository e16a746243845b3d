package app.mapcache.ui

import androidx.lifecycle.ViewModel
import app.capabilities.ui.WmsCapabilities

/** The state the pages of the WMS wizard share: the capabilities URL and what the service answered. */
class CapsViewModel : ViewModel() {

    /** The GetCapabilities URL the user entered. */
    var url: String? = null

    /** The capabilities read from [url], null until a fetch succeeded. */
    var capsInfo: WmsCapabilities? = null

    /** Whether the service's root layer offers a coordinate system the app can project. */
    fun isProjectionSupported(): Boolean {
        return capsInfo?.capabilities?.supportedCrs != null
    }
}
