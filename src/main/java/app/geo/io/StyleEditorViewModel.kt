package app.geo.io

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.drawing.objects.Overlay

/**
 * A viewmodel that provides the live data for the geo data object styles.
 *
 */
class StyleEditorViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Built from the application context so the repository does not hold on to an activity.
     */
    private val repository = TrackStateHolder.getOrCompute(
        getApplication<Application>().applicationContext
    )

    val collection = repository.collection

    /**
     * Holds no value until one is posted, so observers are not called before a selection is made.
     */
    val selectedStyle = MutableLiveData<Overlay>()

}
