package app.geo.io

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.miberen.mapapp.TrackPoint

class FeatureViewModel(app: Application) : AndroidViewModel(app) {

    private val loading: MutableLiveData<Boolean?> = MutableLiveData<Boolean?>()
    private val error: MutableLiveData<Any?> = MutableLiveData<Any?>()
    private val zoom = MutableLiveData<Int?>()
    private val label: MutableLiveData<String?> = MutableLiveData<String?>()
    /**
     * Holds the last value passed to setLayer, including null.
     */
    private var layer: TrackPoint? = null

    fun setLayer(value: TrackPoint?) {
        // A null value clears the stored layer but leaves the last label and zoom published.
        if (null != value) {
            label.value = value.getLabel()
            // Zoom is taken from the layer's source value.
            zoom.value = value.getSource()
        }
        layer = value
    }


    /**
     * The mutable LiveData is exposed itself, so observers can also post values.
     */
    fun getLoading(): MutableLiveData<Boolean?> {
        return loading
    }

    fun getLabel(): MutableLiveData<String?> {
        return label
    }

    fun getZoom(): MutableLiveData<Int?> {
        return zoom
    }

    fun getError(): MutableLiveData<Any?> {
        return error
    }
}
