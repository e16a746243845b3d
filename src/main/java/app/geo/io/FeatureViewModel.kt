/*
 * Holds a layer's title and subtitle, a data collection and a selected object as LiveData owned by
 * an AndroidViewModel. setLayer copies a layer's label and source into the title and subtitle
 * holders, and the getters return the mutable holders themselves, so screens both observe and
 * write through the same instances.
 */
package app.geo.io

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.drawing.objects.GeoDataCollection
import com.miberen.mapapp.TrackPoint

class FeatureViewModel(app: Application) : AndroidViewModel(app) {

    private val title: MutableLiveData<String?> = MutableLiveData<String?>()
    private val selectedObject: MutableLiveData<Any?> = MutableLiveData<Any?>()
    private val subtitle = MutableLiveData<String?>()
    private val collection: MutableLiveData<GeoDataCollection?> = MutableLiveData<GeoDataCollection?>()
    private var layer: TrackPoint? = null

    fun setLayer(value: TrackPoint?) {
        // A null value clears the stored layer but leaves the last title and subtitle published.
        if (null != value) {
            // Assigning value publishes at once, so setLayer must be called on the main thread.
            title.value = value.label
            // The subtitle is taken from the layer's source value.
            subtitle.value = value.source
        }
        layer = value
    }


    fun getTitle(): MutableLiveData<String?> {
        return title
    }

    fun getCollection(): MutableLiveData<GeoDataCollection?> {
        return collection
    }

    fun getSubtitle(): MutableLiveData<String?> {
        return subtitle
    }

    fun getSelectedObject(): MutableLiveData<Any?> {
        return selectedObject
    }
}
