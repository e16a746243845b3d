package app.geo.io

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.drawing.objects.GeoDataCollection
import com.miberen.mapapp.TrackPoint

class FeatureViewModel(app: Application) : AndroidViewModel(app) {

    private val loading: MutableLiveData<String?> = MutableLiveData<String?>()
    private val error: MutableLiveData<Any?> = MutableLiveData<Any?>()
    private val zoom = MutableLiveData<String?>()
    private val label: MutableLiveData<GeoDataCollection?> = MutableLiveData<GeoDataCollection?>()
    /**
     * Holds the last value passed to setLayer, including null.
     */
    private var layer: TrackPoint? = null

    fun setLayer(value: TrackPoint?) {
        // A null value clears the stored layer but leaves the last label and zoom published.
        if (null != value) {
            loading.value = value.label
            // Zoom is taken from the layer's source value.
            zoom.value = value.source
        }
        layer = value
    }


    /**
     * The mutable LiveData is exposed itself, so observers can also post values.
     */
    fun getLoading(): MutableLiveData<String?> {
        return loading
    }

    fun getLabel(): MutableLiveData<GeoDataCollection?> {
        return label
    }

    fun getZoom(): MutableLiveData<String?> {
        return zoom
    }

    fun getError(): MutableLiveData<Any?> {
        return error
    }
}
